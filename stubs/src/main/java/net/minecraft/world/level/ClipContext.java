// Stand-in for net.minecraft.world.level.ClipContext (Minecraft).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Fluid getFluid() {
        return fluid;
    }

    /** The shape the ray is tested against: the collision shape or the outline shape. */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) {
            case COLLIDER -> state.getCollisionShape(level, pos, collisionContext);
            case OUTLINE -> state.getShape(level, pos, collisionContext);
        };
    }

    /**
     * Minecraft also has a VISUAL mode; this stub has only these two, so the switch in
     * getBlockShape covers every case.
     */
    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Fluids are never hit: the stand-in only has NONE. */
    public enum Fluid {
        NONE
    }
}
