// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of a chunk, read through its level. */
public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;

    public LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public BlockState m_62982_(int x, int y, int z) {
        return level.m_8055_(new BlockPos(chunk.m_45604_() + x, (sectionY << 4) + y, chunk.m_45605_() + z));
    }

    /** maybeHas */
    public boolean m_63002_(Predicate<BlockState> predicate) {
        return level.sectionHas(chunk, sectionY, predicate);
    }
}
