// Stand-in for GameRules (Minecraft): the values of the registered rules for one server.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.resources.Identifier;

public class GameRules {
    private static final Map<Identifier, GameRule<?>> REGISTERED = new LinkedHashMap<>();

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    /** Adds a rule to the registry every GameRules reads; the id must be new. */
    public static synchronized <T> GameRule<T> register(GameRule<T> rule) {
        if (REGISTERED.putIfAbsent(rule.id(), rule) != null) {
            throw new IllegalStateException("Game rule " + rule.id() + " is already registered");
        }
        return rule;
    }

    public <T> T get(GameRule<T> rule) {
        checkRegistered(rule);
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : rule.valueClass().cast(value);
    }

    public <T> void set(GameRule<T> rule, T value) {
        checkRegistered(rule);
        values.put(rule, rule.valueClass().cast(Objects.requireNonNull(value)));
    }

    private static synchronized void checkRegistered(GameRule<?> rule) {
        if (REGISTERED.get(rule.id()) != rule) {
            throw new IllegalArgumentException("Game rule " + rule.id() + " is not registered");
        }
    }
}
