// Stand-in for net.minecraft.world.phys.shapes.Shapes (Minecraft).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new Boxes(List.of());
    private static final VoxelShape BLOCK = new Boxes(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** The full cube 0..1 on each axis. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** A one-box shape; a box with no volume gives the empty shape. */
    public static VoxelShape create(AABB box) {
        // Here only a size at or below zero gives the empty shape. Minecraft also treats a side
        // shorter than 1.0E-7 as empty.
        if (box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0) {
            return EMPTY;
        }
        return new Boxes(List.of(box));
    }

    public static VoxelShape create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    static VoxelShape of(List<AABB> boxes) {
        return boxes.isEmpty() ? EMPTY : new Boxes(boxes);
    }

    private static final class Boxes extends VoxelShape {
        Boxes(List<AABB> boxes) {
            super(boxes);
        }
    }
}
