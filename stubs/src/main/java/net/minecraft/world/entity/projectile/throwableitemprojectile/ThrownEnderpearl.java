// Stand-in for ThrownEnderpearl (Minecraft): on landing it teleports its owner to the landing point.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownEnderpearl extends Projectile {
    /** A pearl starting at the owner's eyes. */
    public ThrownEnderpearl(Level level, LivingEntity owner) {
        super(level);
        setOwner(owner);
        snapTo(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        Entity owner = getOwner();
        if (owner != null && owner.isAlive() && owner.level() == level()) {
            Vec3 at = result.getLocation();
            // Unlike Minecraft, the owner takes no damage on teleport.
            owner.teleportTo(at.x, at.y, at.z);
            owner.fallDistance = 0;
        }
        remove();
    }
}
