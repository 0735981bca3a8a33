// Stand-in for RecordCodecBuilder, codecs of records as JSON objects (DataFixerUpper).
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<JsonObject, F> decoder;
    private final BiConsumer<JsonObject, O> encoder;

    private RecordCodecBuilder(Function<JsonObject, F> decoder, BiConsumer<JsonObject, O> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /** A builder reading its value from an object, and writing the owner's part into an object. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<JsonObject, F> decoder, BiConsumer<JsonObject, O> encoder) {
        return new RecordCodecBuilder<>(decoder, encoder);
    }

    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> app) {
        return (RecordCodecBuilder<O, F>) app;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return Codec.of(value -> {
            if (value == null) {
                throw new IllegalArgumentException("Cannot encode a null record");
            }
            JsonObject object = new JsonObject();
            record.encoder.accept(object, value);
            return object;
        }, json -> {
            if (json == null || !json.isJsonObject()) {
                throw new IllegalArgumentException("Not an object: " + json);
            }
            return record.decoder.apply(json.getAsJsonObject());
        });
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> implements Applicative<RecordCodecBuilder.Mu<O>, RecordCodecBuilder.Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {
        }

        /**
         * group exists here only for one, two, three and five fields, while DataFixerUpper's
         * Instance offers every count from one to sixteen.
         */
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5> group(
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4,
                App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        /** Decodes every part from the same object and applies the function; encodes every part into it. */
        @Override
        public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<? extends App<RecordCodecBuilder.Mu<O>, ?>> parts,
                                                          Function<List<Object>, R> function) {
            List<RecordCodecBuilder<O, ?>> builders = new ArrayList<>();
            for (App<RecordCodecBuilder.Mu<O>, ?> part : parts) {
                builders.add((RecordCodecBuilder<O, ?>) part);
            }
            return new RecordCodecBuilder<>(object -> {
                List<Object> values = new ArrayList<>();
                for (RecordCodecBuilder<O, ?> builder : builders) {
                    values.add(builder.decoder.apply(object));
                }
                return function.apply(values);
            }, (object, owner) -> {
                for (RecordCodecBuilder<O, ?> builder : builders) {
                    builder.encoder.accept(object, owner);
                }
            });
        }
    }
}
