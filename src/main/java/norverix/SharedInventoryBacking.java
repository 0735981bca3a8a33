/*
 * Holds a private copy of a player inventory, split into main slots and an equipment map, built
 * from a flat slot list. snapshot() flattens both parts back into that same layout, and
 * observeChanges() compares the result with the last recorded list, so a caller can poll it
 * repeatedly and learn when the contents were edited.
 */
package norverix;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class SharedInventoryBacking {
    private final NonNullList<ItemStack> items;
    private final EnumMap<EquipmentSlot, ItemStack> equipment;
    /**
     * Flat copy recorded at the last detected change; it starts as the construction-time snapshot.
     */
    private List<ItemStack> lastObserved;

    private SharedInventoryBacking(NonNullList<ItemStack> items, EnumMap<EquipmentSlot, ItemStack> equipment) {
        this.items = items;
        this.equipment = equipment;
        this.lastObserved = snapshot();
    }

    /**
     * Every stack is copied, so later edits to the source don't reach the backing; empty equipment
     * stacks are left out of the map and read back as EMPTY by snapshot().
     */
    static SharedInventoryBacking fromSnapshot(List<ItemStack> source) {
        List<ItemStack> snapshot = normalizeSnapshot(source);
        NonNullList<ItemStack> items = NonNullList.withSize(Inventory.INVENTORY_SIZE, ItemStack.EMPTY);
        EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            items.set(slot, snapshot.get(slot).copy());
        }

        for (var entry : Inventory.EQUIPMENT_SLOT_MAPPING.int2ObjectEntrySet()) {
            ItemStack stack = snapshot.get(entry.getIntKey());
            if (!stack.isEmpty()) {
                equipment.put(entry.getValue(), stack.copy());
            }
        }
        return new SharedInventoryBacking(items, equipment);
    }

    /**
     * Pads a short source with EMPTY and drops entries past the fixed size; for example, a source
     * one stack short keeps the full length, with EMPTY in the last slot.
     */
    static List<ItemStack> normalizeSnapshot(List<ItemStack> source) {
        int size = Inventory.INVENTORY_SIZE + Inventory.EQUIPMENT_SLOT_MAPPING.size();
        List<ItemStack> result = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) {
            result.add(slot < source.size() ? source.get(slot).copy() : ItemStack.EMPTY);
        }
        return result;
    }

    NonNullList<ItemStack> items() {
        return items;
    }

    EnumMap<EquipmentSlot, ItemStack> equipment() {
        return equipment;
    }

    /**
     * Main slots come first, then equipment for indexes INVENTORY_SIZE upward, the same layout
     * fromSnapshot reads.
     */
    List<ItemStack> snapshot() {
        List<ItemStack> result = new ArrayList<>(Inventory.INVENTORY_SIZE + Inventory.EQUIPMENT_SLOT_MAPPING.size());
        for (ItemStack stack : items) {
            result.add(stack.copy());
        }
        for (int slot = Inventory.INVENTORY_SIZE; slot < Inventory.INVENTORY_SIZE + Inventory.EQUIPMENT_SLOT_MAPPING.size(); slot++) {
            EquipmentSlot equipmentSlot = Inventory.EQUIPMENT_SLOT_MAPPING.get(slot);
            result.add(equipment.getOrDefault(equipmentSlot, ItemStack.EMPTY).copy());
        }
        return result;
    }

    /**
     * Reports each distinct change once, since lastObserved only moves when the contents differ.
     */
    boolean observeChanges() {
        List<ItemStack> current = snapshot();
        if (snapshotsMatch(lastObserved, current)) {
            return false;
        }
        lastObserved = current;
        return true;
    }

    /**
     * A size difference counts as a change; otherwise slots are compared pairwise with
     * ItemStack.matches.
     */
    private static boolean snapshotsMatch(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int slot = 0; slot < first.size(); slot++) {
            if (!ItemStack.matches(first.get(slot), second.get(slot))) {
                return false;
            }
        }
        return true;
    }
}
