/*
 * Checks that a chain between two players, and any later change to its length, outlasts a server
 * restart through the world's JSON save and reaches a client that connects. It also checks that a
 * player who rejoins away from a chained partner, or in another dimension, is moved to that
 * partner. The tests read the static lists ChainManager.activeChains and
 * ClientChainManager.clientChains directly. Each test opens its own TestHost in
 * try-with-resources, so the client and server are stopped even when an assertion fails.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** Jobs 5 (chains persist) and 6 (join). */
class PersistenceAndJoinTest {
    /**
     * Uses an iron chain on the target `uses` times, and zero or fewer uses do nothing. The
     * assertions expect the first use to link the pair at 5.0 and each further use to add 1, so
     * two uses give 6.0 and a third gives 7.0.
     */
    private static void link(ServerPlayer user, ServerPlayer target, int uses) {
        for (int i = 0; i < uses; i++) {
            TestHost.link(user, target);
        }
    }

    @Test
    void chainsAndLaterLengthChangesSurviveRestartsAndReachAJoiningClient() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            link(ann, bob, 2);
            // restart disconnects the client and starts a new server on the same folder, so
            // everything asserted after this comes from saved data only.
            host.restart();

            assertEquals(1, ChainManager.activeChains.size());
            PlayerChain chain = ChainManager.activeChains.get(0);
            // Sets are compared because the test does not fix which partner is loaded as player1
            // and which as player2.
            assertEquals(Set.of(ann.getUUID(), bob.getUUID()), Set.of(chain.player1, chain.player2));
            assertEquals(6.0, chain.length);

            // The old ServerPlayer belonged to the stopped server, so Ann must join the new one
            // before the client can connect as her.
            ann = host.join("Ann", 0, 0, 0);
            // connect ticks twice, which lets the join's queued work send the chain to the client
            // before the list is checked.
            host.connect(ann);
            assertEquals(1, ClientChainManager.clientChains.size());
            assertEquals(6.0, ClientChainManager.clientChains.get(0).length());

            // A length changed after a restart is saved too, by extending and by shortening.
            link(ann, host.join("Bob", 2, 0, 0), 1);
            host.restart();
            assertEquals(7.0, ChainManager.activeChains.get(0).length);
            ann = host.join("Ann", 0, 0, 0);
            // Using a golden pickaxe on the partner is expected to shorten the chain by one, 7.0
            // back to 6.0, and that value must also survive the restart.
            ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_PICKAXE));
            ann.interact(host.join("Bob", 2, 0, 0), InteractionHand.MAIN_HAND);
            host.restart();
            assertEquals(6.0, ChainManager.activeChains.get(0).length);
        }
    }

    @Test
    void joiningPlayerFarFromThePartnerIsTeleportedAndTheClientListIsResent() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            host.tick(1);
            link(ann, bob, 1);
            host.server.getPlayerList().disconnect(bob);
            // Bob is offline, and Ann moves to x 20 while Bob will rejoin at x 0, which is well
            // beyond the 5.0 chain.
            ann.setPos(20, 0, 0);

            bob = host.join("Bob", 0, 0, 0);
            // The client connects directly rather than through host.connect, so nothing has ticked
            // yet and the fake entry below is in the list before the join's work runs.
            host.client.connect(host.server, bob.getUUID());
            UUID stranger = UUID.randomUUID();
            // The stranger's chain stands for stale client data, and the last assertion expects it
            // to be gone, so the resent list must replace the old list rather than add to it.
            ClientChainManager.clientChains.add(new ChainPayload(stranger, stranger, 5.0));
            host.tick(2);

            // Bob is expected to end up at Ann's x of 20.
            assertEquals(20.0, bob.getX(), 1.0E-9);
            assertTrue(TestHost.messages(bob).contains("§eTeleported to your chained partner."));
            assertTrue(TestHost.messages(ann).contains("§eYour chained partner logged in and was teleported to you."));
            assertEquals(List.of(ann.getUUID()), ClientChainManager.clientChains.stream().map(ChainPayload::player1).toList());
        }
    }

    @Test
    void joiningPlayerFollowsAPartnerInAnotherDimension() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            host.tick(1);
            link(ann, bob, 1);
            host.server.getPlayerList().disconnect(bob);
            // Ann goes to the Nether while Bob is offline, so Bob will rejoin in a different level
            // from his partner.
            ann.teleportTo(host.server.getLevel(Level.NETHER), 1, 0, 1, Set.of(), 0, 0, true);

            bob = host.join("Bob", 2, 0, 0);
            // The yaw is set before the tick, so the assertion below checks that following the
            // partner keeps Bob's facing.
            bob.setYRot(90.0F);
            host.tick(1);
            assertSame(host.server.getLevel(Level.NETHER), bob.level());
            assertEquals(90.0F, bob.getYRot());
        }
    }

    @Test
    void aSavedChainWithoutALengthLoadsAtFiveMeters() throws Exception {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            link(ann, host.join("Bob", 2, 0, 0), 3);
            // Stopping the server writes the chains file, which holds a length of 7.0 after three
            // uses.
            host.server.stop();
            Path saved = host.world.resolve("data/norverix/norverix_chains.json");
            String json = Files.readString(saved);
            assertTrue(json.contains("\"length\""));
            // The regex removes the comma together with the "length": number entry, which leaves a
            // saved chain with no length field at all.
            Files.writeString(saved, json.replaceAll(",\\s*\"length\"\\s*:\\s*[0-9.]+", ""));
            // start is used rather than restart because the server is already stopped.
            host.start();
            assertEquals(5.0, ChainManager.activeChains.get(0).length);
        }
    }
}
