/*
 * Keeps the specialist lessons a player has learned as bits of one integer under the
 * PlayerPersisted and TojiSurvival compounds, and decides from an origin byte whether each lesson
 * may be learned.
 */
package nl.dorranor.toji.progression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import nl.dorranor.toji.origins.OriginState;

/** Persisted bit mask of specialist lessons. 1 = Domain Expansion; 2 = Reverse Technique. */
public final class SpecialistLessons {
    /**
     * Each lesson is one bit, so the values must stay distinct powers of two; a mask of 3 means
     * both are learned.
     */
    public static final int DOMAIN = 1, REVERSE = 2;
    private static final String KEY = "SpecialistLessons";

    private static CompoundTag data(Player p) { return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival"); }
    public static int mask(Player p) { return data(p).m_128451_(KEY); }
    public static boolean learned(Player p, int bit) { return (mask(p) & bit) != 0; }
    /**
     * ORs the bit in and writes TojiSurvival, then PlayerPersisted, back into their parents.
     * Granting a bit that is already held changes nothing; mask 1 granted bit 2 becomes 3.
     */
    public static void grant(Player p, int bit) { CompoundTag pp = p.getPersistentData().m_128469_("PlayerPersisted"), d = pp.m_128469_("TojiSurvival"); d.m_128405_(KEY, d.m_128451_(KEY) | bit); pp.m_128365_("TojiSurvival", d); p.getPersistentData().m_128365_("PlayerPersisted", pp); }
    /**
     * AND-NOT clears only the given bits, so mask 3 forgetting 1 leaves 2, and forgetting an
     * absent bit leaves the mask unchanged.
     */
    public static void forget(Player p, int bit) { CompoundTag pp = p.getPersistentData().m_128469_("PlayerPersisted"), d = pp.m_128469_("TojiSurvival"); d.m_128405_(KEY, d.m_128451_(KEY) & ~bit); pp.m_128365_("TojiSurvival", d); p.getPersistentData().m_128365_("PlayerPersisted", pp); }

    public static boolean canLearnDomain(byte origin) { return origin == OriginState.GOJO; }
    public static boolean canLearnReverse(byte origin, boolean reverseTechnique) { return origin != OriginState.UNCHOSEN && (origin != OriginState.HEAVENLY || reverseTechnique); }
    public static boolean alreadyKnown(byte origin, boolean reverseTechnique, int bit) { return false; }

    private SpecialistLessons() {}
}
