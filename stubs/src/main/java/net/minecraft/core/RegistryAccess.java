// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** The registries a server or level can see, by registry key. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    /** Gives the registry for a key: one added here, else the shared one. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> own = registries.get(key);
        return (Registry<T>) (own != null ? own : Registry.of((ResourceKey<Registry<Object>>) (ResourceKey<?>) key));
    }

    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return m_175515_(key);
    }

    public <T> void add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
    }
}
