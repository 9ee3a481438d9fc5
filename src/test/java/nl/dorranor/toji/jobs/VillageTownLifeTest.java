/*
 * Each test starts a new world in a JUnit temporary directory through Console.start, feeds it one
 * script of slash commands, ticks, clicks, key presses and screen dumps, and then checks the
 * returned output lines with has. Console.plainPlayer is set once for the class before any world
 * starts. The helper from cuts the output at a marker line, so that some checks only look at what
 * followed one step of the script, such as summoning the zombie or teleporting into the shrine's
 * arena.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs of shared/JOBS.md that need a village or town, each run once from the start in a new world
 * with room for one (Console.ROOM), the village placed at the player.
 */
class VillageTownLifeTest {
    /**
     * Runs once before every test in the class, so each script starts from the same player setup.
     */
    @BeforeAll
    static void plain() {
        Console.plainPlayer();
    }

    /** The lines from the first one holding part on. */
    private static List<String> from(List<String> out, String part) {
        for (int i = 0; i < out.size(); i++) if (out.get(i).contains(part)) return out.subList(i, out.size());
        // Failing here, instead of returning an empty list, keeps a later assertFalse on the cut
        // from passing just because the marker line never appeared.
        throw new AssertionError("no line with " + part + ": " + out);
    }

    @Test
    void sch07_theYardPandaSparsWithTheZombieAndWardsOffThePlayersHit(@TempDir Path world) {
        // The script turns on the all_enemies option in the powers screen, hits the panda twice,
        // then summons a zombie four blocks off and waits 100 ticks before asking for that
        // zombie's health.
        List<String> out = Console.start(Console.ROOM, world, "/place structure tojisurvival:meidenlife_village", "tick 60",
                "/tojipowers", "click options.tojisurvival.button", "click options.tojisurvival.all_enemies", "escape", "escape",
                "/tp @s @e[type=tojisurvival:school_panda,limit=1]", "attack @e[type=tojisurvival:school_panda,limit=1]", "tick 10",
                "attack @e[type=tojisurvival:school_panda,limit=1]", "/summon minecraft:zombie ~ ~ ~4", "tick 100",
                "/data get entity @e[type=minecraft:zombie,limit=1] Health");
        // The panda's action bar warning shows that the player's hit was refused.
        assertTrue(has(out, "> [actionbar]", "Panda: \"Hey! Hit the training dummies, not the panda.\""), out::toString);
        List<String> fight = from(out, "Summoned new entity.minecraft.zombie");
        // Only lines after the summon are searched, so the sound and the failed health query
        // belong to the fight; the zombie is gone by the time of the query.
        assertTrue(has(fight, "[sound]", "minecraft:f_144243_") && has(fight, "> [chat]", "No entity was found"), fight::toString);
    }

    @Test
    void vil16_theDeskInvitesAResidentForTheFreeBedAndRebuildsTheYardKeepingItsChestsItems(@TempDir Path world) {
        // The receptionist's bubble types from the first frame drawn: each answer is drawn, then read 60 ticks on.
        List<String> out = Console.start(Console.ROOM, world, "/place structure tojisurvival:jujutsu_society", "/summon tojisurvival:guild_clerk 2 1 2",
                "/setblock 3 1 4 minecraft:chest{Items:[{Slot:0b,id:\"minecraft:diamond\",Count:1b}]}",
                "interact @e[type=tojisurvival:guild_clerk,limit=1,sort=nearest]", "tick 20", "click Continue", "tick 20", "click Continue", "tick 20",
                "click I'll help you", "tick 20", "click Village repai", "tick 20", "click Invite new re", "screen", "tick 60", "screen",
                "/setblock 4 1 -2 minecraft:red_bed[part=head]", "click Invite new re", "screen", "tick 60", "screen",
                "click Training yard", "tick 20", "click Rebuild", "tick 20", "click Rebuild", "screen", "tick 60", "screen",
                "/data get entity @e[type=minecraft:item,limit=1] Item", "/data get entity @e[type=tojisurvival:jujutsu_sorcerer,limit=1] Pos");
        // The first invitation comes before any bed exists, so it is refused; the red bed set at 4
        // 1 -2 afterwards lets the second one succeed.
        assertTrue(has(out, "  text", "There's no free bed in town for newcomers."), out::toString);
        // The resident's own Pos query answering in chat confirms the spawned sorcerer, not just
        // the text bubble.
        assertTrue(has(out, "  text", "A new resident moved in!") && has(out, "> [chat]", "entity.tojisurvival.jujutsu_sorcerer has"), out::toString);
        assertTrue(has(out, "  text", "Done! The repair crew rebuilt the Training yard from"), out::toString);
        // The blank yard template holds no chest: the kept diamond drops where its chest stood.
        assertTrue(has(out, "> [chat]", "entity.minecraft.item has the following entity data: {id:\"minecraft:diamond\",Count:1b}"), out::toString);
    }

    @Test
    void vil17_templeMarkersBecomeTheirMobsAndAHealerKeepsTheFlooredPost(@TempDir Path world) {
        // The blank temple template has no floor under its healer posts (8 blocks up): one is laid by hand.
        List<String> out = Console.start(Console.ROOM, world, "/place structure tojisurvival:meidenlife_village", "/setblock -9 7 -54 minecraft:stone",
                "/summon minecraft:marker 3 1 3 {ForgeData:{TojiTempleFauna:\"minecraft:fox\"}}",
                "/summon minecraft:marker 4 1 3 {ForgeData:{TojiTempleFauna:\"alexsmobs:red_panda\"}}", "tick 2",
                "/data get entity @e[type=minecraft:fox,limit=1] Pos", "/data get entity @e[type=minecraft:marker,limit=1] Pos", "tick 500",
                "/data get entity @e[type=tojisurvival:horserer_healer,limit=1] Pos");
        // The fox marker turns into a fox at the marker's exact position, 3 1 3, within two ticks.
        assertTrue(has(out, "> ", "[chat] entity.minecraft.fox has the following entity data: [3.0d, 1.0d, 3.0d]"), out::toString);
        assertTrue(has(out, "> ", "[chat] No entity was found"), "the absent mod's marker is gone and spawned nothing");
        // After 500 ticks a healer exists, which needs the stone post set at -9 7 -54.
        assertTrue(has(out, "> ", "[chat] entity.tojisurvival.horserer_healer has the following entity data"), out::toString);
    }

    @Test
    void vil19_threeMeidenlifeResidentsBringAnEnforcerToTheRoad(@TempDir Path world) {
        // Two residents plus a horserer summoned without SocietyResident make three mobs but only
        // two residents; the fourth summon, a resident, makes three.
        List<String> out = Console.start(Console.ROOM, world, "/place structure tojisurvival:meidenlife_village",
                "/summon tojisurvival:horserer 2 1 2 {SocietyResident:1b}", "/summon tojisurvival:meidenlife_sorcerer 3 1 2 {SocietyResident:1b}",
                "/summon tojisurvival:horserer 4 1 2", "tick 120", "/data get entity @e[type=tojisurvival:meidenlife_enforcer,limit=1] Pos",
                "/summon tojisurvival:horserer 5 1 2 {SocietyResident:1b}", "tick 120",
                "/data get entity @e[type=tojisurvival:meidenlife_enforcer,limit=1] Pos");
        assertTrue(has(out, "> ", "[chat] No entity was found"), "a visitor is no resident: two give no enforcer");
        // After the third resident and another 120 ticks, the enforcer query finds one.
        assertTrue(has(out, "> ", "[chat] entity.tojisurvival.meidenlife_enforcer has the following entity data"), out::toString);
    }

    @Test
    void rpg09_theSocietyRefusesRedsTerrainAndTheDomain(@TempDir Path world) {
        // The player unlocks the gojo origin in creative, goes back to survival, trades a binding
        // vow at a specialist of kind 0 for the domain, and then uses techniques while standing
        // inside the society.
        List<String> out = Console.start(Console.ROOM, world, "/place structure tojisurvival:jujutsu_society", "/gamemode creative",
                "/tojipowers", "click origin.tojisurvival.gojo", "click skilltree.tojisurvival.unlock_creative", "tick 2", "click ×", "tick 100",
                "/gamemode survival", "/summon tojisurvival:school_specialist ~ ~ ~2 {TojiSpecialistKind:0b}", "/give @s tojisurvival:binding_vow",
                "interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]", "click Learn Domain · 1 Vow", "tick 10",
                "key gojo_cycle", "tick 2", "/tp 0.5 1 0.5 0 60", "key propulsion", "tick 20",
                "key gojo_cycle", "tick 2", "key gojo_cycle", "tick 2", "key gojo_cycle", "tick 2", "key propulsion 26", "tick 5");
        assertTrue(has(out, "[actionbar]", "The Jujutsu Society is protected against technique damage."), out::toString);
        assertTrue(has(out, "[actionbar]", "Your domain would reach into the Jujutsu Society. Move away first."), out::toString);
        // A refused technique must not play the void sound at all.
        assertFalse(has(out, "[sound]", "tojisurvival:gojo_void"), out::toString);
    }

    @Test
    void shr01_walkingIntoTheNaturalShrinesArenaBeginsItsTrial(@TempDir Path world) {
        // The shrine is placed around the spawn's chunk; its altar stands at 8 2 8, the arena 15 around it.
        List<String> out = Console.start(Console.ROOM, world, "/place structure tojisurvival:cursed_shrine", "/tp 40 1 40", "tick 40",
                "/tp 8 1 20", "tick 40");
        // Only the second teleport, to 8 1 20, lands within 15 blocks of the altar at 8 2 8; the
        // first, to 40 1 40, stays outside.
        List<String> inside = from(out, "Teleported Dev to 8.00");
        assertFalse(has(out.subList(0, out.size() - inside.size()), "[packet] Title", ""), "outside its arena the shrine waits: " + out);
        assertTrue(has(inside, "[packet] Title[Shrine Trial]", "") && has(inside, "[packet] Subtitle", "Survive three waves of curses."), out::toString);
    }
}
