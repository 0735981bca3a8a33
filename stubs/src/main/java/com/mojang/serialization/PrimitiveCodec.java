// Stand-in for PrimitiveCodec, a codec of one JSON primitive (DataFixerUpper).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

public interface PrimitiveCodec<A> extends Codec<A> {
    /** reader answers null when the primitive has the wrong kind. */
    static <A> PrimitiveCodec<A> of(String kind, Function<A, JsonPrimitive> writer, Function<JsonPrimitive, A> reader) {
        return new PrimitiveCodec<>() {
            @Override
            public JsonElement encode(A value) {
                if (value == null) {
                    throw new IllegalArgumentException("Cannot encode null as " + kind);
                }
                return writer.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                A value = json != null && json.isJsonPrimitive() ? reader.apply(json.getAsJsonPrimitive()) : null;
                if (value == null) {
                    throw new IllegalArgumentException("Expected " + kind + ", got " + json);
                }
                return value;
            }
        };
    }
}
