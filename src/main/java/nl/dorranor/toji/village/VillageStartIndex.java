/*
 * Keeps a per-level, size-bounded cache of structure starts whose structure is a SocietyStructure,
 * so lookups can still answer when the chunk that owns a start cannot be read. remember fills the
 * cache from a chunk, get and starts read from it, and clear empties it for every level. All four
 * methods synchronize on the class, so they share the map safely across threads. The WeakHashMap
 * lets a level's cache be dropped once nothing else references that level.
 */
package nl.dorranor.toji.village;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class VillageStartIndex {
    private static final Map<ServerLevel, LinkedHashMap<Key, StructureStart>> WORLDS =
            new WeakHashMap<>();

    public static synchronized void remember(ServerLevel level, ChunkAccess chunk) {
        for (StructureStart start : chunk.m_6633_().values()) {
            // Null starts, starts for which m_73603_ is false, and starts of any other structure
            // type are skipped, so a level only gets a cache once one start qualifies.
            if (start == null || !start.m_73603_() || !(start.m_226861_() instanceof SocietyStructure)) {
                continue;
            }
            LinkedHashMap<Key, StructureStart> cache =
                    WORLDS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
            // The key pairs the structure with the packed long from m_163625_().m_45588_(), the
            // same long form that get receives as its chunk argument.
            cache.put(new Key(start.m_226861_(), start.m_163625_().m_45588_()), start);
            // A LinkedHashMap iterates in insertion order, so the first key is the oldest entry.
            // Putting an existing key again keeps its original position, so repeated calls add no
            // extra entries and each level stays at 4096 entries or fewer.
            while (cache.size() > 4096) {
                cache.remove(cache.keySet().iterator().next());
            }
        }
    }

    public static synchronized StructureStart get(ServerLevel level, Structure structure, long chunk) {
        var cache = WORLDS.get(level);
        // A level that never had a qualifying start yields null, just as a missing key does.
        return cache == null ? null : cache.get(new Key(structure, chunk));
    }

    public static synchronized List<StructureStart> starts(ServerLevel level, Structure structure) {
        var cache = WORLDS.get(level);
        return cache == null
                ? List.of()
                : cache.values().stream()
                        .filter(start -> start.m_73603_() && start.m_226861_() == structure)
                        .toList();
    }

    public static synchronized void clear() {
        WORLDS.clear();
    }

    private record Key(Structure structure, long chunk) {
    }

    private VillageStartIndex() {
    }
}
