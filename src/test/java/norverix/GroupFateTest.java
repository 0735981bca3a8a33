/*
 * Covers what linked players share besides the chain: following a member into another dimension,
 * dying together, respawning beside a living partner, drawing air from a partner who can breathe,
 * and being pulled to an ender pearl's landing spot. Most tests start from trio, a chain
 * Ann–Bob–Cid with Cid placed in a chosen level. They switch SHARE_VITALITY or RESPAWN_TOGETHER
 * through the host before killing or moving someone. Assertions read player state, chat,
 * ChainManager's chain and group lists and the payloads each connection sent.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 7 (dimension follow), 8 (shared death), 9 (respawn together), 11 (shared air) and 12 (ender pearl). */
class GroupFateTest {
    /**
     * The exact chat line a partner gets when killed by a shared death.
     */
    private static final String FATE = "Fate is shared. You died because your partner died.";

    /** Ann - Bob - Cid, linked, with Cid in the given level. */
    private static ServerPlayer[] trio(TestHost host, ServerLevel cidLevel) {
        ServerPlayer ann = host.join("Ann", 0, 0, 0);
        ServerPlayer bob = host.join("Bob", 2, 0, 0);
        ServerPlayer cid = host.join("Cid", 4, 0, 0);
        // Ticks once before Cid is teleported, and the links are made only after that, so Bob–Cid
        // may span two levels.
        host.tick(1);
        cid.teleportTo(cidLevel, 4, 0, 0, Set.of(), 0, 0, true);
        TestHost.link(ann, bob);
        TestHost.link(bob, cid);
        return new ServerPlayer[] {ann, bob, cid};
    }

    @Test
    void changingDimensionPullsTheGroupAlongButLeavesThoseAlreadyThere() {
        try (TestHost host = new TestHost()) {
            ServerLevel nether = host.server.getLevel(Level.NETHER);
            ServerPlayer[] p = trio(host, nether);
            // Bob follows Ann into the nether to her exact position and gets a portal cooldown.
            // Cid is already there and must stay at (4, 0, 0).
            p[0].teleportTo(nether, 5, 0, 5, Set.of(), 0, 0, true);

            assertSame(nether, p[1].level());
            assertEquals(new Vec3(5, 0, 5), p[1].position());
            assertTrue(p[1].isOnPortalCooldown());
            assertEquals(new Vec3(4, 0, 0), p[2].position());
        }
    }

    @Test
    void aDeathKillsTheGroupAndWithoutRespawnTogetherBreaksItsChains() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = trio(host, host.server.overworld());
            ServerPlayer dan = host.join("Dan", 9, 0, 0);
            // Dan is unlinked and is the connected client. His client still lists both chains of
            // the trio.
            host.connect(dan);
            assertEquals(2, ClientChainManager.clientChains.size());
            // With RESPAWN_TOGETHER off, Ann's death kills Bob and Cid, and only they get the
            // shared-fate message. Every chain and group is cleared on the server and the client,
            // and Dan survives.
            host.rule(ModGameRules.RESPAWN_TOGETHER, false);
            p[0].kill(p[0].level());
            host.tick(1);

            for (ServerPlayer member : p) assertFalse(member.isAlive());
            assertTrue(TestHost.messages(p[1]).contains(FATE));
            assertTrue(TestHost.messages(p[2]).contains(FATE));
            assertFalse(TestHost.messages(p[0]).contains(FATE));
            assertTrue(ChainManager.activeChains.isEmpty());
            assertTrue(ChainManager.connectedGroups.isEmpty());
            assertTrue(ClientChainManager.clientChains.isEmpty());
            assertTrue(dan.isAlive());
        }
    }

    @Test
    void withRespawnTogetherTheDeadGroupKeepsItsChainsAndARespawnWithNobodyAliveStaysAtSpawn() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = trio(host, host.server.overworld());
            // With the default rules, Bob's death kills all three and both chains stay.
            p[1].kill(p[1].level());
            for (ServerPlayer member : p) assertFalse(member.isAlive());
            assertEquals(2, ChainManager.activeChains.size());

            ServerPlayer ann = host.server.getPlayerList().respawn(p[0]);
            // With no living partner, Ann respawns at (0.5, 0, 0.5) and gets no partner message.
            assertEquals(new Vec3(0.5, 0, 0.5), ann.position());
            assertFalse(TestHost.messages(ann).contains("Respawned with your partner."));
        }
    }

    @Test
    void withoutSharedVitalityOnlyTheDeadPlayersOwnChainsBreak() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = trio(host, host.server.overworld());
            host.rule(ModGameRules.SHARE_VITALITY, false);
            host.rule(ModGameRules.RESPAWN_TOGETHER, false);
            // With shared vitality off, only Ann dies and only her chain to Bob breaks. The group
            // list is left with the single set {Bob, Cid}, and Cid is sent the break for Ann–Bob
            // in either order.
            p[0].kill(p[0].level());

            assertTrue(p[1].isAlive());
            assertTrue(p[2].isAlive());
            assertFalse(TestHost.messages(p[1]).contains(FATE));
            assertNull(ChainManager.findChain(p[0].getUUID(), p[1].getUUID()));
            assertNotNull(ChainManager.findChain(p[1].getUUID(), p[2].getUUID()));
            assertEquals(List.of(Set.of(p[1].getUUID(), p[2].getUUID())), ChainManager.connectedGroups);
            assertTrue(p[2].connection.sentPayloads.stream().anyMatch(x -> x instanceof ChainBreakPayload b
                    && Set.of(b.player1(), b.player2()).equals(Set.of(p[0].getUUID(), p[1].getUUID()))));
        }
    }

    @Test
    void aRespawnedPlayerJoinsTheFirstLivingMemberAndGetsTheChainsAgain() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = trio(host, host.server.overworld());
            host.rule(ModGameRules.SHARE_VITALITY, false);
            // Cid, who stays alive, is moved to (40, 3, 7). With shared vitality off, killing Ann
            // and Bob does not kill him.
            p[2].setPos(40, 3, 7);
            host.connect(p[1]);
            p[0].kill(p[0].level());
            p[1].kill(p[1].level());
            UUID stranger = UUID.randomUUID();
            // A fake client entry for an unknown pair checks that respawning replaces the client
            // list instead of adding to it.
            ClientChainManager.clientChains.add(new ChainPayload(stranger, stranger, 5.0));

            ServerPlayer bob = host.server.getPlayerList().respawn(p[1]);
            host.tick(1);
            // Bob respawns at Cid's position. His client ends up with exactly the Ann–Bob and
            // Bob–Cid chains and no stranger.
            assertEquals(new Vec3(40, 3, 7), bob.position());
            assertTrue(TestHost.messages(bob).contains("Respawned with your partner."));
            assertEquals(2, ClientChainManager.clientChains.size());
            assertFalse(ClientChainManager.clientChains.stream().anyMatch(c -> c.player1().equals(stranger)));
        }
    }

    @Test
    void anUnderwaterMemberBreathesWhileAPartnerCan() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 3, 0, 0);
            host.tick(1);
            TestHost.link(ann, bob);
            ServerLevel level = ann.level();
            level.setBlock(BlockPos.containing(ann.getEyePosition()), Blocks.WATER.defaultBlockState(), 3);
            // With Ann's eyes in water and Bob on land, one tick raises her air by 4, from 100 to
            // 104.
            ann.setAirSupply(100);
            host.tick(1);
            assertEquals(104, ann.getAirSupply());

            level.setBlock(BlockPos.containing(bob.getEyePosition()), Blocks.WATER.defaultBlockState(), 3);
            host.tick(1);
            // Once Bob is under water too, Ann loses 1 per tick, from 104 to 103.
            assertEquals(103, ann.getAirSupply());

            bob.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING));
            host.tick(1);
            // Water breathing on Bob makes him a source again, giving +4 to 107. From 298, the
            // next tick stops at 300.
            assertEquals(107, ann.getAirSupply());
            ann.setAirSupply(298);
            host.tick(1);
            assertEquals(300, ann.getAirSupply());
        }
    }

    @Test
    void aLandingPearlBringsLivingPartnersInItsLevelToTheOwner() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = trio(host, host.server.getLevel(Level.NETHER));
            ServerPlayer dan = host.join("Dan", 2, 0, 2);
            host.tick(1);
            TestHost.link(p[0], dan);
            host.rule(ModGameRules.SHARE_VITALITY, false);
            // Dan is linked to Ann and then killed, so the pearl has a dead partner to leave
            // behind.
            dan.kill(dan.level());
            ServerLevel level = p[0].level();
            // A stone column at x = 6 stops the pearl, so Ann lands at x = 6.0.
            for (int y = -2; y < 6; y++) level.setBlock(new BlockPos(6, y, 0), Blocks.STONE.defaultBlockState(), 3);
            p[1].setDeltaMovement(1, 1, 1);
            // Bob's motion and fall distance are set so the test can check that the pull clears
            // them.
            p[1].fallDistance = 7;

            ThrownEnderpearl pearl = new ThrownEnderpearl(level, p[0]);
            pearl.shoot(1, 0, 0, 1.5F);
            level.addFreshEntity(pearl);
            host.tick(8);

            assertEquals(6.0, p[0].getX(), 1.0E-9);
            assertEquals(p[0].position(), p[1].position());
            assertEquals(Vec3.ZERO, p[1].getDeltaMovement());
            assertEquals(0.0, p[1].fallDistance);
            assertEquals(new Vec3(4, 0, 0), p[2].position());
            // Bob is pulled to Ann's exact position with zero motion and fall distance. Cid,
            // linked through Bob but in the nether, and dead Dan stay where they were.
            assertEquals(new Vec3(2, 0, 2), dan.position());
        }
    }
}
