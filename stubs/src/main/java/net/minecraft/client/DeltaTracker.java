// Stand-in for DeltaTracker, the frame's partial tick and frame time (Minecraft).
package net.minecraft.client;

public interface DeltaTracker {
    /** Fraction of the current tick elapsed at this frame, 0..1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Real time since the previous frame, in ticks. */
    float getRealtimeDeltaTicks();
}
