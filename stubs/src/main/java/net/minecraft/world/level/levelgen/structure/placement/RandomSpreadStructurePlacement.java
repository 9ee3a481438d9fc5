// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** One start per square cell of spacing chunks, at a seeded spot kept separation from the cell's far edge. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(BlockPos locateOffset, int spacing, int separation, int salt) {
        super(locateOffset);
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int m_205003_() {
        return spacing;
    }

    /** The one chunk of the cell holding (chunkX, chunkZ) where a start may be. */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing), cellZ = Math.floorDiv(chunkZ, spacing);
        RandomSource random = RandomSource.m_216335_(seed + cellX * 341873128712L + cellZ * 132897987541L + salt);
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(cellX * spacing + random.m_188503_(range), cellZ * spacing + random.m_188503_(range));
    }

    @Override
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos at = m_227008_(state.m_254887_(), chunkX, chunkZ);
        return at.f_45578_ == chunkX && at.f_45579_ == chunkZ;
    }
}
