// Stand-in for PlayerList (Minecraft): the players online on a server.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private BlockPos spawn = BlockPos.ZERO;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Where joining and respawning players appear in the overworld. */
    public BlockPos getSpawn() {
        return spawn;
    }

    public void setSpawn(BlockPos spawn) {
        this.spawn = spawn;
    }

    /** A new player in the overworld at the spawn; fires JOIN. */
    public ServerPlayer join(String name, UUID id) {
        if (getPlayer(id) != null) {
            throw new IllegalStateException("Player " + id + " is already online");
        }
        ServerPlayer player = placeNewPlayer(new GameProfile(id, name));
        players.add(player);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(server, player);
        PacketSender sender = payload -> ServerPlayNetworking.send(handler.player, payload);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, server);
        return player;
    }

    private ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        overworld.addFreshEntity(player);
        return player;
    }

    /** Fires DISCONNECT and takes the player out of the list and its level. */
    public void disconnect(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.level().removeEntity(player);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * A new player with the old one's UUID and name at the overworld spawn, with an empty inventory;
     * it takes the old one's place and connection. Fires AFTER_RESPAWN(old, new, false).
     */
    public ServerPlayer respawn(ServerPlayer old) {
        int index = players.indexOf(old);
        if (index < 0) {
            throw new IllegalArgumentException("Player " + old.getUUID() + " is not online");
        }
        old.level().removeEntity(old);
        ServerPlayer player = placeNewPlayer(old.getGameProfile());
        player.setGameMode(old.gameMode());
        player.connection = old.connection;
        player.connection.player = player;
        players.set(index, player);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, false);
        return player;
    }
}
