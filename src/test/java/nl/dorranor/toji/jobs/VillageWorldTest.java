/*
 * Checks that a new world started with room grows a Jujutsu Society around the spawn whose guild
 * clerk opens the receptionist screen. The same world directory is then started again without
 * room, and the checks confirm the reopened world keeps its layers and a town the desk is linked
 * to.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Villages generate in a new world with room, driven through the start command. */
class VillageWorldTest {
    @Test
    void vil24_aNewWorldWithRoomGrowsATownAroundTheSpawnWhoseGuildDeskOpens(@TempDir Path world) {
        // The same desk script runs in both starts, so both outputs can be checked for the same
        // screen.
        String[] desk = {"/summon tojisurvival:guild_clerk ~ ~ ~2", "interact @e[type=tojisurvival:guild_clerk,limit=1,sort=nearest]", "tick 5", "screen"};
        List<String> out = Console.start(Console.ROOM, world, desk);
        assertTrue(has(out, "[packet]", "tojisurvival:guide/found_village"), "the spawn's chunks grew a Jujutsu Society: " + out);
        assertTrue(has(out, "  text", "Guild Receptionist") && !has(out, "", "not linked to a generated town"), out::toString);
        // Reopened, the world keeps its layers and its town.
        out = Console.start(world, desk);
        assertTrue(has(out, "[world] reopened", "layers 61*minecraft:stone") && has(out, "  text", "Guild Receptionist"), out::toString);
        assertFalse(has(out, "", "not linked to a generated town"), out::toString);
    }
}
