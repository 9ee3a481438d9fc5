// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * What a data pack load does at server start: the damage types (vanilla's, then data/ns/damage_type),
 * the structures (data/ns/worldgen/structure), the tags of the vanilla registries
 * (data/ns/tags/<folder>) and of the mod-made ones, the dimensions (data/ns/dimension), the loot
 * tables and the global loot modifiers.
 */
public final class DataPack {
    private DataPack() {
    }

    /** The vanilla registries that take tags, with their folder under tags/. */
    private static final Map<ResourceKey<? extends Registry<?>>, String> TAG_FOLDERS = Map.of(
            Registries.f_256747_, "blocks", Registries.f_256913_, "items", Registries.f_256939_, "entity_types",
            Registries.f_268580_, "damage_type", Registries.f_256952_, "worldgen/biome",
            Registries.f_256944_, "worldgen/structure");

    public static void load(ResourceManager data) {
        Registry<DamageType> damageTypes = Registry.of(Registries.f_268580_);
        DamageTypes.bootstrap((key, type) -> damageTypes.register(key.m_135782_(), type));
        read(data, "damage_type").forEach((id, json) -> damageTypes.register(id, new DamageType(
                json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
        Registry<Structure> structures = Registry.of(Registries.f_256944_);
        read(data, "worldgen/structure").forEach((id, json) -> {
            StructureType<?> type = Registry.of(Registries.f_256938_).m_7745_(new ResourceLocation(json.get("type").getAsString()));
            if (type == null) System.err.println("[data] structure " + id + " has an unknown type; left out");
            else structures.register(id, type.m_226881_().decode(json));
        });
        loadStructureSets(data, structures);
        // Vanilla's biomes that the host knows, so that the data's biome tags bind to them.
        for (ResourceKey<Biome> biome : Biomes.KNOWN) Registry.of(Registries.f_256952_).register(biome.m_135782_(), Biomes.make(biome));
        // Vanilla's own data pack: /kill and the void reach through invulnerability and Resistance.
        for (var tag : List.of(net.minecraft.tags.DamageTypeTags.f_268738_, net.minecraft.tags.DamageTypeTags.BYPASSES_RESISTANCE))
            damageTypes.bindTag(tag, List.of(damageTypes.m_7745_(new ResourceLocation("generic_kill")), damageTypes.m_7745_(new ResourceLocation("out_of_world"))));
        // and water is water (the fluid tag entities read to know they are in it).
        net.minecraft.core.registries.BuiltInRegistries.f_257020_.bindTag(net.minecraft.tags.FluidTags.f_13131_,
                List.of(net.minecraft.world.level.material.Fluids.WATER));
        TAG_FOLDERS.forEach((key, folder) -> loadTags(data, key, folder));
        ForgeRegistry.loadTags(data);
        loadDimensions(data);
        loadLoot(data);
        top.theillusivec4.curios.api.CuriosApi.load(read(data, "curios/slots"), read(data, "curios/entities").values());
    }

    /**
     * The loot tables (data/ns/loot_tables), and the global loot modifiers that
     * data/forge/loot_modifiers/global_loot_modifiers.json lists, each read from
     * data/ns/loot_modifiers/<path>.json through the codec registered for its "type".
     */
    private static void loadLoot(ResourceManager data) {
        Set<String> unknown = new LinkedHashSet<>();
        read(data, "loot_tables").forEach((id, json) -> LootTable.load(id, json, unknown));
        if (!unknown.isEmpty()) System.err.println("[data] loot_tables: left out " + unknown.size() + " unknown items, e.g. " + unknown.iterator().next());
        Map<ResourceLocation, JsonObject> files = read(data, "loot_modifiers");
        JsonObject list = files.get(new ResourceLocation("forge", "global_loot_modifiers"));
        List<IGlobalLootModifier> modifiers = new ArrayList<>();
        if (list != null) for (JsonElement entry : list.getAsJsonArray("entries")) {
            ResourceLocation id = new ResourceLocation(entry.getAsString());
            JsonObject json = files.get(id);
            if (json == null) throw new IllegalStateException("No loot modifier " + id);
            var codec = ForgeRegistry.of(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS).getValue(new ResourceLocation(json.get("type").getAsString()));
            if (codec == null) throw new IllegalStateException("Loot modifier " + id + " has an unknown type " + json.get("type"));
            modifiers.add(codec.decode(json));
        }
        LootModifierManager.set(modifiers);
    }

    /**
     * The structure sets of data/ns/worldgen/structure_set: their structures (those this host
     * knows) and their placement (random spread or concentric rings).
     */
    private static void loadStructureSets(ResourceManager data, Registry<Structure> structures) {
        read(data, "worldgen/structure_set").forEach((id, json) -> {
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("structures")) {
                Structure structure = structures.m_7745_(new ResourceLocation(e.getAsJsonObject().get("structure").getAsString()));
                if (structure != null) entries.add(new StructureSet.StructureSelectionEntry(structure, e.getAsJsonObject().get("weight").getAsInt()));
            }
            JsonObject placement = json.getAsJsonObject("placement");
            BlockPos offset = BlockPos.f_121853_;
            if (placement.has("locate_offset")) {
                JsonArray o = placement.getAsJsonArray("locate_offset");
                offset = new BlockPos(o.get(0).getAsInt(), o.get(1).getAsInt(), o.get(2).getAsInt());
            }
            StructurePlacement made = switch (placement.get("type").getAsString()) {
                case "minecraft:random_spread" -> new RandomSpreadStructurePlacement(offset, placement.get("spacing").getAsInt(),
                        placement.get("separation").getAsInt(), placement.get("salt").getAsInt());
                case "minecraft:concentric_rings" -> new ConcentricRingsStructurePlacement(offset, placement.get("distance").getAsInt(),
                        placement.get("spread").getAsInt(), placement.get("count").getAsInt());
                default -> null;
            };
            if (made == null) System.err.println("[data] structure set " + id + " has an unknown placement; left out");
            else Registry.of(StructureSet.REGISTRY).register(id, new StructureSet(entries, made));
        });
    }

    /**
     * The dimensions of data/ns/dimension, each a level stem with a flat generator (the only kind
     * the stand-in has: the layers from bottom up, over one biome) and its dimension type.
     */
    private static void loadDimensions(ResourceManager data) {
        Map<ResourceLocation, JsonObject> types = read(data, "dimension_type");
        read(data, "dimension").forEach((id, json) -> {
            JsonObject generator = json.getAsJsonObject("generator");
            if (!generator.get("type").getAsString().equals("minecraft:flat")) {
                System.err.println("[data] dimension " + id + ": only flat generators are made here; left out");
                return;
            }
            JsonObject settings = generator.getAsJsonObject("settings");
            List<BlockState> layers = new ArrayList<>();
            for (JsonElement layer : settings.getAsJsonArray("layers")) {
                Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(layer.getAsJsonObject().get("block").getAsString()));
                for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) layers.add(block.m_49966_());
            }
            ResourceKey<Biome> biome = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(settings.get("biome").getAsString()));
            Holder<Biome> holder = Registry.of(Registries.f_256952_).m_203636_(biome)
                    .<Holder<Biome>>map(h -> h).orElseGet(() -> new Holder.Reference<>(biome, new Biome()));
            JsonObject type = types.get(new ResourceLocation(json.get("type").getAsString()));
            DimensionType dimensionType = type == null ? DimensionType.OVERWORLD : new DimensionType(
                    type.get("has_skylight").getAsBoolean(), type.get("has_ceiling").getAsBoolean(), type.get("min_y").getAsInt(),
                    type.get("height").getAsInt(), type.get("logical_height").getAsInt(), type.get("has_raids").getAsBoolean());
            Registry.of(Registries.f_256862_).register(id, new LevelStem(Holder.direct(dimensionType),
                    new FlatLevelSource(new FlatLevelGeneratorSettings(layers, structureOverrides(settings), holder,
                            settings.has("features") && settings.get("features").getAsBoolean()))));
        });
    }

    /** A flat world's structure_overrides: the structures of the sets it lists (none for an empty list), or all when absent. */
    private static Optional<List<Structure>> structureOverrides(JsonObject settings) {
        if (!settings.has("structure_overrides")) return Optional.empty();
        List<Structure> out = new ArrayList<>();
        for (JsonElement id : settings.getAsJsonArray("structure_overrides")) {
            StructureSet set = Registry.of(StructureSet.REGISTRY).m_7745_(new ResourceLocation(id.getAsString()));
            if (set != null) set.structures().forEach(entry -> out.add(entry.structure()));
        }
        return Optional.of(out);
    }

    /** The JSON files under data/ns/folder, by id without the folder and ".json". */
    static Map<ResourceLocation, JsonObject> read(ResourceManager data, String folder) {
        Map<ResourceLocation, JsonObject> out = new LinkedHashMap<>();
        data.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).forEach((id, resource) -> {
            String path = id.m_135815_().substring(folder.length() + 1, id.m_135815_().length() - ".json".length());
            try (Reader reader = resource.m_215508_()) {
                out.put(new ResourceLocation(id.m_135827_(), path), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read " + id, e);
            }
        });
        return out;
    }

    /**
     * Binds each tag to its members. An entry this host does not know (the stand-in has only the
     * vanilla entries the mod uses) is skipped, and the skipped ids are reported once; an optional
     * one (`"required": false`, such as another mod's entity) is left out unreported, as the game does.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void loadTags(ResourceManager data, ResourceKey key, String folder) {
        Registry registry = Registry.of(key);
        Map<ResourceLocation, JsonObject> files = read(data, "tags/" + folder);
        Set<String> unknown = new LinkedHashSet<>();
        for (ResourceLocation tag : files.keySet()) {
            Set<Object> members = new LinkedHashSet<>();
            resolve(registry, tag, files, members, new LinkedHashSet<>(), unknown);
            TagKey bound = TagKey.m_203882_(key, tag);
            // "replace": false (the default) adds to the members the tag has already, such as vanilla's own.
            if (!files.get(tag).has("replace") || !files.get(tag).get("replace").getAsBoolean())
                registry.m_203611_().forEach(ref -> { if (((Holder.Reference) ref).m_203656_(bound)) members.add(((Holder.Reference) ref).m_203334_()); });
            registry.bindTag(bound, members);
        }
        if (!unknown.isEmpty()) System.err.println("[data] tags/" + folder + ": skipped " + unknown.size() + " unknown entries, e.g. " + unknown.iterator().next());
    }

    private static void resolve(Registry<Object> registry, ResourceLocation tag, Map<ResourceLocation, JsonObject> files,
                                Set<Object> into, Set<ResourceLocation> visiting, Set<String> unknown) {
        JsonObject file = files.get(tag);
        if (file == null || !visiting.add(tag)) return;
        for (JsonElement entry : (JsonArray) file.get("values")) {
            String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            if (id.startsWith("#")) {
                resolve(registry, new ResourceLocation(id.substring(1)), files, into, visiting, unknown);
            } else {
                Object value = registry.m_7745_(new ResourceLocation(id));
                if (value != null) into.add(value);
                else if (!entry.isJsonObject() || !entry.getAsJsonObject().has("required") || entry.getAsJsonObject().get("required").getAsBoolean()) unknown.add(id);
            }
        }
        visiting.remove(tag);
    }
}
