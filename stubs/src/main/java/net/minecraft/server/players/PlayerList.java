// Stand-in for PlayerList (Minecraft): the players online on a server.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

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

    /**
     * Brings the player online: where and as it was when it last left this world (its saved player
     * data), else new in the overworld at the spawn. Fires JOIN.
     */
    public ServerPlayer join(String name, UUID id) {
        if (getPlayer(id) != null) {
            throw new IllegalStateException("Player " + id + " is already online");
        }
        JsonObject saved = readPlayerData(id);
        ServerPlayer player;
        if (saved == null) {
            player = placeNewPlayer(new GameProfile(id, name));
        } else {
            player = new ServerPlayer(server, savedLevel(saved), new GameProfile(id, name));
            load(player, saved);
            player.level().addFreshEntity(player);
        }
        players.add(player);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(server, player);
        PacketSender sender = payload -> ServerPlayNetworking.send(handler.player, payload);
        // Only JOIN fires here; Fabric fires INIT on the handler before JOIN.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, server);
        return player;
    }

    private ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        // Always the centre of the spawn block here; Minecraft can scatter new players around it,
        // within the spawn radius game rule.
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        overworld.addFreshEntity(player);
        return player;
    }

    /** Fires DISCONNECT, saves the player data and takes the player out of the list and its level. */
    public void disconnect(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        save(player);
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
        // Always the world spawn here; Minecraft prefers the player's own respawn point when one
        // is set, and copies the old player's data through restoreFrom, which fires COPY_FROM.
        ServerPlayer player = placeNewPlayer(old.getGameProfile());
        player.setGameMode(old.gameMode());
        player.connection = old.connection;
        player.connection.player = player;
        players.set(index, player);
        // Always false here; Fabric passes true when the player respawns alive, as on leaving the
        // End.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, false);
        return player;
    }

    private Path playerDataFile(UUID id) {
        // JSON here; Minecraft stores player data as compressed NBT in playerdata/<uuid>.dat.
        return server.getWorldFolder().resolve("playerdata").resolve(id + ".json");
    }

    /** Writes where the player is, its rotation, game mode, health, food, air and inventory. */
    private void save(ServerPlayer player) {
        JsonObject json = new JsonObject();
        json.addProperty("dimension", player.level().dimension().location().toString());
        JsonArray pos = new JsonArray();
        pos.add(player.getX());
        pos.add(player.getY());
        pos.add(player.getZ());
        json.add("pos", pos);
        json.addProperty("yRot", player.getYRot());
        json.addProperty("xRot", player.getXRot());
        json.addProperty("gameMode", player.gameMode().name());
        json.addProperty("health", player.getHealth());
        json.addProperty("food", player.getFoodData().getFoodLevel());
        json.addProperty("saturation", player.getFoodData().getSaturationLevel());
        json.addProperty("air", player.getAirSupply());
        JsonArray slots = new JsonArray();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            slots.add(ItemStack.OPTIONAL_CODEC.encode(inventory.getItem(slot)));
        }
        json.add("inventory", slots);
        Path file = playerDataFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write player data " + file, e);
        }
    }

    private JsonObject readPlayerData(UUID id) {
        Path file = playerDataFile(id);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read player data " + file, e);
        }
    }

    private ServerLevel savedLevel(JsonObject saved) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(saved.get("dimension").getAsString())) {
                return level;
            }
        }
        return server.overworld();
    }

    /** Restores what save wrote, except the level, which the player was made in. */
    private static void load(ServerPlayer player, JsonObject json) {
        JsonArray pos = json.getAsJsonArray("pos");
        player.snapTo(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
        player.setYRot(json.get("yRot").getAsFloat());
        player.setXRot(json.get("xRot").getAsFloat());
        player.setGameMode(GameType.valueOf(json.get("gameMode").getAsString()));
        player.setHealth(json.get("health").getAsFloat());
        player.getFoodData().setFoodLevel(json.get("food").getAsInt());
        player.getFoodData().setSaturation(json.get("saturation").getAsFloat());
        player.setAirSupply(json.get("air").getAsInt());
        JsonArray slots = json.getAsJsonArray("inventory");
        for (int slot = 0; slot < slots.size() && slot < player.getInventory().getContainerSize(); slot++) {
            player.getInventory().setItem(slot, ItemStack.OPTIONAL_CODEC.decode(slots.get(slot)));
        }
    }
}
