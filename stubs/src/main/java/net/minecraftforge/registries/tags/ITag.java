// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface ITag<V> extends Iterable<V> {
    TagKey<V> getKey();

    boolean contains(V value);

    Stream<V> stream();

    default boolean isEmpty() {
        return stream().findAny().isEmpty();
    }
}
