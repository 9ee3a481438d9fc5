// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/** A Forge registry over a vanilla Registry: the same ids and values seen through both APIs. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeRegistry.class);
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> ALL = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;
    private final boolean hasTags;
    private ResourceLocation defaultKey;

    private ForgeRegistry(ResourceKey<Registry<V>> key, boolean hasTags) {
        this.key = key;
        this.registry = Registry.of(key);
        this.hasTags = hasTags;
    }

    /** The registry under this key, made (with tags) on first use. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) ALL.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key, true));
    }

    /** The registry under this key, or null when none was made yet. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> find(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) ALL.get(key);
    }

    @SuppressWarnings("unchecked")
    static <V> ForgeRegistry<V> create(ResourceKey<? extends Registry<V>> key, boolean hasTags) {
        ForgeRegistry<V> made = new ForgeRegistry<>((ResourceKey<Registry<V>>) key, hasTags);
        if (ALL.putIfAbsent(key, made) != null) throw new IllegalStateException("Registry " + key + " exists already");
        return made;
    }

    public static Collection<ForgeRegistry<?>> all() {
        return ALL.values();
    }

    /**
     * Loads the tags of the mod-made registries from data/<ns>/tags/<registry ns>/<registry path>/
     * (the vanilla registries' tags are vanilla's to load). A tag naming an unknown required entry
     * is dropped whole, as a data pack load would; optional unknown entries are skipped.
     */
    public static void loadTags(ResourceManager resources) {
        for (ForgeRegistry<?> registry : List.copyOf(all())) {
            if (registry.hasTags && !registry.getRegistryName().m_135827_().equals("minecraft")) registry.loadOwnTags(resources);
        }
    }

    private void loadOwnTags(ResourceManager resources) {
        String dir = "tags/" + getRegistryName().m_135827_() + "/" + getRegistryName().m_135815_();
        Map<ResourceLocation, JsonArray> files = new LinkedHashMap<>();
        // Only one file per tag id is read here, with a later file under the same id overwriting
        // an earlier one, and "replace" is ignored. Vanilla tag loading is different: it merges a
        // tag's files from every data pack unless one of them sets replace.
        resources.m_214159_(dir, id -> id.m_135815_().endsWith(".json")).forEach((id, resource) -> {
            try (var reader = resource.m_215508_()) {
                String path = id.m_135815_().substring(dir.length() + 1, id.m_135815_().length() - ".json".length());
                files.put(new ResourceLocation(id.m_135827_(), path), JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values"));
            } catch (java.io.IOException | RuntimeException e) {
                LOGGER.error("Cannot read tag file {}", id, e);
            }
        });
        for (ResourceLocation tag : files.keySet()) {
            Set<V> members = new LinkedHashSet<>();
            if (resolve(tag, files, members, new LinkedHashSet<>())) {
                registry.bindTag(TagKey.m_203882_(key, tag), members);
            } else {
                LOGGER.error("Tag {} of {} names missing entries and is not loaded", tag, getRegistryName());
            }
        }
    }

    private boolean resolve(ResourceLocation tag, Map<ResourceLocation, JsonArray> files, Set<V> into, Set<ResourceLocation> visiting) {
        JsonArray values = files.get(tag);
        if (values == null || !visiting.add(tag)) return false;
        for (JsonElement entry : values) {
            boolean required = !entry.isJsonObject() || !entry.getAsJsonObject().has("required")
                    || entry.getAsJsonObject().get("required").getAsBoolean();
            String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            boolean ok = id.startsWith("#") ? resolve(new ResourceLocation(id.substring(1)), files, into, visiting)
                    : addValue(new ResourceLocation(id), into);
            if (!ok && required) return false;
        }
        visiting.remove(tag);
        return true;
    }

    private boolean addValue(ResourceLocation id, Set<V> into) {
        V value = registry.m_7745_(id);
        if (value == null) return false;
        into.add(value);
        return true;
    }

    /** The vanilla view of this registry. */
    public Registry<V> vanilla() {
        return registry;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(ResourceLocation id, V value) {
        // This stub accepts a registration at any time, unlike Forge, which freezes its registries
        // after mod loading and rejects entries added later.
        V old = registry.m_7745_(id);
        if (old != null && old != value) throw new IllegalStateException("Duplicate registration of " + id + " in " + key);
        registry.register(id, value);
    }

    @Override
    public void register(String id, V value) {
        register(new ResourceLocation(id), value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return registry.m_7804_(aliases.getOrDefault(id, id));
    }

    /** Old ids that a loaded world's remaps (MissingMappingsEvent) point at the entries now holding them. */
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    /**
     * The registry snapshot a world saves (Forge's, in level.dat under fml.Registries): per
     * registry, the ids it holds.
     */
    public static CompoundTag snapshot() {
        CompoundTag registries = new CompoundTag();
        for (ForgeRegistry<?> registry : List.copyOf(all())) {
            ListTag ids = new ListTag();
            int n = 0;
            for (ResourceLocation id : registry.getKeys()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("K", id.toString());
                // Here V only counts entries in the order getKeys gives them, and nothing else is
                // written per registry. Forge's snapshot is different: it saves each entry's own
                // numeric id, along with aliases, overrides and dummied entries.
                entry.m_128405_("V", n++);
                ids.add(entry);
            }
            CompoundTag one = new CompoundTag();
            one.m_128365_("ids", ids);
            registries.m_128365_(registry.getRegistryName().toString(), one);
        }
        return registries;
    }

    /**
     * A loaded world's snapshot: for each registry, the saved ids it no longer holds go to the
     * listeners of MissingMappingsEvent, and a remapped id from then on names its new entry.
     * Gives back what became of each missing id.
     */
    public static List<String> loadSnapshot(CompoundTag registries) {
        List<String> report = new ArrayList<>();
        for (ForgeRegistry<?> registry : List.copyOf(all())) {
            List<ResourceLocation> missing = new ArrayList<>();
            for (net.minecraft.nbt.Tag raw : registries.m_128469_(registry.getRegistryName().toString()).m_128437_("ids", 10)) {
                ResourceLocation id = ResourceLocation.m_135820_(((CompoundTag) raw).m_128461_("K"));
                if (id != null && !registry.registry.m_7804_(id)) missing.add(id);
            }
            // This stub only turns missing ids into report lines. In Forge, missing entries that
            // stay unhandled or are marked FAIL can stop the world from loading.
            if (!missing.isEmpty()) registry.remap(missing, report);
        }
        return report;
    }

    @SuppressWarnings("unchecked")
    private void remap(List<ResourceLocation> missing, List<String> report) {
        MissingMappingsEvent event = new MissingMappingsEvent(key, missing);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        for (MissingMappingsEvent.Mapping<?> mapping : event.getAllMappings()) {
            ResourceLocation target = mapping.getAction() == MissingMappingsEvent.Action.REMAP ? getKey((V) mapping.getTarget()) : null;
            if (target != null) aliases.put(mapping.getKey(), target);
            report.add(getRegistryName() + " " + mapping.getKey() + (target != null ? " remapped to " + target
                    : mapping.getAction() == MissingMappingsEvent.Action.IGNORE ? " ignored" : " missing"));
        }
    }

    @Override
    public boolean containsValue(V value) {
        return registry.m_7981_(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return registry.size() == 0;
    }

    /** A defaulted registry answers unknown ids with the value under its default key. */
    ForgeRegistry<V> setDefaultKey(ResourceLocation key) {
        defaultKey = key;
        return this;
    }

    @Override
    public V getValue(ResourceLocation id) {
        V value = registry.m_7745_(aliases.getOrDefault(id, id));
        return value == null && defaultKey != null ? registry.m_7745_(defaultKey) : value;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        return registry.m_7854_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        return registry.m_123024_().toList();
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        return registry.m_203611_().map(r -> (Map.Entry<ResourceKey<V>, V>) new AbstractMap.SimpleImmutableEntry<>(r.m_205785_(), r.m_203334_()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Codec<V> getCodec() {
        return ResourceLocation.f_135803_.xmap(this::getValue, this::getKey);
    }

    @Override
    public ITagManager<V> tags() {
        return hasTags ? new Tags() : null;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    private final class Tags implements ITagManager<V> {
        @Override
        public ITag<V> getTag(TagKey<V> name) {
            return new Tag(name);
        }

        @Override
        public Stream<ITag<V>> stream() {
            return registry.m_203611_().flatMap(r -> r.tags().stream()).distinct().map(Tag::new);
        }
    }

    private final class Tag implements ITag<V> {
        private final TagKey<V> name;

        Tag(TagKey<V> name) {
            this.name = name;
        }

        @Override
        public TagKey<V> getKey() {
            return name;
        }

        @Override
        public boolean contains(V value) {
            return registry.m_263177_(value).m_203656_(name);
        }

        @Override
        public Stream<V> stream() {
            return registry.m_203611_().filter(r -> r.m_203656_(name)).map(Holder.Reference::m_203334_);
        }

        @Override
        public Iterator<V> iterator() {
            return List.copyOf(stream().toList()).iterator();
        }
    }
}
