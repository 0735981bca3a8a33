/*
 * Exposes the private slot-to-stack map inside EntityEquipment through
 * EntityEquipmentBackingAccess, so other code can cast an equipment object to that interface and
 * read or replace its whole backing map.
 */
package norverix.mixin;

import java.util.EnumMap;

import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

import norverix.EntityEquipmentBackingAccess;

@Mixin(EntityEquipment.class)
public class EntityEquipmentBackingMixin implements EntityEquipmentBackingAccess {
    /**
     * Mutable lifts the final modifier so the setter below can assign a different map.
     */
    @Shadow @Final @Mutable
    private EnumMap<EquipmentSlot, ItemStack> items;

    @Override
    public EnumMap<EquipmentSlot, ItemStack> norveRix$getItems() {
        return this.items;
    }

    @Override
    public void norveRix$setItems(EnumMap<EquipmentSlot, ItemStack> newItems) {
        this.items = newItems;
    }
}
