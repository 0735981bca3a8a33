// Stand-in for Zombie (Minecraft).
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(Level level) {
        super(level);
        this.width = 0.6f;
        this.height = 1.95f;
    }
}
