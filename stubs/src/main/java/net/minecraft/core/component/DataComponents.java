// Stand-in for DataComponents (Minecraft).
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public class DataComponents {
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.of(Identifier.fromNamespaceAndPath("minecraft", "damage"));
}
