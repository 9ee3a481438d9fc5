/*
 * Collects the structure starts that reach a block position, and tests whether a position lies
 * inside a given structure's bounds. Inside a WorldGenRegion, only chunks the region reports as
 * readable are opened. The center chunk's per-structure long references name the chunks that own
 * each start. When an owning chunk can't be opened, the start comes from VillageStartIndex
 * instead. Outside a region, starts defers to the level's m_215010_ lookup, while availableStarts
 * reads only chunks that m_7131_ returns for the level.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Chunk-status aware access to generated structure starts.
 *
 * <p>Inside a world generation region only chunks that the region can reach
 * are read; starts whose owning chunk is unavailable fall back to the
 * {@link VillageStartIndex} cache.
 */
public final class VillageStructureLookup {
    public static List<StructureStart> starts(ServerLevelAccessor world, BlockPos at, Predicate<Structure> filter) {
        if (world instanceof WorldGenRegion region) {
            // The center chunk is requested at status f_62316_ and each owner at f_62315_; a null
            // from available means that chunk is out of reach, and the result is empty.
            ChunkAccess center = available(region, new ChunkPos(at), ChunkStatus.f_62316_);
            if (center == null) return List.of();
            ArrayList<StructureStart> found = new ArrayList<>();
            for (var references : center.m_62769_().entrySet()) {
                if (!filter.test(references.getKey())) continue;
                for (long reference : references.getValue()) {
                    // Each long reference is converted into a ChunkPos for its owning chunk. If
                    // that chunk is not readable, the cache lookup uses the same structure and
                    // long that remember stored.
                    ChunkAccess owner = available(region, new ChunkPos(reference), ChunkStatus.f_62315_);
                    StructureStart start = owner == null
                            ? VillageStartIndex.get(world.m_6018_(), references.getKey(), reference)
                            : owner.m_213652_(references.getKey());
                    // Starts from both sources must be non-null and pass m_73603_ before they are
                    // added, so the result never holds null entries.
                    if (start != null && start.m_73603_()) found.add(start);
                }
            }
            return found;
        }
        // With no region involved, filtering is left entirely to m_220477_ using the caller's
        // predicate.
        return world.m_6018_().m_215010_().m_220477_(new ChunkPos(at), filter);
    }

    /**
     * Like {@link #starts} in region generation, but a plain level may only
     * answer for chunks that are currently loaded.
     */
    public static List<StructureStart> availableStarts(ServerLevelAccessor world, BlockPos at, Predicate<Structure> filter) {
        if (world instanceof WorldGenRegion) return starts(world, at, filter);
        ServerLevel level = world.m_6018_();
        // Shifting a block coordinate right by 4 gives its chunk index: 37 >> 4 = 2, and -1 >> 4 =
        // -1, because the arithmetic shift rounds negative values down. A null chunk here makes
        // the result empty, not an error.
        LevelChunk center = level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4);
        if (center == null) return List.of();

        ArrayList<StructureStart> found = new ArrayList<>();
        for (var references : center.m_62769_().entrySet()) {
            if (!filter.test(references.getKey())) continue;
            for (long reference : references.getValue()) {
                ChunkPos pos = new ChunkPos(reference);
                LevelChunk owner = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                // Owners that m_7131_ does not return are looked up in VillageStartIndex, so
                // starts cached earlier can still be found.
                StructureStart start = owner == null
                        ? VillageStartIndex.get(level, references.getKey(), reference)
                        : owner.m_213652_(references.getKey());
                if (start != null && start.m_73603_()) found.add(start);
            }
        }
        return found;
    }

    /** A chunk reference alone is not trusted; the bounds of the owning start are. */
    public static boolean insideFootprint(ServerLevelAccessor world, BlockPos at, Structure structure) {
        if (world instanceof WorldGenRegion region) {
            ChunkAccess center = available(region, new ChunkPos(at), ChunkStatus.f_62316_);
            if (center == null) return false;
            // Only references for the requested structure are walked, and the first owning start
            // whose box contains the position ends the search.
            for (long reference : center.m_213649_(structure)) {
                ChunkAccess owner = available(region, new ChunkPos(reference), ChunkStatus.f_62315_);
                // An unavailable reference chunk cannot be disproven, so it counts as inside.
                if (owner == null) return true;
                StructureStart start = owner.m_213652_(structure);
                if (start != null && start.m_73603_() && contains(start, at)) return true;
            }
            return false;
        }
        // Off-region checks go through starts with an identity filter, then test each returned
        // box.
        for (StructureStart start : starts(world, at, candidate -> candidate == structure)) {
            if (start.m_73603_() && contains(start, at)) return true;
        }
        return false;
    }

    private static ChunkAccess available(WorldGenRegion region, ChunkPos pos, ChunkStatus status) {
        // A null return means the region's m_7232_ check rejected the chunk; callers treat null as
        // unreadable.
        if (!region.m_7232_(pos.f_45578_, pos.f_45579_)) return null;
        return region.m_6522_(pos.f_45578_, pos.f_45579_, status, false);
    }

    private static boolean contains(StructureStart start, BlockPos at) {
        BoundingBox box = start.m_73601_();
        // Both bounds are inclusive, and only these two coordinates are compared, so the
        // position's third coordinate never changes the result.
        return at.m_123341_() >= box.m_162395_() && at.m_123341_() <= box.m_162399_()
                && at.m_123343_() >= box.m_162398_() && at.m_123343_() <= box.m_162401_();
    }
    private VillageStructureLookup() {}
}
