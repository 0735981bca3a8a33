// Stand-in for GameRule (Minecraft): a named rule with its default value.
package net.minecraft.world.level.gamerules;

import net.minecraft.resources.Identifier;

public final class GameRule<T> {
    private final Identifier id;
    private final Class<T> valueClass;
    private final T defaultValue;

    public GameRule(Identifier id, Class<T> valueClass, T defaultValue) {
        this.id = id;
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
    }

    public Identifier id() {
        return id;
    }

    public Class<T> valueClass() {
        return valueClass;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
