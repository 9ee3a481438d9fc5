/*
 * Holds the client's copy of the origin and progression snapshot and pushes it onto the local
 * player. update() stores every field, marks the state ready and calls syncLocal(). It then
 * refreshes an open SkillTreeScreen, or calls m_7379_ on an OriginSelectionScreen that is waiting
 * for a choice. tick() repeats syncLocal(), so a player that appears after the snapshot still
 * receives it.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SkillProgression;

public final class OriginClientState {

    /**
     * 6 is both the initial and the reset origin, and unlocked() treats power 6 as always
     * unlocked.
     */
    private static byte origin = OriginState.BASE_HUMAN;
    private static int upgraded;
    private static int unlocked;
    private static int points;
    private static int bosses;
    /**
     * Stays false until the first update() and again after clear(), so syncLocal() never applies
     * the default zero values to the player.
     */
    private static boolean ready;
    private static boolean diamonds;

    public static byte origin() {
        return origin;
    }

    public static int points() {
        return points;
    }

    public static int bosses() {
        return bosses;
    }

    public static boolean diamonds() {
        return diamonds;
    }

    public static boolean unlocked(byte power) {
        // With unlocked at 0, as after clear(), only BASE_HUMAN returns true; any other power
        // needs its SkillProgression.bit set in the mask.
        return power == OriginState.BASE_HUMAN || (unlocked & SkillProgression.bit(power)) != 0;
    }

    public static boolean evolved(byte power) {
        return (upgraded & SkillProgression.bit(power)) != 0;
    }

    public static void update(byte originId, int upgradeMask) {
        // Short form: points and boss kills become 0 and diamonds false, and the unlocked mask is
        // the upgrade mask plus the origin's own bit, so the chosen origin counts as unlocked.
        update(originId, upgradeMask, 0, upgradeMask | SkillProgression.bit(originId), false, 0);
    }

    public static void update(byte originId, int upgradeMask, int pointCount, int unlockedMask,
            boolean diamondsOwned, int bossKills) {
        origin = originId;
        upgraded = upgradeMask;
        points = pointCount;
        unlocked = unlockedMask;
        diamonds = diamondsOwned;
        bosses = bossKills;
        ready = true;
        syncLocal();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof SkillTreeScreen tree) {
            tree.refreshed();
        } else if (mc.f_91080_ instanceof OriginSelectionScreen selection && selection.waitingForChoice()) {
            selection.m_7379_();
        }
    }

    private static void syncLocal() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (!ready || player == null) {
            return;
        }
        // OriginState.apply runs only when the player's origin or upgrade mask differs, so
        // unchanged ticks skip it, while the progression snapshot is applied on every call.
        if (OriginState.origin(player) != origin || OriginState.upgradeMask(player) != upgraded) {
            OriginState.apply(player, origin, upgraded);
        }
        SkillProgression.applySnapshot(player, points, unlocked, diamonds, bosses);
    }

    public static void tick() {
        syncLocal();
    }

    public static void clear() {
        // Resets everything to the field initializer defaults and clears SukunaClient's state as
        // well.
        SukunaClient.clear();
        origin = OriginState.BASE_HUMAN;
        upgraded = 0;
        unlocked = 0;
        points = 0;
        bosses = 0;
        diamonds = false;
        ready = false;
    }
}
