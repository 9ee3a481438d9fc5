/*
 * Tracks, per thread, which technique and settings tag apply to damage dealt inside a technique
 * action. hurt installs a Hit only while its action runs and then restores whatever was there
 * before, so nested calls unwind in order; current and snapshot read it from inside the action.
 * Settings are copied on entry and on snapshot, so later changes to a caller's tag don't reach the
 * stored state.
 */
package nl.dorranor.toji.combat;

import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;

/** Thread-local technique context for damage dealt inside a technique action. */
public final class TechniqueHit {
    private record Hit(String kind, CompoundTag settings) {}
    private static final ThreadLocal<Hit> CURRENT = new ThreadLocal<>();

    public static String current() {
        Hit hit = CURRENT.get();
        return hit == null ? null : hit.kind;
    }
    public static CompoundTag snapshot() {
        Hit hit = CURRENT.get();
        // Outside any action this returns an empty tag rather than null.
        return hit == null ? new CompoundTag() : hit.settings.m_6426_();
    }
    public static CompoundTag settings(String kind, float power, boolean full, boolean blocks,
            boolean pink, float damage) {
        CompoundTag d = new CompoundTag();
        d.m_128359_("Kind", kind);
        d.m_128350_("Power", power);
        d.m_128379_("Full", full);
        d.m_128379_("Blocks", blocks);
        d.m_128379_("Pink", pink);
        d.m_128350_("Damage", damage);
        return d;
    }

    /**
     * A nested call for the same technique inherits the enclosing settings; any other case starts
     * from power 1, all flags false and damage 0.
     */
    public static boolean hurt(String technique, BooleanSupplier action) {
        Hit previous = CURRENT.get();
        CompoundTag inherited = previous == null || !previous.kind.equals(technique)
                ? settings(technique, 1, false, false, false, 0) : previous.settings;
        return hurt(technique, inherited, action);
    }

    public static boolean hurt(String technique, CompoundTag settings, BooleanSupplier action) {
        Hit previous = CURRENT.get();
        CURRENT.set(new Hit(technique, settings.m_6426_()));
        try { return action.getAsBoolean(); }
        finally {
            // The entry is removed rather than set to null, so an idle thread holds no leftover
            // value.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
    private TechniqueHit() {}
}
