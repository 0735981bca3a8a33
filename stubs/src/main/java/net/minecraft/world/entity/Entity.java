// Stand-in for Entity (Minecraft).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private static final AtomicInteger ID_COUNTER = new AtomicInteger();
    private static final double EPSILON = 1.0E-7;

    private final int id = ID_COUNTER.incrementAndGet();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Pose pose = Pose.STANDING;
    private boolean shiftKeyDown;
    private int portalCooldown;

    /** Position at the start of the current tick (for interpolation). */
    public double xo, yo, zo;
    /** Position of the previous tick. */
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public double fallDistance;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public int tickCount;
    protected boolean onGround;
    protected float width = 0.6f;
    protected float height = 1.8f;

    protected Entity(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * The Java class name here; Minecraft gives the custom name, else the entity type's name.
     */
    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    // ---- ticking

    public void tick() {
        baseTick();
        if (vehicle != null) {
            // Puts the rider on top of the vehicle's box; Minecraft uses the vehicle's passenger
            // attachment point.
            setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight(), vehicle.getZ());
        }
    }

    /** Start of a tick: remembers the old position and rotation. */
    public void baseTick() {
        setOldPosAndRot();
        if (portalCooldown > 0) {
            portalCooldown--;
        }
        tickCount++;
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    // ---- position and movement

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public float getEyeHeight() {
        return height * 0.85f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Moves without interpolation: the old position becomes the new one too. */
    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public Vec3 oldPosition() {
        return new Vec3(xOld, yOld, zOld);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 movement) {
        deltaMovement = movement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float getBbWidth() {
        return width;
    }

    public float getBbHeight() {
        return height;
    }

    public AABB getBoundingBox() {
        double half = width / 2.0;
        return new AABB(new Vec3(getX() - half, getY(), getZ() - half), new Vec3(getX() + half, getY() + height, getZ() + half));
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        double dx = getX() - pos.x;
        double dy = getY() - pos.y;
        double dz = getZ() - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Moves by the given offset, stopped by the collision boxes of the blocks in the way. */
    public void move(MoverType type, Vec3 movement) {
        // Only block boxes stop the move here, and type is ignored; Minecraft also steps up to the
        // entity's step height and collides with the world border and with entities that can be
        // collided with.
        AABB box = getBoundingBox();
        double[] b = {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
        AABB swept = new AABB(
                new Vec3(b[0] + Math.min(0, movement.x), b[1] + Math.min(0, movement.y), b[2] + Math.min(0, movement.z)),
                new Vec3(b[3] + Math.max(0, movement.x), b[4] + Math.max(0, movement.y), b[5] + Math.max(0, movement.z)));
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(this, swept)) {
            obstacles.addAll(shape.toAabbs());
        }
        double dy = clipAxis(obstacles, b, 1, movement.y);
        b[1] += dy;
        b[4] += dy;
        boolean zFirst = Math.abs(movement.z) > Math.abs(movement.x);
        double dx;
        double dz;
        if (zFirst) {
            dz = clipAxis(obstacles, b, 2, movement.z);
            b[2] += dz;
            b[5] += dz;
            dx = clipAxis(obstacles, b, 0, movement.x);
        } else {
            dx = clipAxis(obstacles, b, 0, movement.x);
            b[0] += dx;
            b[3] += dx;
            dz = clipAxis(obstacles, b, 2, movement.z);
        }
        boolean xBlocked = Math.abs(dx - movement.x) > EPSILON;
        boolean zBlocked = Math.abs(dz - movement.z) > EPSILON;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = Math.abs(dy - movement.y) > EPSILON;
        onGround = verticalCollision && movement.y < 0;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        if (xBlocked || zBlocked || verticalCollision) {
            Vec3 v = deltaMovement;
            setDeltaMovement(xBlocked ? 0 : v.x, verticalCollision ? 0 : v.y, zBlocked ? 0 : v.z);
        }
        if (onGround) {
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    /** How far the box b (minX,minY,minZ,maxX,maxY,maxZ) can go along axis before meeting an obstacle. */
    private static double clipAxis(List<AABB> obstacles, double[] b, int axis, double wanted) {
        if (wanted == 0) {
            return 0;
        }
        double result = wanted;
        for (AABB o : obstacles) {
            double[] ob = {o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ};
            boolean overlaps = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (ob[other + 3] <= b[other] + EPSILON || ob[other] >= b[other + 3] - EPSILON)) {
                    overlaps = false;
                    break;
                }
            }
            if (!overlaps) {
                continue;
            }
            if (result > 0 && ob[axis] >= b[axis + 3] - EPSILON) {
                result = Math.min(result, ob[axis] - b[axis + 3]);
            } else if (result < 0 && ob[axis + 3] <= b[axis] + EPSILON) {
                result = Math.max(result, ob[axis + 3] - b[axis]);
            }
        }
        return Math.abs(result) < EPSILON ? 0 : result;
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z);
    }

    /** Teleports into the given level, which may be another one. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        setYRot(relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot);
        setXRot(relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        // Moves this same object across levels; Minecraft copies a non-player entity into a new
        // one there and removes the original.
        if (level != this.level) {
            stopRiding();
            this.level.removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        snapTo(nx, ny, nz);
        return true;
    }

    public void setPortalCooldown() {
        portalCooldown = 300;
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    // ---- fluids

    public boolean isInWater() {
        // Only water blocks count here; Minecraft goes by fluid state, so waterlogged blocks and
        // fluid height matter too.
        AABB box = getBoundingBox();
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX - EPSILON); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY - EPSILON); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ - EPSILON); z++) {
                    if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True when the block at eye height is water. */
    public boolean isUnderWater() {
        return level.getBlockState(BlockPos.containing(getEyePosition())).is(Blocks.WATER);
    }

    public boolean isInLava() {
        // Always false here; Minecraft checks the lava fluid around the bounding box.
        return false;
    }

    // ---- pose

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
        // Sets the pose at once here; Minecraft's setShiftKeyDown only sets the flag, and a
        // player's own tick picks the pose.
        if (pose == Pose.STANDING || pose == Pose.CROUCHING) {
            setPose(down ? Pose.CROUCHING : Pose.STANDING);
        }
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    // ---- riding

    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle == null) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** The first passenger, when it is a living entity. */
    public LivingEntity getControllingPassenger() {
        // Minecraft's base Entity returns null and leaves control to subclasses; here any living
        // first passenger controls.
        return !passengers.isEmpty() && passengers.get(0) instanceof LivingEntity living ? living : null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    // ---- life

    public void remove() {
        // Minecraft's remove takes a removal reason; none is kept here.
        removed = true;
        stopRiding();
        for (Entity passenger : getPassengers()) {
            passenger.stopRiding();
        }
        level.removeEntity(this);
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " " + level.dimension().location() + " " + position + "]";
    }
}
