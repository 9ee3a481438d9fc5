package nl.dorranor.toji.origins;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.meidenlife.MeidenHorse;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.SorcererDog;

/**
 * The targeting / block options for each power. Stored as flags in the player's
 * persistent data (same storage as their origin).
 */
public final class PowerOptions {
    /** Every option. The {@code power} byte is the origin power or -1 for global. */
    public enum Option {
        /**
         * The ordinal is the bit position in TargetOptions, so inserting or reordering entries
         * shifts every stored flag. The power byte matches the OriginState IDs. The technique
         * string is not unique; several entries share "enemies".
         */
        PROPULSION    (OriginState.HEAVENLY,    "propulsion"),
        POUND         (OriginState.HEAVENLY,    "ground_pound"),
        STOMP         (OriginState.HEAVENLY,    "ground_stomp"),
        BLUE          (OriginState.GOJO,    "gojo_blue"),
        RED           (OriginState.GOJO,    "gojo_red"),
        INFINITY      (OriginState.GOJO,    "gojo_infinity"),
        PURPLE        (OriginState.GOJO,    "gojo_purple"),
        VOID          (OriginState.GOJO,    "gojo_void"),
        PUNCH         (OriginState.GIRL,    "girl_punch"),
        BLOCKS        (OriginState.GOJO,    "blocks"),
        BLUE_BLOCKS   (OriginState.GOJO,    "blue_blocks"),
        RED_BLOCKS    (OriginState.GOJO,    "red_blocks"),
        SHOUT            (OriginState.GIRL,   "girl_shout"),
        GIRL_BLOCKS      (OriginState.GIRL,   "girl_blocks"),
        GRAPPLE_SLASH    (OriginState.HEAVENLY,   "grapple_slash"),
        PVP              ((byte) -1,  "pvp"),          // global
        MEIDEN_RIFLE     (OriginState.MEIDENLIFE, "rifle_machelbak"),
        MEIDEN_LASER     (OriginState.MEIDENLIFE, "paarde_lezer"),
        MEIDEN_SCHOL     (OriginState.MEIDENLIFE, "schol"),
        MEIDEN_A2        (OriginState.MEIDENLIFE, "botsing_a2"),
        MEIDEN_TRAIL     (OriginState.MEIDENLIFE, "glitterspoor"),
        TOJI_ENEMIES     (OriginState.HEAVENLY,    "enemies"),
        GOJO_ENEMIES     (OriginState.GOJO,    "enemies"),
        GIRL_ENEMIES     (OriginState.GIRL,    "enemies"),
        MEIDEN_ENEMIES   (OriginState.MEIDENLIFE, "enemies"),
        HUMAN_ENEMIES    (OriginState.BASE_HUMAN, "enemies"),
        CURSED_BLOCKS    ((byte) -1,  "cursed_blocks");  // global

        public final byte power; public final String technique;
        Option(byte power, String technique) { this.power = power; this.technique = technique; }
    }

    /** Options to show for a given origin (global ones included for all). */
    public static List<Option> forPower(byte power) {
        // Only global options, the power's enemies option and its block or grapple options are
        // offered. Sorting is stable, so for power 3 the order is GOJO_ENEMIES, PVP, BLOCKS,
        // RED_BLOCKS, CURSED_BLOCKS.
        return Arrays.stream(Option.values())
                .filter(o -> o == Option.CURSED_BLOCKS || o == Option.PVP || o == enemyOption(power) || o.power == power && (o == Option.BLOCKS || o == Option.RED_BLOCKS || o == Option.GIRL_BLOCKS || o == Option.GRAPPLE_SLASH))
                .sorted(Comparator.comparingInt(o -> o == enemyOption(power) ? 0 : (o == Option.PVP ? 1 : 2))).toList();
    }

    public static Option enemyOption(byte power) {
        return switch (power) {
            case OriginState.HEAVENLY -> Option.TOJI_ENEMIES;
            case OriginState.GOJO -> Option.GOJO_ENEMIES;
            case OriginState.GIRL -> Option.GIRL_ENEMIES;
            case OriginState.MEIDENLIFE -> Option.MEIDEN_ENEMIES;
            // Unchosen, HUMAN, BASE_HUMAN and any unknown ID all share HUMAN_ENEMIES.
            default -> Option.HUMAN_ENEMIES;
        };
    }

    /** Whether the enemies option of the player's current origin is active. */
    public static boolean onlyEnemyMobs(Player p) {
        return onlyEnemies(p, enemyOption(OriginState.origin(p)));
    }

    /** Bitmask over every current Option (one bit per option ordinal). */
    private static int validMask() {
        // With 27 options this is (1 << 27) - 1. It holds only while there are fewer than 32
        // options.
        return (1 << Option.values().length) - 1;
    }

    /** The player's current options mask. */
    public static int mask(Player p) {
        // Bits beyond the last option are dropped on read.
        return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival")
                .m_128451_("TargetOptions") & validMask();
    }

    /**
     * Only TargetOptions is written. The other keys that OriginState keeps in the same
     * TojiSurvival compound are put back unchanged.
     */
    public static void apply(Player p, int mask) {
        CompoundTag saved = p.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag d = saved.m_128469_("TojiSurvival");
        d.m_128405_("TargetOptions", mask & validMask());
        saved.m_128365_("TojiSurvival", d);
        p.getPersistentData().m_128365_("PlayerPersisted", saved);
    }

    /** Enemies-only is the DEFAULT — an unset bit means enemies-only. Only PvP
     *  inverts: there a set bit means enemies-only. */
    public static boolean onlyEnemies(Player p, Option o) {
        // With a fresh mask of 0, every option is enemies-only and PvP is off.
        return o == Option.PVP ? (mask(p) & (1 << o.ordinal())) != 0
                               : (mask(p) & (1 << o.ordinal())) == 0;
    }

    // ---------- Per-block-art break rules -------

    /** Shared block option for Gojo's block arts. */
    public static boolean affectBlocks(Player p) { return onlyEnemies(p, Option.BLOCKS); }

    /** Blue never breaks blocks. */
    public static boolean blueBreaksBlocks(Player p) { return false; }

    /** Red needs both the shared block option and its own. */
    public static boolean redMovesBlocks(Player p) { return affectBlocks(p) && onlyEnemies(p, Option.RED_BLOCKS); }
    /** Girl's own block option. */
    public static boolean girlBreaksBlocks(Player p) { return onlyEnemies(p, Option.GIRL_BLOCKS); }

    public static boolean cursedBreaksBlocks(Player p) {
        return switch (OriginState.origin(p)) {
            case OriginState.GOJO -> affectBlocks(p);
            case OriginState.GIRL -> girlBreaksBlocks(p);
            default -> onlyEnemies(p, Option.CURSED_BLOCKS);
        };
    }

    /**
     * Off by default, because an unset GRAPPLE_SLASH bit means enemies-only. Setting the bit turns
     * pummel on.
     */
    public static boolean pummel(Player p) { return !onlyEnemies(p, Option.GRAPPLE_SLASH); }

    public static void set(Player p, Option o, boolean onlyEnemies) {
        // BLOCKS has ordinal 9, so b = 512.
        int b = 1 << o.ordinal();
        // Enemies-only clears the bit; for PvP it sets it instead.
        apply(p, onlyEnemies ^ o == Option.PVP ? (mask(p) & ~b) : (mask(p) | b));
    }

    /**
     * Whether a technique under {@code opt} may damage {@code target}. Tamed wolves
     * are off-limits unless they are sorcerer dogs or training mobs, and
     * {@link #onlyEnemyMobs} further restricts mobs to enemies.
     */
    public static boolean canHit(Player p, Entity target, Option opt) {
        // Every check below uses root, not target itself.
        Entity root = CombatTargets.root(target);
        // Meidenlife techniques skip the player, wolves, baby villagers, its horse
        // and anything that is neither a mob nor a player.
        if (opt.power == OriginState.MEIDENLIFE && (root == p
                || root instanceof Wolf && !(root instanceof SorcererDog)
                || root instanceof Villager v && v.m_6162_()
                || root instanceof MeidenHorse
                || !(root instanceof Mob)
                    && !(root instanceof Player))) return false;
        // Companions are never targets.
        if (IsaCompanion.protectedFollower(root)
                || UniversalMobs.protectedCompanion(p, root)) return false;
        // Anything not living or not passing these two checks is never hit.
        if (!(root instanceof LivingEntity le) || !le.m_6084_() || root.m_5833_()) return false;
        if (root instanceof Wolf w && w.m_21824_()
                && !(root instanceof SorcererDog)
                && !UniversalMobs.training(p, root)) return false;   // never pets
        // Players are decided only by PowerPvP. The enemies option does not apply to them.
        if (root instanceof Player ep) return PowerPvP.allowed(p, ep);
        // Training mobs ignore enemyOf. They can be hit only when enemies-only is off.
        if (UniversalMobs.training(p, root)) return !onlyEnemyMobs(p);
        // With enemies-only off, any remaining mob may be hit. With it on, only mobs that enemyOf
        // accepts may be hit.
        return !onlyEnemyMobs(p) || CombatTargets.enemyOf(p, root);                 // enemies mode
    }
}
