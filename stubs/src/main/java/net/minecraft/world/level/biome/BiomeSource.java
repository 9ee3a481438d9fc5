// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelReader;

/** Which biome is where; the flat stand-in world has one biome everywhere. */
public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    /** The biomes this source may give. */
    public java.util.Set<Holder<Biome>> possibleBiomes() {
        return java.util.Set.of(biome);
    }

    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }

    /**
     * findBiomeHorizontal: the nearest column (in square rings of the step, out to the radius) whose
     * biome passes the filter, with that biome; null when none does.
     */
    public Pair<BlockPos, Holder<Biome>> m_214004_(BlockPos origin, int radius, int step, int verticalStep,
                                                   Predicate<Holder<Biome>> filter, Climate.Sampler sampler,
                                                   LevelReader level) {
        int y = origin.m_123342_();
        for (int r = 0; r <= radius; r += step) {
            for (int dx = -r; dx <= r; dx += step) {
                for (int dz = -r; dz <= r; dz += (Math.abs(dx) == r ? step : Math.max(2 * r, 1))) {
                    int x = origin.m_123341_() + dx;
                    int z = origin.m_123343_() + dz;
                    Holder<Biome> found = m_203407_(x >> 2, y >> 2, z >> 2, sampler);
                    if (filter.test(found)) return Pair.of(new BlockPos(x, y, z), found);
                }
            }
        }
        return null;
    }
}
