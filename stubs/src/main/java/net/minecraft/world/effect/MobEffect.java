// Stand-in for MobEffect (Minecraft).
package net.minecraft.world.effect;

import net.minecraft.resources.Identifier;

public class MobEffect {
    private final Identifier id;

    public MobEffect(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
