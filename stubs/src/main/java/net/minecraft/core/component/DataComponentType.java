// Stand-in for DataComponentType (Minecraft).
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public interface DataComponentType<T> {
    Identifier id();

    static <T> DataComponentType<T> of(Identifier id) {
        return new Simple<>(id);
    }

    record Simple<T>(Identifier id) implements DataComponentType<T> {
    }
}
