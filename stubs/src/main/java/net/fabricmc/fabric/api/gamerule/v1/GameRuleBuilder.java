// Stand-in for GameRuleBuilder (Fabric API).
package net.fabricmc.fabric.api.gamerule.v1;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

public class GameRuleBuilder<T> {
    private final Class<T> valueClass;
    private final T defaultValue;

    protected GameRuleBuilder(Class<T> valueClass, T defaultValue) {
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
    }

    public static BooleanRuleBuilder forBoolean(boolean defaultValue) {
        return new BooleanRuleBuilder(defaultValue);
    }

    /** Makes the rule and registers it under the id. */
    public GameRule<T> buildAndRegister(Identifier id) {
        return GameRules.register(new GameRule<>(id, valueClass, defaultValue));
    }

    public static final class BooleanRuleBuilder extends GameRuleBuilder<Boolean> {
        private BooleanRuleBuilder(boolean defaultValue) {
            super(Boolean.class, defaultValue);
        }
    }
}
