package nl.dorranor.toji;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Boots the stand-in host as the start command does and drives a few console lines. */
class StartTest {
    private static Host host;

    @BeforeAll
    static void boot() {
        // The build leaves out the mod's files the stand-in cannot compile yet (pom.xml); until the
        // @Mod class is among the built ones, there is no mod to start.
        assumeTrue(StartTest.class.getResource("TojiSurvival.class") != null, "TojiSurvival is not in the build yet");
        host = Host.boot();
    }

    private static boolean has(List<String> out, String start, String part) {
        return out.stream().anyMatch(line -> line.startsWith(start) && line.contains(part));
    }

    @Test
    void anOwnerlessSmallCurseDissolvesOnItsFirstTickAndGiveFillsTheInventory() {
        assertTrue(has(host.run("/summon tojisurvival:small_curse ~ ~ ~2"), "[chat]", "Summoned new"));
        assertTrue(has(host.run("tick 20"), "[particle]", ""), "the curse dissolves in particles");
        assertTrue(has(host.run("/give @s tojisurvival:binding_vow"), "[chat]", "Gave 1"));
        assertTrue(has(host.run("/data get entity @s Inventory"), "[chat]", "tojisurvival:binding_vow"));
    }

    @Test
    void aMistypedLineGivesTheGamesErrorAndTheConsoleGoesOn() {
        assertTrue(has(host.run("/tojipowerz"), "[chat]", "Unknown or incomplete command"));
        assertTrue(has(host.run("/time set noon"), "[chat]", "Set the time to 6000"));
    }
}
