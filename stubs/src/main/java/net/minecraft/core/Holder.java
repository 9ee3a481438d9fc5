// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, with the key and tags it is registered under when it has them. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    default T value() {
        return m_203334_();
    }

    /** unwrapKey */
    default Optional<ResourceKey<T>> m_203543_() {
        return Optional.empty();
    }

    /** is(TagKey) */
    default boolean m_203656_(TagKey<T> tag) {
        return false;
    }

    /** is(ResourceKey) */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(key::equals).orElse(false);
    }

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }

        /** key */
        public ResourceKey<T> m_205785_() { return key; }

        public void bindValue(T v) { value = v; }

        public void bindTags(Collection<TagKey<T>> all) {
            tags.clear();
            tags.addAll(all);
        }

        public Set<TagKey<T>> tags() { return tags; }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
