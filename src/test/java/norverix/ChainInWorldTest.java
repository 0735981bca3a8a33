/*
 * Checks how a chain between two players acts on the world. It wraps over a stone wall through
 * pivots that the server computes and the client mirrors, it strikes and pushes mobs it sweeps
 * through, and it harvests mature wheat it passes over. Each test builds terrain with fill or
 * setBlock, joins players into a TestHost, links them with link and moves them with walk, which
 * steps positions and ticks once per step. Pivots are read from ChainPathManager on the server and
 * from the first client chain, so any comparison of the two needs a connected client and exactly
 * one chain on it.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 15 (chain wraps around blocks), 16 (clothesline) and 17 (crop harvest). */
class ChainInWorldTest {
    /**
     * Ticks once before linking, then returns the server's chain for the pair, looked up with the
     * user's UUID first.
     */
    private static PlayerChain link(TestHost host, ServerPlayer user, ServerPlayer target) {
        host.tick(1);
        TestHost.link(user, target);
        return ChainManager.findChain(user.getUUID(), target.getUUID());
    }

    private static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1) {
        // All three bounds are inclusive. For example, fill(level, 2, 0, -2, 2, 1, 2) places a
        // wall 1 by 2 by 5, or 10 stone blocks, at x = 2.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
    }

    /**
     * On each tick, every listed player is moved by (dx, 0, dz) and then the host ticks once.
     * walk(host, 0, 0.2, 5, ...) therefore shifts each player 1.0 along z over five ticks. Players
     * not listed stay where they are.
     */
    private static void walk(TestHost host, double dx, double dz, int ticks, ServerPlayer... players) {
        for (int i = 0; i < ticks; i++) {
            for (ServerPlayer player : players) player.setPos(player.position().add(dx, 0, dz));
            host.tick(1);
        }
    }

    /**
     * Places the mob at y = 0 before adding it, so it stands on the y = -1 floor the tests lay.
     */
    private static <T extends LivingEntity> T spawn(ServerLevel level, T mob, double x, double z) {
        mob.snapTo(x, 0, z);
        level.addFreshEntity(mob);
        return mob;
    }

    private static List<Vec3> clientPivots() {
        // Reads index 0, so it throws if the client has no chain yet.
        return ClientChainManager.clientChains.get(0).pivots();
    }

    @Test
    void chainWrapsOverAWallFollowsThePlayersAndUnwrapsPastItsEnd() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.server.overworld();
            // The floor sits at y = -1. The wall at x = 2 rises through y = 0..1 and spans z =
            // -2..2, between Ann at x = 0.5 and Bob at x = 3.5.
            fill(level, -10, -1, -10, 5, -1, 7);
            fill(level, 2, 0, -2, 2, 1, 2);
            // Cy stands far off in a corner and is the connected client, so the client learns of a
            // chain it is not part of.
            host.connect(host.join("Cy", -9.5, 0, -9.5));
            ServerPlayer ann = host.join("Ann", 0.5, 0, 0.5);
            ServerPlayer bob = host.join("Bob", 3.5, 0, 0.5);
            PlayerChain chain = link(host, ann, bob);
            host.tick(1);

            List<Vec3> pivots = ChainPathManager.getPivots(chain);
            assertFalse(pivots.isEmpty());
            // Every pivot must sit above the wall's top at y = 2 and within x = 1.9..3.1, which is
            // over the wall's single block column.
            assertTrue(pivots.stream().allMatch(p -> p.y > 2 && p.x > 1.9 && p.x < 3.1), pivots.toString());
            // The client's copy must match the server's pivot list exactly, element by element and
            // in order.
            assertEquals(pivots, clientPivots());

            // With the rule off, the pivots empty on both sides and the client entry reports
            // blockInteractions false. Turning the rule back on must restore the same pivots.
            host.rule(ModGameRules.CHAIN_BLOCK_INTERACTIONS, false);
            host.tick(1);
            assertTrue(ChainPathManager.getPivots(chain).isEmpty());
            assertTrue(clientPivots().isEmpty());
            assertFalse(ClientChainManager.clientChains.get(0).blockInteractions());
            host.rule(ModGameRules.CHAIN_BLOCK_INTERACTIONS, true);
            host.tick(1);
            assertEquals(pivots, clientPivots());

            // The players go from z = 0.5 to z = 1.5, still over the wall's last block, which ends
            // at z = 3. The pivots are expected to follow them to z ≈ 1.5.
            walk(host, 0, 0.2, 5, ann, bob);
            assertTrue(ChainPathManager.getPivots(chain).stream().allMatch(p -> Math.abs(p.z - 1.5) < 0.1));
            assertEquals(ChainPathManager.getPivots(chain), clientPivots());
            // Another 4.0 along z takes the players to z = 5.5, beyond the wall, so the pivots on
            // both sides must be empty.
            walk(host, 0, 0.2, 20, ann, bob);
            assertTrue(ChainPathManager.getPivots(chain).isEmpty());
            assertTrue(clientPivots().isEmpty());
        }
    }

    @Test
    void tautChainSweptThroughAZombieHitsItOnceAndPushesItAlong() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.server.overworld();
            fill(level, 0, -1, -2, 6, -1, 8);
            ServerPlayer ann = host.join("Ann", 0.5, 0, 0);
            ServerPlayer bob = host.join("Bob", 5.3, 0, 0);
            link(host, ann, bob);
            Zombie zombie = spawn(level, new Zombie(level), 2.9, 1.0);

            // At z = 0.3 the chain has not reached the zombie. The second step to z = 0.6 must
            // take 2 health off it, push it past z = 1.3 and play the hit sound.
            walk(host, 0, 0.3, 1, ann, bob);
            assertEquals(20.0F, zombie.getHealth());
            walk(host, 0, 0.3, 1, ann, bob);
            assertEquals(18.0F, zombie.getHealth());
            assertTrue(zombie.getZ() > 1.3, zombie.toString());
            assertTrue(level.playedSounds.contains(SoundEvents.CHAIN_HIT));

            for (int i = 0; i < 10; i++) {
                // Resetting invulnerableTime and motion keeps the vanilla hurt cooldown and the
                // earlier knockback from deciding the outcome of each step.
                zombie.invulnerableTime = 0;
                zombie.setDeltaMovement(Vec3.ZERO);
                zombie.snapTo(2.9, 0, ann.getZ());
                // Health must still be 18 before each of the ten alternating ±0.2 steps and 16
                // after the loop. The test therefore expects exactly one more hit, on the last
                // step.
                assertEquals(18.0F, zombie.getHealth(), "tick " + i);
                walk(host, 0, i % 2 == 0 ? 0.2 : -0.2, 1, ann, bob);
            }
            assertEquals(16.0F, zombie.getHealth());
        }
    }

    @Test
    void chainSparesBossesAndHitsNothingWhenSlackJumpingOrSlidingLengthwise() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.server.overworld();
            fill(level, 0, -1, -2, 6, -1, 8);
            ServerPlayer ann = host.join("Ann", 0.5, 0, 0);
            ServerPlayer bob = host.join("Bob", 5.3, 0, 0);
            link(host, ann, bob);
            Zombie zombie = spawn(level, new Zombie(level), 2.9, 1.0);
            EnderDragon dragon = spawn(level, new EnderDragon(level), 2.9, 1.0);
            WitherBoss wither = spawn(level, new WitherBoss(level), 2.9, 1.0);

            walk(host, 0, 0.3, 3, ann, bob);
            assertEquals(18.0F, zombie.getHealth());
            assertEquals(200.0F, dragon.getHealth());
            assertEquals(300.0F, wither.getHealth());
            // The first mobs are removed so that only the new target can be hit.
            for (Entity mob : List.of(zombie, dragon, wither)) mob.remove();

            Zombie target = spawn(level, new Zombie(level), 2.9, 3.0);
            // A single 2.1 jump takes the players from z = 0.9 to z = 3.0, level with the target,
            // and must not hurt it.
            walk(host, 0, 2.1, 1, ann, bob);
            walk(host, 0.3, 0, 3, ann, bob);
            // Bob steps 1.8 back along x, from 6.2 to 4.4. This leaves the chain 3.0 long, under
            // its length, so it is slack for the two z steps that follow.
            walk(host, -1.8, 0, 1, bob);
            walk(host, 0, 0.3, 2, ann, bob);
            assertEquals(20.0F, target.getHealth());
        }
    }

    @Test
    void movingChainHarvestsAndReplantsMatureWheatOnly() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.server.overworld();
            ServerPlayer ann = host.join("Ann", 0.5, 0, 0.5);
            ServerPlayer bob = host.join("Bob", 4.5, 0, 0.5);
            link(host, ann, bob);
            level.setBlock(new BlockPos(1, 0, 0), Blocks.WHEAT.getStateForAge(7), 3);
            level.setBlock(new BlockPos(2, 0, 0), Blocks.WHEAT.getStateForAge(3), 3);
            level.setBlock(new BlockPos(3, 0, 0), Blocks.WHEAT.getStateForAge(7), 3);

            // Ten ticks with no movement must leave mature wheat unharvested.
            host.tick(10);
            assertEquals(Blocks.WHEAT.getStateForAge(7), level.getBlockState(new BlockPos(1, 0, 0)));
            // Only Ann moves, 0.2 along x in all. Mature crops go back to age 0, the age 3 crop is
            // untouched, and exactly two wheat item entities drop.
            walk(host, 0.02, 0, 10, ann);

            assertEquals(Blocks.WHEAT.getStateForAge(0), level.getBlockState(new BlockPos(1, 0, 0)));
            assertEquals(Blocks.WHEAT.getStateForAge(3), level.getBlockState(new BlockPos(2, 0, 0)));
            assertEquals(Blocks.WHEAT.getStateForAge(0), level.getBlockState(new BlockPos(3, 0, 0)));
            assertEquals(2, level.getAllEntities().stream()
                    .filter(e -> e instanceof ItemEntity item && item.getItem().is(Items.WHEAT)).count());
        }
    }

    @Test
    void wheatOnAWallIsHarvestedAlongTheChainsPivots() {
        try (TestHost host = new TestHost()) {
            ServerLevel level = host.server.overworld();
            fill(level, -1, -1, -2, 5, -1, 2);
            fill(level, 2, 0, -1, 2, 0, 1);
            level.setBlock(new BlockPos(2, 1, 0), Blocks.WHEAT.getStateForAge(7), 3);
            ServerPlayer ann = host.join("Ann", 0.5, 0, 0.5);
            ServerPlayer bob = host.join("Bob", 3.5, 0, 0.5);
            PlayerChain chain = link(host, ann, bob);

            // Ann moves 0.2 toward -x. The chain must still wrap the wall, and the wheat on it
            // must be replanted at age 0.
            walk(host, -0.02, 0, 10, ann);
            assertFalse(ChainPathManager.getPivots(chain).isEmpty());
            assertEquals(Blocks.WHEAT.getStateForAge(0), level.getBlockState(new BlockPos(2, 1, 0)));
        }
    }
}
