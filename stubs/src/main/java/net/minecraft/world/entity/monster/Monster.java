// Stand-in for Monster (Minecraft): a hostile mob that falls and slides by its velocity.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Monster extends LivingEntity implements Enemy {
    private static final double GRAVITY = 0.08;

    protected Monster(Level level) {
        super(level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) {
            // Only gravity and friction act on the velocity here, with no AI steering as
            // Minecraft's monsters have.
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement();
            double friction = onGround() ? 0.546 : 0.91;
            setDeltaMovement(v.x * friction, (v.y - GRAVITY) * 0.98, v.z * friction);
        }
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.HOSTILE;
    }
}
