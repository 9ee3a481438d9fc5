// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Where and with what a feature is placed. */
public class FeaturePlaceContext<FC> {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    public FeaturePlaceContext(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, FC config) {
        this.level = level;
        this.generator = generator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public WorldGenLevel m_159774_() {
        return level;
    }

    public RandomSource m_225041_() {
        return random;
    }

    public BlockPos m_159777_() {
        return origin;
    }

    public FC m_159778_() {
        return config;
    }
}
