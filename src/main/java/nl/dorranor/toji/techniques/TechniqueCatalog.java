/*
 * Keeps technique entries in a map that holds them in registration order; a static block fills it
 * and register() can add more. It also filters the entries against a player's state.
 * Entry.available applies special rules for reverse_cursed, two GOJO entries and the ROYAL entry,
 * then a general rule over powers, evolution, branch and the cursed flag. lessons is a bitmask in
 * which bits 1 and 2 gate entries. The three-argument overloads pass 0, so lesson-gated entries
 * never appear through them.
 */
package nl.dorranor.toji.techniques;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SpecialistLessons;

/**
 * Techniques are data. A registered entry may be gated by power, evolution, branch and lessons
 * all at once. Behaviour still enters through its owning backend id.
 */
public final class TechniqueCatalog {
    public enum Backend { GOJO, MEIDEN, CURSED, SHOUT, HUMAN, ROYAL, EXTENSION }

    public record Entry(
        ResourceLocation id,
        String title,
        String icon,
        Backend backend,
        int nativeId,
        Set<Byte> powers,
        boolean evolution,
        boolean cursed,
        int chargeTicks
    ) {
        /**
         * Set.copyOf makes an immutable copy and rejects null elements, so a null power fails at
         * construction.
         */
        public Entry { powers = Set.copyOf(powers); }

        public boolean available(byte power, boolean evolved, boolean branch) {
            return available(power, evolved, branch, 0);
        }

        public boolean available(byte power, boolean evolved, boolean branch, int lessons) {
            // reverse_cursed returns early, so its evolution and cursed flags are never read; its
            // powers set excludes GOJO.
            if (id.m_135815_().equals("reverse_cursed"))
                return (lessons & 2) != 0
                    && powers.contains(power)
                    && SpecialistLessons.canLearnReverse(power, branch)
                    && (power != OriginState.HUMAN || !branch);
            // nativeId 4 is gojo_reverse and 5 is gojo_void; these early returns skip the
            // evolution check, although both are registered with evolution true.
            if (backend == Backend.GOJO && nativeId == 4)
                return powers.contains(power)
                    && (lessons & 2) != 0;
            if (backend == Backend.GOJO && nativeId == 5)
                return powers.contains(power)
                    && (lessons & 1) != 0;
            // king_reverse needs lesson bit 2 and then still meets the general rule, where its
            // cursed flag demands branch.
            if (backend == Backend.ROYAL && nativeId == 1
                && (lessons & 2) == 0
            ) return false;
            // e.g. Dismantle for a HUMAN who is not evolved but is on the branch: power listed,
            // evolution waived for HUMAN, cursed satisfied, so it is shown; for GIRL in the same
            // state the evolution test fails.
            return powers.contains(power)
                && (!evolution || evolved || power == OriginState.HUMAN
                    || (power == OriginState.MEIDENLIFE && branch))
                && (!cursed || branch) && (backend != Backend.CURSED || nativeId != 2
                    || power != OriginState.GIRL && power != OriginState.HEAVENLY);
        }
    }

    /**
     * Insertion order fixes the order of available() lists: the six gojo entries, the four meiden
     * entries, royal_guard, king_reverse, the three cursed entries, evil_shout, then
     * reverse_cursed.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        // Array index doubles as nativeId; index 4 and above is marked evolution, and void charges
        // for 24 ticks while the others take 60.
        String[] gojo = { "blue", "red", "infinity", "purple", "reverse", "void" };
        for (int index = 0; index < gojo.length; index++) {
            String key = "gojo_" + gojo[index];
            String title = switch (index) {
                case 0 -> "Blue";
                case 1 -> "Red";
                case 2 -> "Infinity";
                case 3 -> "Purple";
                case 4 -> "Reverse Technique";
                default -> "Unlimited Void";
            };
            add(key, title, "gojo_" + gojo[index], Backend.GOJO, index,
                Set.of(OriginState.GOJO), index >= 4, false,
                index == 5 ? 24 : 60);
        }

        // Parallel arrays: the loop runs over meiden.length, so titles needs at least as many
        // items.
        String[] meiden = { "hors_lover", "paard_flight", "paarde_lezer", "schol" };
        String[] titles = { "Hors Lover", "Horse Flight", "Horse Laser", "Schol" };
        for (int index = 0; index < meiden.length; index++)
            add(meiden[index], titles[index], meiden[index], Backend.MEIDEN,
                index, Set.of(OriginState.MEIDENLIFE), false, false, 0);

        add("royal_guard", "Royal Guard", "royal_guard", Backend.HUMAN,
            0, Set.of(OriginState.HUMAN), false, false, 0);
        add("king_reverse", "Reverse Technique", "gojo_reverse", Backend.ROYAL,
            1, Set.of(OriginState.HUMAN), false, true, 0);

        // BASE_HUMAN is left out, so only reverse_cursed is listed for it.
        Set<Byte> cursed = Set.of(OriginState.HUMAN, OriginState.HEAVENLY,
            OriginState.GOJO, OriginState.GIRL, OriginState.MEIDENLIFE);
        // nativeIds 0–2 are what TechniqueIcons and the cleave rule in Entry.available match on.
        add("sukuna_dismantle", "Dismantle", "sukuna_dismantle", Backend.CURSED,
            0, cursed, true, true, 40);
        add("sukuna_fuga", "Fuga", "sukuna_fuga", Backend.CURSED,
            1, cursed, true, true, 60);
        add("sukuna_cleave", "Cleave", "sukuna_cleave", Backend.CURSED,
            2, cursed, true, true, 0);

        add("evil_shout", "Girl Shout", "girl_shout", Backend.SHOUT,
            0, Set.of(OriginState.GIRL), true, true, 0);

        add("reverse_cursed", "Reverse Cursed Technique", "gojo_reverse",
            Backend.EXTENSION, 0, Set.of(OriginState.BASE_HUMAN, OriginState.HUMAN,
            OriginState.HEAVENLY, OriginState.GIRL, OriginState.MEIDENLIFE),
            false, false, 0);
    }

    /**
     * A duplicate id throws and leaves the first entry in place.
     */
    public static synchronized void register(Entry entry) {
        if (ENTRIES.putIfAbsent(entry.id(), entry) != null)
            throw new IllegalArgumentException("Duplicate technique: " + entry.id());
    }

    private static void add(
        String key,
        String title,
        String icon,
        Backend backend,
        int nativeId,
        Set<Byte> powers,
        boolean evolution,
        boolean cursed,
        int chargeTicks
    ) {
        register(new Entry(new ResourceLocation("tojisurvival", key), title,
            icon, backend, nativeId, powers, evolution, cursed, chargeTicks));
    }

    public static List<Entry> available(byte power, boolean evolved, boolean branch) {
        return available(power, evolved, branch, 0);
    }

    public static List<Entry> available(
        byte power,
        boolean evolved,
        boolean branch,
        int lessons
    ) {
        // Stream.toList returns an unmodifiable list.
        return ENTRIES.values().stream()
            .filter(technique -> technique.available(power, evolved, branch, lessons))
            .toList();
    }

    public static Entry get(ResourceLocation id) { return ENTRIES.get(id); }
    public static Entry get(String id) {
        // tryParse gives null for a malformed id, and an id without a namespace resolves under the
        // default namespace rather than tojisurvival.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : get(key);
    }

    private TechniqueCatalog() {}
}
