package nl.dorranor.toji.abilities.cursed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Per block column of a Dismantle cut, records which layers were broken and caps how many
 *  distinct layers a column may lose. */
public final class DismantleDepth {
    private final int maximum;
    private final Map<Long, Set<Integer>> layers = new HashMap<>();

    public DismantleDepth(int maximum) {
        this.maximum = maximum;
    }

    private static long key(int along, int across) {
        // along fills the high 32 bits and across the low 32. The mask stops a negative across
        // from overwriting the high half, e.g. key(1, -1) = 0x1_FFFFFFFF.
        return (long) along << 32 | across & 0xFFFFFFFFL;
    }

    /** Whether this layer may be broken: it already was, or the column is still below the limit. */
    public boolean allowed(int along, int across, int layer) {
        Set<Integer> seen = layers.get(key(along, across));
        // This only checks; a layer counts once broken() is called for it. A column with no record
        // is always allowed.
        return seen == null || seen.contains(layer) || seen.size() < maximum;
    }

    public void broken(int along, int across, int layer) {
        // Breaking an already recorded layer again adds nothing, because layers are kept in a set.
        layers.computeIfAbsent(key(along, across), k -> new HashSet<>()).add(layer);
    }

    private DismantleDepth() {
        this(0);
    }
}
