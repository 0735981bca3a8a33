/*
 * Draws a textured chain between each pair of players in ClientChainManager.clientChains, plus a
 * ring of links around each end's waist, once per rendered frame. onInitializeClient hooks render
 * into the level's submit-collection event. render builds a point list for each chain, running
 * from one player's waist through the stored pivots to the other's. It turns each span into a
 * sagging quadratic curve whose midpoint is moved by a per-segment spring and can be kept out of
 * blocks, then lays links along that curve. Spring state lives in chainMotionStates and is dropped
 * when the level changes, when no chains exist, or when a segment stops being drawn. All link
 * transforms are gathered first, then emitted as quads in one custom-geometry submission.
 */
package norverix;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ChainRenderPipeline implements ClientModInitializer {

    private static final Identifier CHAIN_TEXTURE = Identifier.tryParse("together-forever:textures/entity/chain_link.png");
    /**
     * Spring stiffness: each simulated tick, the midpoint's velocity gains 0.12 times its
     * displacement from the resting midpoint.
     */
    private static final double MOTION_SPRING = 0.12;
    /**
     * Damping applied to the midpoint's velocity relative to the players' averaged velocity, not
     * to its absolute velocity.
     */
    private static final double MOTION_DAMPING = 0.22;
    /**
     * Allowed swing of the midpoint per block of slack, capped by MAX_MOTION_OFFSET; with 2 blocks
     * of slack it gives min(1.0, 1.5) = 1.0.
     */
    private static final double MOTION_PER_SLACK = 0.75;
    private static final double MAX_MOTION_OFFSET = 1.0;
    /**
     * A simulated midpoint farther than this from its resting position snaps back instead of
     * springing, for example after a teleport.
     */
    private static final double MOTION_RESET_DISTANCE = 4.0;
    /**
     * Number of straight chords used to approximate a curve when raycasting it against blocks.
     */
    private static final int CURVE_COLLISION_SAMPLES = 12;
    /**
     * Bisection rounds when pulling a blocked midpoint back; five rounds give a resolution of 1/32
     * of the offset.
     */
    private static final int CURVE_COLLISION_SEARCH_STEPS = 5;
    /**
     * Spacing in blocks between Bezier samples, before links are spaced along them.
     */
    private static final double CURVE_SAMPLE_STEP = 0.05;
    private static final float DEG_TO_RAD = 0.017453292F;

    /**
     * Per-segment spring state that persists across frames; entries not drawn in the current frame
     * are pruned at the end of render.
     */
    private final Map<SegmentKey, ChainMotionState> chainMotionStates = new HashMap<>();
    /**
     * Level seen on the previous frame, used to detect a level change and for block raycasts.
     */
    private ClientLevel renderedLevel;

    @Override
    public void onInitializeClient() {
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft client = Minecraft.getInstance();
            float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            // Real elapsed ticks since the last frame drive the spring, so its motion follows
            // wall-clock frame time rather than the game's tick interpolation.
            float frameDeltaTicks = client.getDeltaTracker().getRealtimeDeltaTicks();
            render(
                    context.poseStack(),
                    partialTick,
                    frameDeltaTicks,
                    context.submitNodeCollector(),
                    context.levelState().cameraRenderState.pos
            );
        });
    }

    private void render(PoseStack poseStack, float tickDelta, float frameDeltaTicks, SubmitNodeCollector collector, Vec3 cameraPos) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null check, so leaving a world also clears all spring state.
        if (mc.level != renderedLevel) {
            chainMotionStates.clear();
            renderedLevel = mc.level;
        }
        if (mc.level == null || mc.player == null) return;

        // With no chains at all, every stored motion state is dropped.
        if (ClientChainManager.clientChains.isEmpty()) {
            chainMotionStates.clear();
            return;
        }

        List<ChainLink> chainLinks = new ArrayList<>();
        // A paused game gives a zero step, which freezes the springs; a long frame advances them
        // by at most one tick.
        double simulationStep = mc.isPaused() ? 0.0 : Math.min(frameDeltaTicks, 1.0f);
        boolean isFirstPerson = mc.options.getCameraType().isFirstPerson();
        Set<SegmentKey> renderedSegments = new HashSet<>();

        for (ChainPayload chain : ClientChainManager.clientChains) {
            Player p1 = mc.level.getPlayerByUUID(chain.player1());
            Player p2 = mc.level.getPlayerByUUID(chain.player2());
            // A chain is skipped while either player is not loaded in the client level.
            if (p1 == null || p2 == null) continue;

            // Keep the local player as the first end of the chain
            if (p2 == mc.player) {
                Player temp = p1;
                p1 = p2;
                p2 = temp;
            }

            Vec3 pos1 = getWaistPos(p1, tickDelta);
            Vec3 pos2 = getWaistPos(p2, tickDelta);
            int light1 = getLight(p1);
            int light2 = getLight(p2);
            // ChainKey.of sorts the two UUIDs, so the key stays the same whether or not the ends
            // were swapped.
            ChainKey chainKey = ChainKey.of(chain.player1(), chain.player2());
            List<Vec3> pivots = new ArrayList<>(chain.pivots());
            // Reversed only when the ends were swapped, so the pivots stay in order from p1's end
            // toward p2's.
            if (!p1.getUUID().equals(chain.player1())) Collections.reverse(pivots);

            List<Vec3> points = new ArrayList<>(pivots.size() + 2);
            points.add(pos1);
            points.addAll(pivots);
            points.add(pos2);

            double routedLength = 0.0;
            for (int index = 1; index < points.size(); index++) {
                routedLength += points.get(index - 1).distanceTo(points.get(index));
            }
            // Extra length beyond the routed path; a 5-block chain between players 3 blocks apart
            // with no pivots has 2 blocks of slack, and a path longer than the chain gives 0.
            double slack = Math.max(0.0, chain.length() - routedLength);

            // Index-based segment count that still counts spans skipped below for being near zero
            // length, so segment keys and first/last checks keep their positions.
            int segmentCount = points.size() - 1;
            List<Vec3> curve = new ArrayList<>();
            curve.add(points.getFirst());
            for (int index = 0; index < segmentCount; index++) {
                Vec3 segmentStart = points.get(index);
                Vec3 segmentEnd = points.get(index + 1);
                double segmentLength = segmentStart.distanceTo(segmentEnd);
                // A near-zero span adds nothing to the curve; its end point is practically the
                // start point already in the list.
                if (segmentLength < 0.001) continue;

                // Slack only reaches a segment when there are no pivots, which means a single
                // segment whose length equals routedLength, so it receives all of it. With pivots
                // every segment is treated as taut and gets no sag.
                double segmentSlack = pivots.isEmpty() && routedLength > 0.001 ? slack * segmentLength / routedLength : 0.0;
                // Only the first segment follows p1's motion and only the last follows p2's; a
                // single segment gets both, and they are averaged in the call below.
                Vec3 startVelocity = index == 0 ? p1.getDeltaMovement() : Vec3.ZERO;
                Vec3 endVelocity = index == segmentCount - 1 ? p2.getDeltaMovement() : Vec3.ZERO;
                // The key includes the segment count, so adding or removing pivots creates fresh
                // keys, and the old states are pruned.
                SegmentKey segmentKey = new SegmentKey(chainKey, index, segmentCount);
                renderedSegments.add(segmentKey);
                appendSaggingCurve(
                        curve,
                        segmentStart,
                        segmentEnd,
                        startVelocity.add(endVelocity).scale(0.5),
                        segmentKey,
                        segmentLength + segmentSlack,
                        chain.blockInteractions(),
                        simulationStep
                );
            }

            // The whole curve uses the light level at p1's position.
            collectChainLinks(chainLinks, curve, cameraPos, light1);

            // The local player's own waist ring is hidden in first person.
            if (p1 != mc.player || !isFirstPerson) {
                collectWaistLinks(chainLinks, p1, pos1, cameraPos, tickDelta, light1);
            }
            if (p2 != mc.player || !isFirstPerson) {
                collectWaistLinks(chainLinks, p2, pos2, cameraPos, tickDelta, light2);
            }
        }

        chainMotionStates.keySet().retainAll(renderedSegments);

        if (chainLinks.isEmpty()) return;
        // The lambda reads the same list later, so the list must not be reused after submission.
        // Each link is a single quad, so back faces are drawn too.
        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.entityCutoutNoCull(CHAIN_TEXTURE),
                (pose, consumer) -> {
                    // Emits one quad per collected link into the consumer.
                    for (ChainLink link : chainLinks) emitLink(consumer, pose, link);
                }
        );
    }

    /**
     * Appends one span to curve, leaving out its start point, which is already the last point in
     * the list. Sag is 0.4 times the slack, capped at 1.7, and sits below the straight midpoint; 3
     * blocks apart with length 5 gives slack 2 and sag 0.8. That point then goes through the
     * spring and, optionally, the block check, and becomes the Bezier control point. The sampled
     * curve passes halfway between the chord midpoint and the control point, so visible sag is
     * half of sag.
     */
    private void appendSaggingCurve(
            List<Vec3> curve,
            Vec3 start,
            Vec3 end,
            Vec3 targetVelocity,
            SegmentKey segmentKey,
            double maxChainLength,
            boolean collideWithBlocks,
            double simulationStep
    ) {
        double sagMultiplier = 0.4;

        double currentDist = start.distanceTo(end);
        double slack = Math.max(0, maxChainLength - currentDist);
        double sag = 0;

        if (slack > 0) {
            double rawSag = slack * sagMultiplier;
            double maxAllowedSag = 1.7;
            sag = Math.min(rawSag, maxAllowedSag);
        }

        Vec3 restingMid = new Vec3(
                (start.x + end.x) / 2.0,
                ((start.y + end.y) / 2.0) - sag,
                (start.z + end.z) / 2.0
        );
        // The swing limit shrinks with slack; a taut span gets 0, which makes updateChainMotion
        // snap to the resting point.
        double maxMotionOffset = Math.min(MAX_MOTION_OFFSET, slack * MOTION_PER_SLACK);
        Vec3 mid = updateChainMotion(segmentKey, restingMid, targetVelocity, maxMotionOffset, simulationStep);
        if (collideWithBlocks) {
            mid = constrainMidpointToBlocks(start, end, mid);
        }

        double curveLength = start.distanceTo(mid) + mid.distanceTo(end);
        // Sample count follows the control polygon's length; a 3-block path gives 60 samples, and
        // at least one sample is always taken.
        int steps = Math.max(1, (int) Math.ceil(curveLength / CURVE_SAMPLE_STEP));

        // Sample a quadratic Bezier curve through the (possibly moved) midpoint
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double t1 = 1.0 - t;
            curve.add(new Vec3(
                    t1 * t1 * start.x + 2 * t1 * t * mid.x + t * t * end.x,
                    t1 * t1 * start.y + 2 * t1 * t * mid.y + t * t * end.y,
                    t1 * t1 * start.z + 2 * t1 * t * mid.z + t * t * end.z
            ));
        }
    }

    /**
     * Passes the curve to ChainLinkLayout.spaceAlongCurve at LINK_STEP, then builds one link from
     * each consecutive pair of returned points, aimed from the first point toward the next.
     */
    private void collectChainLinks(List<ChainLink> chainLinks, List<Vec3> curve, Vec3 cameraPos, int light) {
        List<Vec3> links = ChainLinkLayout.spaceAlongCurve(curve, ChainLinkLayout.LINK_STEP);

        for (int linkIndex = 0; linkIndex + 1 < links.size(); linkIndex++) {
            Vec3 linkStart = links.get(linkIndex);
            Vec3 difference = links.get(linkIndex + 1).subtract(linkStart);
            // Coincident points give no direction to aim a link, so that pair is skipped.
            if (difference.lengthSqr() < 0.000001) continue;

            Vec3 direction = difference.normalize();
            // Alternating rolls 90 degrees apart give neighbouring links their crossed look.
            float roll = linkIndex % 2 != 0 ? 160.0F : 70.0F;
            // Positions are made camera-relative before the transform is built, matching the waist
            // links.
            chainLinks.add(new ChainLink(ChainLinkLayout.linkTransform(linkStart.subtract(cameraPos), direction, roll), light));
        }
    }

    /**
     * Semi-implicit Euler spring-damper: velocity is updated first, and the new velocity moves the
     * position. Damping acts on velocity relative to targetVelocity, so players moving together do
     * not drag the chain back. For example, starting 0.5 below the target at target velocity with
     * a step of 1: acceleration is 0.06 upward, and the midpoint ends 0.44 below.
     */
    private Vec3 updateChainMotion(SegmentKey segmentKey, Vec3 target, Vec3 targetVelocity, double maxOffset, double simulationStep) {
        // A new segment starts at rest on its target, moving with the players.
        ChainMotionState state = chainMotionStates.computeIfAbsent(segmentKey, ignored -> new ChainMotionState(target, targetVelocity));
        if (state.position.distanceTo(target) > MOTION_RESET_DISTANCE || maxOffset <= 0.001) {
            state.position = target;
            state.velocity = targetVelocity;
            return target;
        }

        // With a zero step (paused), the previous position is returned unchanged.
        if (simulationStep > 0.0) {
            Vec3 relativeVelocity = state.velocity.subtract(targetVelocity);
            Vec3 acceleration = target.subtract(state.position)
                    .scale(MOTION_SPRING)
                    .subtract(relativeVelocity.scale(MOTION_DAMPING));

            state.velocity = state.velocity.add(acceleration.scale(simulationStep));
            state.position = state.position.add(state.velocity.scale(simulationStep));

            Vec3 offset = state.position.subtract(target);
            double offsetLength = offset.length();
            // An overshoot is pulled back onto the sphere of radius maxOffset around the target.
            if (offsetLength > maxOffset) {
                Vec3 outward = offset.scale(1.0 / offsetLength);
                state.position = target.add(outward.scale(maxOffset));

                Vec3 relativeAfterClamp = state.velocity.subtract(targetVelocity);
                double outwardSpeed = relativeAfterClamp.dot(outward);
                // Only the outward part of the relative velocity is removed, so motion back toward
                // the target survives the clamp.
                if (outwardSpeed > 0.0) {
                    state.velocity = state.velocity.subtract(outward.scale(outwardSpeed));
                }
            }
        }

        return state.position;
    }

    /**
     * Keeps the desired midpoint if it is essentially straight or its curve hits no block. If even
     * the straight chord is blocked, it returns the straight midpoint. Otherwise it bisects the
     * fraction of the offset, from straight (0) to desired (1), that still leaves the curve clear,
     * for example testing 0.5, then 0.75 or 0.25.
     */
    private Vec3 constrainMidpointToBlocks(Vec3 start, Vec3 end, Vec3 desiredMid) {
        // Without a level there is nothing to raycast against.
        if (renderedLevel == null) return desiredMid;

        Vec3 straightMid = start.add(end).scale(0.5);
        if (desiredMid.distanceToSqr(straightMid) < 1.0E-6 || isCurveClear(start, desiredMid, end)) {
            return desiredMid;
        }
        if (!isCurveClear(start, straightMid, end)) {
            return straightMid;
        }

        // Binary search for the largest clear offset between the straight and the desired midpoint
        double clearAmount = 0.0;
        // Fraction 1 is known to be blocked, because the desired curve already failed the test
        // above.
        double blockedAmount = 1.0;
        for (int step = 0; step < CURVE_COLLISION_SEARCH_STEPS; step++) {
            double amount = (clearAmount + blockedAmount) * 0.5;
            Vec3 candidate = straightMid.add(desiredMid.subtract(straightMid).scale(amount));
            if (isCurveClear(start, candidate, end)) {
                clearAmount = amount;
            } else {
                blockedAmount = amount;
            }
        }

        // Uses the largest fraction found clear, or 0 (the straight midpoint) if every tested
        // fraction was blocked.
        return straightMid.add(desiredMid.subtract(straightMid).scale(clearAmount));
    }

    /**
     * Approximates the Bezier by CURVE_COLLISION_SAMPLES chords and raycasts each against block
     * collision shapes, ignoring fluids; a block hit on any chord makes the curve not clear.
     */
    private boolean isCurveClear(Vec3 start, Vec3 mid, Vec3 end) {
        Vec3 previous = start;
        for (int sample = 1; sample <= CURVE_COLLISION_SAMPLES; sample++) {
            double t = (double) sample / CURVE_COLLISION_SAMPLES;
            double t1 = 1.0 - t;
            Vec3 point = new Vec3(
                    t1 * t1 * start.x + 2 * t1 * t * mid.x + t * t * end.x,
                    t1 * t1 * start.y + 2 * t1 * t * mid.y + t * t * end.y,
                    t1 * t1 * start.z + 2 * t1 * t * mid.z + t * t * end.z
            );

            ClipContext context = new ClipContext(
                    previous,
                    point,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()
            );
            if (renderedLevel.clip(context).getType() == HitResult.Type.BLOCK) return false;
            previous = point;
        }

        return true;
    }

    /**
     * Anchor point for a chain end: a bed-based offset when sleeping with a known bed direction,
     * otherwise a height and a forward offset along the body yaw chosen by pose. The passenger
     * branch only applies when none of the listed poses match.
     */
    private Vec3 getWaistPos(Player player, float tickDelta) {
        Vec3 pos = player.getPosition(tickDelta);
        Pose pose = player.getPose();

        if (pose == Pose.SLEEPING) {
            Direction bedDir = player.getBedOrientation();
            if (bedDir != null) {
                double bedHeight = 0.1;
                double downBedOffset = 0.60;
                // Shifts 0.6 against the bed direction and 0.1 up; with no bed direction, the code
                // falls through to the standing offsets.
                return pos.add(bedDir.getStepX() * -downBedOffset, bedHeight, bedDir.getStepZ() * -downBedOffset);
            }
        }

        float bodyRot = Mth.lerp(tickDelta, player.yBodyRotO, player.yBodyRot);
        float rad = bodyRot * DEG_TO_RAD;
        // Body yaw 0 faces +Z, giving forward (0, 1); negative forwardOffset values therefore move
        // the point behind the body.
        double fwdX = -Math.sin(rad);
        double fwdZ = Math.cos(rad);

        double yOffset = 0.9;
        double forwardOffset = 0.0;
        if (pose == Pose.CROUCHING) {
            yOffset = 0.75;
            forwardOffset = -0.25;
        } else if (pose == Pose.SWIMMING) {
            yOffset = 0.30;
            forwardOffset = 0.0;
        } else if (pose == Pose.FALL_FLYING) {
            yOffset = 0.10;
            forwardOffset = 0.60;
        } else if (player.isPassenger()) {
            yOffset = 0.80;
            forwardOffset = -0.1;
        }

        return pos.add(fwdX * forwardOffset, yOffset, fwdZ * forwardOffset);
    }

    private int getLight(Player player) {
        // Both values are taken at the player's block position and are expected in the 0–15 range.
        int blockLight = player.level().getBrightness(LightLayer.BLOCK, player.blockPosition());
        int skyLight = player.level().getBrightness(LightLayer.SKY, player.blockPosition());
        // Packed light coordinates: sky light in the high half, block light in the low half
        return (skyLight << 20) | (blockLight << 4);
    }

    /**
     * Builds a rectangular ring of links, 0.55 wide and 0.3 deep, centred on the waist and turned
     * with the interpolated body yaw. Each side gets round(side length / LINK_STEP) links (at
     * least one), evenly spread with each link centred in its cell. The index walks the four sides
     * in turn around the rectangle.
     */
    private void collectWaistLinks(List<ChainLink> chainLinks, Player player, Vec3 waistPos, Vec3 cameraPos, float tickDelta, int light) {
        float bodyRot = Mth.lerp(tickDelta, player.yBodyRotO, player.yBodyRot);
        Matrix4f belt = new Matrix4f()
                .translation((float) (waistPos.x - cameraPos.x), (float) (waistPos.y - cameraPos.y), (float) (waistPos.z - cameraPos.z))
                .rotateY(-bodyRot * DEG_TO_RAD);

        float linkLength = (float) ChainLinkLayout.LINK_LENGTH;
        float targetStepSize = (float) ChainLinkLayout.LINK_STEP;
        float boxWidth = 0.55F;
        float boxDepth = 0.3F;
        float wX = boxWidth / 2.0F;
        float wZ = boxDepth / 2.0F;

        int linksX = Math.max(1, Math.round(boxWidth / targetStepSize));
        int linksZ = Math.max(1, Math.round(boxDepth / targetStepSize));
        float stepX = boxWidth / linksX;
        float stepZ = boxDepth / linksZ;
        // Two long sides and two short sides, so twice the per-side counts.
        int totalLinks = (linksX + linksZ) * 2;

        for (int i = 0; i < totalLinks; i++) {
            float x = 0.0F, z = 0.0F, yaw = 0.0F;
            if (i < linksX) {
                float d = i * stepX + stepX / 2.0F;
                x = -wX + d;
                z = -wZ;
                yaw = -90.0F;
            } else if (i < linksX + linksZ) {
                float d = (i - linksX) * stepZ + stepZ / 2.0F;
                x = wX;
                z = -wZ + d;
                yaw = 0.0F;
            } else if (i < 2 * linksX + linksZ) {
                float d = (i - (linksX + linksZ)) * stepX + stepX / 2.0F;
                x = wX - d;
                z = wZ;
                yaw = 90.0F;
            } else {
                float d = (i - (2 * linksX + linksZ)) * stepZ + stepZ / 2.0F;
                x = -wX;
                z = wZ - d;
                yaw = 180.0F;
            }

            // Alternating 45/135 degree rolls cross neighbouring belt links, as on the main chain.
            float roll = i % 2 != 0 ? 135.0F : 45.0F;
            // Moves to the link's spot on the edge and turns it along that side. It then shifts
            // back half a link because the quad spans z from 0 to linkLength, centring it on the
            // spot, and finally rolls it about its own axis.
            Matrix4f transform = new Matrix4f(belt)
                    .translate(x, 0.0F, z)
                    .rotateY(yaw * DEG_TO_RAD)
                    .translate(0.0F, 0.0F, -linkLength / 2.0F)
                    .rotateZ(roll * DEG_TO_RAD);
            chainLinks.add(new ChainLink(transform, light));
        }
    }

    /**
     * One flat quad per link in its local XZ plane, 0.2 wide and LINK_LENGTH long along +Z. u runs
     * across the width and v along the length. The normal is local +Y turned by the link
     * transform; transformDirection ignores translation.
     */
    private static void emitLink(VertexConsumer consumer, PoseStack.Pose pose, ChainLink link) {
        float halfWidth = 0.1F;
        float linkLength = (float) ChainLinkLayout.LINK_LENGTH;
        Vector3f normal = link.transform().transformDirection(new Vector3f(0.0F, 1.0F, 0.0F));
        emitVertex(consumer, pose, link, normal, -halfWidth, 0.0F, 0.0F, 0.0F, 0.0F);
        emitVertex(consumer, pose, link, normal, -halfWidth, 0.0F, linkLength, 0.0F, 1.0F);
        emitVertex(consumer, pose, link, normal, halfWidth, 0.0F, linkLength, 1.0F, 1.0F);
        emitVertex(consumer, pose, link, normal, halfWidth, 0.0F, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Maps the local corner through the link's camera-relative transform; the consumer then
     * applies the pose. Colour is fixed white with no overlay, and lighting comes from the link's
     * packed value.
     */
    private static void emitVertex(VertexConsumer consumer, PoseStack.Pose pose, ChainLink link, Vector3f normal, float x, float y, float z, float u, float v) {
        Vector3f position = link.transform().transformPosition(new Vector3f(x, y, z));
        consumer.addVertex(pose, position.x, position.y, position.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(link.light())
                .setNormal(pose, normal.x, normal.y, normal.z);
    }

    /**
     * Finished camera-relative placement of one link plus its packed light, ready to emit.
     */
    private record ChainLink(Matrix4f transform, int light) {
    }

    /**
     * Order-independent chain identity: a pair of UUIDs gives the same key whichever order it is
     * passed in.
     */
    private record ChainKey(UUID first, UUID second) {
        private static ChainKey of(UUID first, UUID second) {
            return first.compareTo(second) <= 0 ? new ChainKey(first, second) : new ChainKey(second, first);
        }
    }

    /**
     * Identifies one span of a chain; count is part of it so that re-routed chains start fresh
     * motion.
     */
    private record SegmentKey(ChainKey chain, int index, int count) {
    }

    /**
     * Mutable spring state for one segment midpoint, updated in place each frame.
     */
    private static final class ChainMotionState {
        private Vec3 position;
        private Vec3 velocity;

        private ChainMotionState(Vec3 position, Vec3 velocity) {
            this.position = position;
            this.velocity = velocity;
        }
    }
}
