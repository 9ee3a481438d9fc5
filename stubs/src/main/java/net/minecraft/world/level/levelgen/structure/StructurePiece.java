// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One part of a structure: its box, and how it places itself chunk by chunk. */
public class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox f_73383_;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.type = type;
        this.genDepth = genDepth;
        this.f_73383_ = box;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.m_128451_("GD"), boxFrom(tag.m_128465_("BB")));
    }

    private static BoundingBox boxFrom(int[] b) {
        return b.length == 6 ? new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    public void m_6324_(int dx, int dy, int dz) {
        f_73383_.m_162367_(dx, dy, dz);
    }

    public BoundingBox m_73547_() {
        return f_73383_;
    }

    /** The piece as a tag: its box and depth, then what the piece itself adds. */
    public final CompoundTag m_192646_(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("BB", new int[]{f_73383_.m_162395_(), f_73383_.m_162396_(), f_73383_.m_162398_(),
                f_73383_.m_162399_(), f_73383_.m_162400_(), f_73383_.m_162401_()});
        tag.m_128405_("GD", genDepth);
        m_183620_(context, tag);
        return tag;
    }

    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
    }

    /** Places the part of the piece inside chunkBounds. */
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBounds, ChunkPos chunk, BlockPos pivot) {
    }

    public static BoundingBox m_192651_(Stream<StructurePiece> pieces) {
        return BoundingBox.m_162388_(pieces.map(StructurePiece::m_73547_)::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }
}
