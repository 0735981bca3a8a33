// Stand-in for Items (Minecraft).
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/**
 * Only these ten items exist, so every other vanilla id is unknown to Item.byId.
 */
public class Items {
    public static final Item AIR = register("air", 64, 0);
    public static final Item IRON_CHAIN = register("iron_chain", 64, 0);
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", 1, 32);
    public static final Item LAVA_BUCKET = register("lava_bucket", 1, 0);
    public static final Item BUCKET = register("bucket", 16, 0);
    public static final Item WHEAT = register("wheat", 64, 0);
    public static final Item WHEAT_SEEDS = register("wheat_seeds", 64, 0);
    public static final Item STONE = register("stone", 64, 0);
    public static final Item DIAMOND = register("diamond", 64, 0);
    public static final Item ENDER_PEARL = register("ender_pearl", 16, 0);

    private static Item register(String path, int maxStackSize, int maxDamage) {
        return new Item(Identifier.fromNamespaceAndPath("minecraft", path), maxStackSize, maxDamage);
    }
}
