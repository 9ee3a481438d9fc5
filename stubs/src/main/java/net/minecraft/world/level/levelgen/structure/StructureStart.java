// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A generated structure: which structure, the chunk it started in, and its pieces. */
public class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private BoundingBox box;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public Structure m_226861_() {
        return structure;
    }

    public ChunkPos m_163625_() {
        return chunkPos;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> m_73602_() {
        return pieces;
    }

    public boolean m_73603_() {
        return !pieces.isEmpty();
    }

    public boolean isValid() {
        return m_73603_();
    }

    public BoundingBox m_73601_() {
        if (box == null) box = StructurePiece.m_192651_(pieces.stream());
        return box;
    }

    public BoundingBox getBoundingBox() {
        return m_73601_();
    }

    /** Places the whole structure, chunk by chunk over its box. */
    public void placeAll(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random) {
        BoundingBox all = m_73601_();
        for (int cx = all.m_162395_() >> 4; cx <= all.m_162399_() >> 4; cx++) {
            for (int cz = all.m_162398_() >> 4; cz <= all.m_162401_() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                BoundingBox chunkBox = new BoundingBox(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                        chunk.m_45608_(), level.m_151558_() - 1, chunk.m_45609_());
                placeInChunk(level, structures, generator, random, chunkBox, chunk);
            }
        }
    }

    /** Places the pieces that reach into the chunk's box, around the start's pivot. */
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                             BoundingBox chunkBox, ChunkPos chunk) {
        if (pieces.isEmpty()) return;
        BoundingBox first = pieces.get(0).m_73547_();
        BlockPos center = first.m_162394_();
        BlockPos pivot = new BlockPos(center.m_123341_(), first.m_162396_(), center.m_123343_());
        for (StructurePiece piece : pieces) {
            if (piece.m_73547_().m_71049_(chunkBox)) piece.m_213694_(level, structures, generator, random, chunkBox, chunk, pivot);
        }
    }
}
