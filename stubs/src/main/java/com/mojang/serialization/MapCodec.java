// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.function.Function;

/** Reads and writes one value as named field(s) of a JSON object. */
public final class MapCodec<A> {
    private final Function<JsonObject, A> decoder;
    private final Encoder<A> encoder;

    public interface Encoder<A> {
        void encode(A value, JsonObject into);
    }

    public MapCodec(Function<JsonObject, A> decoder, Encoder<A> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    static <A> MapCodec<A> field(Codec<A> codec, String name, A defaultValue, boolean optional) {
        return new MapCodec<>(obj -> {
            JsonElement e = obj.get(name);
            if (e == null || e.isJsonNull()) {
                if (optional) return defaultValue;
                throw new IllegalArgumentException("No key " + name + " in " + obj);
            }
            return codec.decode(e);
        }, (value, obj) -> {
            if (optional && Objects.equals(value, defaultValue)) return;
            obj.add(name, codec.encode(value));
        });
    }

    public A decode(JsonObject obj) {
        return decoder.apply(obj);
    }

    public void encode(A value, JsonObject into) {
        encoder.encode(value, into);
    }

    public Codec<A> codec() {
        return Codec.of(json -> decode(json.getAsJsonObject()), value -> {
            JsonObject obj = new JsonObject();
            encode(value, obj);
            return obj;
        });
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(decoder, (o, obj) -> encode(getter.apply(o), obj));
    }
}
