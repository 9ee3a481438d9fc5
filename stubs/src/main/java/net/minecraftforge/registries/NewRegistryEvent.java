// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event, fired first at load: mods create their own registries. */
public class NewRegistryEvent extends Event {
    public <V> Supplier<IForgeRegistry<V>> create(RegistryBuilder<V> builder) {
        ResourceKey<Registry<V>> key = ResourceKey.m_135788_(builder.getName());
        ForgeRegistry<V> made = ForgeRegistry.create(key, builder.getHasTags());
        return () -> made;
    }
}
