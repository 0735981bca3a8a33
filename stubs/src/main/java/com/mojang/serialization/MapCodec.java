// Stand-in for MapCodec, one named field of a JSON object (DataFixerUpper).
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads this field from the object. */
    public abstract A read(JsonObject object);

    /** Writes this field into the object. */
    public abstract void write(JsonObject object, A value);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(this::read, (object, owner) -> write(object, getter.apply(owner)));
    }
}
