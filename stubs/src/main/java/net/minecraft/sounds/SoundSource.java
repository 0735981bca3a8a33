// Stand-in for SoundSource (Minecraft).
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Fewer sources than the real enum.
     */
    MASTER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS
}
