package norverix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side mirror of the chain links the server sends, used to predict the local player's chain
 * physics each tick before the server corrects it.
 */
public class ClientChainManager {
    /**
     * Only touched on the client thread: every receiver hands its update to the client executor
     * before changing the list.
     */
    public static final List<ChainPayload> clientChains = new ArrayList<>();

    /** Upper bound on the per-tick pull force of a taut chain. */
    private static final double MAX_PULL_FORCE = 0.35;

    /** Pull force per block of stretch beyond the tension start. */
    private static final double PULL_STRENGTH = 0.1;

    /** Multiplier on the pull force while the pulled body is off the ground. */
    private static final double AIR_PULL_MULTIPLIER = 1.5;

    /** Linearized spring restraint (per block of stretch, per tick) for shared airborne */
    private static final double SHARED_AIR_PULL_STRENGTH = 0.025;

    /** 
     * Radial damping coefficient for shared airborne — scales with the closing speed
     * between the two ends.
     */
    private static final double SHARED_AIR_RADIAL_DAMPING = 0.3;

    /** Per-tick force cap for shared airborne. */
    private static final double MAX_SHARED_AIR_PULL_FORCE = 0.05;

    /** Maximum upward speed while climbing a chain. */
    private static final double CLIMBING_SPEED = 0.05;

    /** Horizontal distance to the next chain point within which a free climb is possible. */
    private static final double CLIMBING_BLOCK_DISTANCE = 1.25;

    /** Horizontal distance to the next chain point within which a climb against a wall is possible. */
    private static final double CLIMBING_WALL_BLOCK_DISTANCE = 15.0;

    /** Height above the next chain point that a climber aims for. */
    private static final double CLIMB_AIM_ABOVE = 1.0;

    /**
     * The minimum slope, in degrees, of the chain towards the next pivot that may start a climb.
     * Only starting is restricted; an ongoing climb holds on down to {@link #CLIMB_HOLD_ANGLE}.
     */
    private static final double CLIMB_START_ANGLE = 60.0;

    /** The minimum slope, in degrees, that keeps an ongoing climb going. */
    private static final double CLIMB_HOLD_ANGLE = 30.0;

    /** Rise to the next chain point within which an ongoing climb always holds on. */
    private static final double CLIMB_TOP_OUT_RANGE = 1.0;

    /** Height above a pivot at which a climb towards it ends. */
    static final double CLIMB_ABOVE_CONTACT = 0.5;

    /**
     * Counts consecutive ticks the local player has been off the ground; a climb needs at least 5,
     * so a plain jump does not grab the chain.
     */
    private static int ticksInAir = 0;
    /**
     * Whether the previous tick climbed; it switches the climb test from the start angle to the
     * looser hold angle.
     */
    private static boolean climbing = false;

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ChainPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                // A chain is keyed by its unordered player pair, so an update naming the players
                // in either order replaces the entry instead of adding a duplicate.
                for (int i = 0; i < clientChains.size(); i++) {
                    ChainPayload p = clientChains.get(i);
                    if ((p.player1().equals(payload.player1()) && p.player2().equals(payload.player2())) ||
                        (p.player1().equals(payload.player2()) && p.player2().equals(payload.player1()))) {
                        clientChains.set(i, payload);
                        return;
                    }
                }
                clientChains.add(payload);
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ChainBreakPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                // A break removes the pair in either order; an unknown pair leaves the list
                // unchanged.
                clientChains.removeIf(p -> (p.player1().equals(payload.player1()) && p.player2().equals(payload.player2())) ||
                                           (p.player1().equals(payload.player2()) && p.player2().equals(payload.player1())));
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ChainResetPayload.TYPE, (payload, context) -> {
            context.client().execute(clientChains::clear);
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level != null && client.player != null) {
                applyClientPhysics(client);
            }
        });
    }

    /**
     * Predictive local chain physics for the local player, or for the passengers of the
     * vehicle they control.
     */
    private static void applyClientPhysics(Minecraft client) {
        LocalPlayer me = client.player;
        if (me == null) return;

        // Counted before the vehicle check, so ticks spent riding another driver's vehicle still
        // add up.
        if (!me.onGround()) {
            ticksInAir++;
        } else {
            ticksInAir = 0;
        }

        // 1. Determine our physics bodies (could be ourself, or the vehicle we are driving)
        List<Entity> subjects = new ArrayList<>();
        Entity vehicle = me.getVehicle();
        if (vehicle != null) {
            // Only apply client physics if WE are controlling the vehicle
            if (vehicle.getControllingPassenger() != me) return;
            subjects.addAll(vehicle.getPassengers());
        } else {
            subjects.add(me);
        }

        boolean climbedThisTick = false;

        // 2. Resolve physics for all entities we drive
        for (Entity subject : subjects) {
            List<ChainPartner> currentPartners = new ArrayList<>();
            ChainPartner closestPartnerAbove = null;
            // Among partners this subject can climb towards, only the nearest next chain point may
            // be climbed, so two chains never climb at once.
            double closestDistSq = Double.MAX_VALUE;
            
            for (ChainPayload chain : clientChains) {
                UUID partnerUUID = null;
                if (chain.player1().equals(subject.getUUID())) partnerUUID = chain.player2();
                else if (chain.player2().equals(subject.getUUID())) partnerUUID = chain.player1();
                
                if (partnerUUID != null) {
                    // The partner must be loaded client-side; a chain whose partner isn't rendered
                    // is skipped for this tick.
                    for (Entity e : client.level.entitiesForRendering()) {
                        if (e.getUUID().equals(partnerUUID)) {
                            ChainPartner partner = new ChainPartner(e, chain);
                            currentPartners.add(partner);
                            Vec3 adjacentPoint = adjacentPoint(subject, e, chain);
                            Vec3 subjectPoint = chain.pivots().isEmpty()
                                ? subject.position()
                                : waistPosition(subject);
                            if (canClimbTowards(subject, e, chain)) {
                                double distSq = subjectPoint.distanceToSqr(adjacentPoint);
                                if (distSq < closestDistSq) {
                                    closestDistSq = distSq;
                                    closestPartnerAbove = partner;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            
            for (ChainPartner partner : currentPartners) {
                boolean isClosestAbove = partner == closestPartnerAbove;
                // Once one partner produced a climb, later chains of any subject only pull and
                // limit.
                boolean climbAllowed = !climbedThisTick && isClosestAbove;
                climbedThisTick |= solvePhysicsForClient(subject, partner.entity, partner.chain, climbAllowed);
            }
        }

        // Set from this tick's result, so releasing jump or leaving the chain ends the hold state
        // on the next tick.
        climbing = climbedThisTick;
    }
    
    /**
     * Uses the hold rules during an ongoing climb and the stricter start rules otherwise.
     */
    private static boolean canClimbTowards(Entity subject, Entity partner, ChainPayload chain) {
        List<Vec3> pivots = orderedPivots(chain, subject.getUUID());
        Vec3 partnerPoint = pivots.isEmpty() ? partner.position() : waistPosition(partner);
        Vec3 waist = waistPosition(subject);

        if (climbing) {
            // An ongoing climb continues while the player is below the climb ceiling and
            // the chain still slopes steeply enough.
            return climbCeiling(subject, partner, chain) > subject.getY()
                && holdsClimbAngle(waist, pivots, partnerPoint);
        }
        return canStartClimb(waist, subject.position(), pivots, partnerPoint);
    }

    /**
     * Starting a climb takes a slope of at least {@link #CLIMB_START_ANGLE} from the waist
     * to the next chain point. Without pivots the partner only has to be above the feet.
     */
    static boolean canStartClimb(Vec3 waist, Vec3 feet, List<Vec3> pivots, Vec3 partnerPoint) {
        if (pivots.isEmpty()) return partnerPoint.y > feet.y;
        return isOverhead(waist, nextChainPoint(waist, pivots, partnerPoint), CLIMB_START_ANGLE);
    }

    /**
     * Whether an already-climbing player may keep climbing. Without pivots they always may;
     * otherwise they hold on while the next chain point is at most {@link #CLIMB_AIM_ABOVE}
     * above the waist or the line to it climbs at least {@link #CLIMB_HOLD_ANGLE}.
     */
    static boolean holdsClimbAngle(Vec3 waist, List<Vec3> pivots, Vec3 partnerPoint) {
        if (pivots.isEmpty()) return true;
        Vec3 anchor = nextChainPoint(waist, pivots, partnerPoint);
        return anchor.y - waist.y <= CLIMB_AIM_ABOVE || isOverhead(waist, anchor, CLIMB_HOLD_ANGLE);
    }

    /**
     * Slope from horizontal, e.g. rise 2 over lean 1 is about 63.4 degrees, enough to start (60);
     * a target level with or below `from` never counts.
     */
    static boolean isOverhead(Vec3 from, Vec3 anchor, double minimumAngle) {
        double rise = anchor.y - from.y;
        if (rise <= 0.0) return false;
        double lean = Math.hypot(anchor.x - from.x, anchor.z - from.z);
        return Math.toDegrees(Math.atan2(rise, lean)) >= minimumAngle;
    }

    // Returns true if the player climbed this tick
    private static boolean solvePhysicsForClient(Entity subject, Entity partner, ChainPayload chain, boolean canClimb) {
        Entity body1 = subject.getVehicle() != null ? subject.getVehicle() : subject;
        Entity body2 = partner.getVehicle() != null ? partner.getVehicle() : partner;
        boolean climbedThisTick = false;

        // Both ends riding the same vehicle: the chain cannot stretch, so no force.
        if (body1 == body2) return climbedThisTick;

        Vec3 pos1 = body1.position();
        Vec3 pos2 = body2.position();

        List<Vec3> pivots = orderedPivots(chain, subject.getUUID());

        // With pivots the chain runs from waist to waist; without them from the bodies' feet,
        // which is the vehicle's position when riding.
        if (!pivots.isEmpty()) {
            pos1 = waistPosition(subject);
            pos2 = waistPosition(partner);
        }

        // 1. Find the first pivot the body isn't already sitting on
        int adjacentPivot = 0;
        while (adjacentPivot < pivots.size() && pos1.distanceToSqr(pivots.get(adjacentPivot)) < 1.0E-6) adjacentPivot++;

        Vec3 nextPoint = adjacentPivot < pivots.size() ? pivots.get(adjacentPivot) : pos2;
        // Length from the next point along the remaining pivots to the partner; only the first
        // span can change this tick. E.g. pivots 3 then 4 blocks apart and 2 more to the partner
        // give a tail of 6 past the first pivot.
        double fixedTailLength = 0.0;
        if (adjacentPivot < pivots.size()) {
            Vec3 previous = nextPoint;
            for (int index = adjacentPivot + 1; index < pivots.size(); index++) {
                Vec3 pivot = pivots.get(index);
                fixedTailLength += previous.distanceTo(pivot);
                previous = pivot;
            }
            fixedTailLength += previous.distanceTo(pos2);
        }
        double currentDist = pos1.distanceTo(nextPoint) + fixedTailLength;

        // Both ends freely falling with no pivots: a soft damped spring replaces the hard limit,
        // which would jerk both.
        boolean tensionOnly = pivots.isEmpty() && isFreelyAirborne(body1) && isFreelyAirborne(body2);

        // Too far apart: leave the chain to the server
        if (pos1.distanceTo(pos2) > 30.0) {
            return false;
        }

        // Vehicle relaxation: if we are a player driving a vehicle and the partner is NOT in a vehicle, 
        // increase rope max length by 2 blocks to allow for more tension/relaxation room.
        double dynamicMax = chain.length();
        
        if (body1.isVehicle() && !body2.isVehicle()) {
            dynamicMax += 2.0;
        }

        // Pulling begins half a block before full length, e.g. length 8 pulls from 7; zero or
        // negative lengths clamp to 0.
        double tensionStart = Math.max(0.0, dynamicMax - 0.5); // Only start pulling when near the physical limit

        // Measured from the body's feet, not the waist, to the next chain point.
        double dx = Math.abs(nextPoint.x - body1.getX());
        double dz = Math.abs(nextPoint.z - body1.getZ());
        
        boolean canFreeClimb = dx < CLIMBING_BLOCK_DISTANCE && dz < CLIMBING_BLOCK_DISTANCE;
        boolean canWallClimb = dx < CLIMBING_WALL_BLOCK_DISTANCE && dz < CLIMBING_WALL_BLOCK_DISTANCE && body1.horizontalCollision;
        
        Vec3 climbTarget = climbTarget(pos1, pivots, pos2);

        // Apply climbing
        if (!body1.isVehicle() && body1.getY() < climbCeiling(pos1, pivots, pos2) && !body1.onGround() && !body1.isInWater() && !body1.isInLava() && body1 instanceof LocalPlayer localPlayer
                && localPlayer.input.keyPresses.jump() && localPlayer.gameMode().isSurvival() && ticksInAir >= 5 && canClimb && (canFreeClimb || canWallClimb)) {
            // Construct velocity manually so jump/gravity can't mitigate the climb 
            Vec3 diff = climbTarget.subtract(pos1);
            // Only x and z of the direction are used; vertical speed is set separately.
            Vec3 diffNormal = diff.normalize();
            
            // Move X and Z towards target
            Vec3 curMovement = body1.getDeltaMovement();
            double climbAccel = 0.09;
            // 0.09 per tick always exceeds the 0.05 cap from rest, so climbing rises at a steady
            // 0.05 per tick.
            double newY = curMovement.y + climbAccel;
            if (newY > CLIMBING_SPEED) {
                newY = CLIMBING_SPEED;
            }
            
            double newX = curMovement.x + (diffNormal.x * CLIMBING_SPEED);
            double newZ = curMovement.z + (diffNormal.z * CLIMBING_SPEED);
            
            body1.setDeltaMovement(newX, newY, newZ);
            
            if (body1.tickCount % 20 == 0) {
                body1.playSound(SoundEvents.CHAIN_STEP, 0.5F, 1.5F);
            }
            
            climbedThisTick = true;
        } else if (currentDist > tensionStart && (body1.isVehicle() || !body1.isCrouching())) {
            // Apply tug force 
            Vec3 difference = nextPoint.subtract(pos1);
            // Nothing to pull towards when already at the next point.
            if (difference.lengthSqr() < 1.0E-6) return climbedThisTick;
            Vec3 direction = difference.normalize();
            double stretch = currentDist - tensionStart;

            Vec3 currentVel = body1.getDeltaMovement();

            if (tensionOnly) {
                // Spring restraint relative to the other body's velocity, clamped per tick
                Vec3 relativeVelocity = currentVel.subtract(body2.getDeltaMovement());
                double closingSpeed = relativeVelocity.dot(direction);
                // Damping subtracts approach speed: stretch 2 with closing 0.1 gives 0.05 - 0.03 =
                // 0.02; the result never pushes apart.
                double pullForce = SHARED_AIR_PULL_STRENGTH * stretch - SHARED_AIR_RADIAL_DAMPING * closingSpeed;
                if (pullForce < 0.0) {
                    pullForce = 0.0;
                } else if (pullForce > MAX_SHARED_AIR_PULL_FORCE) {
                    pullForce = MAX_SHARED_AIR_PULL_FORCE;
                }
                Vec3 newVel = currentVel.add(direction.scale(pullForce));
                body1.setDeltaMovement(newVel);
            } else {
                // E.g. stretch 1.5 gives 0.15; capped at 0.35 before the air boost, so airborne
                // pulls can reach 0.525.
                double pullForce = stretch * PULL_STRENGTH;
                if (pullForce > MAX_PULL_FORCE) pullForce = MAX_PULL_FORCE;
                if (!body1.onGround()) pullForce *= AIR_PULL_MULTIPLIER;

                Vec3 newVel = currentVel.add(direction.scale(pullForce));
                body1.setDeltaMovement(newVel);
            }
        }

        // Hard limit: past the maximum length the body is pulled back towards it.
        if (currentDist > dynamicMax && !tensionOnly) {
            Vec3 difference = nextPoint.subtract(pos1);
            if (difference.lengthSqr() < 1.0E-6) return climbedThisTick;
            Vec3 direction = difference.normalize();

            // Kill radial outward velocity only – tangential swing is preserved.
            Vec3 myVel = body1.getDeltaMovement();
            double dot = myVel.dot(direction);
            // Only motion away from the next point, negative along direction, is removed.
            if (dot < 0.0) {
                Vec3 componentToKill = direction.scale(dot);
                body1.setDeltaMovement(myVel.subtract(componentToKill));
            }

            // Push back to max length
            double availableFirstSpan = Math.max(0.0, dynamicMax - fixedTailLength);
            Vec3 targetPos = nextPoint.subtract(direction.scale(availableFirstSpan));
            
            Vec3 adjustment = targetPos.subtract(pos1);
            
            if (body1.onGround()) {
                // Tiny downward bias while on the ground instead of the vertical correction
                adjustment = new Vec3(adjustment.x, -0.01, adjustment.z);
            }
            
            // Moves half the remaining gap per tick, so the overshoot closes gradually rather than
            // teleporting.
            double correctionStrength = 0.5;
            adjustment = adjustment.scale(correctionStrength);
            
            // move() respects collisions, so walls can stop the correction.
            body1.move(MoverType.PLAYER, adjustment);
        }

        return climbedThisTick;
    }

    /**
     * The next chain point from the subject towards the partner: the first pivot its waist
     * does not already sit on, or the partner if the chain runs clear between them.
     */
    private static Vec3 adjacentPoint(Entity subject, Entity partner, ChainPayload chain) {
        List<Vec3> pivots = orderedPivots(chain, subject.getUUID());
        return pivots.isEmpty() ? partner.position() : nextChainPoint(waistPosition(subject), pivots, waistPosition(partner));
    }

    /**
     * The 0.001 threshold must match the skip in solvePhysicsForClient so both pick the same
     * point.
     */
    static Vec3 nextChainPoint(Vec3 from, List<Vec3> pivots, Vec3 partnerPoint) {
        for (Vec3 pivot : pivots) {
            if (from.distanceToSqr(pivot) >= 1.0E-6) return pivot;
        }
        return partnerPoint;
    }

    static Vec3 climbTarget(Vec3 from, List<Vec3> pivots, Vec3 partnerPoint) {
        return nextChainPoint(from, pivots, partnerPoint).add(0.0, CLIMB_AIM_ABOVE, 0.0);
    }

    /**
     * The height a climb ends at: slightly above the next pivot, or the partner's height
     * if no pivot is left.
     */
    static double climbCeiling(Vec3 from, List<Vec3> pivots, Vec3 partnerPoint) {
        for (Vec3 pivot : pivots) {
            if (from.distanceToSqr(pivot) >= 1.0E-6) {
                // Half of CLIMB_TOP_OUT_RANGE, i.e. 0.5 above the pivot.
                return pivot.y + CLIMB_TOP_OUT_RANGE / 2.0;
            }
        }
        return partnerPoint.y; // no pivots — cap at the partner
    }

    /** Ceiling a climber can tug towards. */
    private static double climbCeiling(Entity subject, Entity partner, ChainPayload chain) {
        List<Vec3> pivots = orderedPivots(chain, subject.getUUID());
        return pivots.isEmpty() ? partner.position().y : climbCeiling(waistPosition(subject), pivots, waistPosition(partner));
    }

    /**
     * Pivots are stored from player1 towards player2; reversed so the list always runs from the
     * subject outwards.
     */
    private static List<Vec3> orderedPivots(ChainPayload chain, UUID subject) {
        if (chain.pivots().isEmpty() || chain.player1().equals(subject)) return chain.pivots();
        List<Vec3> reversed = new ArrayList<>(chain.pivots());
        Collections.reverse(reversed);
        return reversed;
    }

    private static Vec3 waistPosition(Entity entity) {
        // The chain attaches at the waist, at most 0.9 blocks above the feet.
        return entity.position().add(0.0, Math.min(0.9, entity.getBbHeight() * 0.5), 0.0);
    }

    private static boolean isFreelyAirborne(Entity body) {
        if (body.onGround() || body.isInWater() || body.isInLava() || body.isVehicle()) return false;
        if (body instanceof LivingEntity livingEntity && livingEntity.isFallFlying()) return false;
        // Elytra gliding and creative flight steer the body, so they don't count as free fall.
        return !(body instanceof Player player && player.getAbilities().flying);
    }

    private record ChainPartner(Entity entity, ChainPayload chain) {}
}
