/*
 * Exposes reading and replacing an equipment map keyed by equipment slot.
 */
package norverix;

import java.util.EnumMap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public interface EntityEquipmentBackingAccess {
    EnumMap<EquipmentSlot, ItemStack> norveRix$getItems();
    void norveRix$setItems(EnumMap<EquipmentSlot, ItemStack> items);
}
