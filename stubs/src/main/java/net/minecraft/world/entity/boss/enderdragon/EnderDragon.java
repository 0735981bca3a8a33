// Stand-in for EnderDragon (Minecraft).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends LivingEntity implements Enemy {
    public EnderDragon(Level level) {
        super(level);
        this.width = 16.0f;
        this.height = 8.0f;
    }

    @Override
    public float getMaxHealth() {
        return 200.0F;
    }
}
