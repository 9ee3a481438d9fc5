/*
 * Keeps other world generation from placing blocks inside society buildings, outdoor paths and
 * roads. A caller wraps generation in begin and end, which create and discard a per-thread scope.
 * Inside that scope, society structure starts are looked up once per level and chunk and cached.
 * enter and leave mark the society's own placement, which block then lets through. Outside any
 * scope, block and foreignStructure find no starts and return false.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class VillageGenerationPriority {
    /**
     * Thread-local, so each generation thread keeps its own scope and cache.
     */
    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();

    public static void begin() { SCOPE.set(new Scope()); }
    /**
     * Must follow every begin, or the scope and its cache stay on the thread.
     */
    public static void end() { SCOPE.remove(); }
    public static void enter() { Scope s = SCOPE.get(); if (s != null) s.own++; }
    public static void leave() {
        Scope s = SCOPE.get();
        // Floored at 0, so an extra leave cannot leave the counter negative.
        if (s != null) s.own = Math.max(0, s.own - 1);
    }

    // Society starts near the position, cached per level and chunk for the current scope
    private static List<StructureStart> starts(ServerLevelAccessor w, BlockPos at) {
        Scope scope = SCOPE.get();
        if (scope == null) return List.of();
        return scope.starts
            .computeIfAbsent(w, k -> new HashMap<>())
            .computeIfAbsent(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4),
                k -> VillageStructureLookup.starts(w, at, s -> s instanceof SocietyStructure));
    }

    public static boolean foreignStructure(WorldGenLevel w, BoundingBox chunk) {
        // Searches from the chunk box's minimum corner at y 0.
        for (StructureStart s : starts(w, new BlockPos(chunk.m_162395_(), 0, chunk.m_162398_()))) {
            BoundingBox b = s.m_73601_();
            // Overlap is inclusive and tested on X and Z only.
            if (b.m_162399_() >= chunk.m_162395_() && b.m_162395_() <= chunk.m_162399_()
                && b.m_162401_() >= chunk.m_162398_() && b.m_162398_() <= chunk.m_162401_()) return true;
        }
        return false;
    }

    // Blocks placement by other generation inside society buildings, outdoor paths and roads
    public static boolean block(ServerLevelAccessor w, BlockPos at) {
        Scope scope = SCOPE.get();
        // A positive own count means the society itself is placing, so nothing is blocked.
        if (scope == null || scope.own > 0) return false;
        for (StructureStart s : starts(w, at)) for (StructurePiece p : s.m_73602_()) {
            if (p instanceof SocietyBuildingPiece b) {
                BoundingBox box = b.m_73547_();
                // && binds tighter than ||, so a protected outdoor path blocks regardless of the
                // box. The box test also reaches 4 below and 2 above the building.
                if (at.m_123341_() >= box.m_162395_() && at.m_123341_() <= box.m_162399_()
                    && at.m_123343_() >= box.m_162398_() && at.m_123343_() <= box.m_162401_()
                    && at.m_123342_() >= box.m_162396_() - 4 && at.m_123342_() <= box.m_162400_() + 2
                    || b.protectsOutdoorPath(at)) return true;
            }
            if (p instanceof SocietyRoadPiece r && r.protects(at)) return true;
        }
        return false;
    }

    private static final class Scope {
        int own;
        /**
         * Keyed by level object identity rather than equals.
         */
        final IdentityHashMap<ServerLevelAccessor, Map<Long, List<StructureStart>>> starts = new IdentityHashMap<>();
    }

    private VillageGenerationPriority() {
    }
}
