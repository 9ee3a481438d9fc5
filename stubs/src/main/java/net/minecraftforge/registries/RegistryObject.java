// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named entry of a registry whose value is bound once the registry event has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private final ResourceKey<? extends Registry<?>> registryKey;

    @SuppressWarnings("unchecked")
    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
        this.key = ResourceKey.m_135785_((ResourceKey<Registry<T>>) registryKey, name);
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        return new RegistryObject<>(name, registryKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        ForgeRegistry<Object> registry = ForgeRegistry.find((ResourceKey<Registry<Object>>) registryKey);
        T value = registry == null ? null : (T) registry.getValue(name);
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    @SuppressWarnings("unchecked")
    public boolean isPresent() {
        ForgeRegistry<Object> registry = ForgeRegistry.find((ResourceKey<Registry<Object>>) registryKey);
        return registry != null && registry.containsKey(name);
    }

    public Optional<T> getHolderValue() {
        return isPresent() ? Optional.of(get()) : Optional.empty();
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
