// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/** The chunks around one chunk being generated: reads and writes go to the level, writes only near the center. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;
    private final int writeRadius;

    public WorldGenRegion(ServerLevel level, ChunkPos center, int writeRadius) {
        this.level = level;
        this.center = center;
        this.writeRadius = writeRadius;
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    /** ensureCanWrite: whether the position lies in a chunk this region may change. */
    public boolean m_180807_(BlockPos pos) {
        int dx = Math.abs((pos.m_123341_() >> 4) - center.f_45578_);
        int dz = Math.abs((pos.m_123343_() >> 4) - center.f_45579_);
        return Math.max(dx, dz) <= writeRadius;
    }

    /** hasChunk: the chunks of the region. */
    public boolean m_7232_(int x, int z) {
        return Math.max(Math.abs(x - center.f_45578_), Math.abs(z - center.f_45579_)) <= writeRadius + 1;
    }

    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create) {
        return level.m_6522_(x, z, status, create);
    }

    @Override
    public boolean m_7731_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** setBlock with the depth of neighbour updates left, where every write of the region lands (a mixin target, by its readable name). */
    public boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursionLeft) {
        return m_180807_(pos) && level.m_7731_(pos, state, flags);
    }
}
