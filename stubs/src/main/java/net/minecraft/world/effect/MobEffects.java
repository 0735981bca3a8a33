// Stand-in for MobEffects (Minecraft).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing");

    private MobEffects() {
    }

    /**
     * Makes a direct holder; Minecraft's is registered.
     */
    private static Holder<MobEffect> register(String path) {
        return Holder.direct(new MobEffect(Identifier.fromNamespaceAndPath("minecraft", path)));
    }
}
