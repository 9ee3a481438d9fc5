// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Reads a value from JSON and writes it back; bad input throws IllegalArgumentException. */
public interface Codec<A> {
    A decode(JsonElement json);

    JsonElement encode(A value);

    static <A> Codec<A> of(Function<JsonElement, A> decoder, Function<A, JsonElement> encoder) {
        return new Codec<>() {
            @Override
            public A decode(JsonElement json) {
                try {
                    return decoder.apply(json);
                } catch (RuntimeException e) {
                    // Codec decoding in the DataFixerUpper library reports bad input as a
                    // DataResult error rather than throwing. Here decode throws and wraps any
                    // other runtime failure. An IllegalArgumentException, including the
                    // NumberFormatException from getAsInt on a non-numeric string, passes through
                    // unwrapped.
                    throw e instanceof IllegalArgumentException ? e : new IllegalArgumentException("Cannot read " + json, e);
                }
            }

            @Override
            public JsonElement encode(A value) {
                return encoder.apply(value);
            }
        };
    }

    Codec<String> STRING = of(JsonElement::getAsString, JsonPrimitive::new);
    Codec<Boolean> BOOL = of(JsonElement::getAsBoolean, JsonPrimitive::new);
    Codec<Integer> INT = of(JsonElement::getAsInt, JsonPrimitive::new);
    Codec<Long> LONG = of(JsonElement::getAsLong, JsonPrimitive::new);
    Codec<Float> FLOAT = of(JsonElement::getAsFloat, JsonPrimitive::new);
    Codec<Double> DOUBLE = of(JsonElement::getAsDouble, JsonPrimitive::new);

    static Codec<Integer> intRange(int min, int max) {
        return INT.xmap(v -> {
            if (v < min || v > max) throw new IllegalArgumentException("Value " + v + " outside of range [" + min + ":" + max + "]");
            return v;
        }, v -> v);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(json -> to.apply(self.decode(json)), value -> self.encode(from.apply(value)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(json -> {
            List<A> out = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) out.add(self.decode(e));
            return out;
        }, list -> {
            JsonArray array = new JsonArray();
            for (A a : list) array.add(self.encode(a));
            return array;
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name, null, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(this, name, defaultValue, true);
    }
}
