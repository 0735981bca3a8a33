/*
 * Tests the chain items and the client list they feed. An iron chain used on another player
 * creates a chain or lengthens an existing one, a golden pickaxe shortens it and a lava bucket
 * severs it. Each test joins players into a TestHost, equips the main hand through use and then
 * checks chain length, item counts, chat, sent payloads and ClientChainManager.clientChains.
 * Limits, creative mode, invalid uses and direct payload sends are checked too. The last test
 * drives ChainPayload.CODEC on a raw byte buffer without any host.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 1-4 (chain items) and 18 (the client's chain list). */
class ChainItemsTest {
    /**
     * Replaces whatever is in the main hand, then interacts with the target using that hand and
     * returns the result.
     */
    private static InteractionResult use(ServerPlayer user, ServerPlayer target, ItemStack stack) {
        user.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return user.interact(target, InteractionHand.MAIN_HAND);
    }

    /** Severing splits a shared inventory between the two, so the bucket may end up with either. */
    private static boolean holds(ServerPlayer player, Item item) {
        // Checks every slot index below getContainerSize and returns true at the first match. An
        // inventory with no matching slot gives false.
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(item)) return true;
        }
        return false;
    }

    @Test
    void ironChainLinksTwoPlayersAndEveryClientHearsOfIt() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            // Bob is the connected client, while Ann starts the chain. The client entry's player1
            // must be Ann, the user of the item.
            host.connect(bob);

            // One of the three chains is used up, leaving a count of 2, and the new chain gets the
            // default length 5.0.
            assertEquals(InteractionResult.SUCCESS, use(ann, bob, new ItemStack(Items.IRON_CHAIN, 3)));
            // The tick lets the payload reach the client before the client list is checked.
            host.tick(1);

            PlayerChain chain = ChainManager.findChain(ann.getUUID(), bob.getUUID());
            assertEquals(5.0, chain.length);
            assertEquals(2, ann.getMainHandItem().getCount());
            assertTrue(TestHost.messages(ann).contains("Linked with Bob"));
            assertTrue(TestHost.messages(bob).contains("Linked with Ann"));
            assertTrue(ann.connection.sentPayloads.stream().anyMatch(p -> p instanceof ChainPayload));
            assertEquals(1, ClientChainManager.clientChains.size());
            assertEquals(ann.getUUID(), ClientChainManager.clientChains.get(0).player1());
        }
    }

    @Test
    void ironChainOnAPartnerExtendsTheChain() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            use(ann, bob, new ItemStack(Items.IRON_CHAIN, 3));
            // A single iron chain from Bob lengthens the existing chain by one meter, from 5.0 to
            // 6.0. His hand ends up empty and both players are told.
            use(bob, ann, new ItemStack(Items.IRON_CHAIN, 1));

            assertEquals(6.0, ChainManager.findChain(ann.getUUID(), bob.getUUID()).length);
            assertTrue(TestHost.messages(ann).contains("Chain extended to 6.0 meters."));
            assertTrue(TestHost.messages(bob).contains("Chain extended to 6.0 meters."));
            assertTrue(bob.getMainHandItem().isEmpty());
        }
    }

    @Test
    void goldenPickaxeShortensTheChain() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            use(ann, bob, new ItemStack(Items.IRON_CHAIN, 3));
            // The second use extends the chain to 6.0. The pickaxe then takes it back to 5.0, so
            // each tool use changes the length by 1.0.
            use(ann, bob, new ItemStack(Items.IRON_CHAIN, 3));

            assertEquals(InteractionResult.SUCCESS, use(ann, bob, new ItemStack(Items.GOLDEN_PICKAXE)));
            assertEquals(5.0, ChainManager.findChain(ann.getUUID(), bob.getUUID()).length);
            assertTrue(TestHost.messages(bob).contains("Chain shortened to 5.0 meters."));
        }
    }

    @Test
    void lavaBucketSeversTheChain() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            // Ann is the connected client. The test later expects her client list to be empty once
            // the chain is severed.
            host.connect(ann);
            use(ann, bob, new ItemStack(Items.IRON_CHAIN, 3));
            host.tick(1);

            // Bob severs the chain although Ann made it. The lava bucket is emptied, but the empty
            // bucket may end up in either inventory.
            assertEquals(InteractionResult.SUCCESS, use(bob, ann, new ItemStack(Items.LAVA_BUCKET)));
            host.tick(1);

            assertNull(ChainManager.findChain(ann.getUUID(), bob.getUUID()));
            assertTrue(holds(ann, Items.BUCKET) || holds(bob, Items.BUCKET));
            assertFalse(holds(ann, Items.LAVA_BUCKET) || holds(bob, Items.LAVA_BUCKET));
            // The break payload is sent to Bob too, even though Ann is the client being watched.
            assertTrue(bob.connection.sentPayloads.stream().anyMatch(p -> p instanceof ChainBreakPayload));
            assertTrue(TestHost.messages(ann).contains("Chain broken!"));
            assertTrue(ClientChainManager.clientChains.isEmpty());
        }
    }

    @Test
    void clientListReplacesInEitherOrderAndClearsOnResetAndDisconnect() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            host.connect(ann);
            // The same pair is sent twice with the players in swapped order. The client must keep
            // one entry, holding the later length 7.0, so matching ignores order.
            ServerPlayNetworking.send(ann, new ChainPayload(ann.getUUID(), bob.getUUID(), 5.0, true, List.of()));
            ServerPlayNetworking.send(ann, new ChainPayload(bob.getUUID(), ann.getUUID(), 7.0, true, List.of()));
            host.tick(1);
            assertEquals(1, ClientChainManager.clientChains.size());
            assertEquals(7.0, ClientChainManager.clientChains.get(0).length());

            ServerPlayNetworking.send(ann, new ChainResetPayload());
            host.tick(1);
            assertTrue(ClientChainManager.clientChains.isEmpty());

            ServerPlayNetworking.send(ann, new ChainPayload(ann.getUUID(), bob.getUUID(), 5.0, true, List.of()));
            host.tick(1);
            // Disconnecting without a reset must empty the client list as well.
            host.client.disconnect();
            assertTrue(ClientChainManager.clientChains.isEmpty());
        }
    }

    @Test
    void chainItemsDoNothingOnYourselfFromTheOffHandOrWithOtherItems() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            // Using a chain on yourself passes and uses up nothing.
            assertEquals(InteractionResult.PASS, use(ann, ann, new ItemStack(Items.IRON_CHAIN, 3)));
            assertEquals(3, ann.getMainHandItem().getCount());
            ann.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_CHAIN, 3));
            assertEquals(InteractionResult.PASS, ann.interact(bob, InteractionHand.OFF_HAND));
            assertEquals(InteractionResult.PASS, use(ann, bob, new ItemStack(Items.DIAMOND)));
            // A pickaxe on an unlinked pair passes, whereas on a linked pair at minimum length it
            // fails, as shown below.
            assertEquals(InteractionResult.PASS, use(ann, bob, new ItemStack(Items.GOLDEN_PICKAXE)));
            assertTrue(ChainManager.activeChains.isEmpty());
        }
    }

    @Test
    void creativeUsesNoItemsAndLengthLimitsRefuseWithoutUsingAny() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0, 0, 0);
            ServerPlayer bob = host.join("Bob", 2, 0, 0);
            ann.setGameMode(GameType.CREATIVE);
            // In creative mode the link is made without using up the single chain.
            use(ann, bob, new ItemStack(Items.IRON_CHAIN, 1));
            assertEquals(1, ann.getMainHandItem().getCount());
            ann.setGameMode(GameType.SURVIVAL);

            // At 5.0 the pickaxe is refused with FAIL and a message, so 5.0 is the minimum.
            assertEquals(InteractionResult.FAIL, use(ann, bob, new ItemStack(Items.GOLDEN_PICKAXE)));
            assertTrue(TestHost.messages(ann).contains("Chain is already at minimum length."));
            // Five more single chains raise the length from 5.0 to 10.0. The sixth is refused with
            // FAIL and its chain is kept, so 10.0 is the maximum.
            for (int i = 0; i < 5; i++) use(ann, bob, new ItemStack(Items.IRON_CHAIN, 1));
            assertEquals(InteractionResult.FAIL, use(ann, bob, new ItemStack(Items.IRON_CHAIN, 1)));
            assertEquals(1, ann.getMainHandItem().getCount());
            assertEquals(10.0, ChainManager.findChain(ann.getUUID(), bob.getUUID()).length);
            assertTrue(TestHost.messages(ann).contains("Chain is already at maximum length."));

            bob.setGameMode(GameType.CREATIVE);
            // A creative player's lava bucket stays a lava bucket in one of the two inventories.
            use(bob, ann, new ItemStack(Items.LAVA_BUCKET));
            assertTrue(holds(ann, Items.LAVA_BUCKET) || holds(bob, Items.LAVA_BUCKET));
        }
    }

    @Test
    void chainPayloadCodecRoundTripsAndRefusesTooManyPivots() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        ChainPayload payload = new ChainPayload(a, b, 6.5, false, List.of(new Vec3(1, 2, 3), new Vec3(-4, 5.5, 6)));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ChainPayload.CODEC.encode(buf, payload);
        // The round trip is checked with record equality, which covers both UUIDs, the length, the
        // flag and each pivot.
        assertEquals(payload, ChainPayload.CODEC.decode(buf));

        // The pivot list is one longer than ChainPayload.MAX_PIVOTS, and its count must still fit
        // in the single byte written below.
        List<Vec3> tooMany = new ArrayList<>(Collections.nCopies(ChainPayload.MAX_PIVOTS + 1, Vec3.ZERO));
        RegistryFriendlyByteBuf bad = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // The buffer is written by hand: each UUID as its most and least significant longs, then
        // the length as a double, the flag as a boolean, the pivot count as a byte and three
        // doubles per pivot.
        bad.writeLong(a.getMostSignificantBits()).writeLong(a.getLeastSignificantBits());
        bad.writeLong(b.getMostSignificantBits()).writeLong(b.getLeastSignificantBits());
        bad.writeDouble(5.0).writeBoolean(true).writeByte(tooMany.size());
        for (Vec3 ignored : tooMany) bad.writeDouble(0).writeDouble(0).writeDouble(0);
        // Decoding a count above MAX_PIVOTS must throw rather than return a payload.
        assertThrows(RuntimeException.class, () -> ChainPayload.CODEC.decode(bad));
    }
}
