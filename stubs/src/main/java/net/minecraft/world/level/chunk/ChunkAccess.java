// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A 16x16 column: its structure starts and references, read and written through its level. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();
    private boolean unsaved;
    private ChunkStatus status = ChunkStatus.f_62314_;

    protected ChunkAccess(ChunkPos pos) {
        this.chunkPos = pos;
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    /** getStatus: how far the chunk has been generated. */
    public ChunkStatus m_6415_() {
        return status;
    }

    public void setStatus(ChunkStatus status) {
        this.status = status;
    }

    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moving);

    public StructureStart m_213652_(Structure structure) {
        return starts.get(structure);
    }

    public void m_213792_(Structure structure, StructureStart start) {
        starts.put(structure, start);
        unsaved = true;
    }

    public Map<Structure, StructureStart> m_6633_() {
        return starts;
    }

    public LongSet m_213649_(Structure structure) {
        return references.getOrDefault(structure, new LongOpenHashSet());
    }

    public void m_213843_(Structure structure, long reference) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public Map<Structure, LongSet> m_62769_() {
        return references;
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    /** The y of the highest block the heightmap type counts, at chunk-local x and z. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        int bx = chunkPos.m_45604_() + (x & 15), bz = chunkPos.m_45605_() + (z & 15);
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (type.m_64299_().test(m_8055_(new BlockPos(bx, y, bz)))) return y;
        }
        return m_141937_() - 1;
    }
}
