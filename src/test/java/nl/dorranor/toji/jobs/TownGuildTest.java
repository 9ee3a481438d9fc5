package nl.dorranor.toji.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;

/**
 * The guild desk in a generated town (JOBS.md "Guild", SHR-03, RPG-07): one start of the console makes a new
 * forest world with room for a village (Console.ROOM), where a town grows around the spawn, and rebuilds its
 * guild hall; each job then runs in a copy of that rebuilt town. The blank templates hold no receptionist, so
 * the script summons her by the spawn; the rebuild lines the helpers up before the new hall, out of her reach,
 * so they walk back to her. Only the old jobs' test edits its copy's guild record, as an older mod saved it.
 */
class TownGuildTest {
    @TempDir
    static Path worlds;
    /** The town whose guild hall was rebuilt, and what its start printed. */
    private static Path rebuilt;
    private static List<String> rebuild;

    /** The receptionist, by the plaza of the town that grew around the spawn. */
    private static final String CLERK = "/summon tojisurvival:guild_clerk ~ ~ ~2";
    private static final String DESK = "interact @e[type=tojisurvival:guild_clerk,limit=1]";
    /** A resident summoned by the spawn before the rebuild, fetched back after it and then sent off. */
    private static final String RESIDENT = "@e[type=tojisurvival:jujutsu_sorcerer,limit=1]";

    @BeforeAll
    static void rebuiltTown() {
        Console.plainPlayer();
        rebuilt = worlds.resolve("rebuilt");
        List<String> forest = new ArrayList<>(Console.ROOM);
        forest.addAll(List.of("--biome", "forest"));
        rebuild = Console.plain(Console.start(forest, rebuilt, CLERK,
                "/summon tojisurvival:jujutsu_sorcerer ~ ~ ~-2", "interact " + RESIDENT, "screen", "escape",
                "/give @s minecraft:oak_log 20", "/give @s minecraft:cobblestone 64", "/give @s minecraft:glass 16", "tick 2",
                DESK, "tick 10", "screen", "click Continue", "tick 10", "click Continue", "tick 10", "click I'll help you", "tick 10",
                "click Deliver every", "tick 10", "/give @s minecraft:oak_log 12", "escape", DESK, "tick 10", "click Deliver every",
                "tick 30", "hud", "/data get entity @s Inventory", "escape", "tick 800", "/tp @s 0.5 1 0.5",
                "/tp " + RESIDENT + " ~ ~ ~-2", "interact " + RESIDENT, "click Trade", "escape", "/kill " + RESIDENT));
    }

    /** A copy of the rebuilt town. */
    private static Path copy(String name) throws IOException {
        return Console.copy(rebuilt, worlds.resolve(name));
    }

    /** Runs the lines in the world; the console's "> " prompts are left out. */
    private static List<String> in(Path world, String... lines) {
        return Console.plain(Console.start(world, lines));
    }

    private static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    void gld01_03_04_24_theDeskInANewTownGathersTheHallsMaterialsAndTheTownRebuildsIt() {
        List<String> out = rebuild;
        assertTrue(has(out, "[screen] opened ReceptionistScreen"), out::toString);
        assertTrue(has(out, "text \"REBUILD THE GUILD\""), "the hall lies in ruins: " + out);
        assertTrue(has(out, "text \"Continue\""), "her intro goes on: " + out);
        assertTrue(has(out, "[chat] +40 town XP"), "20 logs, two XP each: " + out);
        assertTrue(has(out, "[chat] +96 town XP · Town level 1!"), "48 of the 64 cobblestone: " + out);
        assertTrue(has(out, "Builders, to work!"), out::toString);
        assertTrue(has(out, "id:\"minecraft:cobblestone\",Count:16b"), "only the shortfall is taken: " + out);
        assertTrue(has(out, "text \"A few days later\""), "the cutscene veils the screen: " + out);
        assertTrue(has(out, "[chat] Guild Receptionist: The Adventurers Guild is open again!"), "the hall is placed: " + out);
        assertTrue(has(out, "[chat] +100 town XP for rebuilding the guild"), out::toString);
    }

    @Test
    void gld20_vil15_aResidentsTradeOpensOnceTheRebuildRaisedTheTownLevel() {
        List<String> out = rebuild, after = out.subList(out.indexOf("[chat] +96 town XP · Town level 1!"), out.size());
        assertTrue(Console.has(out.subList(0, out.size() - after.size()), "  text \"Trade · town level 1\"", "#FFA0A0A0"), "greyed out: " + out);
        assertTrue(has(after, "[screen] opened MerchantScreen"), out::toString);
    }

    @Test
    void gld05_10_aDailyRequestIsTakenPinnedHandedInAndPaid() throws IOException {
        List<String> out = in(copy("daily"), "/give @s minecraft:wheat 5", DESK, "tick 10", "click Bread for the Inn", "tick 5",
                "click Accept reques", "tick 10", "click Bread for the Inn", "tick 5", "click Hand in", "click Pin to HUD", "tick 5",
                "escape", "tick 25", "hud", "/give @s minecraft:wheat 60", DESK, "tick 10", "click Bread for the Inn", "tick 5",
                "click Hand in", "tick 5");
        assertTrue(has(out, "text \"Bread for the Inn\"") && has(out, "text \"5 / "), "the pinned card on the HUD: " + out);
        List<String> enough = out.subList(out.indexOf("[chat] Gave 60 [item.minecraft.wheat] to Dev"), out.size());
        assertFalse(has(out.subList(0, out.size() - enough.size()), " town XP"), "not handed in with 5: " + out);
        assertTrue(has(enough, "[chat] +") && has(enough, " town XP"), "handed in and paid once it was enough: " + out);
    }

    @Test
    void gld07_anOldSavesJobIsHandedIn() throws IOException {
        Path world = copy("old");
        OldWorld.edit(world.resolve("data/tojisurvival_guilds.dat"), tag -> {
            CompoundTag coal = new CompoundTag();
            coal.m_128379_("Active", true);
            tag.m_128469_("data").m_128437_("Towns", Tag.TAG_COMPOUND).m_128728_(0).m_128437_("Players", Tag.TAG_COMPOUND).m_128728_(0).m_128469_("Quests")
                    .m_128365_("coal", coal); // the old "Forge supplies" job, taken
        });
        List<String> out = in(world, "/give @s minecraft:coal 30", DESK, "tick 10", "click Forge supplies", "tick 5", "click Hand in", "tick 5");
        assertTrue(has(out, "[chat] Completed: Forge supplies"), out::toString);
    }

    @Test
    void gld19_20_elowensCottageRisesItsHerbIsPickedMiraSellsHerDailyPotionAndAResidentPreviewsHisTiers() throws IOException {
        Path world = copy("cottage");
        OldWorld.edit(world.resolve("data/tojisurvival_personal_quests.dat"), tag -> {
            CompoundTag towns = tag.m_128469_("data").m_128469_("Towns");
            CompoundTag town = towns.m_128469_(towns.m_128431_().iterator().next());
            town.m_128405_("WitchHome", 2); // Elowen moved to town, Mira her apprentice, as her trial's end saves it
            town.m_128379_("Apprentice", true);
        });
        // By the hall (origin -16 0 56, turned 180), whose blank template holds no barmaid: she is summoned at her spot.
        List<String> out = in(world, "/tp @s -33 1 46", "tick 200", "/time set 23990", "tick 210", "useon -53 1 48", "useon -53 1 48",
                "/summon tojisurvival:barmaid -33 1 48", "tick 2", "interact @e[type=tojisurvival:barmaid,limit=1]", "tick 40",
                "click Buy potions", "tick 10", "screen", "/give @s minecraft:emerald 4", "/give @s tojisurvival:swamp_herb 2",
                "click offer 1", "click shift slot 2", "escape", "/data get entity @s Inventory",
                "/summon tojisurvival:jujutsu_sorcerer -33 1 44 {UUID:[I;7,0,0,9]}", "tick 2", "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1]", "click Trade", "screen");
        assertTrue(has(out, "[chat] Smoke rises behind the guild: Elowen's cottage stands, with a herb garden by the gate."), out::toString);
        assertTrue(out.stream().filter(line -> line.contains("[actionbar] Swamp herb picked.")).count() == 1, "picked once: " + out);
        assertTrue(has(out, "item 3 tojisurvival:swamp_herb"), "the daily potion, for three herbs: " + out);
        // The herb she picked and two more, with four emeralds, buy it.
        String inventory = out.stream().filter(line -> line.contains("Dev has the following entity data")).findFirst().orElse("");
        assertTrue(inventory.contains("minecraft:potion") && !inventory.contains("emerald") && !inventory.contains("swamp_herb"), "bought: " + inventory);
        // This resident's draw of the second tier, shown as a preview in a level 1 town.
        assertTrue(has(out, "item 8 minecraft:gunpowder") && has(out, "item 2 minecraft:phantom_membrane"), "his tier-2 offers: " + out);
    }

    @Test
    void gld08_inTheRaidDefenseTheHallsStaffGoOutAsFighters() throws IOException {
        Path world = copy("raid");
        String[] player = new String[1];
        OldWorld.edit(world.resolve("data/tojisurvival_guilds.dat"), tag -> player[0] = tag.m_128469_("data").m_128437_("Towns", Tag.TAG_COMPOUND)
                .m_128728_(0).m_128437_("Players", Tag.TAG_COMPOUND).m_128728_(0).m_128342_("Player").toString());
        OldWorld.edit(world.resolve("data/tojisurvival_personal_quests.dat"), tag -> {
            CompoundTag data = tag.m_128469_("data"), ayame = new CompoundTag(), town = new CompoundTag();
            ayame.m_128405_("Inn", 6); // Ayame's chain done, as its end saves it
            town.m_128365_(player[0], ayame);
            data.m_128469_("Players").m_128365_(data.m_128469_("Towns").m_128431_().iterator().next(), town);
        });
        // The blank hall holds no staff: they are summoned at their spots (hall origin -16 0 56, turned 180).
        List<String> out = in(world, DESK, "tick 10", "click Raid defense", "tick 5", "click Accept reques", "tick 10", "escape",
                "/summon tojisurvival:innkeeper -35 1 48", "/summon tojisurvival:barmaid -33 1 48", "/time set 24500", "tick 10", "hud",
                "tick 600", "tick 600", "/data get entity @e[type=tojisurvival:staff_fighter,limit=1] Pos");
        assertTrue(has(out, "[chat] Raid defense scheduled one day ahead."), out::toString);
        assertTrue(has(out, "[chat] The guild bell rings!") && has(out, "[chat] The scheduled town raid has begun!"), out::toString);
        assertTrue(has(out, "text \"The warband arrives in  0:30\""), "the reopened world's client clock reads the time left: " + out);
        assertTrue(has(out, "[chat] Ayame has the following entity data: ["), "the innkeeper fights: " + out);
    }

    @Test
    void gld09_rpg07_theQuestLogKeepsTheRebuildAndOpensTheCharacterSheet() throws IOException {
        Path world = copy("sheet");
        // The server's owner lets titles be chosen without evolutions.
        Path config = world.resolve("serverconfig/tojisurvival-rpg-server.toml");
        Files.writeString(config, Files.readString(config).replace("evolutionsForTitle = 2", "evolutionsForTitle = 0"));
        List<String> out = in(world, "/mytitle set   Curse   Hunter", DESK, "tick 10", "escape", "key hotbar.1", "use", "click Completed",
                "screen", "click Sheet", "screen", "click Clear", "screen");
        assertTrue(has(out, "[chat] Your quest log is linked to this town"), out::toString);
        assertTrue(has(out, "[screen] opened QuestLogScreen"), out::toString);
        assertTrue(has(out, "text \"Rebuild the Adventurers Guild\""), "the log's history: " + out);
        assertTrue(has(out, "PLAY_TO_SERVER SheetRequest") && has(out, "[screen] opened CharacterSheetScreen"), out::toString);
        assertTrue(has(out, "text \"Quests completed\""), out::toString);
        assertTrue(has(out, "text \"Curse Hunter\""), "the title, tidied: " + out);
        assertTrue(has(out, "PLAY_TO_SERVER SetTitle") && has(out, "text \"Not chosen yet\""), "cleared: " + out);
    }

    @Test
    void gld06_shr03_atLevelThreeTheRelicsShrineIsFoundAndNoLegendIsOffered() throws IOException {
        List<String> out = in(copy("relic"), "/gamemode creative", DESK, "tick 10", "click Creative: nex", "tick 10",
                "click Creative: nex", "tick 10", "click Legendary Quests", "tick 5", "screen",
                "click Quests", "tick 5", "click A Cursed Relic", "tick 5", "click Accept reques", "tick 100");
        assertTrue(has(out, "[chat] +600 town XP · Town level 3!"), out::toString);
        assertTrue(has(out, "Legendary contracts unlock at town level 3"), "no Cataclysm, no contract: " + out);
        assertTrue(has(out, "[chat] A Cursed Relic accepted."), out::toString);
        assertTrue(has(out, "[chat] Cursed shrine found: "), "the forest has a shrine: " + out);
    }
}
