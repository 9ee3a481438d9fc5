// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Rules for which chunks a structure may start in. */
public class StructurePlacement {
    private final BlockPos locateOffset;

    protected StructurePlacement(BlockPos locateOffset) {
        this.locateOffset = locateOffset;
    }

    /** The block a locate search reports for a start chunk. */
    public BlockPos m_227039_(ChunkPos chunk) {
        return new BlockPos(chunk.m_45604_(), 0, chunk.m_45605_()).m_121955_(locateOffset);
    }

    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return false;
    }
}
