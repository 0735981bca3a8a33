// Stand-in for LivingEntity (Minecraft).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public static final int MAX_AIR_SUPPLY = 300;
    public static final int INVULNERABLE_TICKS = 10;

    protected final EntityEquipment equipment = new EntityEquipment();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private Direction bedOrientation;
    private int airSupply = MAX_AIR_SUPPLY;
    public int invulnerableTime;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    private float hurtDir;
    public float yBodyRot;
    public float yBodyRotO;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;

    protected LivingEntity(Level level) {
        super(level);
        this.health = getMaxHealth();
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        tickEffects();
        if (isDeadOrDying()) {
            deathTime++;
            if (deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) {
                remove();
            }
        }
    }

    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        if (isAlive() && level() instanceof ServerLevel serverLevel) {
            if (isUnderWater() && !hasEffect(MobEffects.WATER_BREATHING)) {
                setAirSupply(decreaseAirSupply(getAirSupply()));
                if (getAirSupply() <= -20) {
                    setAirSupply(0);
                    hurtServer(serverLevel, serverLevel.damageSources().drown(), 2.0F);
                }
            } else if (getAirSupply() < getMaxAirSupply()) {
                setAirSupply(increaseAirSupply(getAirSupply()));
            }
        }
    }

    // ---- health and death

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        // Fixed at 20 in this stub, unlike Minecraft, which reads the entity's max-health
        // attribute.
        return 20.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /** Where the last hit came from, in degrees relative to the entity's facing. */
    public float getHurtDir() {
        return hurtDir;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /** Damages the entity; false when it is dead or still invulnerable from the last hit. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || dead) {
            return false;
        }
        // Any hit inside these ticks is refused in this stub, and no armor or resistance lowers
        // the amount, unlike Minecraft, which lets a stronger hit through for the difference.
        if (invulnerableTime > 0 && !source.bypassesInvulnerability()) {
            return false;
        }
        setHealth(getHealth() - amount);
        invulnerableTime = INVULNERABLE_TICKS;
        hurtDuration = 10;
        hurtTime = hurtDuration;
        hurtMarked = true;
        Entity attacker = source.getEntity();
        hurtDir = attacker == null ? 0.0F
                : (float) Math.toDegrees(Math.atan2(attacker.getZ() - getZ(), attacker.getX() - getX())) - 90.0F - getYRot();
        if (isDeadOrDying()) {
            tryDie(level, source, amount);
        }
        return true;
    }

    public void kill(ServerLevel level) {
        if (!isAlive() || dead) {
            return;
        }
        DamageSource source = level.damageSources().genericKill();
        setHealth(0.0F);
        tryDie(level, source, Float.MAX_VALUE);
    }

    private void tryDie(ServerLevel level, DamageSource source, float amount) {
        if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            if (isDeadOrDying()) {
                setHealth(1.0F);
            }
            return;
        }
        dead = true;
        setPose(Pose.DYING);
        // dropAllDeathLoot has an empty body here, so only subclasses that override it drop
        // anything, unlike Minecraft, which drops loot tables and experience.
        dropAllDeathLoot(level, source);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /** What the entity leaves behind when it dies. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    /** Pushes the entity away from the direction (x, z). */
    public void knockback(double strength, double x, double z, DamageSource source, float unused) {
        if (strength <= 0.0) {
            return;
        }
        hurtMarked = true;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z);
    }

    // ---- air

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getMaxAirSupply() {
        return MAX_AIR_SUPPLY;
    }

    protected int decreaseAirSupply(int currentAir) {
        return currentAir - 1;
    }

    protected int increaseAirSupply(int currentAir) {
        return Math.min(currentAir + 4, getMaxAirSupply());
    }

    // ---- effects

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getDuration() >= effect.getDuration() && old.getDuration() != MobEffectInstance.INFINITE_DURATION) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    private void tickEffects() {
        activeEffects.values().removeIf(instance -> !instance.tick());
    }

    // ---- equipment and hands

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.set(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
        swingTime = 0;
    }

    // ---- poses

    public boolean isFallFlying() {
        return getPose() == Pose.FALL_FLYING;
    }

    public void startSleeping(Direction bedOrientation) {
        this.bedOrientation = bedOrientation;
        setPose(Pose.SLEEPING);
    }

    public void stopSleeping() {
        bedOrientation = null;
        setPose(Pose.STANDING);
    }

    public boolean isSleeping() {
        return getPose() == Pose.SLEEPING;
    }

    /** The direction of the bed while sleeping, else null. */
    public Direction getBedOrientation() {
        return isSleeping() ? bedOrientation : null;
    }
}
