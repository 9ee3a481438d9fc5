// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.resources;

import java.util.Objects;
import net.minecraft.core.Registry;

/** A typed id: the registry it belongs to and its location there. */
public final class ResourceKey<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("root");

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location, location);
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return m_135785_(registry, location);
    }

    /** createRegistryKey */
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation name) {
        return new ResourceKey<>(ROOT, name);
    }

    /** location */
    public ResourceLocation m_135782_() { return location; }

    public ResourceLocation location() { return m_135782_(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location);
    }

    @Override
    public int hashCode() { return Objects.hash(registry, location); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
