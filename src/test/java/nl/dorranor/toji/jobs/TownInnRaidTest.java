/*
 * Checks a generated town's inn, quests and raids by running scripted console lines against a
 * world and searching the printed lines for expected chat, screen and data output. A one-time
 * setup makes an older town and keeps its guild record's town tag, which inn() uses to turn
 * template spots into world coordinates for teleports, summons and setblocks. Most tests run in
 * their own copy of that town, optionally marked restored. Some start the same world several
 * times, carrying coordinates parsed from one run's chat into the next. The raid and swamp tests
 * build fresh worlds, and a few read saved NBT files directly.
 */
package nl.dorranor.toji.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The inn, town life and raids of a generated town (JOBS.md "Guild", "Raids", "School"), each job
 * one start of the console in a new world with room (Console.ROOM), where a Jujutsu Society grows
 * around the spawn. Its templates are blank: they hold no receptionist (summoned here by the plaza)
 * and no blocks (the restored inn is air). The inn's jobs run in an older town, whose guild record
 * has no hall, so that its desk offers the inn at once; past GLD-14 its inn stands restored as an
 * older mod saved it, and the guest room's floor, which the blank inn lacks, is put down by the player.
 */
class TownInnRaidTest {
    /**
     * Static, so every test shares one temp directory and the world built once in olderTown() is
     * still there when each test copies it.
     */
    @TempDir
    static Path worlds;
    /** An older town: grown around the spawn, its desk visited once, its record as an older mod saved it. */
    private static Path oldTown;
    /** Its guild record's town. */
    private static CompoundTag town;

    /**
     * Console lines that open a character's menu; limit=1 makes each target a single entity even
     * when several are loaded.
     */
    private static final String DESK = "interact @e[type=tojisurvival:guild_clerk,limit=1]";
    private static final String AYAME = "interact @e[type=tojisurvival:innkeeper,limit=1]";

    /**
     * Runs once before all tests; oldTown and town must be set here, since copy() and inn() read
     * them.
     */
    @BeforeAll
    static void olderTown() {
        Console.plainPlayer();
        oldTown = worlds.resolve("old");
        // Summons a receptionist by the plaza and visits her desk once; the printed output is not
        // needed, only the world it leaves on disk.
        Console.start(Console.ROOM, oldTown, "/summon tojisurvival:guild_clerk 0.5 1 2.5", "tick 2", DESK);
        OldWorld.edit(oldTown.resolve("data/tojisurvival_guilds.dat"), tag -> {
            // Kept in a static field so inn() can use this town's InnRotation and InnOrigin;
            // copies only gain InnRepaired, so these values hold for every copy.
            town = tag.m_128469_("data").m_128437_("Towns", Tag.TAG_COMPOUND).m_128728_(0);
            town.m_128473_("GuildOrigin");
        });
    }

    /** A copy of the older town; with its inn restored, as a mod whose inn template was there saved it. */
    private static Path copy(String name, boolean innRestored) throws IOException {
        // Each test works on its own copy, so its edits and the time it passes never reach oldTown
        // or the other tests.
        Path world = Console.copy(oldTown, worlds.resolve(name));
        // Only the copy's saved record is changed; the static town tag read during setup stays as
        // it was.
        if (innRestored) OldWorld.edit(world.resolve("data/tojisurvival_guilds.dat"),
                tag -> tag.m_128469_("data").m_128437_("Towns", Tag.TAG_COMPOUND).m_128728_(0).m_128379_("InnRepaired", true));
        return world;
    }

    /** Where a spot of the inn's template lies in the older town (InnLife.local): "x y z". */
    private static String inn(int x, int y, int z) {
        return inn(town, x, y, z);
    }

    /**
     * Turns the template-local spot by the record's InnRotation through the placement settings,
     * then moves it by InnOrigin, read as a packed long; the swamp test passes its own town here
     * because its inn lies elsewhere.
     */
    private static String inn(CompoundTag town, int x, int y, int z) {
        BlockPos at = StructureTemplate.m_74563_(new StructurePlaceSettings().m_74379_(Rotation.valueOf(town.m_128461_("InnRotation"))),
                new BlockPos(x, y, z)).m_121955_(BlockPos.m_122022_(town.m_128454_("InnOrigin")));
        // Joined with single spaces so the result can be put straight after "/tp @s ", "/summon
        // <type> " or "/setblock ".
        return at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
    }

    /**
     * True if any printed line contains the part, anywhere in the line and in any of the runs
     * joined into the list.
     */
    private static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(line -> line.contains(part));
    }

    /**
     * Counts lines rather than testing for one, for messages that must appear an exact number of
     * times.
     */
    private static long count(List<String> out, String part) {
        return out.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    void gld14_theOldInnsRepairIsCancelledByWalkingOffAndThenRestoresIt() throws IOException {
        // The first request is followed by a teleport 300 blocks away, which cancels it; back at
        // the spawn the second request goes through, so "Preparing" is printed twice.
        List<String> out = Console.plain(Console.start(copy("restore", false), DESK, "tick 10", "click Restore the i", "/tp @s 300 1 300", "tick 5",
                "/tp @s 0.5 1 0.5", DESK, "tick 10", "click Restore the i", "tick 60", "escape", "tick 40",
                "/data get entity @e[type=tojisurvival:innkeeper,limit=1] Pos"));
        assertEquals(2, count(out, "[chat] Preparing the inn's repair."), out::toString);
        assertTrue(has(out, "[chat] Inn repair cancelled. Ask the receptionist again when you are near."), out::toString);
        assertTrue(has(out, "[chat] +50 town XP") && has(out, "[chat] The Lantern Inn is restored!"), "its chunks were loaded and the inn placed: " + out);
        assertTrue(has(out, "has the following entity data: ["), "the restored inn is staffed: " + out);
    }

    /** Rests with Ayame until the morning: the sleep screen sends its ready 1.2 s of the wall clock after it opens. */
    private static final String[] REST = {AYAME, "tick 40", "click Rest / Sleep", "tick 20", "click Morning", "key girl_shout 26", "screen", "tick 5"};

    /**
     * Joins the arrays in order into one script, e.g. {"a"}, {"b","c"} gives {"a","b","c"}, so
     * shared scripts such as REST and wave() can sit between other lines.
     */
    private static String[] lines(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    @Test
    void gld15_18_22_08_ayamesCatCaravanAndWarbandThenTheDesksRaidDefense() throws IOException {
        // A copy with the inn restored, so Ayame is there to give her requests.
        Path world = copy("ayame", true);
        String cat = "interact @e[type=minecraft:cat,limit=1]";
        // Eight interactions with the cat while holding cod in the first hotbar slot tame it
        // before it is handed over; the one after her second menu is the petting that prints
        // Mochi's line.
        List<String> out = Console.plain(Console.start(world, "tick 200", "/tp @s " + inn(20, 1, 17), AYAME, "tick 40", "click A Cat for the Inn", "tick 5",
                "click I'll help", "tick 10", "escape", "/summon minecraft:cat " + inn(20, 1, 15), "/give @s minecraft:cod 12", "key hotbar.1",
                cat, cat, cat, cat, cat, cat, cat, cat, AYAME, "tick 40", "click A Cat for the Inn", "tick 5", "click Hand over the", "tick 40",
                "escape", cat, AYAME, "tick 40", "click Stolen Supplies", "tick 5", "click I'll help", "tick 60", "screen", "/data get entity @s Inventory"));
        assertTrue(has(out, "[chat] +150 town XP"), "the tamed cat handed over: " + out);
        assertTrue(has(out, "[actionbar] Mochi devours the fish and purrs loudly. You feel at home."), "the guild cat petted: " + out);
        assertTrue(has(out, "id:\"minecraft:golden_apple\",Count:1b") && has(out, "id:\"minecraft:cooked_salmon\",Count:8b"), "her rewards: " + out);
        // out is assigned again below, so the lambdas need this unchanging alias of the first
        // run's lines.
        List<String> first = out;
        // Turns the caravan's chat line into a teleport target, e.g. "⌖ Ambushed caravan: -120, 45
        // ..." gives "-120 1 45"; a space must follow the second number, and with no such line the
        // test fails showing the first run.
        String caravan = first.stream().filter(line -> line.contains("⌖ Ambushed caravan: ")).findFirst().orElseThrow(() -> new AssertionError(first))
                .replaceFirst(".*Ambushed caravan: (-?\\d+), (-?\\d+) .*", "$1 1 $2");

        // A second start of the same world: the caravan is freed, the guest room floor is laid,
        // four waves are beaten, then the desk's raid defense is asked for twice, with a rest at
        // the inn in between.
        out = Console.plain(Console.start(world, lines(new String[] {"/tp @s " + caravan, "tick 60", "/kill @e[type=tojisurvival:curse_user]",
                "interact @e[type=tojisurvival:wandering_merchant,limit=1]", "tick 40", "click Come to the g", "tick 5",
                "/tp @s " + inn(20, 1, 17), "/setblock " + inn(6, 5, 6) + " minecraft:stone", AYAME, "tick 40", "click Stolen Supplies", "tick 5",
                "click Report back", "tick 40", "click The Pillager Threat", "tick 5", "click I'll help", "tick 100", "hud",
                "tick 300", "tick 300"},
                wave("curse_user"), wave("curse_user"), wave("curse_user"), wave("arch_curse_user"), new String[] {"tick 100",
                AYAME, "tick 40", "click Report back", "tick 40", "escape", // the request stays open in her menu
                "/tp @s 15 1 55", "interact @e[type=tojisurvival:wandering_merchant,limit=1]", "tick 5", "screen", "escape",
                "/tp @s 0.5 1 0.5", DESK, "tick 10", "click Raid defense", "tick 5", "click Accept reques", "tick 10", "escape",
                "/tp @s " + inn(20, 1, 17)}, REST, new String[] {"/tp @s 0.5 1 0.5", DESK, "tick 10", "click Raid defense", "tick 5", "click Accept reques", "tick 10", "escape", "tick 40",
                "/data get entity @s Inventory", "/tp @s " + inn(5, 1, 4), "/data get entity @e[type=minecraft:item,limit=1,sort=nearest] Item"})));
        assertTrue(has(out, "[chat] You found the ambushed caravan!") && has(out, "[chat] The caravan is free! Tell Ayame the road is safe."), out::toString);
        assertTrue(has(out, "[chat] +260 town XP"), "the road is safe: " + out);
        assertTrue(has(out, "[chat] The guild bell rings!") && has(out, "text \"The warband arrives in"), "the countdown overlay: " + out);
        assertTrue(has(out, "[chat] The scheduled town raid has begun!") && has(out, "Title[Arch Curse User]"), out::toString);
        assertTrue(has(out, "[chat] Raid defense complete: ") && has(out, "[chat] +420 town XP"), "the warband driven off and reported: " + out);
        // Matches an item id anywhere in the output, such as the player's inventory printed near
        // the end of the script.
        assertTrue(has(out, "id:\"minecraft:gunpowder\""), "its third reward: " + out);
        // The last command prints the item entity nearest the guest room spot; any one of these
        // ids counts as the cat's gift.
        assertTrue(out.stream().anyMatch(line -> line.matches(".*entity data: \\{id:\"minecraft:(string|feather|rabbit_hide|cod|chicken|rabbit_foot|phantom_membrane)\".*")),
                "the cat's morning gift on the guest bed: " + out);
        assertTrue(has(out, "[chat] Bertle has set up shop in front of the guild."), out::toString);
        assertTrue(has(out, "text \"Trade\"") && !has(out, "text \"Your travels?\""), "his expedition needs Cataclysm: " + out);
        // The first desk request, before the rest, is refused as the day's raid defense is already
        // used.
        assertTrue(has(out, "[chat] A new raid defense is available next world day."), "one a day: " + out);
        assertTrue(has(out, "[chat] Raid defense scheduled one day ahead."), "after a night at the inn: " + out);
    }

    /** A raid wave: the player strikes one raider of the kind (so the kill is theirs), then they all fall. */
    private static String[] wave(String kind) {
        // Attacking one raider first gives the player the kill; curse users are killed in every
        // wave, so in the arch curse user's wave its escort falls too, and for curse_user the
        // second kill has nothing left to kill.
        return new String[] {"attack @e[type=tojisurvival:" + kind + ",limit=1,sort=nearest]", "/kill @e[type=tojisurvival:curse_user]",
                "/kill @e[type=tojisurvival:" + kind + "]", "tick 40"};
    }

    @Test
    void gld16_18_mirasTonicHealsAntaresHerPartyIsSuppliedAndAPlainsWorldHasNoSwampForTheWitch() throws IOException {
        // Restored copy, so Mira is at her place in the inn.
        Path world = copy("mira", true);
        String mira = "interact @e[type=tojisurvival:barmaid,limit=1]";
        List<String> out = Console.plain(Console.start(world, "tick 200", "/tp @s " + inn(10, 1, 5), mira, "tick 40", "click A Sick Horse", "tick 10",
                "click Leave it to m", "tick 100"));
        List<String> first = out;
        // Parses "... temple near X, Z!" into "X 1 Z" as the teleport target for the second start;
        // the "!" must follow the second number.
        String temple = first.stream().filter(line -> line.contains("live at the Meidenlife temple near ")).findFirst()
                .orElseThrow(() -> new AssertionError(first)).replaceFirst(".*temple near (-?\\d+), (-?\\d+)!.*", "$1 1 $2");
        // The blank temple has no terrace for its healers' posts, so a healer is summoned there.
        out = Console.plain(Console.start(world, "/tp @s " + temple, "/summon tojisurvival:horserer_healer ~ ~ ~2", "tick 2",
                "interact @e[type=tojisurvival:horserer_healer,limit=1]", "tick 10", "click Talk", "tick 10", "escape",
                "/tp @s " + inn(10, 1, 5), mira, "tick 40", "click A Sick Horse", "tick 5", "click Give the toni", "tick 100", "click Back", "tick 5",
                "click Call Antares", "tick 40", "escape", "/data get entity @e[type=minecraft:horse,limit=1] CustomName",
                "/give @s minecraft:redstone 16", "/give @s minecraft:glowstone_dust 16", "/give @s minecraft:nether_wart 12", "/give @s minecraft:glass_bottle 16",
                mira, "tick 40", "click Party Supplies", "tick 5", "click Leave it to m", "tick 40", "click Hand over the", "tick 40",
                "click The Wise Witch", "tick 5", "click Leave it to m", "tick 100", "/data get entity @s Inventory"));
        assertTrue(has(out, "[chat] You received a Horse Tonic."), out::toString);
        assertTrue(has(out, "[chat] +150 town XP"), "the tonic given: " + out);
        assertTrue(has(out, "[chat] Antares has the following entity data: \"Antares\""), "the healed horse, called: " + out);
        assertTrue(has(out, "[chat] +260 town XP"), "the party supplied: " + out);
        assertTrue(!has(out, "minecraft:glowstone_dust") && !has(out, "minecraft:nether_wart"), "taken: " + out);
        assertTrue(has(out, "[chat] Mira: Nobody has seen a swamp around here... Ask me to search again later?"), "a world of plains: " + out);
    }

    @Test
    void gld16_17_inASwampTheWitchsHutRisesHerTrialIsWonAndSheMovesToTownAsMirasTeacher() {
        // A swamp world, where no town grows: the town is placed, its record made an older one with
        // its inn restored, and Mira's first two requests done.
        Path world = worlds.resolve("swamp");
        // ROOM is copied into a new list so the biome options can be added without changing it.
        List<String> options = new java.util.ArrayList<>(Console.ROOM);
        options.addAll(List.of("--biome", "swamp"));
        // A swamp world grows no town, so the structure is placed by command and the desk visited
        // once to make the guild record.
        Console.start(options, world, "/place structure tojisurvival:jujutsu_society", "/summon tojisurvival:guild_clerk 0.5 1 2.5", "tick 2", DESK);
        // A one-element array lets the edit lambda hand out the town tag, as a local variable it
        // writes to must not be reassigned.
        CompoundTag[] swampTown = new CompoundTag[1];
        OldWorld.edit(world.resolve("data/tojisurvival_guilds.dat"), tag -> {
            swampTown[0] = tag.m_128469_("data").m_128437_("Towns", Tag.TAG_COMPOUND).m_128728_(0);
            swampTown[0].m_128473_("GuildOrigin");
            swampTown[0].m_128379_("InnRepaired", true);
        });
        // The personal quests file is written from scratch here, nesting data, then Players, then
        // a key made from the town's Center, then the player's UUID, then Bar set to 4 for Mira's
        // two earlier requests.
        CompoundTag mira = new CompoundTag();
        mira.m_128405_("Bar", 4);
        CompoundTag players = new CompoundTag();
        players.m_128365_(swampTown[0].m_128437_("Players", Tag.TAG_COMPOUND).m_128728_(0).m_128342_("Player").toString(), mira);
        CompoundTag towns = new CompoundTag();
        towns.m_128365_(Long.toString(swampTown[0].m_128454_("Center")), players);
        CompoundTag data = new CompoundTag();
        data.m_128365_("Players", towns);
        CompoundTag saved = new CompoundTag();
        saved.m_128365_("data", data);
        net.minecraft.nbt.NbtIo.write(saved, world.resolve("data/tojisurvival_personal_quests.dat"));

        // Uses the two-argument inn(), as the static town belongs to the older town and not to
        // this placed one.
        String bar = "/tp @s " + inn(swampTown[0], 10, 1, 5), witch = "interact @e[type=tojisurvival:wise_witch,limit=1]";
        // Keeps the x and z of the saved Center and puts the player at y 1.
        String center = BlockPos.m_122022_(swampTown[0].m_128454_("Center")).m_123341_() + " 1 " + BlockPos.m_122022_(swampTown[0].m_128454_("Center")).m_123343_();
        // Two instant damage effects, at amplifier 3 and then 6, bring the witch down for her
        // trial; the later ticks let her hut appear and her move to town finish.
        List<String> out = Console.plain(Console.start(world, "tick 200", bar, "interact @e[type=tojisurvival:barmaid,limit=1]", "tick 40",
                "click The Wise Witch", "tick 5", "click Leave it to m", "tick 100", "/tp @s " + center, "tick 60", witch, "tick 40",
                "click Mira wants to", "tick 40", "click I'm ready for", "tick 40",
                "/effect give @e[type=tojisurvival:wise_witch] minecraft:instant_damage 1 3", "tick 20",
                "/effect give @e[type=tojisurvival:wise_witch] minecraft:instant_damage 1 6", "tick 100", witch, "tick 40", "click See you in to",
                "tick 200", "/data get entity @e[type=tojisurvival:elowen,limit=1] Pos", bar, "interact @e[type=tojisurvival:barmaid,limit=1]",
                "tick 40", "click The Wise Witch", "tick 5", "click Share the goo", "tick 40"));
        assertTrue(has(out, "[chat] Mira: The rumours point to the swamp near "), out::toString);
        assertTrue(has(out, "[chat] A crooked hut on stilts rises above the swamp.") && has(out, "[chat] You found the witch's hut."), out::toString);
        assertTrue(has(out, "Title[Elowen's Trial]") && has(out, "[chat] Trial passed! Talk to Elowen once more before you leave."), out::toString);
        assertTrue(has(out, "[chat] Elowen vanishes in a puff of smoke."), out::toString);
        assertTrue(has(out, "[chat] Elowen has the following entity data: "), "she lives in town now: " + out);
        assertTrue(has(out, "[chat] +450 town XP"), "Mira's good news: " + out);
    }

    @Test
    void raid01_04_05_sch05_badOmenInTheTownBringsWavesTheSorcerersFightKaedesBarrierAndTheArchCurseUser() {
        String users = "/kill @e[type=tojisurvival:curse_user]", pos = "/data get entity @e[type=tojisurvival:curse_user,limit=1] Pos";
        Path world = worlds.resolve("raid");
        // Wrapped in an ArrayList so the later runs' output can be appended and every assertion
        // sees all three starts.
        List<String> out = new ArrayList<>(Console.plain(Console.start(Console.ROOM, world, "tick 40", "/effect give @s minecraft:bad_omen 600 4", "tick 40",
                "/data get entity @s ActiveEffects", "tick 100", "/data get entity @e[type=tojisurvival:curse_user,limit=1] Health")));
        // Left with wave one standing and reopened: wave two waits for it (its two casters killed, not four).
        out.addAll(Console.plain(Console.start(world, "tick 10", users, "tick 40", "/tp @s 3000.5 1 0.5", users, "tick 100", pos)));
        // Only two curse users are loaded when wave one is killed after the reopen; a count of
        // four would mean wave two had also come.
        assertTrue(has(out, "[chat] Killed 2 entities") && !has(out, "[chat] Killed 4 entities"), "the loaded wave one holds wave two back: " + out);
        // With the player 3000 blocks away no curse user is found, so the last chat line is the
        // failed data query and no crash was printed.
        assertTrue(lastChat(out).contains("No entity was found") && !has(out, "[crash]"), "with the player gone the raid waits: " + out);
        // Reopened, the player back in town: waves three and four, and the raid's end is saved.
        out.addAll(Console.plain(Console.start(world, "/tp @s 0.5 1 0.5", "tick 40", users, "tick 100",
                "/tp @s @e[type=tojisurvival:arch_curse_user,limit=1]", "tick 10", "hud", users, // its bar once it sees the player
                "/kill @e[type=tojisurvival:arch_curse_user]", "tick 60", pos)));
        // Reads the saved raid from the world's raids.dat after the third run, to check the
        // finished state rather than the chat.
        CompoundTag raid = net.minecraft.nbt.NbtIo.read(world.resolve("data/raids.dat")).m_128469_("data").m_128437_("Raids", Tag.TAG_COMPOUND).m_128728_(0);
        // Status and group count joined in one string so one assertion shows both; four groups
        // match the four waves.
        assertEquals("VICTORY 4", raid.m_128461_("Status") + " " + raid.m_128451_("GroupsSpawned"), raid::toString);
        assertTrue(has(out, "[chat] Found no elements matching ActiveEffects"), "the omen is taken: " + out);
        assertTrue(has(out, "[chat] Kaede: \"Barrier up. Nothing cursed crosses it while I stand here.\""), "the school's barrier: " + out);
        assertTrue(has(out, "[chat] entity.tojisurvival.curse_user has the following entity data: ") && !has(out, "entity data: 30.0f"),
                "the town's sorcerers fight the first wave: " + out);
        assertTrue(has(out, "Title[Arch Curse User]") && has(out, "  text \"Arch Curse User\""), "the fourth wave's boss and its bar: " + out);
        assertTrue(has(out, "[actionbar] The Arch Curse User has fallen. The warband scatters!"), out::toString);
        assertTrue(lastChat(out).contains("No entity was found"), "no fifth wave: " + out);
    }

    /**
     * Keeps the last chat line by letting reduce pass on its second argument; with no chat lines
     * it gives "".
     */
    private static String lastChat(List<String> out) {
        return out.stream().filter(line -> line.startsWith("[chat]")).reduce((a, b) -> b).orElse("");
    }

    @Test
    void gld13_14_23_theRestoredInnIsStaffedItsTravelersDrinkAtTheBarAndAyamesRestGrowsTheCrops() throws IOException {
        // The block under the guest room's spot; the first rest is made before it is placed, so
        // the room is reported obstructed.
        String floor = inn(6, 5, 6); // under the guest room's spot
        // Cloned so the shared REST stays unchanged for the other test.
        String[] fullDay = REST.clone();
        // Index 4 is REST's "click Morning"; the full-day choice takes its place.
        fullDay[4] = "click One full day"; // its label is drawn cut, "One full day "
        Path world = copy("rest", true);
        // The bushes are placed before the rests and set to age 0 after them, and the instant
        // damage hurts the player so the rest can be seen healing to full.
        List<String> out = Console.plain(Console.start(world, lines(new String[] {"/setblock 2 1 0 minecraft:sweet_berry_bush",
                "/setblock 2 1 2 minecraft:sweet_berry_bush", "tick 200", "/data get entity @e[type=tojisurvival:barmaid,limit=1] Pos",
                "/data get entity @e[type=tojisurvival:horserer,limit=1] Equipment", "/tp @s " + inn(20, 1, 17), "/effect give @s minecraft:instant_damage 1 0"},
                REST, new String[] {"/setblock " + floor + " minecraft:stone", "/time set 13000"}, fullDay,
                new String[] {"tick 200", "/data get entity @s Health",
                "/setblock 2 1 0 minecraft:sweet_berry_bush[age=0]", "/setblock 2 1 2 minecraft:sweet_berry_bush[age=0]"})));
        // Compares only the x coordinate of the barmaid's Pos with that of her spot: the Pos list
        // opens with "[", then x.
        assertTrue(has(out, "[chat] entity.tojisurvival.barmaid has the following entity data: [" + inn(10, 1, 3).split(" ")[0]), "staffed: " + out);
        assertTrue(has(out, "mainhand:{id:\"minecraft:potion\""), "a traveler at the bar with a drink: " + out);
        assertTrue(has(out, "[screen] opened InnSleepScreen"), out::toString);
        assertTrue(has(out, "[chat] The guest room is obstructed. Please clear the space beside its bed."), "no floor yet: " + out);
        assertTrue(has(out, "[chat] Dev rested at the inn."), out::toString);
        assertTrue(has(out, "[chat] Dev has the following entity data: 20.0f"), "rested to full health: " + out);
        // Two changes come from placing the bushes, and two from setting them back to age 0, which
        // prints "Changed" only if they had grown; unchanged bushes would give three or two.
        assertEquals(4, count(out, "[chat] Changed the block at 2, 1, "), "both bushes grew in the skipped night (set back to age 0): " + out);
        long day = net.minecraft.nbt.NbtIo.read(world.resolve("level.dat")).m_128469_("Data").m_128454_("DayTime");
        // The full day starts after the time is set to 13000, so 13000 + 24000 = 37000 is passed
        // only if the whole day was skipped; 48000 bounds the ticks played after it.
        assertTrue(day > 37000 && day < 48000, "a full day rested from the evening: " + day);
    }
}
