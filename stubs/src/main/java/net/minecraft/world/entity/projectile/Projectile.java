// Stand-in for Projectile (Minecraft): a thrown entity that flies with gravity until it meets a block.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(Level level) {
        super(level);
        this.width = 0.25f;
        this.height = 0.25f;
    }

    /** The entity that threw this one, or null. */
    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Sets the velocity to the direction (x, y, z) scaled to the given speed. */
    public void shoot(double x, double y, double z, float velocity) {
        setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity));
    }

    protected double getGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        // Only blocks stop it here; Minecraft also tests entities along the path.
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.BLOCK) {
            setPos(hit.getLocation());
            onHit(hit);
            return;
        }
        setPos(to);
        Vec3 v = getDeltaMovement().scale(0.99);
        setDeltaMovement(v.x, v.y - getGravity(), v.z);
        if (getY() < Level.MIN_Y - 64) {
            remove();
        }
    }

    protected void onHit(HitResult result) {
    }
}
