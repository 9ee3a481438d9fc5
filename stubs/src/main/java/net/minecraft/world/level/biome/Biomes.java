// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.BambooFeature;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ProbabilityFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class Biomes {
    public static final ResourceKey<Biome> f_48202_ = key("plains");
    public static final ResourceKey<Biome> f_48207_ = key("swamp");
    public static final ResourceKey<Biome> f_220594_ = key("deep_dark");
    public static final ResourceKey<Biome> f_220595_ = key("mangrove_swamp");

    /** The biomes the host knows: those the mod's code names, and the vanilla ones its data's biome tags name. */
    public static final java.util.List<ResourceKey<Biome>> KNOWN = java.util.stream.Stream.concat(
            java.util.stream.Stream.of(f_48202_, f_48207_, f_220594_, f_220595_),
            java.util.stream.Stream.of("jungle", "bamboo_jungle", "sparse_jungle", "savanna", "forest", "dark_forest", "taiga",
                    "old_growth_spruce_taiga", "birch_forest", "flower_forest", "meadow", "cherry_grove", "sunflower_plains")
                    .map(Biomes::key)).toList();

    /**
     * A known biome with what it carries, plainly (no vanilla-accurate worldgen): the trees and
     * bamboo its decoration tries a chunk, and its natural spawns (creepers in the dark, an animal of
     * its own in the light). Plains, the default world, carries nothing, as it always has here.
     */
    public static Biome make(ResourceKey<Biome> key) {
        String name = key.m_135782_().m_135815_();
        java.util.List<Biome.Decoration> decorations = new java.util.ArrayList<>();
        switch (name) {
            case "forest", "swamp" -> decorations.add(tree(Blocks.OAK_LOG, Blocks.OAK_LEAVES, 5, 4));
            case "flower_forest" -> decorations.add(tree(Blocks.OAK_LOG, Blocks.OAK_LEAVES, 5, 2));
            case "birch_forest" -> decorations.add(tree(Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, 6, 4));
            case "dark_forest" -> decorations.add(tree(Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES, 6, 6));
            case "taiga", "old_growth_spruce_taiga" -> decorations.add(tree(Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 8, 4));
            case "jungle" -> decorations.add(tree(Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 8, 4));
            case "sparse_jungle", "bamboo_jungle" -> decorations.add(tree(Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 8, 1));
            case "savanna" -> decorations.add(tree(Blocks.ACACIA_LOG, Blocks.ACACIA_LEAVES, 5, 1));
            case "cherry_grove" -> decorations.add(tree(Blocks.CHERRY_LOG, Blocks.CHERRY_LEAVES, 6, 2));
            case "mangrove_swamp" -> decorations.add(tree(Blocks.MANGROVE_LOG, Blocks.MANGROVE_LEAVES, 6, 3));
            default -> { }
        }
        int bamboo = name.equals("bamboo_jungle") ? 8 : name.equals("jungle") ? 2 : 0;
        if (bamboo > 0) decorations.add(new Biome.Decoration(new ConfiguredFeature<>(new BambooFeature(), new ProbabilityFeatureConfiguration(0.0F)), bamboo));
        if (name.equals("plains") || name.equals("deep_dark")) return new Biome(decorations, java.util.Map.of());
        EntityType<?> animal = name.contains("forest") && !name.equals("flower_forest") || name.contains("taiga") ? EntityType.WOLF
                : name.equals("savanna") ? EntityType.f_20457_ : EntityType.f_20517_;
        return new Biome(decorations, java.util.Map.of(
                MobCategory.MONSTER, java.util.List.of(new MobSpawnSettings.SpawnerData(EntityType.CREEPER, 100, 1, 2)),
                MobCategory.CREATURE, java.util.List.of(new MobSpawnSettings.SpawnerData(animal, 10, 2, 4))));
    }

    private static Biome.Decoration tree(Block log, Block leaves, int height, int perChunk) {
        return new Biome.Decoration(new ConfiguredFeature<>(new TreeFeature(), new TreeConfiguration(log.m_49966_(), leaves.m_49966_(), height)), perChunk);
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
    }
}
