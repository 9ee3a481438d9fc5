// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Ids a loaded world holds that no registry has any more; listeners ignore or remap them. */
public class MissingMappingsEvent extends Event {
    public enum Action { DEFAULT, IGNORE, WARN, FAIL, REMAP }

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final List<Mapping<?>> mappings = new ArrayList<>();

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> registryKey, List<ResourceLocation> missing) {
        this.registryKey = registryKey;
        for (ResourceLocation id : missing) mappings.add(new Mapping<>(id));
    }

    public ResourceKey<? extends Registry<?>> getKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> key, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        if (!registryKey.equals(key)) return out;
        for (Mapping<?> m : mappings) {
            if (m.getKey().m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        }
        return out;
    }

    public List<Mapping<?>> getAllMappings() {
        return mappings;
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(ResourceLocation key) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void ignore() {
            action = Action.IGNORE;
        }

        public void warn() {
            action = Action.WARN;
        }

        public void fail() {
            action = Action.FAIL;
        }

        public void remap(T target) {
            this.target = target;
            action = Action.REMAP;
        }

        public Action getAction() {
            return action;
        }

        public T getTarget() {
            return target;
        }
    }
}
