// Stand-in for DamageSources (Minecraft).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, false);
    }

    public DamageSource drown() {
        return new DamageSource("drown", null, false);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, false);
    }

    public DamageSource genericKill() {
        return new DamageSource("generic_kill", null, true);
    }
}
