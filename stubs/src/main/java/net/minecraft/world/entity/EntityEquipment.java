// Stand-in for EntityEquipment (Minecraft).
package net.minecraft.world.entity;

import java.util.EnumMap;
import net.minecraft.world.item.ItemStack;

public class EntityEquipment {
    private final EnumMap<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public ItemStack get(EquipmentSlot slot) {
        return items.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts the stack in the slot and returns what was there. */
    public ItemStack set(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = items.put(slot, stack);
        return old == null ? ItemStack.EMPTY : old;
    }
}
