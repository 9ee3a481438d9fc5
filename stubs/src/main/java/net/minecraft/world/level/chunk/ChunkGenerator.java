// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Makes the terrain of a level: the same column of layers everywhere (stone, dirt, grass). */
public class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() {
        return biomeSource;
    }

    /** The layers from the level's lowest y up. */
    protected List<BlockState> layers() {
        return List.of(Blocks.f_50069_.m_49966_(), Blocks.f_50493_.m_49966_(), Blocks.f_50493_.m_49966_(), Blocks.f_50440_.m_49966_());
    }

    /** The sea level: as in vanilla's flat worlds, -63, under the top layers (the world has no water). */
    public int m_6337_() {
        return -63;
    }

    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        List<BlockState> layers = layers();
        BlockState[] column = new BlockState[height.m_141928_()];
        for (int i = 0; i < column.length; i++) column[i] = i < layers.size() ? layers.get(i) : Blocks.f_50016_.m_49966_();
        return new NoiseColumn(height.m_141937_(), column);
    }

    /** The y just above the highest block of the column that the heightmap type counts. */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        NoiseColumn column = m_214184_(x, z, height, random);
        for (int y = height.m_151558_() - 1; y >= height.m_141937_(); y--) {
            if (type.m_64299_().test(column.m_183556_(y))) return y + 1;
        }
        return height.m_141937_();
    }

    /** Starts the structures that begin in the chunk; the stand-in places structures by command only. */
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures,
                                 ChunkAccess chunk, StructureTemplateManager templates) {
    }

    /** Decorates the chunk with its biome's features; the flat stand-in world has none. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }
}
