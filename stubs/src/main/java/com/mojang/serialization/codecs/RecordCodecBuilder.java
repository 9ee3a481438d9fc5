// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** One field of a record O holding an F: how to read it and how to write it from an O. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<JsonObject, F> decoder;
    private final BiConsumer<O, JsonObject> encoder;

    public RecordCodecBuilder(Function<JsonObject, F> decoder, BiConsumer<O, JsonObject> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    public static final class Mu<O> implements K1 {
    }

    @SuppressWarnings("unchecked")
    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> app) {
        return (RecordCodecBuilder<O, F>) app;
    }

    public static <O> Instance<O> instance() {
        return new Instance<>();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> b = unbox(builder.apply(new Instance<>()));
        return new MapCodec<>(b.decoder, b.encoder::accept);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu> {
        public static final class Mu {
        }

        @Override
        public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<App<RecordCodecBuilder.Mu<O>, ?>> parts,
                                                            Function<List<Object>, R> fn) {
            List<RecordCodecBuilder<O, ?>> builders = new ArrayList<>();
            for (App<RecordCodecBuilder.Mu<O>, ?> p : parts) builders.add((RecordCodecBuilder<O, ?>) p);
            return new RecordCodecBuilder<O, R>(json -> {
                List<Object> values = new ArrayList<>();
                // Fields are decoded in group order, and the first one that throws stops the rest.
                // The DataFixerUpper library's record codecs instead combine DataResults and
                // report the errors of every failing field together.
                for (RecordCodecBuilder<O, ?> b : builders) values.add(b.decoder.apply(json));
                return fn.apply(values);
            }, (o, obj) -> {
                for (RecordCodecBuilder<O, ?> b : builders) b.encoder.accept(o, obj);
            });
        }

        public <A> App<RecordCodecBuilder.Mu<O>, A> point(A value) {
            return new RecordCodecBuilder<O, A>(json -> value, (o, obj) -> { });
        }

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

        public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4> group(
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }
    }
}
