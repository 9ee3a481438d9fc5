// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

/** A chunk of a level: a view over the level's blocks in its column, with its scheduled ticks. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();
    private final Map<BlockPos, BoundTickingBlockEntity<?>> tickers = new HashMap<>();
    private Holder<Biome> biome;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = level.m_8055_(pos);
        level.m_7731_(pos, state, 3);
        return old;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(pos);
    }

    @Override
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, chunkPos.m_45604_() + (x & 15), chunkPos.m_45605_() + (z & 15)) - 1;
    }

    /** Binds or drops the ticker of a block entity in this chunk, as its block gives one. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void updateTicker(T blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        tickers.remove(pos);
        if (blockEntity.m_58901_()) return;
        BlockState state = blockEntity.m_58900_();
        if (state.m_60734_() instanceof EntityBlock block) {
            BlockEntityTicker<T> ticker = block.m_142354_(level, state, (BlockEntityType<T>) blockEntity.m_58903_());
            if (ticker != null) tickers.put(pos, new BoundTickingBlockEntity<>(blockEntity, ticker));
        }
    }

    public void tickBlockEntities() {
        if (tickers.isEmpty()) return;
        for (BoundTickingBlockEntity<?> ticker : new ArrayList<>(tickers.values())) ticker.tick();
    }

    /** The chunk's own biome, when one was set (otherwise the level's). */
    public Holder<Biome> biome() {
        return biome;
    }

    /** Sets the chunk's biome from the resolver, sampled at the chunk's corner. */
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        this.biome = resolver.m_203407_(chunkPos.m_45604_() >> 2, level.m_141937_() >> 2, chunkPos.m_45605_() >> 2, sampler);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return level.blockEntitiesIn(chunkPos.f_45578_, chunkPos.f_45579_);
    }

    /** The sixteen-high sections of the column, from the bottom of the level. */
    public LevelChunkSection[] m_7103_() {
        int count = level.m_141928_() >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new LevelChunkSection(level, chunkPos, (level.m_141937_() >> 4) + i);
        }
        return sections;
    }

    public TickContainerAccess<Block> m_183531_() {
        return blockTicks;
    }

    public TickContainerAccess<Fluid> m_183526_() {
        return fluidTicks;
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    /** A block entity bound to its ticker; it ticks while it is still the one at its position. */
    class BoundTickingBlockEntity<T extends BlockEntity> {
        private final T f_156428_;
        private final BlockEntityTicker<T> f_156429_;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.f_156428_ = blockEntity;
            this.f_156429_ = ticker;
        }

        public void tick() {
            BlockPos pos = f_156428_.m_58899_();
            if (!f_156428_.m_58901_() && level.m_7702_(pos) == f_156428_) {
                f_156429_.m_155252_(level, pos, level.m_8055_(pos), f_156428_);
            }
        }
    }
}
