/*
 * Checks the client half of a chain. This covers the local player being pulled toward a partner,
 * sneaking and riding cases, climbing by holding jump, how each frame draws the chain's link
 * quads, and whether mining progress survives a change in tool damage. Tests lay stone with stone,
 * link Ann, the connected client, to Bob through linked, then tick the host and read LocalPlayer
 * state or the geometry from renderFrame. Each quad is four vertices, so counts divide vertex
 * lists by four, and vertex positions are relative to the camera position the frame reports.
 */
package norverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.VertexRecorder.Vertex;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Jobs 19 (chain physics), 20 (chain rendering) and 21 (mining with a worn shared tool). */
class ClientChainTest {
    /**
     * Lays a row of stone at z = 0 and height y, from x0 to x1 inclusive.
     */
    private static void stone(TestHost host, int x0, int x1, int y) {
        for (int x = x0; x <= x1; x++) {
            host.server.overworld().setBlock(new BlockPos(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
        }
    }

    /**
     * Ann joins at (0.5, ay, 0.5) and Bob at (bx, by, 0.5). After one tick Ann is connected and
     * uses one iron chain on Bob, giving the default 5.0 chain. The array holds Ann then Bob.
     */
    private static ServerPlayer[] linked(TestHost host, double ay, double bx, double by) {
        ServerPlayer[] players = new ServerPlayer[2];
        players[0] = host.join("Ann", 0.5, ay, 0.5);
        players[1] = host.join("Bob", bx, by, 0.5);
        host.tick(1);
        host.connect(players[0]);
        players[0].setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_CHAIN));
        players[0].interact(players[1], InteractionHand.MAIN_HAND);
        return players;
    }

    private static List<Vertex> drawn(Minecraft.RenderedFrame frame) {
        // Every chain must go into a single submission that uses the chain link texture.
        assertEquals(1, frame.geometry().size());
        Minecraft.DrawnGeometry geometry = frame.geometry().get(0);
        assertEquals("together-forever:textures/entity/chain_link.png", geometry.renderType().texture().toString());
        return geometry.vertices();
    }

    @Test
    void tautChainPullsTheLocalPlayerToItsPartnerAndHoldsItAtLength() {
        try (TestHost host = new TestHost()) {
            stone(host, -2, 10, -1);
            // Bob is 8.0 blocks away, beyond the 5.0 length. Within five ticks Ann must pass x =
            // 3.0 and be held at no more than 5.0 from him.
            ServerPlayer[] p = linked(host, 0, 8.5, 0);
            host.tick(5);
            LocalPlayer me = host.client.player;
            assertTrue(me.getX() > 3.0);
            assertTrue(me.position().distanceTo(p[1].position()) <= 5.0);
        }
    }

    @Test
    void sneakingStopsTheTug() {
        try (TestHost host = new TestHost()) {
            stone(host, -2, 10, -1);
            linked(host, 0, 5.3, 0);
            LocalPlayer me = host.client.player;
            me.setShiftKeyDown(true);
            host.tick(10);
            // While sneaking, Ann must not move at all over ten ticks. After she lets go, she must
            // move past x = 0.6.
            assertEquals(0.5, me.getX(), 1e-9);
            me.setShiftKeyDown(false);
            host.tick(10);
            assertTrue(me.getX() > 0.6);
        }
    }

    @Test
    void aDrivenVehicleIsTuggedWithTwoBlocksMoreSlack() {
        try (TestHost host = new TestHost()) {
            stone(host, -2, 10, -1);
            linked(host, 0, 7.1, 0);
            Zombie mount = new Zombie(host.client.level);
            mount.setPos(0.5, 0, 0.5);
            host.client.level.addFreshEntity(mount);
            host.client.player.startRiding(mount);
            host.tick(1);
            // After one tick the mount is still at x = 0.5, but it has +x motion toward Bob at
            // 7.1.
            assertEquals(0.5, mount.getX());
            assertTrue(mount.getDeltaMovement().x > 0);
        }
    }

    @Test
    void holdingJumpInTheAirClimbsTowardsAPartnerAbove() {
        try (TestHost host = new TestHost()) {
            stone(host, -1, -1, 9);
            // Ann hangs at y = 5.5 below Bob at y = 10, who is marked on the ground. Fifteen ticks
            // let her settle before her height is recorded.
            ServerPlayer[] p = linked(host, 5.5, 0.1, 10);
            p[1].setOnGround(true);
            host.tick(15);
            LocalPlayer me = host.client.player;
            double hanging = me.getY();
            host.client.setJumpKey(true);
            host.tick(20);
            // Holding jump for twenty ticks must lift her more than 0.5 above where she hung.
            assertTrue(me.getY() > hanging + 0.5);
        }
    }

    @Test
    void eachFrameDrawsEveryChainAsLinksAndBeltsInOneSubmission() {
        try (TestHost host = new TestHost()) {
            stone(host, -2, 10, -1);
            ServerPlayer[] p = linked(host, 0, 2.5, 0);
            // Right after linking and before any tick, the frame draws nothing.
            assertTrue(host.client.renderFrame(0).geometry().isEmpty());
            host.tick(1);
            host.client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Near is measured in third person with Bob 2.0 away. Far is measured after he moves
            // to 4.3 away.
            int near = drawn(host.client.renderFrame(0)).size() / 4;
            p[1].setPos(4.8, 0, 0.5);
            host.tick(2);
            Minecraft.RenderedFrame farFrame = host.client.renderFrame(0);
            int far = drawn(farFrame).size() / 4;
            Minecraft.DrawnGeometry geometry = farFrame.geometry().get(0);
            host.client.options.setCameraType(CameraType.FIRST_PERSON);
            int firstPerson = drawn(host.client.renderFrame(0)).size() / 4;
            assertTrue(far > near);
            // At the same distance, first person draws exactly 14 fewer quads than third person.
            assertEquals(14, far - firstPerson);
            // Some links show the camera their back, which a culling render type would leave out.
            assertTrue(backFacing(geometry.vertices()) > 0);
            assertFalse(geometry.renderType().cull());
        }
    }

    /**
     * Counts quads whose front faces away from the camera, reading only the first three vertices
     * of each group of four.
     */
    private static int backFacing(List<Vertex> vertices) {
        int count = 0;
        for (int i = 0; i + 2 < vertices.size(); i += 4) {
            Vertex a = vertices.get(i);
            Vertex b = vertices.get(i + 1);
            Vertex c = vertices.get(i + 2);
            // Vertices are relative to the camera; the winding gives the front face's normal.
            Vector3f front = new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z).cross(c.x - a.x, c.y - a.y, c.z - a.z);
            // Since a runs from the camera to the quad, a positive dot product means the front
            // points away. For example, a normal (0, 0, 1) with a = (0, 0, 2) gives 2 and is
            // counted.
            if (front.dot(a.x, a.y, a.z) > 0) count++;
        }
        return count;
    }

    @Test
    void renderedChainIsKeptOutOfBlocksOnlyWithBlockInteractions() {
        try (TestHost host = new TestHost()) {
            stone(host, -2, 10, -1);
            // Ann stands on a two-block step at y = 0, so a straight chain down to Bob at (2.8, 0)
            // would pass through the block at x = 1.
            stone(host, 0, 1, 0);
            linked(host, 1, 2.8, 0);
            host.tick(1);
            int inside = linksInBlocks(host);
            host.rule(ModGameRules.CHAIN_BLOCK_INTERACTIONS, false);
            host.tick(2);
            int insideWithoutRule = linksInBlocks(host);
            assertEquals(0, inside);
            assertTrue(insideWithoutRule > 0);
        }
    }

    /**
     * Takes the midpoint of the first and fourth vertex of each quad and adds the frame's camera
     * position to get a world point. It counts the quads whose point lies in a non-air block.
     */
    private static int linksInBlocks(TestHost host) {
        Minecraft.RenderedFrame frame = host.client.renderFrame(0);
        List<Vertex> vertices = drawn(frame);
        int inside = 0;
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            Vertex a = vertices.get(i);
            Vertex b = vertices.get(i + 3);
            Vec3 link = frame.cameraPos().add((a.x + b.x) / 2.0, (a.y + b.y) / 2.0, (a.z + b.z) / 2.0);
            if (!host.client.level.getBlockState(BlockPos.containing(link)).isAir()) inside++;
        }
        return inside;
    }

    @Test
    void miningGoesOnWhenOnlyTheToolsWearChangedAndStartsOverOnAnotherBlockOrItem() {
        try (TestHost host = new TestHost()) {
            ServerPlayer ann = host.join("Ann", 0.5, 0, 0.5);
            host.tick(1);
            host.connect(ann);
            stone(host, 2, 3, 0);
            BlockPos pos = new BlockPos(2, 0, 0);
            BlockPos other = new BlockPos(3, 0, 0);
            MultiPlayerGameMode mining = host.client.gameMode;
            LocalPlayer me = host.client.player;
            me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_PICKAXE));
            mining.startDestroyBlock(pos, Direction.UP);
            for (int i = 0; i < 3; i++) mining.continueDestroyBlock(pos, Direction.UP);
            // Only the damage value changes, and the next call on the same block keeps the
            // progress, which must be 0.4.
            me.getMainHandItem().setDamageValue(4);
            mining.continueDestroyBlock(pos, Direction.UP);
            assertEquals(0.4F, mining.getDestroyProgress(), 1e-5);
            // Switching to another block resets the progress to 0. Switching the held item while
            // on that block resets it again.
            mining.continueDestroyBlock(other, Direction.UP);
            assertEquals(0.0F, mining.getDestroyProgress());
            mining.continueDestroyBlock(other, Direction.UP);
            me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
            mining.continueDestroyBlock(other, Direction.UP);
            assertEquals(0.0F, mining.getDestroyProgress());
        }
    }
}
