package nl.dorranor.toji.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The village's road protection and spawn rules (JOBS.md VIL-02, VIL-03, VIL-06) in a new forest world with
 * room, whose Jujutsu Society grows around the spawn, driven through the start command.
 */
class VillageNatureTest {
    private static final List<String> FOREST = new ArrayList<>(List.of("--biome", "forest"));

    static {
        FOREST.addAll(Console.ROOM);
    }

    /** What the player read in chat, in order. */
    private static List<String> chat(List<String> out) {
        return out.stream().filter(line -> line.contains("[chat] ")).map(line -> line.substring(line.indexOf("[chat] ") + 7)).toList();
    }

    @Test
    void vil02_vil03_theForestsTreesKeepOffTheSocietysRoadsAndBuildings(@TempDir Path world) {
        // 23 0 77 is a road cell; the oak beside it reaches it with its leaves, which stop over the road.
        // The oak at 26 1 50 beside the plaza's box (x 13..24) keeps its leaves out of the box as well.
        List<String> out = Console.start(FOREST, world, "/tp @s 16 1 48", "tick 1", "/setblock 23 0 77 minecraft:stone_bricks",
                "/setblock 22 4 77 minecraft:air", "/setblock 23 4 77 minecraft:air", "/setblock 26 1 50 minecraft:oak_log",
                "/setblock 25 5 50 minecraft:air", "/setblock 24 5 50 minecraft:air");
        assertEquals(List.of("Teleported Dev to 16.00, 1.00, 48.00", "Could not set the block", "Changed the block at 22, 4, 77",
                "Could not set the block", "Could not set the block", "Changed the block at 25, 5, 50", "Could not set the block"),
                chat(out), out::toString);
    }

    @Test
    void vil06_inTheSocietyNoCreeperSpawnsAndItsPondGetsTropicalFish(@TempDir Path world) {
        List<String> lines = new ArrayList<>(List.of("/gamemode creative", "/time set midnight", "/tp @s 0 1 56", "tick 1"));
        for (int x = 28; x < 36; x++) {
            for (int z = 52; z < 60; z++) lines.add("/setblock " + x + " 0 " + z + " minecraft:water"); // a pond 28 to 35 blocks away
        }
        lines.addAll(List.of("tick 600", "/kill @e[type=minecraft:creeper]", "/kill @e[type=minecraft:tropical_fish]",
                "/tp @s 0 1 -300", "tick 200", "/kill @e[type=minecraft:creeper]")); // out in the forest, far from it
        List<String> chat = chat(Console.start(FOREST, world, lines.toArray(String[]::new)));
        List<String> kills = chat.subList(chat.size() - 4, chat.size());
        assertEquals("No entity was found", kills.get(0), chat::toString);
        assertTrue(kills.get(1).startsWith("Killed") && kills.get(3).startsWith("Killed"), chat::toString);
    }
}
