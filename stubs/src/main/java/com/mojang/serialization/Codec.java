// Stand-in for Codec, over Gson trees (DataFixerUpper).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    PrimitiveCodec<Boolean> BOOL = PrimitiveCodec.of("boolean", JsonPrimitive::new,
            p -> p.isBoolean() ? p.getAsBoolean() : null);
    PrimitiveCodec<Double> DOUBLE = PrimitiveCodec.of("double", JsonPrimitive::new,
            p -> p.isNumber() ? p.getAsDouble() : null);
    PrimitiveCodec<Integer> INT = PrimitiveCodec.of("int", JsonPrimitive::new, p -> {
        if (!p.isNumber()) {
            return null;
        }
        double d = p.getAsDouble();
        // Non-integral or out-of-range numbers fail here, unlike DataFixerUpper, whose INT takes
        // the number's intValue, so 2.7 decodes there as 2.
        return d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? (int) d : null;
    });
    PrimitiveCodec<String> STRING = PrimitiveCodec.of("string", JsonPrimitive::new,
            p -> p.isString() ? p.getAsString() : null);

    JsonElement encode(A value);

    /** Throws IllegalArgumentException when the tree does not hold a valid value. */
    A decode(JsonElement json);

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            if (list == null) {
                throw new IllegalArgumentException("Cannot encode a null list");
            }
            JsonArray array = new JsonArray();
            for (A element : list) {
                array.add(encode(element));
            }
            return array;
        }, json -> {
            if (json == null || !json.isJsonArray()) {
                throw new IllegalArgumentException("Not a list: " + json);
            }
            List<A> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                list.add(decode(element));
            }
            return Collections.unmodifiableList(list);
        });
    }

    /** A required field: decoding fails when the key is absent. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public A read(JsonObject object) {
                JsonElement json = object.get(name);
                if (json == null || json.isJsonNull()) {
                    throw new IllegalArgumentException("Missing field \"" + name + "\" in " + object);
                }
                return decode(json);
            }

            @Override
            public void write(JsonObject object, A value) {
                if (value == null) {
                    throw new IllegalArgumentException("Field \"" + name + "\" is null");
                }
                object.add(name, encode(value));
            }
        };
    }

    /** An optional field: an absent key decodes to the default; a null value is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public A read(JsonObject object) {
                JsonElement json = object.get(name);
                return json == null || json.isJsonNull() ? defaultValue : decode(json);
            }

            @Override
            public void write(JsonObject object, A value) {
                // Writes the value even when it equals the default, unlike DataFixerUpper, whose
                // optionalFieldOf with a default leaves such a field out.
                if (value != null) {
                    object.add(name, encode(value));
                }
            }
        };
    }
}
