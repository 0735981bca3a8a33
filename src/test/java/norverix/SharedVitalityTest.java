/*
 * Checks the shared-vitality rule: health, food and saturation of chained players are kept equal
 * on every tick. When the pair is linked, or the rule is switched on, each stat drops to the lower
 * member's value. After that, each member's change since the last tick is added together and the
 * result is clamped. A hit on one member must also give the other the hurt state, a health packet,
 * the hurt animation packet and the hurt sound.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import org.junit.jupiter.api.Test;

/** Job 10 (shared vitality). */
class SharedVitalityTest {
    /**
     * Health and saturation are floats and are compared within 0.001. Food is an int and must
     * match exactly.
     */
    private static void assertStats(ServerPlayer player, float health, int food, float saturation) {
        assertEquals(health, player.getHealth(), 0.001, "health");
        assertEquals(food, player.getFoodData().getFoodLevel(), "food");
        assertEquals(saturation, player.getFoodData().getSaturationLevel(), 0.001, "saturation");
    }

    @Test
    void damageAndHungerOfOneChainedPlayerAreSharedWithHurtFeedback() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            host.tick(1);
            TestHost.link(ann, bob);
            host.tick(1);
            // The packet list is cleared so the checks below see only the packets caused by the
            // hit.
            bob.connection.sentPackets.clear();

            // A 4.0 hit takes Ann from 20 to 16, and Bob is expected at 16 with the hurt fields
            // set, as if he had been hit himself.
            ann.hurtServer(ann.level(), ann.level().damageSources().generic(), 4.0f);
            host.tick(1);
            assertStats(ann, 16, 20, 5);
            assertStats(bob, 16, 20, 5);
            assertTrue(bob.hurtMarked);
            assertTrue(bob.hurtTime > 0);
            assertEquals(10, bob.hurtDuration);
            assertTrue(bob.connection.sentPackets.contains(new ClientboundSetHealthPacket(16, 20, 5)));
            assertTrue(bob.connection.sentPackets.contains(new ClientboundHurtAnimationPacket(bob)));
            assertTrue(host.server.overworld().playedSounds.contains(SoundEvents.PLAYER_HURT));

            // Only Ann's food data changes, and after two ticks both players must show food 14 and
            // saturation 2.
            ann.getFoodData().setFoodLevel(14);
            ann.getFoodData().setSaturation(2);
            host.tick(2);
            assertStats(bob, 16, 14, 2);
            assertStats(ann, 16, 14, 2);
        }
    }

    @Test
    void linkingSyncsToTheLowestAndChangesOfBothAreSummedAndClamped() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            host.tick(1);
            bob.setHealth(12);
            bob.getFoodData().setFoodLevel(15);
            ann.getFoodData().setSaturation(3);
            // Linking takes the lower value of each stat: health 12 and food 15 from Bob,
            // saturation 3 from Ann.
            TestHost.link(ann, bob);
            assertStats(ann, 12, 15, 3);
            assertStats(bob, 12, 15, 3);
            host.tick(1);
            assertStats(ann, 12, 15, 3);

            ann.connection.sentPackets.clear();
            // Starting from 12 health, Ann gains 3 and Bob loses 1, so the shared health is 12 + 3
            // - 1 = 14. Food falls by 13 to 2, and saturation is expected to fall from 3 to 2, the
            // new food level.
            ann.setHealth(15);
            bob.setHealth(11);
            bob.getFoodData().setFoodLevel(2);
            host.tick(1);
            assertStats(ann, 14, 2, 2);
            assertStats(bob, 14, 2, 2);
            // The test expects no hurt animation packet for Ann from these direct changes, unlike
            // the hit in the previous test.
            assertFalse(ann.connection.sentPackets.stream().anyMatch(p -> p instanceof ClientboundHurtAnimationPacket));

            // Food changes by -2 and -1 from 2, which sums to -1, so both players are expected to
            // be clamped at 0, with saturation 0 as well.
            ann.getFoodData().setFoodLevel(0);
            bob.getFoodData().setFoodLevel(1);
            host.tick(1);
            assertStats(ann, 14, 0, 0);
            assertStats(bob, 14, 0, 0);
        }
    }

    @Test
    void aMemberComingBackFromDeathHealsNobody() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            host.tick(1);
            TestHost.link(ann, bob);
            bob.setHealth(12);
            host.tick(1);
            ann.kill(ann.level());
            host.tick(1);

            ann = host.server.getPlayerList().respawn(ann);
            host.tick(1);
            ann.setHealth(14);
            host.tick(1);
            // Bob respawns with 20 health after Ann has been set to 14. Ann must stay at 14, so
            // the value from a respawn does not reach the partner.
            bob = host.server.getPlayerList().respawn(bob);
            host.tick(1);
            assertEquals(14, ann.getHealth(), 0.001);
            assertEquals(20, bob.getHealth(), 0.001);
        }
    }

    @Test
    void withTheRuleOffNothingIsSharedAndSwitchingItOnSyncsToTheLowest() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            host.tick(1);
            TestHost.link(ann, bob);
            host.rule(ModGameRules.SHARE_VITALITY, false);
            host.tick(1);

            ann.setHealth(15);
            ann.getFoodData().setFoodLevel(16);
            bob.setHealth(18);
            bob.getFoodData().setFoodLevel(10);
            // With the rule off each player keeps their own values, and saturation stays at the
            // starting 5 for both.
            host.tick(2);
            assertStats(ann, 15, 16, 5);
            assertStats(bob, 18, 10, 5);

            // Switching the rule on takes the lower value of each stat: health min(15, 18) = 15
            // and food min(16, 10) = 10.
            host.rule(ModGameRules.SHARE_VITALITY, true);
            host.tick(1);
            assertStats(ann, 15, 10, 5);
            assertStats(bob, 15, 10, 5);
            host.tick(2);
            assertStats(ann, 15, 10, 5);
        }
    }
}
