package norverix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRule;

/**
 * A stand-in server in a fresh world folder, with the one client; the mod was loaded by the agent
 * before any test ran. Close it to disconnect the client and stop the server.
 */
final class TestHost implements AutoCloseable {
    /**
     * This folder is kept across restarts, so saved data outlives each server.
     */
    final Path world;
    MinecraftServer server;
    final Minecraft client = Minecraft.getInstance();

    TestHost() {
        try {
            world = Files.createTempDirectory("norverix-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        start();
    }

    void start() {
        server = new MinecraftServer(world);
        server.start();
    }

    /** Stops the server and starts a new one on the same world folder. */
    void restart() {
        // The client is disconnected before the server stops.
        client.disconnect();
        server.stop();
        start();
    }

    ServerPlayer join(String name, double x, double y, double z) {
        // The same name always gives the same id, so a rejoin by name is recognised as the same
        // player.
        return join(name, UUID.nameUUIDFromBytes(name.getBytes()), x, y, z);
    }

    ServerPlayer join(String name, UUID id, double x, double y, double z) {
        ServerPlayer player = server.getPlayerList().join(name, id);
        player.setPos(x, y, z);
        return player;
    }

    /** Connects the client as this player and lets the join's queued work run. */
    void connect(ServerPlayer player) {
        client.connect(server, player.getUUID());
        tick(2);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            // The client only ticks once it has been connected as a player.
            if (client.player != null) client.tick();
        }
    }

    ServerPlayer player(ServerPlayer player) {
        return server.getPlayerList().getPlayer(player.getUUID());
    }

    <T> void rule(GameRule<T> rule, T value) {
        server.getGameRules().set(rule, value);
    }

    /** Links two players as the game does: an iron chain in the user's main hand, used on the target. */
    static void link(ServerPlayer user, ServerPlayer target) {
        // The main hand is overwritten with one chain on every call, so repeated links need no
        // restocking.
        user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_CHAIN, 1));
        user.interact(target, InteractionHand.MAIN_HAND);
    }

    static List<String> messages(ServerPlayer player) {
        return player.receivedMessages.stream().map(Component::getString).toList();
    }

    @Override
    public void close() {
        client.disconnect();
        // Some tests stop the server themselves, so stopping it again is skipped.
        if (server.isRunning()) server.stop();
    }
}
