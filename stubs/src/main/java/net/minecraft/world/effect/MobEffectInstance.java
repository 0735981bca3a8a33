// Stand-in for MobEffectInstance (Minecraft): an effect with the ticks it has left.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * No amplifier or ambient and visibility flags, unlike the real class.
 */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this.effect = effect;
        this.duration = duration;
    }

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, INFINITE_DURATION);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() {
        if (duration == INFINITE_DURATION) {
            return true;
        }
        return --duration > 0;
    }
}
