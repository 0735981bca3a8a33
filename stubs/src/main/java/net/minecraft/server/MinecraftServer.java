// Stand-in for MinecraftServer (Minecraft): three levels, a world folder, game rules, players and a tick loop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            Path dataFolder = dimension == Level.OVERWORLD
                    ? worldFolder.resolve("data")
                    : worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace())
                            .resolve(dimension.location().getPath()).resolve("data");
            levels.put(dimension, new ServerLevel(this, dimension, new DimensionDataStorage(dataFolder)));
        }
    }

    public Path getWorldFolder() {
        return worldFolder;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only SERVER_STARTED fires here; a Fabric server also fires SERVER_STARTING earlier, before
     * its levels load.
     */
    public void start() {
        if (running) {
            throw new IllegalStateException("Server already running");
        }
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Queues the task to run at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One server tick: the queued tasks, then for each level START_LEVEL_TICK and its entities. */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            tasks.poll().run();
        }
        // Only START_LEVEL_TICK fires here; under Fabric a real server tick also fires
        // START_SERVER_TICK, END_LEVEL_TICK and END_SERVER_TICK.
        for (ServerLevel level : getAllLevels()) {
            ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(level);
            level.tick();
        }
        tickCount++;
    }

    /** Fires SERVER_STOPPING, disconnects every player, then saves the dirty saved data. */
    public void stop() {
        if (!running) {
            return;
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            playerList.disconnect(player);
        }
        for (ServerLevel level : getAllLevels()) {
            level.getDataStorage().saveAll();
        }
        // SERVER_STOPPED never fires here, unlike a Fabric server, which fires it once shutdown
        // has finished.
        running = false;
    }
}
