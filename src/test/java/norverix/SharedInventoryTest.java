/*
 * Checks the share-inventory feature. While the rule is on, linked players must hold the very same
 * ItemStack objects in every slot. The tests also cover how two inventories merge and how the
 * stock is split again when the chain is severed or the rule is switched off. Further cases are
 * death, a member who is offline, a restart, overflow while merging, and a group saved before
 * sharing existed. Fixed UUIDs let a player who rejoins, or a restarted server, match the saved
 * group to the same member.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Jobs 13 (shared inventory) and 14 (death keeps the shared stock). */
class SharedInventoryTest {
    private static final UUID ANN = new UUID(0, 1);
    private static final UUID BOB = new UUID(0, 2);

    /**
     * Both players put an item in slot 3 before linking, so the merge cannot keep both in place.
     * The expected result keeps Ann's diamond in slot 3 and moves Bob's stone to the first free
     * slot, 0.
     */
    private static ServerPlayer[] linkedPair(TestHost host) {
        ServerPlayer ann = host.join("Ann", ANN, 0, 0, 0);
        ServerPlayer bob = host.join("Bob", BOB, 2, 0, 0);
        host.tick(1);
        ann.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        bob.getInventory().setItem(3, new ItemStack(Items.STONE, 10));
        TestHost.link(ann, bob);
        return new ServerPlayer[] {ann, bob};
    }

    /**
     * The failure message names the player and the slot, because a wrong result is usually only
     * one slot off.
     */
    private static void assertSlot(ServerPlayer player, int slot, Item item, int count) {
        ItemStack stack = player.getInventory().getItem(slot);
        assertTrue(stack.is(item), player.getGameProfile().name() + " slot " + slot + ": " + stack);
        assertEquals(count, stack.getCount());
    }

    /**
     * Only item entities in the overworld are counted, which is where every test here drops items.
     */
    private static List<ItemEntity> drops(TestHost host) {
        return host.server.overworld().getAllEntities().stream()
                .filter(e -> e instanceof ItemEntity).map(e -> (ItemEntity) e).toList();
    }

    @Test
    void linkedPlayersShareOneMergedInventory() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = linkedPair(host);
            Inventory ann = p[0].getInventory();
            // assertSame checks object identity, so a change to any slot through one player is
            // seen by the other.
            for (int slot = 0; slot < ann.getContainerSize(); slot++) {
                assertSame(ann.getItem(slot), p[1].getInventory().getItem(slot));
            }
            assertSlot(p[1], 0, Items.STONE, 10);
            assertSlot(p[1], 3, Items.DIAMOND, 5);

            // add puts the wheat in the first free slot, 1, because slots 0 and 3 are taken, and
            // Bob sees it there at once.
            ann.add(new ItemStack(Items.WHEAT, 7));
            ann.setItem(39, new ItemStack(Items.GOLDEN_PICKAXE));
            assertSlot(p[1], 1, Items.WHEAT, 7);
            assertSlot(p[1], 39, Items.GOLDEN_PICKAXE, 1);
        }
    }

    @Test
    void aDyingMemberDropsNothingOfTheSharedStockAndHasItAfterRespawn() {
        try (TestHost host = new TestHost()) {
            // Vitality sharing is off so that Ann's death does not also kill Bob, which leaves his
            // view of the stock to check.
            host.rule(ModGameRules.SHARE_VITALITY, false);
            ServerPlayer[] p = linkedPair(host);
            host.tick(1);
            p[0].kill(p[0].level());

            assertTrue(drops(host).isEmpty());
            assertTrue(p[1].isAlive());
            assertSlot(p[1], 0, Items.STONE, 10);
            assertSlot(p[1], 3, Items.DIAMOND, 5);

            // respawn gives a new ServerPlayer, and that object is expected to hold the same
            // stacks as Bob.
            ServerPlayer ann = host.server.getPlayerList().respawn(p[0]);
            assertSlot(ann, 3, Items.DIAMOND, 5);
            assertSame(p[1].getInventory().getItem(0), ann.getInventory().getItem(0));
        }
    }

    @Test
    void severingDealsTheSharedSlotsRoundRobin() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = linkedPair(host);
            p[1].getInventory().setSelectedSlot(8);
            p[1].setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LAVA_BUCKET));
            // The lava bucket in Bob's slot 8 is used on Ann, which severs the chain and leaves an
            // empty bucket in slot 8. The filled slots 0, 3 and 8 are then dealt in turn: 0 to
            // Ann, 3 to Bob and 8 to Ann.
            p[1].interact(p[0], InteractionHand.MAIN_HAND);

            assertSlot(p[0], 0, Items.STONE, 10);
            assertSlot(p[0], 8, Items.BUCKET, 1);
            assertTrue(p[0].getInventory().getItem(3).isEmpty());
            assertSlot(p[1], 3, Items.DIAMOND, 5);
            assertTrue(p[1].getInventory().getItem(0).isEmpty() && p[1].getInventory().getItem(8).isEmpty());
            // After the split a change to Ann's slot must not reach Bob, which shows the
            // inventories are separate objects again.
            p[0].getInventory().setItem(1, new ItemStack(Items.WHEAT, 1));
            assertTrue(p[1].getInventory().getItem(1).isEmpty());
        }
    }

    @Test
    void switchingTheRuleOffSplitsToEachMemberAndOnMergesAgain() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = linkedPair(host);
            host.rule(ModGameRules.SHARE_INVENTORY, false);
            host.tick(1);
            assertSlot(p[0], 0, Items.STONE, 10);
            assertTrue(p[0].getInventory().getItem(3).isEmpty());
            assertSlot(p[1], 3, Items.DIAMOND, 5);
            assertTrue(p[1].getInventory().getItem(0).isEmpty());

            // Turning the rule back on merges again from each member's own part. Ann's stone stays
            // in slot 0 and Bob's diamond moves from slot 3 to the first free slot, 1.
            host.rule(ModGameRules.SHARE_INVENTORY, true);
            host.tick(1);
            assertSlot(p[1], 0, Items.STONE, 10);
            assertSlot(p[1], 1, Items.DIAMOND, 5);
            assertSame(p[0].getInventory().getItem(1), p[1].getInventory().getItem(1));
        }
    }

    @Test
    void anOfflineMembersPartWaitsForTheirJoin() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = linkedPair(host);
            host.tick(1);
            host.server.getPlayerList().disconnect(p[1]);
            // The split happens while Bob is offline, so his part, the diamond, must be held until
            // he joins.
            host.rule(ModGameRules.SHARE_INVENTORY, false);
            host.tick(1);

            ServerPlayer bob = host.join("Bob", BOB, 2, 0, 0);
            assertSlot(bob, 3, Items.DIAMOND, 5);
            assertTrue(bob.getInventory().getItem(0).isEmpty());
        }
    }

    @Test
    void aRestartKeepsTheGroupsSharedItems() {
        try (TestHost host = new TestHost()) {
            ServerPlayer[] p = linkedPair(host);
            host.tick(1);
            host.server.getPlayerList().disconnect(p[1]);
            // The wheat is added while Bob is offline, and the assertions after the restart expect
            // it in the group's saved stock.
            p[0].getInventory().add(new ItemStack(Items.WHEAT, 7));
            host.tick(1);
            host.restart();

            // Bob joins first after the restart, so his slots can only come from the saved group
            // and not from Ann's live inventory.
            ServerPlayer bob = host.join("Bob", BOB, 2, 0, 0);
            ServerPlayer ann = host.join("Ann", ANN, 0, 0, 0);
            assertSlot(bob, 1, Items.WHEAT, 7);
            assertSlot(bob, 3, Items.DIAMOND, 5);
            assertSame(ann.getInventory().getItem(1), bob.getInventory().getItem(1));
        }
    }

    @Test
    void mergeOverflowIsDroppedAtPlayer1WithNoPickupDelay() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", ANN, 0, 0, 0);
            ServerPlayer bob = host.join("Bob", BOB, 2, 0, 0);
            host.tick(1);
            // Ann's main slots are all filled with full stacks of stone, so Bob's diamond has no
            // room in the merged inventory.
            for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
                ann.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            bob.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 5));
            TestHost.link(bob, ann);

            List<ItemEntity> drops = drops(host);
            assertEquals(1, drops.size());
            ItemEntity drop = drops.get(0);
            assertTrue(drop.getItem().is(Items.DIAMOND) && drop.getItem().getCount() == 5);
            // The drop is expected at x 2.0, Bob's position. It has Bob as its thrower and no
            // pickup delay, and Bob's own slot 5 now shows Ann's stone.
            assertEquals(2.0, drop.getX(), 1.0E-9);
            assertFalse(drop.hasPickUpDelay());
            assertEquals(BOB, drop.getThrower());
            assertSlot(bob, 5, Items.STONE, 64);
        }
    }

    @Test
    void aGroupFromBeforeSharingTakesTheFirstJoiningMembersInventory() throws Exception {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", ANN, 0, 0, 0);
            ServerPlayer bob = host.join("Bob", BOB, 2, 0, 0);
            host.tick(1);
            // The chain is made with sharing off, and the shared-inventory file is deleted after
            // the stop, so the saved group has no shared stock.
            host.rule(ModGameRules.SHARE_INVENTORY, false);
            ann.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 5));
            bob.getInventory().setItem(5, new ItemStack(Items.STONE, 10));
            TestHost.link(ann, bob);
            host.server.stop();
            Files.delete(host.world.resolve("data/norverix/norverix_shared_inventories.json"));
            host.start();

            // Bob joins first, so the group takes his inventory: Ann then sees Bob's stone in slot
            // 5, not her diamond.
            bob = host.join("Bob", BOB, 2, 0, 0);
            ann = host.join("Ann", ANN, 0, 0, 0);
            assertSlot(ann, 5, Items.STONE, 10);
            assertSame(ann.getInventory().getItem(5), bob.getInventory().getItem(5));
        }
    }
}
