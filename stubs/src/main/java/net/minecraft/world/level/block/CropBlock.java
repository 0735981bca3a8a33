// Stand-in for net.minecraft.world.level.block.CropBlock (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A crop with ages 0..7 (one interned state each) and no collision. */
public class CropBlock extends Block {
    private static final int MAX_AGE = 7;
    private final BlockState[] states = new BlockState[MAX_AGE + 1];

    public CropBlock(String name) {
        super(name, false);
        for (int age = 0; age <= MAX_AGE; age++) {
            states[age] = new BlockState(this, "[age=" + age + "]");
        }
    }

    @Override
    public BlockState defaultBlockState() {
        return states[0];
    }

    public int getMaxAge() {
        return MAX_AGE;
    }

    public BlockState getStateForAge(int age) {
        if (age < 0 || age > MAX_AGE) {
            throw new IllegalArgumentException("age out of range 0.." + MAX_AGE + ": " + age);
        }
        return states[age];
    }

    public int getAge(BlockState state) {
        for (int age = 0; age <= MAX_AGE; age++) {
            if (states[age] == state) {
                return age;
            }
        }
        throw new IllegalArgumentException(state + " is not a state of " + this);
    }

    public boolean isMaxAge(BlockState state) {
        return getAge(state) >= MAX_AGE;
    }

    /** The outline grows with age: (age + 1) / 8 of a block high. */
    @Override
    public VoxelShape getShape(BlockState state) {
        return Shapes.create(0, 0, 0, 1, (getAge(state) + 1) / 8.0, 1);
    }
}
