package nl.dorranor.toji.rpg;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SukunaProgress;

/**
 * Long-term character stats, kept in the player's persisted data.
 *
 * <p>Global stats live at the top level; per-town stats live under a
 * {@code Towns} sub-tag keyed by the town's id. The player's title is
 * stored here as well.
 */
public final class RpgStats {
    private static final String ROOT = "TojiRpg";

    public static final String TITLE = "Title";
    public static final String BOSS_KILLS = "BossKills";
    public static final String FASTEST_BOSS = "FastestBossTicks";
    public static final String FASTEST_BOSS_NAME = "FastestBossName";
    public static final String EXORCISMS = "Exorcisms";
    public static final String DUEL_WINS = "DuelWins";
    public static final String DUEL_LOSSES = "DuelLosses";
    public static final String ROUNDS_WON = "DuelRoundsWon";

    /** Longest title kept, in characters. */
    public static final int TITLE_LENGTH = 32;

    private RpgStats() {
    }

    public static CompoundTag read(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // Changes to the returned tag take effect only once passed to write.
        return persisted.m_128469_(ROOT).m_6426_();
    }

    private static void write(Player player, CompoundTag data) {
        CompoundTag all = player.getPersistentData();
        CompoundTag persisted = all.m_128469_(Player.PERSISTED_NBT_TAG);
        // The persisted tag is put back as well, which covers the case where it did not exist yet.
        persisted.m_128365_(ROOT, data);
        all.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    public static int get(Player player, String key) {
        return read(player).m_128451_(key);
    }

    public static void add(Player player, String key, int amount) {
        CompoundTag data = read(player);
        // Counters never go below zero. For example, 3 plus -5 stores 0.
        data.m_128405_(key, Math.max(0, data.m_128451_(key) + amount));
        write(player, data);
    }

    public static CompoundTag town(Player player, long townId) {
        // Towns are keyed by the decimal id, so id 42 lives under "42".
        return read(player).m_128469_("Towns").m_128469_(Long.toString(townId));
    }

    public static void addTown(Player player, long townId, String key, int amount) {
        CompoundTag data = read(player);
        CompoundTag towns = data.m_128469_("Towns");
        CompoundTag town = towns.m_128469_(Long.toString(townId));
        town.m_128405_(key, Math.max(0, town.m_128451_(key) + amount));
        // Each nested level is put back, as with write, so a newly made town or Towns tag is kept.
        towns.m_128365_(Long.toString(townId), town);
        data.m_128365_("Towns", towns);
        write(player, data);
    }

    /** Records a boss kill; returns true when it beats the speed record. */
    public static boolean bossKill(Player player, String bossName, long ticks) {
        CompoundTag data = read(player);
        data.m_128405_(BOSS_KILLS, data.m_128451_(BOSS_KILLS) + 1);

        boolean record = false;

        // Non-positive times never set a record. The first positive time always does.
        if (ticks > 0L && (!data.m_128441_(FASTEST_BOSS) || ticks < data.m_128454_(FASTEST_BOSS))) {
            data.m_128356_(FASTEST_BOSS, ticks);
            data.m_128359_(FASTEST_BOSS_NAME, bossName);
            record = true;
        }

        write(player, data);
        return record;
    }

    public static String title(Player player) {
        return read(player).m_128461_(TITLE);
    }

    /** Sets the title, or clears it with null/blank. */
    public static void setTitle(Player player, String title) {
        CompoundTag data = read(player);

        // Clearing removes the key rather than storing an empty string.
        if (title == null || title.isBlank()) {
            data.m_128473_(TITLE);
        } else {
            data.m_128359_(TITLE, title);
        }

        write(player, data);
    }

    /**
     * The title as it may be shown: section codes (&sect;) and control
     * characters stripped, whitespace collapsed, then cut to length.
     */
    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }

        StringBuilder out = new StringBuilder();

        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);

            // The section sign and the following character, its format code, are both dropped. For
            // example, "§cRed" becomes "Red".
            if (c == '\u00a7') {
                i++;
                continue;
            }

            if (!Character.isISOControl(c)) {
                out.append(c);
            }
        }

        // Runs of whitespace become one space. For example, "  a   b " becomes "a b".
        String text = out.toString().trim().replaceAll("\\s+", " ");
        // Trimming after the cut drops a trailing space, so the result can be shorter than
        // TITLE_LENGTH.
        return text.length() > TITLE_LENGTH ? text.substring(0, TITLE_LENGTH).trim() : text;
    }

    /** Evolutions earned: set origin upgrade bits plus unlocked Sukuna branches. */
    public static int evolutions(Player player) {
        int count = Integer.bitCount(OriginState.upgradeMask(player));

        // Each unlocked branch from 1 to 5 adds one.
        for (byte branch = 1; branch <= 5; branch++) {
            if (SukunaProgress.unlocked(player, branch)) {
                count++;
            }
        }

        return count;
    }

    /** Evolutions needed before a title may be chosen. */
    public static int titleRequirement() {
        return RpgConfig.num(RpgConfig.TITLE_EVOLUTIONS, 2);
    }

    public static boolean mayChooseTitle(Player player) {
        return evolutions(player) >= titleRequirement();
    }

    /** Renders ticks as minutes/seconds. */
    public static String formatTicks(long ticks) {
        // 20 ticks per second, remainder dropped. For example, 1530 ticks is 76 s, shown as "1m
        // 16s". Negative input shows "0s".
        long seconds = Math.max(0L, ticks / 20L);
        return seconds >= 60L ? (seconds / 60L) + "m " + (seconds % 60L) + "s" : seconds + "s";
    }
}
