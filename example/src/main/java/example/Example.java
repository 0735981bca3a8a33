/*
 * Starts a server in a fresh temporary world directory, joins Alice and Bob, connects the client
 * as Alice and has her use two iron chains on Bob. The server and client are then advanced
 * together through the tick helper. Afterwards it prints each player's chat messages, the chains
 * left in Alice's hand, the client's chain list and the quads drawn in one frame. The client
 * disconnects before the server stops.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import norverix.ChainPayload;
import norverix.ClientChainManager;

/**
 * The start: runs the mod in the stand-in host (loaded with -javaagent:stubs.jar, which applies
 * the mixins and calls the entrypoints). Two players, one of them the client's, are linked with
 * an iron chain.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Path world = Files.createTempDirectory("norverix-world");
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        ServerPlayer alice = server.getPlayerList().join("Alice", UUID.randomUUID());
        ServerPlayer bob = server.getPlayerList().join("Bob", UUID.randomUUID());
        // Moves Bob to (3, 0, 0) before the link is made.
        bob.setPos(3, 0, 0);

        Minecraft client = Minecraft.getInstance();
        // The client logs in as Alice, so the client chain list and the rendered frame show what
        // her connection has received.
        client.connect(server, alice.getUUID());
        // Runs two server-then-client tick pairs before any interaction happens.
        tick(server, client, 2);

        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_CHAIN, 2));
        // Prints the InteractionResult that interact returns for the main-hand stack.
        System.out.println("Alice uses an iron chain on Bob: " + alice.interact(bob, InteractionHand.MAIN_HAND));
        // Five more tick pairs let the link's messages and payloads arrive before anything is
        // read.
        tick(server, client, 5);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.receivedMessages.forEach(message -> System.out.println(player.getName().getString() + " sees: " + message.getString()));
        }
        System.out.println("Iron chains left in Alice's hand: " + alice.getMainHandItem().getCount());
        for (ChainPayload chain : ClientChainManager.clientChains) {
            System.out.println("Client chain: " + chain.player1() + " - " + chain.player2() + ", length " + chain.length());
        }
        Minecraft.RenderedFrame frame = client.renderFrame(0.0F);
        for (Minecraft.DrawnGeometry geometry : frame.geometry()) {
            // Each link quad has four vertices, so integer division of the vertex count gives the
            // quad count; for example, 56 vertices print as 14 quads.
            System.out.println("Drawn: " + geometry.vertices().size() / 4 + " link quads with " + geometry.renderType());
        }

        client.disconnect();
        server.stop();
        System.out.println("Server stopped; world saved in " + world);
    }

    /**
     * Ticks the server first and then the client, ticks times over; a count of zero or less does
     * nothing.
     */
    private static void tick(MinecraftServer server, Minecraft client, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            client.tick();
        }
    }
}
