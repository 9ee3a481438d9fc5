// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/** Entries of one mod for one registry, added when that registry's RegisterEvent fires. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private Supplier<RegistryBuilder<T>> registryFactory;
    private IForgeRegistry<T> customRegistry;
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries after RegisterEvent was fired");
        RegistryObject<I> ro = RegistryObject.create(new ResourceLocation(modid, name), registryKey);
        @SuppressWarnings("unchecked")
        RegistryObject<T> entry = (RegistryObject<T>) ro;
        if (entries.putIfAbsent(entry, sup) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return ro;
    }

    /** Makes this register create its own registry (NewRegistryEvent) named by its key. */
    public Supplier<IForgeRegistry<T>> makeRegistry(Supplier<RegistryBuilder<T>> sup) {
        if (registryFactory != null) throw new IllegalStateException("makeRegistry called twice for " + registryKey);
        registryFactory = sup;
        return () -> {
            if (customRegistry == null) throw new IllegalStateException("Registry " + registryKey + " not created yet");
            return customRegistry;
        };
    }

    /**
     * Calling this twice adds every listener twice in this stub, unlike Forge, which throws when
     * one DeferredRegister is registered to a second event bus.
     */
    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
        if (registryFactory != null) {
            bus.addListener(EventPriority.NORMAL, false, NewRegistryEvent.class, this::createRegistry);
        } else {
            // Without makeRegistry, this stub makes the key's ForgeRegistry here if none exists
            // yet, while Forge's method only adds listeners.
            ForgeRegistry.of(registryKey);
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    private void createRegistry(NewRegistryEvent event) {
        customRegistry = event.create(registryFactory.get().setName(registryKey.m_135782_())).get();
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            Supplier<? extends T> sup = e.getValue();
            event.register(registryKey, e.getKey().getId(), sup::get);
        }
    }
}
