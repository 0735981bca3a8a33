/*
 * Exposes Inventory's private item list and its equipment holder through InventoryBackingAccess,
 * so other code can read the list, swap in another list, and reach the equipment object.
 */
package norverix.mixin;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

import norverix.InventoryBackingAccess;

@Mixin(Inventory.class)
public class InventoryBackingMixin implements InventoryBackingAccess {
    /**
     * Mutable is needed because the setter assigns over a final field, while equipment stays final
     * since it is only read here.
     */
    @Shadow @Final @Mutable
    private NonNullList<ItemStack> items;
    
    @Shadow @Final
    private EntityEquipment equipment;

    @Override
    public NonNullList<ItemStack> norveRix$getItems() {
        return this.items;
    }

    @Override
    public void norveRix$setItems(NonNullList<ItemStack> newItems) {
        this.items = newItems;
    }

    @Override
    public EntityEquipment norveRix$getEquipment() {
        return this.equipment;
    }
}
