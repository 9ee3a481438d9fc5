/*
 * Tracks, for each player, whether the cursed branch matching their origin byte is unlocked and
 * switched on, in a SukunaBranches compound under PlayerPersisted and TojiSurvival. Every query
 * and change starts from snapshot, which also converts legacy numeric entries. toggle and consume
 * edit that snapshot, write it back through save, then sync the origin to the client.
 */
package nl.dorranor.toji.progression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.cursed.CursedAbility;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;

public final class SukunaProgress {
    public static CompoundTag snapshot(Player player) {
        CompoundTag branches = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128469_("SukunaBranches").m_6426_();
        boolean changed = false;
        // Migrate old numeric per-branch entries to "Unlocked<n>" booleans
        for (byte branch = 1; branch <= 5; branch++) {
            String key = Byte.toString(branch);
            // A legacy key such as "3" holding 2 becomes Unlocked3 = true, and 0 becomes false;
            // the old key is removed, so each branch is converted at most once.
            if (branches.m_128425_(key, Tag.TAG_ANY_NUMERIC)) {
                boolean unlocked = branches.m_128451_(key) > 0;
                branches.m_128473_(key);
                branches.m_128379_("Unlocked" + branch, unlocked);
                changed = true;
            }
        }
        // The converted tag is saved only when something changed and the level's f_46443_ flag is
        // false; otherwise it is just returned.
        if (changed && !player.m_9236_().f_46443_) save(player, branches);
        return branches;
    }

    private static void save(Player player, CompoundTag branches) {
        // Writes each nested compound back into its parent, innermost first, so the new branches
        // reach the player's persistent data.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag data = persisted.m_128469_("TojiSurvival");
        data.m_128365_("SukunaBranches", branches);
        persisted.m_128365_("TojiSurvival", data);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    public static boolean eligible(Player player) {
        byte origin = OriginState.origin(player);
        // Origins outside 1..5 are rejected. HUMAN and MEIDENLIFE qualify outright, and other
        // origins qualify only once OriginState.upgraded returns true.
        return origin >= 1 && origin <= 5 && (origin == OriginState.HUMAN || origin == OriginState.MEIDENLIFE || OriginState.upgraded(player, origin));
    }

    public static boolean unlocked(Player player, byte branch) {
        return snapshot(player).m_128471_("Unlocked" + branch);
    }

    public static boolean active(Player player) {
        byte origin = OriginState.origin(player);
        CompoundTag branches = snapshot(player);
        // A missing EnabledMask counts as every branch enabled; otherwise the bit at the origin's
        // position decides, so origin 3 tests 8.
        return eligible(player) && unlocked(player, origin)
                && (!branches.m_128441_("EnabledMask") || (branches.m_128451_("EnabledMask") & 1 << origin) != 0);
    }

    public static boolean branch(Player player, byte branch) {
        return OriginState.origin(player) == branch && active(player);
    }

    public static String name(byte branch) {
        return switch (branch) {
            case OriginState.HUMAN -> "King of Curses";
            case OriginState.HEAVENLY -> "Cursed Toji";
            case OriginState.GOJO -> "Heavenly Gojo";
            case OriginState.GIRL -> "Evil Girl";
            case OriginState.MEIDENLIFE -> "Jongenslife";
            default -> "Cursed branch";
        };
    }

    public static void toggle(ServerPlayer player) {
        if (!eligible(player) || !unlocked(player, OriginState.origin(player))) return;
        CompoundTag branches = snapshot(player);
        // 62 = bits 1..5 set: every branch enabled by default
        int enabled = branches.m_128441_("EnabledMask") ? branches.m_128451_("EnabledMask") : 62;
        // XOR flips only the current origin's bit: origin 2 on 62 gives 58, and a second toggle
        // restores 62.
        branches.m_128405_("EnabledMask", enabled ^ 1 << OriginState.origin(player));
        save(player, branches);
        TojiNetwork.syncOrigin(player);
        CursedAbility.cancel(player);
    }

    public static boolean consume(ServerPlayer player) {
        byte origin = OriginState.origin(player);
        // Returns false with no change when the player is ineligible or already unlocked, so this
        // path unlocks a branch at most once.
        if (!eligible(player) || unlocked(player, origin)) return false;
        CompoundTag branches = snapshot(player);
        branches.m_128379_("Unlocked" + origin, true);
        int enabled = branches.m_128441_("EnabledMask") ? branches.m_128451_("EnabledMask") : 62;
        // Unlocking also forces the branch's enabled bit on, even if it was toggled off earlier.
        branches.m_128405_("EnabledMask", enabled | 1 << origin);
        // HeavenlyCeGranted is saved before GojoAbility.addCursedCe runs, so the GOJO grant
        // happens at most once per player.
        boolean heaven = origin == OriginState.GOJO && !branches.m_128471_("HeavenlyCeGranted");
        if (heaven) branches.m_128379_("HeavenlyCeGranted", true);
        save(player, branches);
        if (heaven) GojoAbility.addCursedCe(player);
        TojiNetwork.syncOrigin(player);
        player.m_213846_(Component.m_237113_(name(origin) + " unlocked · R: technique wheel · Use your power’s cast key"));
        return true;
    }

    private SukunaProgress() {}
}
