// Stand-in for ServerLevel (Minecraft): one dimension of the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false, new HashMap<>());
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Ticks every entity of the level once, then advances the game time. */
    public void tick() {
        for (Entity entity : List.copyOf(getAllEntities())) {
            if (!entity.isRemoved() && entity.level() == this && !entity.isPassenger()) {
                entity.tick();
                // Only direct passengers tick here; Minecraft also ticks passengers of passengers,
                // through rideTick.
                for (Entity passenger : entity.getPassengers()) {
                    passenger.tick();
                }
            }
        }
        gameTime++;
    }
}
