// Stand-in for Abilities (Minecraft).
package net.minecraft.world.entity.player;

/**
 * Has no mayBuild or speed fields, unlike Minecraft's Abilities.
 */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
