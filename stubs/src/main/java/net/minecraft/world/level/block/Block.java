// Stand-in for net.minecraft.world.level.block.Block (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final String name;
    private final boolean hasCollision;
    private final BlockState defaultState;

    /** A block with one state; with collision its shapes are the full cube, else empty. */
    public Block(String name, boolean hasCollision) {
        this.name = name;
        this.hasCollision = hasCollision;
        this.defaultState = new BlockState(this, "");
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    /** Block-local collision shape of the given state. */
    public VoxelShape getCollisionShape(BlockState state) {
        return hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** Block-local outline shape of the given state. */
    public VoxelShape getShape(BlockState state) {
        return hasCollision ? Shapes.block() : Shapes.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
