// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Finds the structure starts of a level through the references its chunks hold. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    /** The valid starts, among those referenced from the chunk, whose structure passes the filter. */
    public List<StructureStart> m_220477_(ChunkPos pos, Predicate<Structure> filter) {
        List<StructureStart> out = new ArrayList<>();
        ChunkAccess chunk = level.m_46819_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62316_);
        for (Map.Entry<Structure, LongSet> e : chunk.m_62769_().entrySet()) {
            if (!filter.test(e.getKey())) continue;
            for (long ref : e.getValue()) {
                ChunkPos owner = new ChunkPos(ref);
                StructureStart start = level.m_46819_(owner.f_45578_, owner.f_45579_, ChunkStatus.f_62315_).m_213652_(e.getKey());
                if (start != null && start.m_73603_() && !out.contains(start)) out.add(start);
            }
        }
        return out;
    }

    /** Records a start in its chunk, and a reference to it in every chunk its box covers. */
    public void addStart(StructureStart start) {
        ChunkPos origin = start.m_163625_();
        level.m_46819_(origin.f_45578_, origin.f_45579_, ChunkStatus.f_62315_).m_213792_(start.m_226861_(), start);
        var box = start.m_73601_();
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                level.m_46819_(cx, cz, ChunkStatus.f_62314_).m_213843_(start.m_226861_(), origin.m_45588_());
            }
        }
    }

    /** Whether a start of the structure is in the chunk (the flag asks to skip known-present checks). */
    public StructureCheckResult m_220473_(ChunkPos pos, Structure structure, boolean skipKnown) {
        StructureStart start = level.m_46819_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62315_).m_213652_(structure);
        return start != null && start.m_73603_() ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }

    /** The start of the structure whose box holds pos, or the invalid start. */
    public StructureStart m_220524_(BlockPos pos, Structure structure) {
        for (StructureStart start : m_220477_(new ChunkPos(pos), s -> s == structure)) {
            if (start.m_73601_().m_71051_(pos)) return start;
        }
        return StructureStart.f_73561_;
    }
}
