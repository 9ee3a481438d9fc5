// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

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

    /** createTag: the structure's id, its chunk and its pieces, each under the id of its piece type. */
    public CompoundTag m_192660_(StructurePieceSerializationContext context, ChunkPos chunk) {
        CompoundTag tag = new CompoundTag();
        if (!m_73603_()) {
            tag.m_128359_("id", "INVALID");
            return tag;
        }
        tag.m_128359_("id", String.valueOf(Registry.of(Registries.f_256944_).m_7981_(structure)));
        tag.m_128405_("ChunkX", chunk.f_45578_);
        tag.m_128405_("ChunkZ", chunk.f_45579_);
        ListTag children = new ListTag();
        for (StructurePiece piece : pieces) {
            CompoundTag child = piece.m_192646_(context);
            child.m_128359_("id", String.valueOf(Registry.of(Registries.f_256786_).m_7981_(piece.type)));
            children.add(child);
        }
        tag.m_128365_("Children", children);
        return tag;
    }

    /** loadStaticStart: the start a saved tag describes, or null for an unknown structure or a piece that fails to load; a piece of an unknown type is left out. */
    public static StructureStart m_226857_(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.m_128461_("id");
        if ("INVALID".equals(id)) return f_73561_;
        Structure structure = Registry.of(Registries.f_256944_).m_7745_(ResourceLocation.m_135820_(id));
        if (structure == null) return null;
        List<StructurePiece> pieces = new ArrayList<>();
        try {
            for (Tag child : tag.m_128437_("Children", Tag.TAG_COMPOUND)) {
                CompoundTag piece = (CompoundTag) child;
                StructurePieceType type = Registry.of(Registries.f_256786_).m_7745_(ResourceLocation.m_135820_(piece.m_128461_("id")));
                if (type != null) pieces.add(type.m_207187_(context, piece));
            }
        } catch (RuntimeException e) {
            System.err.println("[world] failed start with id " + id + ": " + e);
            return null;
        }
        return new StructureStart(structure, new ChunkPos(tag.m_128451_("ChunkX"), tag.m_128451_("ChunkZ")), pieces);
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
