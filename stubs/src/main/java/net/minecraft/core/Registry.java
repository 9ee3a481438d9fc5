// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry: ids to values, both ways, with holders carrying tags. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();

    /**
     * One process-wide map, so Registry.of hands out the same instance for a key everywhere, data
     * registries such as biomes included; in the game those live per server in its registry
     * access, not globally.
     */
    private static final Map<ResourceKey<?>, Registry<?>> SHARED = new java.util.concurrent.ConcurrentHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The one shared registry for a key (built-in and data registries alike), made on first use. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> of(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) SHARED.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<T>>) k));
    }

    /**
     * Nothing here ever freezes or rejects an entry: a second call with the same id rebinds the
     * existing holder to the new value and drops the old value from the reverse map, whereas the
     * game's registries refuse new entries once frozen.
     */
    @SuppressWarnings("unchecked")
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        ResourceKey<T> k = ResourceKey.m_135785_((ResourceKey<Registry<T>>) key, id);
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null) {
            ref = new Holder.Reference<>(k, value);
            byId.put(id, ref);
        } else {
            byValue.remove(ref.m_203334_());
            ref.bindValue(value);
        }
        byValue.put(value, ref);
        return ref;
    }

    /** Replaces the members of a tag. */
    public void bindTag(TagKey<T> tag, Collection<T> members) {
        for (Holder.Reference<T> ref : byId.values()) {
            Set<TagKey<T>> tags = ref.tags();
            if (members.contains(ref.m_203334_())) tags.add(tag);
            else tags.remove(tag);
        }
    }

    /** getKey(value), or null */
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.m_205785_().m_135782_();
    }

    public ResourceLocation getKey(T value) { return m_7981_(value); }

    /** getResourceKey */
    public Optional<ResourceKey<T>> m_7854_(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_);
    }

    /** get(id), or null */
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    public T get(ResourceLocation id) { return m_7745_(id); }

    /** get(key), or null */
    public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); }

    /** getOptional */
    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }

    /** containsKey */
    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    /** keySet */
    public Set<ResourceLocation> m_6566_() { return byId.keySet(); }

    /** getHolder */
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.m_135782_())); }

    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        return m_203636_(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }

    /** wrapAsHolder */
    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    /** asLookup */
    public HolderGetter<T> m_255303_() { return k -> m_203636_(k); }

    /** holders */
    public Stream<Holder.Reference<T>> m_203611_() { return byId.values().stream(); }

    /** stream */
    public Stream<T> m_123024_() { return byId.values().stream().map(Holder.Reference::m_203334_); }

    public int size() { return byId.size(); }

    @Override
    public Iterator<T> iterator() { return List.copyOf(m_123024_().toList()).iterator(); }

    @Override
    public String toString() { return "Registry[" + key + "]"; }
}
