// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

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

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
    }
}
