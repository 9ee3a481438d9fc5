/*
 * Checks what a generated village changes on a fresh layered world by typing commands into the
 * console and matching substrings in the lines it prints. All tests but the travel one go through
 * Console.start with one list of commands. The travel test starts the console as a separate Java
 * process so it can wait on the wall clock between two batches of input. count tallies matching
 * lines, and after cuts out the block one command printed. The expected coordinates come from the
 * world the start generates, so changing the layers or the spawn moves what the tests find.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs VIL of shared/JOBS.md that need a generated village: each runs the start on a new world with
 * room for villages (--layers), whose spawn lies in a Jujutsu Society (seed 0: its dojo's leader at
 * 44, -4, its road from the plaza at x 23..25, z 68..80, its training lanes' stands at z -2).
 */
class GeneratedVillageTest {

    /**
     * Counts every line containing part anywhere in it, so a fragment that also appears inside
     * other messages is counted as well.
     */
    private static long count(List<String> out, String part) {
        return out.stream().filter(line -> line.contains(part)).count();
    }

    /** The lines the command at the first line starting with start printed, up to the next prompt. */
    private static List<String> after(List<String> out, String start) {
        // If no line starts with start, from stops at out.size() and the result is empty.
        int from = 0;
        while (from < out.size() && !out.get(from).startsWith(start)) from++;
        // The block keeps the starting line and runs up to, but not including, the next line that
        // begins with the prompt sign. For example, lines [a, "> [screen] X", "  item 0", "> b"]
        // with start "> [screen]" give from 1 and to 3: the screen line and its item line.
        int to = from + 1;
        while (to < out.size() && !out.get(to).startsWith(">")) to++;
        // Both bounds are clamped because to can be out.size() + 1 when no line matched.
        return out.subList(Math.min(from, out.size()), Math.min(to, out.size()));
    }

    @Test
    void vil01_theSpawnLiesInAVillageOnGradedGroundWithItsRoadGroveAndLeader(@TempDir Path world) {
        // Over sand, the village's ground is graded to grass; the land around it stays sand.
        List<String> out = Console.start(List.of("--layers", "61*minecraft:stone,3*minecraft:dirt,minecraft:sand"), world,
                "tick 20", "/setblock 0 0 20 minecraft:grass_block", "/setblock -120 0 -40 minecraft:sand",
                "/setblock 23 0 68 minecraft:stone_bricks", "/setblock -108 5 -30 minecraft:oak_log",
                "/data get entity @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] Pos");
        // The village advancement must be sent as done, which shows the spawn was recognised as
        // inside a village.
        assertTrue(has(out, "[packet] Advancement[tojisurvival:guide/found_village", "done"), out::toString);
        // /setblock reports "Could not set the block" when the block is already there, so all four
        // failures confirm grass on the graded ground, sand outside it, bricks on the road and a
        // log in the grove.
        assertEquals(4, count(out, "Could not set the block"), "graded grass, sand around, the road's bricks, a grove trunk: " + out);
        // x must fall in 40..49, y must be exactly 1.0 and z must lie between 0 and -10, matching
        // the leader's place at the dojo.
        assertTrue(out.stream().anyMatch(line -> line.matches(".*Roxxy has the following entity data: \\[4\\d\\.\\d+d, 1\\.0d, -\\d\\.\\d+d]")),
                "the leader stands at the dojo: " + out);
    }

    @Test
    void vil03_vil15_aResidentsMenuTakesAVowToTheNearestVillagesGate(@TempDir Path world) throws Exception {
        // The resident is summoned two blocks off the player, far from spawn at x 600. The first
        // batch ends on the travel click, and the rest only runs once the travel screen has
        // opened.
        List<String> out = startWaiting(world, List.of("/tp @s 600 1 0", "/give @s tojisurvival:binding_vow 2",
                "/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2", "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]",
                "click sorcerer.tojisurvival.travel", "click Travel"), "[screen] opened SorcererTravelScreen",
                List.of("screen", "tick 600", "/data get entity @s Pos", "/data get entity @s Inventory"));
        // Both the ready packet and the arrival message are required, so a trip that never
        // completes fails here.
        assertTrue(has(out, "> [packet]", "SorcererTravelReadyPacket") && has(out, "[chat]", "sorcerer.tojisurvival.arrived"), out::toString);
        assertTrue(has(out, "> [chat]", "Dev has the following entity data: [842.5d, 1.0d, 259.5d]"), "at the gate of the village by 600, 0: " + out);
        // Two vows were given, so a remaining stack of Count:1b means exactly one was spent.
        assertTrue(has(out, "> [chat]", "binding_vow\",Count:1b"), "one vow spent: " + out);
    }

    @Test
    void vil04_chunkUpkeepClearsTheRoadOfBambooAndPlantsTheGardens(@TempDir Path world) {
        // The bamboo at x 24, the poppy and the fern lie on the road (x 23..25, z 68..80), while
        // the bamboo at x 27 lies beside it. After 300 ticks each plant is set to air, which fails
        // wherever the plant is already gone. The lily at -28 1 23 fails only if a garden flower
        // already grows there.
        List<String> out = Console.start(Console.ROOM, world, "/setblock 24 1 70 minecraft:bamboo", "/setblock 27 1 70 minecraft:bamboo",
                "/setblock 25 1 71 minecraft:poppy", "/setblock 23 1 72 minecraft:large_fern", "tick 300", "/setblock 24 1 70 minecraft:air",
                "/setblock 27 1 70 minecraft:air", "/setblock 25 1 71 minecraft:air", "/setblock 23 1 72 minecraft:air",
                "/setblock -28 1 23 minecraft:lily_of_the_valley");
        // Only the bamboo off the road is still there to be replaced, so its /setblock succeeds.
        assertTrue(has(out, "> [chat]", "Changed the block at 27, 1, 70"), "bamboo beside the road stays: " + out);
        // Four failures means the three road plants were removed and the garden flower was already
        // in place.
        assertEquals(4, count(out, "Could not set the block"), "the bamboo, poppy and fern on the road are gone, a garden flower grows: " + out);
    }

    @Test
    void vil05_aChestInTheRuinedGuildHallOpensEmptiedOneOutsideKeepsItsLoot(@TempDir Path world) {
        // Both chests carry the same guild loot table, so only their position can make the
        // difference.
        String chest = " minecraft:chest{LootTable:\"tojisurvival:chests/jujutsu_society/guild\"}";
        // The chest at x -30 stands in the ruined hall and the one at x -10 stands outside it.
        // Escape closes the first screen before the second chest is used.
        List<String> out = Console.start(Console.ROOM, world, "/setblock -30 1 40" + chest, "useon -30 1 40", "screen", "escape",
                "/setblock -10 1 40" + chest, "useon -10 1 40", "screen");
        List<String> ruin = after(out, "> [screen] ContainerScreen");
        // An empty chest prints slot 0 as air and no line for slot 1.
        assertTrue(has(ruin, "  item 0", "minecraft:air") && !has(ruin, "  item 1", ""), "the ruin's chest is emptied: " + out);
        // The search restarts just after the first screen's line, so it finds the second chest's
        // screen instead of the first again.
        assertTrue(has(after(out.subList(out.indexOf(ruin.get(0)) + 1, out.size()), "> [screen] ContainerScreen"), "  item 1", "minecraft:"),
                "outside the hall the chest keeps its loot: " + out);
    }

    @Test
    void vil10_atNoonAResidentShootsAtTheTargetOfATrainingLane(@TempDir Path world) {
        // A resident's talk makes the town known; the blank training area has no targets, so two are set.
        List<String> out = Console.start(Console.ROOM, world, "/time set noon", "/setblock 20 2 6 minecraft:target",
                "/setblock 15 2 6 minecraft:target", "/summon tojisurvival:jujutsu_sorcerer 5 1 2", "/summon tojisurvival:jujutsu_sorcerer 8 1 2",
                "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]", "click Talk", "escape", "escape", "tick 300");
        // The expected position is the stand of the lane whose target was set at x 20, at the
        // lanes' z of -2. The sound id is matched as printed.
        assertTrue(has(out, "[sound] minecraft:f_12504_", "at 20.5 1.5 -1.5"), "a beam from the first lane's stand: " + out);
    }

    @Test
    void vil11_aVillagerWithABedGetsAResidentInTheSocietyButNotInAMeidenlifeVillage(@TempDir Path world) {
        // The same bed-and-villager setup runs twice: first at the spawn Society, then in a
        // Meidenlife village placed at x 1000. After 100 ticks each run queries both resident
        // types within 20 blocks.
        List<String> out = Console.start(Console.ROOM, world, "/setblock 3 1 14 minecraft:red_bed[part=head]", "/summon minecraft:villager 1 1 14",
                "tick 100", "/data get entity @e[type=tojisurvival:jujutsu_sorcerer,distance=..20,limit=1] JujutsuBed",
                "/data get entity @e[type=tojisurvival:meidenlife_sorcerer,distance=..20,limit=1] JujutsuBed",
                "/place structure tojisurvival:meidenlife_village 1000 1 0", "/tp @s 1000 1 0", "/setblock 1003 1 4 minecraft:red_bed[part=head]",
                "/summon minecraft:villager 1001 1 4", "tick 100", "/data get entity @e[type=tojisurvival:jujutsu_sorcerer,distance=..20,limit=1]",
                "/data get entity @e[type=tojisurvival:meidenlife_sorcerer,distance=..20,limit=1]");
        // Of the four queries, only the Society's own resident type near its bed may print data.
        assertEquals(1, count(out, "sorcerer has the following entity data"), "one resident, with its bed, in the Society: " + out);
        // The Meidenlife query at the Society and both queries in the Meidenlife village must each
        // find nothing.
        assertEquals(3, count(out, "No entity was found"), "none in the Meidenlife village: " + out);
    }

    /**
     * The start on a new world with room, typed in two parts: the second once the first has printed
     * the marker and 1.5 s more have passed (a screen's fade-in runs by the clock, not by ticks).
     */
    private static List<String> startWaiting(Path world, List<String> first, String marker, List<String> then) throws Exception {
        // Uses the running JVM's own java binary, so the child matches this test's runtime.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Any -javaagent arguments of this JVM are passed on, so the child runs with the same
        // agents.
        for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent:")) command.add(arg);
        }
        // Same classpath and main class, followed by the room arguments and the world folder, the
        // way Console.start is given them.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Console"));
        command.addAll(Console.ROOM);
        command.add(world.toString());
        // stderr is merged into stdout, so the failure message and the assertions see every line.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> out = new java.util.ArrayList<>();
        try (var in = process.outputWriter(); var printed = process.inputReader()) {
            // The first batch is flushed at once, so the console starts on it while this thread
            // reads.
            for (String line : first) in.write(line + "\n");
            in.flush();
            // Reading stops as soon as some printed line holds the marker, or when the output
            // ends, in which case readLine returns null.
            for (String line; !has(out, "", marker) && (line = printed.readLine()) != null; ) out.add(line);
            // Waits for a screen's fade-in, which runs by the clock rather than by ticks.
            Thread.sleep(1500);
            for (String line : then) in.write(line + "\n");
            // Closing the console's input ends the command list, so the output can end and lines()
            // returns.
            in.close();
            printed.lines().forEach(out::add);
        }
        // A non-zero exit fails the test and shows everything printed.
        assertFalse(process.waitFor() != 0, "the start failed: " + out);
        return out;
    }
}
