package nl.dorranor.toji.origins;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * The player's survival state: chosen origin power and which powers are upgraded.
 * Stored under PlayerPersisted in the player's persistent data.
 *
 * Origin is a power-registry ID. Upgrade state is a bitmask: bit N-1 is set once
 * the power with ID N has been upgraded. The legacy DragonUpgrade boolean maps to
 * the bit of the current origin.
 */
public final class OriginState {
    /**
     * Each ID matches a PowerRegistry definition and gives its upgrade bit. UNCHOSEN (0) has no
     * bit, so an unchosen player never reads as upgraded.
     */
    public static final byte UNCHOSEN  = 0;
    public static final byte HUMAN     = 1;
    public static final byte HEAVENLY  = 2;
    public static final byte GOJO      = 3;
    public static final byte GIRL      = 4;
    public static final byte MEIDENLIFE = 5;
    public static final byte BASE_HUMAN = 6;

    private static final String KEY = "TojiSurvival";

    private static CompoundTag read(Player p) {
        return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEY);
    }

    private static void write(Player p, CompoundTag data) {
        CompoundTag saved = p.getPersistentData().m_128469_("PlayerPersisted");
        saved.m_128365_(KEY, data);
        p.getPersistentData().m_128365_("PlayerPersisted", saved);
    }

    /** Origin id (0 = not yet chosen). */
    public static byte origin(Player p) {
        return read(p).m_128445_("Origin");
    }

    public static boolean isHeavenly(Player p) {
        return origin(p) == HEAVENLY;
    }

    public static int upgradeMask(Player p) {
        CompoundTag d = read(p);
        // The sign bit is cleared, so the mask is never negative. Once BossUpgrades exists, the
        // legacy DragonUpgrade flag is ignored.
        if (d.m_128441_("BossUpgrades")) return d.m_128451_("BossUpgrades") & 0x7FFFFFFF;
        // Legacy fallback: DragonUpgrade counts only for the current origin. For example, origin 3
        // with DragonUpgrade set gives mask 1 << 2 = 4.
        return d.m_128471_("DragonUpgrade") ? bit(origin(p)) : 0;
    }

    private static int bit(byte power) {
        // Power 3 gives 1 << 2 = 4. IDs outside 1..30, including 0, give 0 and can never be set or
        // tested.
        return power >= 1 && power <= 30 ? (1 << (power - 1)) : 0;
    }

    public static boolean upgraded(Player p, byte power) {
        return (upgradeMask(p) & bit(power)) != 0;
    }

    /** Whether the player's CURRENT origin power is upgraded. */
    public static boolean upgraded(Player p) { return upgraded(p, origin(p)); }

    public static boolean heavenlyUpgraded(Player p) { return isHeavenly(p) && upgraded(p); }
    public static boolean humanGifts(Player p) { return origin(p) == HUMAN; }
    public static boolean humanUpgraded(Player p) { return origin(p) == HUMAN && upgraded(p); }

    public static boolean humanRewardsGiven(Player p) {
        return read(p).m_128471_("HumanRewardsGiven");
    }

    public static void markHumanRewardsGiven(Player p) {
        CompoundTag d = read(p);
        d.m_128379_("HumanRewardsGiven", true);
        write(p, d);
    }

    /** Set the origin the first time. */
    public static boolean choose(Player p, byte power) {
        // This only succeeds while no origin is stored. Later changes go through switchPower.
        if (origin(p) != UNCHOSEN) return false;
        return switchPower(p, power);
    }

    public static boolean switchPower(Player p, byte power) {
        if (!PowerRegistry.valid(power) || origin(p) == power) return false;
        // The existing mask is kept, so upgrades earned under other powers survive a switch.
        apply(p, power, upgradeMask(p));
        return true;
    }

    public static boolean awardBoss(Player p) {
        // Refuses when there is no origin or the current power is already upgraded, so a boss can
        // be awarded only once per power.
        if (origin(p) == UNCHOSEN || upgraded(p)) return false;
        apply(p, origin(p), upgradeMask(p) | bit(origin(p)));
        return true;
    }

    /** Legacy alias for {@link #awardBoss}. */
    public static boolean awardDragon(Player p) { return awardBoss(p); }

    /** One-shot gate so the boss hint fires once. */
    public static boolean claimBossHint(Player p) {
        CompoundTag d = read(p);
        if (d.m_128471_("BossHintShown")) return false;
        d.m_128379_("BossHintShown", true);
        write(p, d);
        return true;
    }

    /** Apply an origin directly. */
    public static void apply(Player p, byte power, boolean upgrade) {
        apply(p, power, upgrade ? bit(power) : 0);
    }

    /**
     * Apply origin and an explicit mask. Migrating a legacy DragonUpgrade flag
     * marks the boss hint as already shown.
     */
    public static void apply(Player p, byte power, int mask) {
        CompoundTag d = read(p);
        if (d.m_128471_("DragonUpgrade") && !d.m_128441_("BossUpgrades")) {
            d.m_128379_("BossHintShown", true);
        }
        d.m_128344_("Origin", power);
        d.m_128405_("BossUpgrades", mask & 0x7FFFFFFF);
        d.m_128473_("DragonUpgrade");   // drop the legacy key
        write(p, d);
    }

    /**
     * Copy the survival data from the old player's persistent data to the new one.
     */
    public static void copy(Player oldPlayer, Player newPlayer) {
        CompoundTag old = oldPlayer.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag saved = newPlayer.getPersistentData().m_128469_("PlayerPersisted");
        // If the old player has no survival data, whatever the new player holds under KEY is left
        // as is.
        if (old.m_128441_(KEY)) saved.m_128365_(KEY, old.m_128469_(KEY).m_6426_());
        newPlayer.getPersistentData().m_128365_("PlayerPersisted", saved);
    }
}
