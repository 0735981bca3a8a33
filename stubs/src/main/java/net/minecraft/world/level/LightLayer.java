// Stand-in for net.minecraft.world.level.LightLayer (Minecraft).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
