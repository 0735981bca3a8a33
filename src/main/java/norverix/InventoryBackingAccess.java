/*
 * Exposes reading and replacing an inventory's item list, and reading its entity equipment.
 */
package norverix;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.item.ItemStack;

public interface InventoryBackingAccess {
    NonNullList<ItemStack> norveRix$getItems();
    void norveRix$setItems(NonNullList<ItemStack> items);
    EntityEquipment norveRix$getEquipment();
}
