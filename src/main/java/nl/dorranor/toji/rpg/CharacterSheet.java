/*
 * Assembles a player's character sheet as one CompoundTag and serves the /mytitle command. build
 * writes the header fields, then a GlobalRows list of player-wide rows and a TownRows list for the
 * home town. Each row is made by row as a small tag with label L, value V and an optional T flag.
 * The town rows depend on town, which resolves the dimension and the town record and gives null on
 * any runtime error; TownRows is then left empty and TownName reads "Unknown town".
 * registerCommand sends both the set and clear branches through applyTitle, so the evolution check
 * lives in one place.
 */
package nl.dorranor.toji.rpg;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerRegistry;
import nl.dorranor.toji.progression.BindingVows;
import nl.dorranor.toji.progression.SkillProgression;
import nl.dorranor.toji.progression.SukunaProgress;

/** Builds the character sheet rows and handles the personal title command. */
public final class CharacterSheet {
    private CharacterSheet() {}

    /**
     * Every figure is read afresh from RpgStats, OriginState, the progression classes and
     * GuildData on each call; nothing is cached here. A null homeDimension is stored as an empty
     * string, and in town it means the player's current level.
     */
    public static CompoundTag build(ServerPlayer player, long homeTown, String homeDimension) {
        CompoundTag sheet = new CompoundTag();
        sheet.m_128359_("Player", player.m_36316_().getName());
        sheet.m_128356_("TownId", homeTown);
        sheet.m_128359_("Dimension", homeDimension == null ? "" : homeDimension);

        CompoundTag stats = RpgStats.read(player);
        String title = stats.m_128461_("Title");
        sheet.m_128359_("Title", title);
        int evolutions = RpgStats.evolutions(player);
        sheet.m_128405_("Evolutions", evolutions);
        sheet.m_128405_("TitleNeed", RpgStats.titleRequirement());
        // TitleNeed and TitleOpen let the reader tell a locked title from one not yet chosen
        // without working out the rule itself.
        sheet.m_128379_("TitleOpen", RpgStats.mayChooseTitle(player));

        ListTag global = new ListTag();
        byte origin = OriginState.origin(player);
        // Only a valid origin yields a definition. The row then carries the definition's nameKey
        // with the T flag set, while the fallback text is written without the flag.
        PowerRegistry.Definition def = PowerRegistry.valid(origin) ? PowerRegistry.get(origin) : null;
        row(global, "Power", def == null
                ? "No power chosen" : def.nameKey(), def != null);
        row(global, "Evolutions", evolutionText(player, evolutions), false);
        // There are three cases. A stored title is shown as is. With no title, the text depends on
        // whether the evolution requirement is already met; with a requirement of 2 a locked
        // player sees "Unlocks after evolution 2".
        row(global, "Title", title.isEmpty() ? (RpgStats.mayChooseTitle(player)
                ? "Not chosen yet" : "Unlocks after evolution " + RpgStats.titleRequirement())
                : title, false);
        // Attribute values go through fmt, so 20.0 health shows as "20".
        row(global, "Max health", fmt(player.m_21233_()), false);
        row(global, "Attack damage", fmt(player.m_21133_(Attributes.f_22281_)), false);
        row(global, "Armor", fmt(player.m_21133_(Attributes.f_22284_)), false);
        row(global, "Skill points", Integer.toString(SkillProgression.points(player)), false);
        row(global, "Binding vows", Integer.toString(BindingVows.count(player)), false);
        row(global, "Unique bosses", Integer.toString(SkillProgression.uniqueBosses(player)), false);
        row(global, "Bosses defeated", Integer.toString(stats.m_128451_("BossKills")), false);
        // The key's presence, not its value, decides this row. Without a recorded fastest kill it
        // shows "-"; with one it shows the formatted time followed by the stored boss name in
        // brackets.
        row(global, "Fastest boss kill", stats.m_128441_("FastestBossTicks")
                ? RpgStats.formatTicks(stats.m_128454_("FastestBossTicks"))
                + " (" + stats.m_128461_("FastestBossName") + ")" : "-", false);
        row(global, "Curses exorcised", Integer.toString(stats.m_128451_("Exorcisms")), false);
        row(global, "Duels won / lost", stats.m_128451_("DuelWins") + " / "
                + stats.m_128451_("DuelLosses"), false);
        sheet.m_128365_("GlobalRows", global);

        ListTag town = new ListTag();
        GuildData.Town record = town(player, homeTown, homeDimension);
        if (record != null) {
            sheet.m_128359_("TownName", record.name());
            GuildData.ResidentPlayer resident = record.players.get(player.m_20148_());
            // A player with no resident entry still gets town rows, computed from 0 XP and 0
            // quests.
            int xp = resident == null ? 0 : resident.xp;
            row(town, "Town level", Integer.toString(GuildData.level(xp)), false);
            row(town, "Town XP", Integer.toString(xp), false);
            int quests = 0;
            int active = 0;
            if (resident != null) {
                for (GuildData.Quest quest : resident.quests.values()) {
                    // Each quest adds its completion count, with negative counts treated as 0.
                    // Active quests are counted separately, whether or not they were ever
                    // completed.
                    quests += Math.max(0, quest.completed);
                    if (quest.active) {
                        active++;
                    }
                }
            }
            row(town, "Quests completed", Integer.toString(quests), false);
            row(town, "Quests active", Integer.toString(active), false);
            // raidKills and guildHelpers are keyed by player UUID, and a missing entry reads as 0.
            row(town, "Raid kills", Integer.toString(
                    record.raidKills.getOrDefault(player.m_20148_(), 0)), false);
            row(town, "Guild deliveries", Integer.toString(
                    record.guildHelpers.getOrDefault(player.m_20148_(), 0)), false);
            // Per-town stats come from RpgStats.town for this town id and are kept apart from the
            // player-wide stats used in the global rows.
            CompoundTag townStats = RpgStats.town(player, homeTown);
            row(town, "Curses exorcised here",
                    Integer.toString(townStats.m_128451_("Exorcisms")), false);
            row(town, "Duels won here",
                    Integer.toString(townStats.m_128451_("DuelWins")), false);
        } else {
            sheet.m_128359_("TownName", "Unknown town");
        }
        sheet.m_128365_("TownRows", town);
        return sheet;
    }

    /**
     * Resolves the level named by dimension through the player's server, then asks that level's
     * GuildData for townId. A null level gives null before GuildData is touched.
     */
    private static GuildData.Town town(ServerPlayer player, long townId, String dimension) {
        try {
            // With no dimension id the player's current level is used. Any runtime error during
            // the lookup gives null, and the sheet then shows "Unknown town".
            ResourceLocation id = dimension == null || dimension.isEmpty() ? null : ResourceLocation.m_135820_(dimension);
            ServerLevel level = id == null ? player.m_284548_()
                    : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            return level == null ? null : GuildData.get(level).town(townId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Builds the evolutions value from three parts: the count, the number of set bits in the
     * origin upgrade mask, and the names of unlocked branches 1 to 5 joined by commas. With
     * evolutions 3, a mask of 0b101 and branches 1 and 4 unlocked, the result is "3 (2 boss
     * upgrades) - " followed by the two branch names. One set bit keeps the word singular, and
     * with no bits and no branches only "3" remains.
     */
    private static String evolutionText(ServerPlayer player, int evolutions) {
        StringBuilder branches = new StringBuilder();
        for (byte branch = 1; branch <= 5; branch++) {
            if (SukunaProgress.unlocked(player, branch)) {
                branches.append(branches.length() == 0 ? "" : ", ")
                        .append(SukunaProgress.name(branch));
            }
        }
        int upgrades = Integer.bitCount(OriginState.upgradeMask(player));
        String base = evolutions + (upgrades > 0
                ? " (" + upgrades + " boss upgrade" + (upgrades == 1 ? "" : "s") + ")" : "");
        return branches.length() == 0 ? base : base + " - " + branches;
    }

    /**
     * A null value becomes an empty string, so every row has a V entry. The T key is written only
     * when true; an absent T reads as false from a CompoundTag.
     */
    private static void row(ListTag rows, String label, String value, boolean translatable) {
        CompoundTag row = new CompoundTag();
        row.m_128359_("L", label);
        row.m_128359_("V", value == null ? "" : value);
        if (translatable) {
            row.m_128379_("T", true);
        }
        rows.add(row);
    }

    /**
     * Values within 0.05 of a whole number print as that integer and others with one decimal, so
     * 19.96 gives "20" and 7.4 gives "7.4". Locale.ROOT keeps the decimal separator a dot whatever
     * the server locale.
     */
    private static String fmt(double value) {
        return Math.abs(value - Math.rint(value)) < 0.05
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /** Sets or clears the player's title; a title requires the configured evolution count. */
    public static void applyTitle(ServerPlayer player, String requested) {
        // Cleaning comes first, so input that cleans down to nothing clears the title even for a
        // player who has not met the requirement.
        String title = RpgStats.clean(requested);
        if (title.isEmpty()) {
            RpgStats.setTitle(player, "");
            player.m_213846_(Component.m_237113_("Your title has been cleared."));
            return;
        }
        if (!RpgStats.mayChooseTitle(player)) {
            player.m_213846_(Component.m_237113_("You can choose a title after evolution "
                    + RpgStats.titleRequirement() + ". Evolutions so far: "
                    + RpgStats.evolutions(player) + "."));
            return;
        }
        RpgStats.setTitle(player, title);
        player.m_213846_(Component.m_237113_(
                "Your title is now “" + title + "”. Duel opponents will see it."));
    }

    public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // There are three forms: "mytitle set <title>", "mytitle clear", and bare "mytitle", which
        // only reports the current title and the evolution progress. greedyString takes the rest
        // of the input, spaces included, as the title.
        dispatcher.register(Commands.m_82127_("mytitle")
                .then(Commands.m_82127_("set").then(Commands.m_82129_("title",
                                StringArgumentType.greedyString())
                        .executes(ctx -> {
                            applyTitle(ctx.getSource().m_81375_(),
                                    StringArgumentType.getString(ctx, "title"));
                            return 1;
                        })))
                .then(Commands.m_82127_("clear").executes(ctx -> {
                    applyTitle(ctx.getSource().m_81375_(), "");
                    return 1;
                }))
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    String title = RpgStats.title(player);
                    player.m_213846_(Component.m_237113_(title.isEmpty()
                            ? "You have no title. Evolutions: " + RpgStats.evolutions(player)
                            + "/" + RpgStats.titleRequirement() + ". Use /mytitle set <title>."
                            : "Your title: “" + title + "”"));
                    return 1;
                }));
    }
}
