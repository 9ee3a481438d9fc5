// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * A biome; the stand-in knows biomes by their keys and tags, and by what each carries plainly: the
 * features its decoration places (each tried so many times a chunk) and the mobs it spawns.
 */
public class Biome {
    /** A feature of the biome's decoration and how many times a chunk tries it. */
    public record Decoration(ConfiguredFeature<?, ?> feature, int perChunk) {
    }

    private final List<Decoration> decorations;
    private final Map<MobCategory, List<MobSpawnSettings.SpawnerData>> spawns;

    public Biome() {
        this(List.of(), Map.of());
    }

    public Biome(List<Decoration> decorations, Map<MobCategory, List<MobSpawnSettings.SpawnerData>> spawns) {
        this.decorations = decorations;
        this.spawns = spawns;
    }

    public List<Decoration> decorations() {
        return decorations;
    }

    /** The mobs of the category that spawn here naturally. */
    public List<MobSpawnSettings.SpawnerData> spawns(MobCategory category) {
        return spawns.getOrDefault(category, List.of());
    }
}
