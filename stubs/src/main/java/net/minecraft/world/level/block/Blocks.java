// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft).
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", false);
    public static final Block STONE = new Block("stone", true);
    public static final Block WATER = new Block("water", false);
    public static final CropBlock WHEAT = new CropBlock("wheat");

    private Blocks() {
    }
}
