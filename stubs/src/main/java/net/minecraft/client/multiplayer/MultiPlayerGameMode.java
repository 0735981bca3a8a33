// Stand-in for MultiPlayerGameMode, the client's block breaking (Minecraft).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    /** The stand-in has no block hardness: every block takes ten continued ticks to break. */
    private static final float PROGRESS_PER_TICK = 0.1F;

    private final Minecraft minecraft;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private ItemStack destroyingItem = ItemStack.EMPTY;
    private float destroyProgress;
    private boolean isDestroying;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Starts breaking the block unless that same target is already being broken; false for air or no player. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.level.getBlockState(pos).isAir()) {
            return false;
        }
        if (!isDestroying || !sameDestroyTarget(pos)) {
            isDestroying = true;
            destroyBlockPos = pos.immutable();
            destroyingItem = player.getMainHandItem().copy();
            destroyProgress = 0.0F;
        }
        return true;
    }

    /** One tick of breaking: adds progress while the target is the same, otherwise starts over. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!isDestroying || !sameDestroyTarget(pos)) {
            return startDestroyBlock(pos, face);
        }
        destroyProgress += PROGRESS_PER_TICK;
        if (destroyProgress >= 1.0F) {
            stopDestroyBlock();
            finishDestroyBlock(pos);
        }
        return true;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    public float getDestroyProgress() {
        return destroyProgress;
    }

    private boolean sameDestroyTarget(BlockPos pos) {
        ItemStack held = minecraft.player.getMainHandItem();
        return pos.equals(destroyBlockPos) && ItemStack.isSameItemSameComponents(held, destroyingItem);
    }

    /** The server breaks the block, with drops, on behalf of the local player. */
    private void finishDestroyBlock(BlockPos pos) {
        // Minecraft's client sends the break to the server as a packet; this stub calls the
        // integrated server directly, so without one nothing breaks.
        MinecraftServer server = minecraft.getSingleplayerServer();
        ServerPlayer serverPlayer = server == null ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (serverPlayer != null) {
            serverPlayer.level().destroyBlock(pos, true, serverPlayer);
        }
    }
}
