// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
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

    /** Whether structures of this kind may generate here (a flat world may list the ones it has). */
    public boolean allows(Structure structure) {
        return true;
    }

    /**
     * Starts the structures that begin in the chunk: for each structure set whose placement picks
     * the chunk, its structures in weighted random order until one finds a site in a biome it
     * allows. A start is kept in the chunk, and referenced from the chunks its box covers.
     */
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures,
                                 ChunkAccess chunk, StructureTemplateManager templates) {
        ChunkPos pos = chunk.m_7697_();
        long seed = state.m_254887_();
        for (StructureSet set : state.sets()) {
            if (!set.placement().m_255071_(state, pos.f_45578_, pos.f_45579_)) continue;
            List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(set.structures());
            left.removeIf(entry -> !allows(entry.structure()));
            RandomSource pick = RandomSource.m_216335_(seed ^ pos.m_45588_());
            while (!left.isEmpty()) {
                int total = left.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
                int roll = total <= 0 ? 0 : pick.m_188503_(total);
                StructureSet.StructureSelectionEntry entry = left.get(0);
                for (StructureSet.StructureSelectionEntry e : left) {
                    if ((roll -= e.weight()) < 0) {
                        entry = e;
                        break;
                    }
                }
                Structure structure = entry.structure();
                StructureStart start = structure.generate(new Structure.GenerationContext(this, biomeSource, state.randomState(),
                        templates, RandomSource.m_216335_(seed + pos.m_45588_()), seed, pos, chunk, structure.settings()::allows));
                if (start.m_73603_()) {
                    structures.addStart(start);
                    break;
                }
                left.remove(entry);
            }
        }
    }

    /** Whether decoration places the biome's features after the structures. */
    protected boolean features() {
        return true;
    }

    /**
     * Decorates the chunk: places the part in this chunk of every structure that reaches into it,
     * then the features of the chunk's biome, each as many times as the biome tries it a chunk, at
     * a random column of the chunk on the solid ground there (not on leaves or bamboo).
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.m_7697_();
        BoundingBox box = new BoundingBox(pos.m_45604_(), level.m_141937_(), pos.m_45605_(), pos.m_45608_(),
                level.m_151558_() - 1, pos.m_45609_());
        RandomSource random = RandomSource.m_216335_(level.m_7328_() ^ pos.m_45588_());
        for (StructureStart start : structures.m_220477_(pos, structure -> true)) {
            start.placeInChunk(level, structures, this, random, box, pos);
        }
        if (!features()) return;
        for (Biome.Decoration decoration : biomeSource.m_203407_(pos.f_45578_ << 2, 0, pos.f_45579_ << 2, null).m_203334_().decorations()) {
            for (int i = 0; i < decoration.perChunk(); i++) {
                int x = pos.m_45604_() + random.m_188503_(16), z = pos.m_45605_() + random.m_188503_(16);
                BlockPos origin = new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z), z);
                BlockState ground = level.m_8055_(origin.m_7495_());
                if (ground.m_280296_() && !(ground.m_60734_() instanceof LeavesBlock) && !ground.m_60713_(Blocks.f_50571_))
                    decoration.feature().m_224953_(level, this, random, origin);
            }
        }
    }
}
