/*
 * Server-side registry of player chains, kept in static lists and driven by Fabric level-tick and
 * server-lifecycle events. On start the chains are loaded from the overworld's ChainState and
 * grouped into connected player sets, and on stopping they are written back before the statics are
 * emptied. Adding or removing a chain rebuilds the groups, then hands before-and-after group
 * snapshots to SharedInventoryManager, then persists the result. Each tick, a chain pulled close
 * to its full length damages hostile mobs it sweeps sideways through, with a per-pair cooldown.
 * While the chained players move, the chain also harvests ripe crops along its path.
 */
package norverix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChainManager {
    /**
     * Live chain list used by every tick routine. saveState mirrors it into ChainState, and it is
     * emptied when the server stops.
     */
    public static final List<PlayerChain> activeChains = new ArrayList<>();
    /**
     * Derived from activeChains by updateGroups, with one set per connected component of players.
     * A player with no chain appears in no set.
     */
    public static final List<Set<UUID>> connectedGroups = new ArrayList<>();

    // Slack allowed below the chain length while the chain still counts as taut enough to clothesline.
    private static final double CLOTHESLINE_TENSION_ALLOWANCE = 0.75;
    /**
     * Used twice: to inflate the search box around a segment, and to inflate each candidate's
     * bounding box in intersectsChain.
     */
    private static final double CLOTHESLINE_HIT_RADIUS = 0.2;
    /**
     * Minimum horizontal sideways movement, in blocks per tick, at the target's point on the chain
     * before a hit counts.
     */
    private static final double CLOTHESLINE_MIN_SWEEP_SPEED = 0.12;

    /**
     * If either player moved more than this in one tick (compared squared, so 2.25), the whole
     * chain is skipped for that tick.
     */
    private static final double CLOTHESLINE_MAX_ENDPOINT_SPEED = 1.5;

    private static final float CLOTHESLINE_DAMAGE = 2.0F;
    /**
     * Measured in game ticks and stored as an expiry tick in clotheslineHitUntil.
     */
    private static final int CLOTHESLINE_HIT_COOLDOWN = 10;

    private record ClotheslineHit(UUID firstPlayer, UUID secondPlayer, UUID target) {
        /**
         * Orders the two UUIDs so a chain yields the same key whichever player is player1. Record
         * equality then makes the key usable in the cooldown map.
         */
        private static ClotheslineHit of(PlayerChain chain, LivingEntity target) {
            UUID first = chain.player1.compareTo(chain.player2) <= 0 ? chain.player1 : chain.player2;
            UUID second = first.equals(chain.player1) ? chain.player2 : chain.player1;
            return new ClotheslineHit(first, second, target.getUUID());
        }
    }

    /**
     * Maps a chain-and-target key to the game tick at which its cooldown ends. Expired entries are
     * pruned at the start of each tick pass.
     */
    private static final Map<ClotheslineHit, Long> clotheslineHitUntil = new HashMap<>();

    public static void register() {
        // Path ticking and clothesline checks run for every level. Stats, inventory and crop steps
        // run only on the overworld tick, so they happen once per server tick.
        ServerTickEvents.START_LEVEL_TICK.register((level) -> {
            ChainPathManager.tick(level);
            tickChainInteractions(level);
            if (level.dimension() == Level.OVERWORLD) {
                SharedStatsManager.tick(level);
                SharedInventoryManager.tick(level);
                tickCropHarvesting(level);
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register((server) -> {
            System.out.println("NorveRix: [EVENT] Server Started. Loading chains...");
            ServerLevel overworld = server.overworld();
            ChainState state = ChainState.getServerState(overworld);

            // The static lists outlive a single server instance, so they are emptied before
            // reloading to avoid duplicating chains.
            activeChains.clear();
            activeChains.addAll(state.chains);
            clotheslineHitUntil.clear();
            ChainPathManager.clear();

            // Groups are not stored; they must be rebuilt from the freshly loaded chains.
            updateGroups();

            SharedInventoryManager.onServerStarted(overworld);

            System.out.println("NorveRix: [LOAD] Loaded " + activeChains.size() + " chains.");
        });

        ServerLifecycleEvents.SERVER_STOPPING.register((server) -> {
            System.out.println("NorveRix: [EVENT] Server Stopping. Saving...");
            ServerLevel overworld = server.overworld();
            SharedInventoryManager.onServerStopping(overworld);
            // This must run before activeChains is cleared, or an empty chain list would be
            // written.
            saveState(overworld);
            activeChains.clear();
            connectedGroups.clear();
            clotheslineHitUntil.clear();
            ChainPathManager.clear();
            System.out.println("NorveRix: [CLEANUP] Static data cleared.");
        });
    }

    public static void addChain(ServerLevel level, PlayerChain chain){
        // Snapshot taken before mutation, because updateGroups clears connectedGroups and rebuilds
        // it in place.
        List<Set<UUID>> groupsBefore = copyGroups();
        activeChains.add(chain);
        updateGroups();
        SharedInventoryManager.onChainAdded(level, groupsBefore, copyGroups(), chain);

        // After the add, both players sit in the same group, so the first group holding either of
        // them is the merged one. Only that group is synced.
        for (Set<UUID> group : connectedGroups) {
            if (group.contains(chain.player1) || group.contains(chain.player2)) {
                SharedStatsManager.syncGroupToLowest(level, group);
                break;
            }
        }
        saveState(level);
    }

    public static void removeChain(ServerLevel level, PlayerChain chain, ServerPlayer excludePlayer){
        List<Set<UUID>> groupsBefore = copyGroups();
        activeChains.remove(chain);
        // Path state for the chain is dropped before the groups are rebuilt and inventories are
        // notified.
        ChainPathManager.remove(chain);
        updateGroups();
        SharedInventoryManager.onChainRemoved(level, groupsBefore, copyGroups(), chain, excludePlayer);
        saveState(level);
    }

    /**
     * Builds an undirected adjacency map from the chains, then runs a breadth-first search from
     * each unvisited player. For example, chains A-B, B-C and D-E give the groups {A,B,C} and
     * {D,E}. Group order follows HashMap key order, so it is not stable.
     */
    public static void updateGroups() {
        connectedGroups.clear();
        Map<UUID, Set<UUID>> adjacency = new HashMap<>();
        for (PlayerChain chain : activeChains) {
            adjacency.computeIfAbsent(chain.player1, k -> new HashSet<>()).add(chain.player2);
            adjacency.computeIfAbsent(chain.player2, k -> new HashSet<>()).add(chain.player1);
        }

        Set<UUID> visited = new HashSet<>();
        for (UUID uuid : adjacency.keySet()) {
            if (!visited.contains(uuid)) {
                Set<UUID> group = new HashSet<>();
                Queue<UUID> queue = new LinkedList<>();
                queue.add(uuid);
                visited.add(uuid);
                group.add(uuid);

                while (!queue.isEmpty()) {
                    UUID current = queue.poll();
                    if (adjacency.containsKey(current)) {
                        for (UUID neighbor : adjacency.get(current)) {
                            if (!visited.contains(neighbor)) {
                                visited.add(neighbor);
                                group.add(neighbor);
                                queue.add(neighbor);
                            }
                        }
                    }
                }
                connectedGroups.add(group);
            }
        }
    }

    /**
     * Immutable copies, so later rebuilds cannot alter a snapshot handed to
     * SharedInventoryManager.
     */
    private static List<Set<UUID>> copyGroups() {
        List<Set<UUID>> copy = new ArrayList<>();
        for (Set<UUID> group : connectedGroups) {
            copy.add(Set.copyOf(group));
        }
        return copy;
    }

    /**
     * Marks the state dirty only when its list differs element by element from activeChains, which
     * avoids needless saves.
     */
    private static void saveState(ServerLevel level) {
        ChainState state = ChainState.getServerState(level);
        if (!state.chains.equals(activeChains)) {
            state.chains.clear();
            state.chains.addAll(activeChains);
            state.setDirty();
        }
    }

    // Helper to find specific chain
    public static PlayerChain findChain(UUID p1, UUID p2) {
        // Matches in either player order and returns the first match, or null if none exists.
        for (PlayerChain c : activeChains) {
            if ((c.player1.equals(p1) && c.player2.equals(p2)) ||
                    (c.player1.equals(p2) && c.player2.equals(p1))) {
                return c;
            }
        }
        return null;
    }

    public static ChainPayload payloadFor(MinecraftServer server, PlayerChain chain) {
        return ChainPathManager.payloadFor(server, chain);
    }

    public static void tickCropHarvesting(ServerLevel level) {
        // Runs only on every fifth game tick.
        if (level.getGameTime() % 5 != 0) return;

        for (PlayerChain chain : activeChains) {
            ServerPlayer p1 = level.getServer().getPlayerList().getPlayer(chain.player1);
            ServerPlayer p2 = level.getServer().getPlayerList().getPlayer(chain.player2);

            // Both players must be online, alive and in this level.
            if (p1 == null || p2 == null || !p1.isAlive() || !p2.isAlive() || p1.level() != p2.level()
                    || p1.level() != level) continue;

            // Horizontal squared displacement since the previous tick. The 0.0001 threshold equals
            // 0.01 blocks of movement.
            double p1DistSqr = (p1.getX() - p1.xOld) * (p1.getX() - p1.xOld) + (p1.getZ() - p1.zOld) * (p1.getZ() - p1.zOld);
            double p2DistSqr = (p2.getX() - p2.xOld) * (p2.getX() - p2.xOld) + (p2.getZ() - p2.zOld) * (p2.getZ() - p2.zOld);

            boolean isMoving = (p1DistSqr > 0.0001) || (p2DistSqr > 0.0001);

            if (isMoving) {
                List<Vec3> nodes = new ArrayList<>();
                // Endpoints sit half a block above each player's feet. The clothesline check uses
                // waistPosition instead.
                nodes.add(p1.position().add(0, 0.5, 0));
                nodes.addAll(ChainPathManager.getPivots(chain));
                nodes.add(p2.position().add(0, 0.5, 0));

                // Each consecutive pair of nodes, from player through the pivots to player, is one
                // straight segment.
                for (int i = 1; i < nodes.size(); i++) {
                    harvestCropsBetween(level, nodes.get(i - 1), nodes.get(i));
                }
            }
        }
    }

    public static void tickChainInteractions(ServerLevel level) {
        long gameTime = level.getGameTime();
        // Drops cooldowns whose expiry tick has been reached, so the map does not grow without
        // bound.
        clotheslineHitUntil.entrySet().removeIf(entry -> entry.getValue() <= gameTime);

        for (PlayerChain chain : activeChains) {
            ServerPlayer first = level.getServer().getPlayerList().getPlayer(chain.player1);
            ServerPlayer second = level.getServer().getPlayerList().getPlayer(chain.player2);
            if (first == null || second == null || !first.isAlive() || !second.isAlive()
                    || first.level() != level || second.level() != level) continue;

            Vec3 start = ChainPathManager.waistPosition(first);
            Vec3 end = ChainPathManager.waistPosition(second);
            List<Vec3> nodes = new ArrayList<>();
            nodes.add(start);
            nodes.addAll(ChainPathManager.getPivots(chain));
            nodes.add(end);

            // Sums the length of the routed path through the pivots. With chain.length 10, a path
            // of at least 9.25 counts as taut.
            double routedLength = 0.0;
            for (int i = 1; i < nodes.size(); i++) routedLength += nodes.get(i - 1).distanceTo(nodes.get(i));
            if (routedLength < chain.length - CLOTHESLINE_TENSION_ALLOWANCE) continue;

            Vec3 firstMovement = first.position().subtract(first.oldPosition());
            Vec3 secondMovement = second.position().subtract(second.oldPosition());
            if (firstMovement.lengthSqr() > CLOTHESLINE_MAX_ENDPOINT_SPEED * CLOTHESLINE_MAX_ENDPOINT_SPEED
                    || secondMovement.lengthSqr() > CLOTHESLINE_MAX_ENDPOINT_SPEED * CLOTHESLINE_MAX_ENDPOINT_SPEED) continue;

            // Only the first segment's start follows the first player's movement, and only the
            // last segment's end follows the second player's. Pivots are treated as stationary.
            // With no pivots, the single segment gets both movements.
            for (int i = 1; i < nodes.size(); i++) {
                Vec3 segmentStartMovement = i == 1 ? firstMovement : Vec3.ZERO;
                Vec3 segmentEndMovement = i == nodes.size() - 1 ? secondMovement : Vec3.ZERO;
                hitHostilesAlongChain(level, chain, first, second, nodes.get(i - 1), nodes.get(i),
                        segmentStartMovement, segmentEndMovement, gameTime);
            }
        }
    }

    private static void hitHostilesAlongChain(ServerLevel level, PlayerChain chain, ServerPlayer first,
                                              ServerPlayer second, Vec3 start, Vec3 end,
                                              Vec3 startMovement, Vec3 endMovement, long gameTime) {
        Vec3 segment = end.subtract(start);
        // Skips segments too short to normalise.
        if (segment.lengthSqr() < 1.0E-6) return;
        AABB searchBox = new AABB(start, end).inflate(CLOTHESLINE_HIT_RADIUS);
        Vec3 chainDirection = segment.normalize();
        // Only living Enemy mobs count, excluding the Ender Dragon and the Wither. Each must
        // actually touch the inflated segment, not just the search box.
        List<LivingEntity> targets = level.getEntities(EntityTypeTest.forClass(LivingEntity.class), searchBox, candidate ->
                candidate.isAlive()
                        && candidate instanceof Enemy
                        && !(candidate instanceof EnderDragon)
                        && !(candidate instanceof WitherBoss)
                        && intersectsChain(candidate.getBoundingBox(), start, end, CLOTHESLINE_HIT_RADIUS));

        for (LivingEntity target : targets) {
            ClotheslineHit hit = ClotheslineHit.of(chain, target);
            // A missing entry defaults to Long.MIN_VALUE, so a target with no cooldown always
            // passes.
            if (clotheslineHitUntil.getOrDefault(hit, Long.MIN_VALUE) > gameTime) continue;
            // Fraction from 0 at start to 1 at end of the target centre's projection onto the
            // segment.
            double point = closestPointOnSegment(target.getBoundingBox().getCenter(), start, segment);
            // Interpolates the segment's movement at that point. For example, a fraction of 0.25
            // with a start movement of (0.4,0,0) and an end movement of zero gives (0.3,0,0).
            Vec3 localMovement = startMovement.scale(1.0 - point).add(endMovement.scale(point));
            // Removes the component along the chain, and then the vertical one, so only a
            // horizontal sideways sweep counts.
            Vec3 transverseMovement = localMovement.subtract(chainDirection.scale(localMovement.dot(chainDirection)));
            Vec3 horizontalSweep = new Vec3(transverseMovement.x, 0.0, transverseMovement.z);
            double sweepSpeed = horizontalSweep.length();
            if (sweepSpeed < CLOTHESLINE_MIN_SWEEP_SPEED) continue;
            // Damage is credited to the nearer player, with ties going to the first.
            ServerPlayer attacker = target.distanceToSqr(first) <= target.distanceToSqr(second) ? first : second;
            DamageSource clotheslineSource = level.damageSources().playerAttack(attacker);
            // If the hurt is rejected, the target gets no knockback, no sound and no cooldown.
            if (!target.hurtServer(level, clotheslineSource, CLOTHESLINE_DAMAGE)) continue;

            Vec3 sweepDirection = horizontalSweep.scale(1.0 / sweepSpeed);
            // Knockback scales with sweep speed. For example, 0.32 gives 0.35 + 0.2 × 1.5 = 0.65,
            // and the value caps at 0.9 from about 0.49 upward.
            double knockback = Math.clamp(0.35 + (sweepSpeed - CLOTHESLINE_MIN_SWEEP_SPEED) * 1.5, 0.35, 0.9);
            // LivingEntity.knockback pushes away from the given x/z, so negating the direction
            // sends the target along the sweep.
            target.knockback(knockback, -sweepDirection.x, -sweepDirection.z, clotheslineSource, 0.0F);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.8F, 1.0F);
            clotheslineHitUntil.put(hit, gameTime + CLOTHESLINE_HIT_COOLDOWN);
        }
    }

    private static boolean intersectsChain(AABB box, Vec3 start, Vec3 end, double radius) {
        AABB expanded = box.inflate(radius);
        // The endpoint checks cover a segment lying entirely inside the box, where clip finds no
        // entry point.
        return expanded.contains(start) || expanded.contains(end) || expanded.clip(start, end).isPresent();
    }

    private static double closestPointOnSegment(Vec3 point, Vec3 start, Vec3 segment) {
        // Projects the point onto the segment and clamps it, so points beyond either end map to 0
        // or 1. The caller has already rejected zero-length segments.
        return Math.clamp(point.subtract(start).dot(segment) / segment.lengthSqr(), 0.0, 1.0);
    }

    private static void harvestCropsBetween(ServerLevel level, Vec3 start, Vec3 end) {
        double dist = start.distanceTo(end);
        // Segments shorter than one block harvest nothing.
        if (dist < 1.0) return;

        Vec3 dir = end.subtract(start).normalize();

        // Samples every half block from the start, excluding the end. For example, a length of 2.3
        // samples at 0, 0.5, 1.0, 1.5 and 2.0.
        for (double i = 0; i < dist; i += 0.5) {
            Vec3 point = start.add(dir.scale(i));
            BlockPos pos = BlockPos.containing(point);
            BlockState state = level.getBlockState(pos);
            Block block = state.getBlock();

            if (block instanceof CropBlock crop) {
                if (crop.isMaxAge(state)) {
                    // Breaks the ripe crop with drops, then replants it at age 0. Flag 3 notifies
                    // both neighbours and clients.
                    level.destroyBlock(pos, true, null);
                    level.setBlock(pos, crop.getStateForAge(0), 3);
                }
            }
        }
    }
}
