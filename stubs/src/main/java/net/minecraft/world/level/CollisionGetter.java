// Stand-in for net.minecraft.world.level.CollisionGetter (Minecraft).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    /**
     * The collision shapes, moved to world coordinates, of the blocks whose shape overlaps the
     * box (touching faces do not count). The entity does not change any shape here.
     */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        // Scans only the cells the box reaches; Minecraft also checks one cell further out, for
        // shapes larger than a block.
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        for (int x = Mth.floor(box.minX); x <= maxX; x++) {
            for (int y = Mth.floor(box.minY); y <= maxY; y++) {
                for (int z = Mth.floor(box.minZ); z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, CollisionContext.empty());
                    if (shape.isEmpty()) {
                        continue;
                    }
                    VoxelShape moved = shape.move(x, y, z);
                    if (moved.toAabbs().stream().anyMatch(box::intersects)) {
                        shapes.add(moved);
                    }
                }
            }
        }
        return shapes;
    }
}
