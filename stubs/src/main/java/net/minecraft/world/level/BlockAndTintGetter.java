// Stand-in for net.minecraft.world.level.BlockAndTintGetter (Minecraft).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /** Light level 0..15 of the given layer at pos. */
    int getBrightness(LightLayer layer, BlockPos pos);
}
