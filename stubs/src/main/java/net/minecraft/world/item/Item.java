// Stand-in for Item (Minecraft).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private static final Map<Identifier, Item> BY_ID = new LinkedHashMap<>();

    private final Identifier id;
    private final int maxStackSize;
    private final int maxDamage;

    /**
     * Minecraft builds items from Item.Properties and registers them separately, but this stub
     * takes the values directly and registers itself here.
     */
    public Item(Identifier id, int maxStackSize, int maxDamage) {
        this.id = id;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        synchronized (BY_ID) {
            if (BY_ID.putIfAbsent(id, this) != null) {
                throw new IllegalStateException("Duplicate item id " + id);
            }
        }
    }

    /** The registered item with this id, or null. */
    public static Item byId(Identifier id) {
        Items.AIR.getId(); // makes sure the vanilla items are registered
        synchronized (BY_ID) {
            return BY_ID.get(id);
        }
    }

    public Identifier getId() {
        return id;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
