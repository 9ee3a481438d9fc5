/*
 * Gives a personal realm its own day time, rain and thunder, read from the owner's settings each
 * time they are asked for. Its game rules answer three keys from their own values and pass every
 * other key to the wrapped level's rules.
 */
package nl.dorranor.toji.realm;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * Level data for one personal realm. Time and weather follow the owner's settings; three game rules
 * are kept per realm, while all other rules are read from the wrapped level.
 */
final class RealmLevelData extends DerivedLevelData {
    private final PrisonRealmData.Owner owner;
    private final GameRules rules;

    RealmLevelData(WorldData world, ServerLevelData wrapped, PrisonRealmData.Owner owner) {
        super(world, wrapped);
        this.owner = owner; this.rules = new GameRules() {
            // Changes to any other rule on the wrapped level show up here at once, because those
            // keys are not copied.
            @Override public <T extends GameRules.Value<T>> T m_46170_(GameRules.Key<T> key) {
                return key == GameRules.f_46140_ || key == GameRules.f_46150_ || key == GameRules.f_46134_
                        ? super.m_46170_(key) : wrapped.m_5470_().m_46170_(key);
            }
        };
        // Two of the per-realm rules start false here; the third is set on each read in m_5470_.
        rules.m_46170_(GameRules.f_46150_).m_46246_(false, null);
        rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
    }

    /**
     * Fixed times for named settings, e.g. "sunset" gives 12,000; "cycle" and any unmatched value
     * fall through to the wrapped level.
     */
    @Override public long m_6792_() { return switch (owner.time) {
        case "dawn" -> 0; case "day" -> 6_000; case "sunset" -> 12_000;
        case "night" -> 14_000; case "midnight" -> 18_000; default -> super.m_6792_();
    }; }
    @Override public boolean m_6533_() { return !owner.weather.equals("clear"); }
    @Override public boolean m_6534_() { return owner.weather.equals("thunder"); }
    @Override public int m_6531_() { return Integer.MAX_VALUE; }
    @Override public int m_6558_() { return Integer.MAX_VALUE; }
    @Override public int m_6537_() { return 0; }
    @Override public GameRules m_5470_() {
        // Set to whether time is "cycle" on every read, so a settings change takes effect at the
        // next rules lookup.
        rules.m_46170_(GameRules.f_46140_).m_46246_(owner.time.equals("cycle"), null);
        return rules;
    }
}
