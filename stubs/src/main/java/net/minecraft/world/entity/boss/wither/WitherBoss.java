// Stand-in for WitherBoss (Minecraft).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class WitherBoss extends LivingEntity implements Enemy {
    public WitherBoss(Level level) {
        super(level);
        this.width = 0.9f;
        this.height = 3.5f;
    }

    @Override
    public float getMaxHealth() {
        return 300.0F;
    }
}
