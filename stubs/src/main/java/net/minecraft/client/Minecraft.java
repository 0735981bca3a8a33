// Stand-in for Minecraft, the client: one connection, client ticks and frames, driven by the host program (Minecraft).
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexRecorder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();
    private static final double GRAVITY = 0.08;
    private static final double WATER_GRAVITY = 0.02;
    private static final double JUMP_POWER = 0.42;
    private static final double THIRD_PERSON_DISTANCE = 4.0;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public MultiPlayerGameMode gameMode;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    /** The position last handed to the server; a different server position means the server moved the player. */
    private Vec3 handedPosition;
    private boolean paused;
    private float partialTick;
    private float realtimeDeltaTicks = 1.0F;
    private final DeltaTracker deltaTracker = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            // runsNormally is ignored; Minecraft's tracker answers differently when the game is
            // frozen or paused.
            return partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return realtimeDeltaTicks;
        }
    };

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queues the task for the start of the next client tick. */
    @Override
    public void execute(Runnable task) {
        // Always queued; Minecraft runs a task at once when called on its own thread.
        tasks.add(task);
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The server this client is connected to, or null. */
    public MinecraftServer getSingleplayerServer() {
        return connection == null ? null : connection.getServer();
    }

    /** True when this client is connected to the player's server as that player. */
    public boolean isConnectedAs(ServerPlayer serverPlayer) {
        return connection != null && serverPlayer.getServer() == connection.getServer()
                && serverPlayer.getUUID().equals(connection.getLocalGameProfile().id());
    }

    // ---- driver: connection

    /** Connects as the server's player with that id: a LocalPlayer in a ClientLevel sharing the server level's blocks. */
    public void connect(MinecraftServer server, UUID playerId) {
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(playerId);
        if (serverPlayer == null) {
            throw new IllegalArgumentException("No player " + playerId + " on the server");
        }
        if (connection != null) {
            disconnect();
        }
        connection = new ClientPacketListener(server, serverPlayer.getGameProfile());
        level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.level().blockStorage());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.yBodyRot = player.yBodyRotO = serverPlayer.yBodyRot;
        player.setGameMode(serverPlayer.gameMode());
        level.addFreshEntity(player);
        gameMode = new MultiPlayerGameMode(this);
        handedPosition = player.position();
        mirrorOtherPlayers(serverPlayer);
    }

    /** Fires ClientPlayConnectionEvents.DISCONNECT and drops the client's level and player (the server is left as it is). */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        level = null;
        player = null;
        gameMode = null;
        handedPosition = null;
    }

    // ---- driver: input

    public void setJumpKey(boolean down) {
        Input keys = player.input.keyPresses;
        player.input.keyPresses = new Input(keys.forward(), keys.backward(), keys.left(), keys.right(), down, keys.shift(), keys.sprint());
    }

    // ---- driver: tick

    /**
     * One client tick: run queued tasks, follow the server's changes to the local player, mirror the
     * other players of its level, move the local player, count its tick, fire END_CLIENT_TICK, then hand
     * its position to its ServerPlayer.
     */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        ServerPlayer serverPlayer = null;
        // paused is not checked; Minecraft skips the level and player tick while paused.
        if (connection != null) {
            serverPlayer = connection.getServer().getPlayerList().getPlayer(player.getUUID());
            if (serverPlayer == null) {
                disconnect();
            } else {
                followServer(serverPlayer);
                mirrorOtherPlayers(serverPlayer);
                moveLocalPlayer();
                player.tickCount++;
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        // Copies state straight onto the ServerPlayer; the real client sends movement packets that
        // the server checks.
        if (connection != null && serverPlayer != null) {
            serverPlayer.setPos(player.getX(), player.getY(), player.getZ());
            serverPlayer.setOnGround(player.onGround());
            serverPlayer.setYRot(player.getYRot());
            serverPlayer.setXRot(player.getXRot());
            serverPlayer.setShiftKeyDown(player.isShiftKeyDown());
            handedPosition = player.position();
        }
    }

    /** Takes over what the server changed: a new dimension, a teleport, the game mode. */
    private void followServer(ServerPlayer serverPlayer) {
        ServerLevel serverLevel = serverPlayer.level();
        if (serverLevel.dimension() != level.dimension() || serverLevel.blockStorage() != level.blockStorage()) {
            level.removeEntity(player);
            level = new ClientLevel(serverLevel.dimension(), serverLevel.blockStorage());
            player.stopRiding();
            level.addFreshEntity(player);
        }
        if (!serverPlayer.position().equals(handedPosition)) {
            player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
            handedPosition = player.position();
        }
        if (player.gameMode() != serverPlayer.gameMode()) {
            player.setGameMode(serverPlayer.gameMode());
        }
    }

    /** Keeps one RemotePlayer per other player of the local player's server level, updated from it. */
    private void mirrorOtherPlayers(ServerPlayer self) {
        Set<UUID> present = new HashSet<>();
        // All players of the level are mirrored; a real client sees only those in tracking range.
        for (ServerPlayer other : self.level().players()) {
            if (other.getUUID().equals(self.getUUID())) {
                continue;
            }
            present.add(other.getUUID());
            if (level.getPlayerByUUID(other.getUUID()) instanceof RemotePlayer remote) {
                remote.copyFrom(other);
            } else {
                RemotePlayer remote = new RemotePlayer(level, other.getGameProfile());
                remote.copyFrom(other);
                remote.setOldPosAndRot();
                remote.yBodyRotO = remote.yBodyRot;
                level.addFreshEntity(remote);
            }
        }
        for (Player known : level.players()) {
            if (known instanceof RemotePlayer && !present.contains(known.getUUID())) {
                level.removeEntity(known);
            }
        }
    }

    /** Moves the local player by its velocity (jumping when the jump key is held on the ground), then applies gravity and drag. */
    private void moveLocalPlayer() {
        LocalPlayer p = player;
        p.setOldPosAndRot();
        p.yBodyRotO = p.yBodyRot;
        p.yBodyRot = p.getYRot();
        if (p.isPassenger()) {
            return;
        }
        // Only jump is read from input; Minecraft also accelerates from movement keys and uses
        // block friction.
        Vec3 velocity = p.getDeltaMovement();
        if (p.input.keyPresses.jump() && p.onGround()) {
            velocity = new Vec3(velocity.x, JUMP_POWER, velocity.z);
            p.setDeltaMovement(velocity);
        }
        boolean inWater = p.isInWater();
        p.move(MoverType.SELF, velocity);
        // move() zeroes the velocity along the axes it was stopped on.
        Vec3 after = p.getDeltaMovement();
        if (p.getAbilities().flying) {
            p.setDeltaMovement(after.x * 0.91, after.y * 0.6, after.z * 0.91);
        } else if (inWater) {
            p.setDeltaMovement(after.x * 0.8, after.y * 0.8 - WATER_GRAVITY, after.z * 0.8);
        } else {
            double friction = p.onGround() ? 0.6 * 0.91 : 0.91;
            p.setDeltaMovement(after.x * friction, (after.y - GRAVITY) * 0.98, after.z * friction);
        }
    }

    // ---- driver: frames

    /** Renders one frame with a frame time of one tick. */
    public RenderedFrame renderFrame(float partialTick) {
        return renderFrame(partialTick, 1.0F);
    }

    /**
     * Renders one frame: fires LevelRenderEvents.COLLECT_SUBMITS with a fresh PoseStack, a collector
     * and the camera position, then runs every custom-geometry renderer into a vertex recorder.
     */
    public RenderedFrame renderFrame(float partialTick, float realtimeDeltaTicks) {
        this.partialTick = partialTick;
        this.realtimeDeltaTicks = realtimeDeltaTicks;
        if (level == null || player == null) {
            return new RenderedFrame(Vec3.ZERO, List.of());
        }
        PoseStack poseStack = new PoseStack();
        SubmitNodeStorage collector = new SubmitNodeStorage();
        LevelRenderState levelState = new LevelRenderState();
        levelState.cameraRenderState.pos = cameraPosition(partialTick);
        // Only custom-geometry submissions are replayed; Minecraft's renderer also draws the
        // world, entities and other submission kinds.
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public PoseStack poseStack() {
                return poseStack;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }

            @Override
            public LevelRenderState levelState() {
                return levelState;
            }
        });
        List<DrawnGeometry> drawn = new ArrayList<>();
        for (SubmitNodeStorage.CustomGeometrySubmit submit : collector.customGeometrySubmits()) {
            VertexRecorder vertices = new VertexRecorder();
            submit.renderer().render(submit.pose(), vertices);
            drawn.add(new DrawnGeometry(submit.renderType(), submit.pose(), vertices.vertices()));
        }
        return new RenderedFrame(levelState.cameraRenderState.pos, List.copyOf(drawn));
    }

    /** The local player's eyes in first person, else four blocks behind (or, mirrored, in front of) them. */
    private Vec3 cameraPosition(float partialTick) {
        Vec3 eyes = player.getPosition(partialTick).add(0.0, player.getEyeHeight(), 0.0);
        CameraType cameraType = options.getCameraType();
        if (cameraType.isFirstPerson()) {
            return eyes;
        }
        double pitch = Math.toRadians(player.getXRot());
        double yaw = Math.toRadians(-player.getYRot());
        Vec3 look = new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // Always the full four blocks; Minecraft's camera moves closer when blocks are in the way.
        return eyes.add(look.scale(cameraType.isMirrored() ? THIRD_PERSON_DISTANCE : -THIRD_PERSON_DISTANCE));
    }

    /** What one frame drew: the camera position and, per submission, its vertices (relative to the camera). */
    public record RenderedFrame(Vec3 cameraPos, List<DrawnGeometry> geometry) {
    }

    public record DrawnGeometry(RenderType renderType, PoseStack.Pose pose, List<VertexRecorder.Vertex> vertices) {
    }
}
