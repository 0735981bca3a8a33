// Stand-in for DamageSource (Minecraft).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity attacker;
    private final boolean bypassesInvulnerability;

    public DamageSource(String type, Entity attacker, boolean bypassesInvulnerability) {
        this.type = type;
        this.attacker = attacker;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public String type() {
        return type;
    }

    /** The entity that caused the damage, or null. */
    public Entity getEntity() {
        return attacker;
    }

    /**
     * A fixed flag here; Minecraft reads the damage type's bypasses-invulnerability tag.
     */
    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    @Override
    public String toString() {
        return "DamageSource[" + type + (attacker == null ? "" : " by " + attacker.getName().getString()) + "]";
    }
}
