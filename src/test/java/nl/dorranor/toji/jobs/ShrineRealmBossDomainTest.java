/*
 * Drives one shared, already booted host through Console commands and checks the tagged lines they
 * return ("[chat]", "[screen]", "[packet]", "[actionbar]", "  text") against what the shrine,
 * Sukuna fight, prison realm and domain features should print or build. The host is booted once,
 * so every test shares one world and one player; each test works at its own distant coordinates so
 * that blocks, structures and arenas left by one test don't reach another. The back() method after
 * each test returns the player to the overworld origin in survival with an empty inventory. The
 * hatch/settle and realm/enter/exit/leave helpers chain those console steps in the order the
 * features need. A few tests instead start separate worlds in folders of their own through
 * Console.start, editing the saved files between starts with OldWorld.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.block;
import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.hold;
import static nl.dorranor.toji.jobs.Console.run;
import static nl.dorranor.toji.jobs.Console.until;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import nl.dorranor.toji.boss.SukunaFight;
import nl.dorranor.toji.realm.PrisonRealmData;
import standin.Host;

/**
 * Shrine & Temple, Prison Realm, Sukuna boss, Domains & arenas (JOBS.md), driven through the
 * console of the stand-in host. Each test works far from the others (its own x, z).
 */
class ShrineRealmBossDomainTest {
    /**
     * Booted once in boot() and read directly by helpers and assertions for its player, client,
     * server and overworld.
     */
    private static Host host;

    @BeforeAll
    static void boot() {
        // One boot for the whole class is why tests pick far-apart x, z instead of rebuilding the
        // world.
        host = Host.boot();
        Console.plainPlayer();
        host.run("tick 2"); // the first server tick ends the domain journal discovery
    }

    /**
     * Cleanup order matters: the Respawn click comes first, then any open screen is escaped, and
     * only then is the dimension checked.
     */
    @AfterEach
    void back() {
        if (host.player.m_21224_()) run("click Respawn");
        if (host.client.f_91080_ != null) run("escape");
        // leave() finds the exit block near the player's feet, so it must run while the player
        // still stands in the realm, before the teleport below.
        if (!dimension().equals("minecraft:overworld")) leave();
        // Origin 0, -60, 0 is also the spot settle() tests against, and pressing hotbar key 1
        // gives later hold() calls a known starting slot.
        run("/kill @e[type=tojisurvival:sukuna]", "/gamemode survival", "/tp @s 0 -60 0", "key hotbar.1");
        host.player.m_150109_().m_6211_(); // what these tests gave stays with them
        settle(); // and a fight's arena is finished before others go on
    }

    // ---- Shrine & Temple

    @Test
    void shr01_placedShrinePutsItsArenaOnTheChunkCentre() {
        // The altar (17, 3, 17 in the piece) lands on the centre of the chunk, two below the ground:
        // the arena (35 x 17 x 35) is centred on it.
        assertTrue(has(run("/place structure tojisurvival:cursed_shrine 1000 -60 1000"), "[chat]",
                "Generated structure tojisurvival:cursed_shrine at 1000, -54, 1000"));
    }

    /**
     * Two teleports are needed: first outside the shrine, 17 blocks off its centre on both axes,
     * so the structure's box registers; then a step in at 1208, -59, 1203 starts the trial.
     */
    @Test
    void shr02_walkingIntoAShrineRunsThreeWavesAndReleasesAFinger() {
        run("/gamemode creative", "/place structure tojisurvival:cursed_shrine 1208 -60 1208",
                "/tp @s 1191 -62 1191", "tick 20"); // the structure's box registers the arena
        // A mutable copy, so each wave's tick output can be appended and all wave messages checked
        // together.
        List<String> out = new ArrayList<>(run("/tp @s 1208 -59 1203", "tick 100"));
        assertTrue(has(out, "[chat]", "Shrine Trial · Wave 1 / 3"), out::toString);
        String[] curses = {"cursed_cave_spider", "cursed_spider", "cursed_phantom", "cursed_ravager"};
        // Each pass kills every curse type, then waits 140 ticks for the next wave; three passes
        // run through waves 1 to 3.
        for (int wave = 0; wave < 3; wave++) {
            for (String curse : curses) run("/kill @e[type=tojisurvival:" + curse + "]");
            out.addAll(run("tick 140"));
        }
        assertTrue(has(out, "[chat]", "Wave 3 / 3"), out::toString);
        // The player is creative from the first step of this test, so full health shows the curses
        // reached it without harming it.
        assertEquals(20.0F, host.player.m_21223_(), "the curses reach the creative player but cannot hurt it");
        run("/tp @s 1208.5 -60 1206"); // beside the altar, away from the curses' drops
        // The nearest item and orb are read from beside the altar, so drops of the killed curses
        // are not picked instead.
        assertTrue(has(run("/data get entity @e[type=item,limit=1,sort=nearest] Item"), "[chat]", "tojisurvival:sukuna_finger"));
        assertTrue(has(run("/data get entity @e[type=experience_orb,limit=1,sort=nearest] Value"), "[chat]", "60"));
        // Using the altar again after the trial gets the silent-shrine message.
        assertTrue(has(run("useon 1208 -59 1208"), "[chat]", "This shrine has fallen silent"));
    }

    /**
     * Strength-free survival test: a 60-second level-4 resistance effect keeps the player alive
     * while the spiders close in.
     */
    @Test
    void shr04_trialCursesHuntTheirPlayer() {
        run("/place structure tojisurvival:cursed_shrine 1416 -60 1416", "/tp @s 1399 -62 1399", "tick 20",
                "/effect give @s minecraft:resistance 60 4", "/tp @s 1416 -59 1411", "tick 100");
        // The spiders are gathered once, in a box grown by 20 around the player after wave 1 has
        // spawned, and the same list is watched afterwards.
        var spiders = host.player.m_284548_().m_45976_(nl.dorranor.toji.shrine.CursedCaveSpider.class, host.player.m_20191_().m_82400_(20));
        assertEquals(4, spiders.size(), "wave 1 brings four cave spiders");
        // With an empty list the minimum falls back to 99, so an empty list can never pass this
        // wait.
        until(300, () -> spiders.stream().mapToDouble(m -> m.m_20270_(host.player)).min().orElse(99) < 3); // at their AI's pace
        // The distance is read before the kill below, so the assertion measures the approach, not
        // the aftermath.
        double nearest = spiders.stream().mapToDouble(m -> m.m_20270_(host.player)).min().orElse(99);
        for (String curse : new String[] {"cursed_cave_spider", "cursed_spider", "cursed_phantom", "cursed_ravager"})
            run("/kill @e[type=tojisurvival:" + curse + "]");
        // Checks each spider's m_5448_ against this player.
        assertTrue(spiders.stream().allMatch(m -> m.m_5448_() == host.player), "each curse is bound to its player");
        assertTrue(nearest < 3, "they close in: " + nearest);
    }

    @Test
    void shr05_theTempleFindsFlatDryGroundAndIsPlaced() {
        assertTrue(has(run("/place structure tojisurvival:cursed_temple 1608 -60 1608"), "[chat]", "Generated structure tojisurvival:cursed_temple"));
    }

    // ---- Sukuna boss

    /** Hatches Sukuna from the egg on the ground at x, z, once the last fight's arena has settled. */
    private static List<String> hatch(int x, int z) {
        // The player stands 10 blocks from the egg spot along z, so the hatched boss does not
        // appear on top of them.
        run("/tp @s " + x + " -60 " + (z - 10));
        hold("sukuna_spawn_egg");
        // Settling just before the use keeps a still-forming arena from a previous fight from
        // blocking the new one.
        settle();
        // The egg is used on the block at -61, the ground under the player's level of -60.
        List<String> out = run("useon " + x + " -61 " + z);
        // The 20 following ticks are appended so callers can find the swallow message in the
        // result.
        out.addAll(run("tick 20"));
        return out;
    }

    /** Lets the last fight's arena finish forming (no new fight starts before). */
    private static void settle() {
        // Polls at most 100 times, 20 ticks each (2000 ticks), while SukunaFight.unsuitable at the
        // origin returns a reason; after the limit it returns without failing.
        for (int i = 0; i < 100 && SukunaFight.unsuitable(host.overworld, new BlockPos(0, -60, 0)) != null; i++) run("tick 20");
    }

    @Test
    void boss02_spawnEggHatchesSukunaWithItsArena() {
        assertTrue(has(hatch(3000, 3000), "[chat]", "sukuna.tojisurvival.swallow"));
        // 1560.0f is the full health a fresh Sukuna has, whether hatched, resummoned or awakened.
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sukuna,limit=1] Health"), "[chat]", "1560.0f"));
        assertNotNull(SukunaFight.active(host.server));
    }

    @Test
    void boss06_defeatPlacesTheAltarAndEndsTheFight() {
        hatch(4000, 4000);
        // The altar position is read from the active plan before the kill, since afterwards
        // active() returns null.
        BlockPos altar = SukunaFight.active(host.server).plan.altarPos();
        assertTrue(has(run("/kill @e[type=tojisurvival:sukuna]"), "[chat]", "sukuna.tojisurvival.defeated"));
        assertEquals("tojisurvival:sukuna_altar", block(altar.m_123341_(), altar.m_123342_(), altar.m_123343_()));
        assertEquals(null, SukunaFight.active(host.server));
    }

    /**
     * The first fight is ended by the kill, and settle() lets its arena finish before the vow is
     * used on the altar.
     */
    @Test
    void boss03_aVowOnTheAltarResummonsSukuna() {
        hatch(5000, 5000);
        BlockPos altar = SukunaFight.active(host.server).plan.altarPos();
        run("/kill @e[type=tojisurvival:sukuna]");
        hold("binding_vow");
        settle();
        List<String> out = run("useon " + altar.m_123341_() + " " + altar.m_123342_() + " " + altar.m_123343_());
        assertTrue(has(out, "[chat]", "sukuna.tojisurvival.altar_summon"), out::toString);
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sukuna,limit=1] Health"), "[chat]", "1560.0f"));
    }

    // ---- Domains & arenas

    @Test
    void dom02_domainCommandsCountCancelAndRetry() {
        // Preview opens one domain transaction, cancel ends it, and after 100 ticks the count is
        // back to zero with no retained backups.
        run("/tp @s 6000 -60 6000");
        run("/toji_domain preview");
        assertTrue(has(run("/toji_domain status"), "[chat]", "Domain transactions: 1"));
        assertTrue(has(run("/toji_domain cancel"), "[chat]", "Domains cancelled"));
        run("tick 100");
        assertTrue(has(run("/toji_domain status"), "[chat]", "Domain transactions: 0"));
        assertTrue(has(run("/toji_domain retry"), "[chat]", "Explicitly retrying 0 retained domain backups."));
    }

    /**
     * A second player, Sparring, joins 3 blocks away and accepts the duel, which raises the dojo
     * arena that the rest of the test finds in the status list.
     */
    @Test
    void dom03_04_aDuelRaisesItsDojoArenaAndTheArenaCommandRestoresIt() {
        run("/tp @s 12000 -60 12000", "join Sparring", "/tp Sparring 12003 -60 12000", "/duel Sparring 1", "as Sparring /duel accept");
        // The exact location text is matched so other arenas in the status list are ignored.
        String dojo = "tojisurvival:companion_trial/dojo at 11982, -62, 11981";
        try {
            until(600, () -> run("/toji_arena status").stream().anyMatch(l -> l.contains("STANDING " + dojo)));
            String line = run("/toji_arena status").stream().filter(l -> l.contains("STANDING " + dojo))
                    .findFirst().orElseThrow(() -> new AssertionError("no dojo standing"));
            // Status lines read "[chat] <id>: ...", so the id is the text between the prefix and
            // the first colon.
            String id = line.substring("[chat] ".length(), line.indexOf(':'));
            assertTrue(has(run("/toji_arena restore " + id), "[chat]", "Restoring the original world of arena " + id));
            // A random UUID names no arena; any tagged line carrying the error passes.
            assertTrue(has(run("/toji_arena restore " + java.util.UUID.randomUUID()), "[", "No such arena"));
            until(600, () -> run("/toji_arena status").stream().noneMatch(l -> l.contains(id)));
            assertTrue(run("/toji_arena status").stream().noneMatch(l -> l.contains(id)), "the arena is gone and its ground restored");
        } finally {
            run("/duel forfeit");
            until(600, () -> run("/toji_arena status").stream().noneMatch(l -> l.contains(dojo)));
            host.server.m_6846_().remove(host.server.m_6846_().m_11255_("Sparring"));
        }
    }

    @Test
    void boss01_aFingerGivenToASorcererAwakensSukunaAfterTheWarning() {
        // This test hatches without hatch(), so it settles the last arena itself.
        settle();
        // The sorcerer is summoned 3 blocks away and given two ticks before the interaction opens
        // its dialogue.
        run("/gamemode creative", "/summon tojisurvival:jujutsu_sorcerer 6500 -60 6500", "/tp @s 6500 -60 6497", "tick 2",
                "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]");
        // Giving the finger goes through the warning screen: the check box must be ticked before
        // confirm works.
        assertTrue(has(run("click sorcerer.tojisurvival.give_finger"), "[screen]", "opened SukunaWarningScreen"));
        run("click sukuna.tojisurvival.warning_check");
        assertTrue(has(run("click sukuna.tojisurvival.warning_confirm"), "[chat]", "sukuna.tojisurvival.swallow"));
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sukuna,limit=1] Health"), "[chat]", "1560.0f"));
        // No sorcerer entity left means the vessel was replaced by Sukuna.
        assertTrue(has(run("/data get entity @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest] Pos"), "[chat]", "No entity"),
                "the vessel became Sukuna");
    }

    @Test
    void boss04_theArenaCityRisesAroundTheFight() {
        // Two hundred ticks after hatching, the city is sampled every 4 blocks over 201 x 201
        // around the plan's centre and 12 layers above its floor: 51 x 51 x 12 = 31212 checks, of
        // which more than 100 must be non-air.
        hatch(7000, 3000);
        var plan = SukunaFight.active(host.server).plan;
        run("tick 200");
        int built = 0;
        for (int x = -100; x <= 100; x += 4)
            for (int z = -100; z <= 100; z += 4)
                for (int y = 1; y <= 12; y++)
                    if (!block(plan.cx + x, plan.floorY + y, plan.cz + z).equals("minecraft:air")) built++;
        assertTrue(built > 100, "city blocks above the floor: " + built);
    }

    @Test
    void boss05_sukunaFightsThePlayerWithTheCardAndBar() {
        List<String> out = hatch(8000, 3000);
        // The card comes when Sukuna first targets the player (its AI's own time) and shows for
        // about five seconds of the client's clock.
        List<String> hud = new ArrayList<>();
        // The hud is read again on each poll and the old lines cleared, so only the latest frame
        // is checked.
        until(400, () -> { hud.clear(); hud.addAll(run("hud")); return has(hud, "  text", "Ryomen Sukuna"); });
        assertTrue(has(hud, "  text", "Ryomen Sukuna"), hud::toString);
        // Five blocks from the egg spot, close enough for Sukuna to fight and for the arena packet
        // to reach the player.
        run("/tp @s 8000 -60 2995");
        out.addAll(run("tick 200"));
        assertTrue(has(out, "[packet]", "SukunaArenaPacket"), out::toString);
        out = run("tick 300");
        // Either lost health or a death screen counts, since 300 ticks of fighting may kill a
        // survival player.
        assertTrue(host.player.m_21223_() < 20F || has(out, "[screen]", "death screen"), "Sukuna hurts the player");
        if (host.player.m_21224_()) run("click Respawn");
    }

    // ---- Prison Realm

    private static PrisonRealmData.Owner owner() {
        // Null when the player has no realm record; callers check that before reading placed or
        // built.
        return PrisonRealmData.get(host.server).owner(host.player.m_20148_());
    }

    private static String at(BlockPos pos) {
        // Formats a position as the three numbers console commands take.
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /** The player's realm, placed and built as a creative player makes it: key on the ground, then the panel's Create. */
    private static BlockPos realm() {
        // A key is placed only when there is no record or no placed cube, so repeated calls reuse
        // the same realm.
        if (owner() == null || owner().placed == null) {
            run("/gamemode creative", "/tp @s 9000 -60 8995");
            hold("prison_realm");
            run("useon 9000 -61 9000");
        }
        // Read again after the possible placement above, since owner() is looked up on each call.
        BlockPos cube = owner().placed.m_122646_();
        if (!owner().built) {
            // From 3 blocks in front, right-clicking the cube opens its panel, whose Create realm
            // button starts the build.
            run("/gamemode creative", "/tp @s " + cube.m_123341_() + " -60 " + (cube.m_123343_() - 3), "useon " + at(cube), "tick 20", "click Create realm");
            // Building may take up to 100 rounds of 20 ticks; the loop ends early once built is
            // set.
            for (int i = 0; i < 100 && !owner().built; i++) run("tick 20");
            run("escape");
        }
        return cube;
    }

    private static String dimension() {
        return host.player.m_9236_().m_46472_().m_135782_().toString();
    }

    /** Steps in by right-clicking the placed cube. */
    private static List<String> enter(BlockPos cube) {
        // Same standing spot as realm(), so the cube is within reach.
        return run("/tp @s " + cube.m_123341_() + " -60 " + (cube.m_123343_() - 3), "useon " + at(cube), "tick 20");
    }

    private static BlockPos exit() {
        BlockPos feet = host.player.m_20183_();
        // Searches a 25 x 13 x 25 box around the feet and returns the first exit block found,
        // failing the test if there is none.
        for (BlockPos pos : BlockPos.m_121940_(feet.m_7918_(-12, -6, -12), feet.m_7918_(12, 6, 12))) {
            if (host.player.m_9236_().m_8055_(pos).m_60713_(nl.dorranor.toji.TojiContent.PRISON_REALM_EXIT.get())) return pos.m_7949_();
        }
        throw new AssertionError("no exit near " + feet);
    }

    /** Leaves through the settings panel of the island's exit block. */
    private static List<String> leave() {
        // Using the exit block opens the panel; its Leave realm button then takes the player out.
        run("useon " + at(exit()), "tick 20");
        return run("click Leave realm", "tick 5");
    }

    /**
     * Placing a second key 20 blocks away moves the binding there, so the first cube turns to air.
     */
    @Test
    void realm02_aPlacedKeyBecomesTheBoundCubeAndTheOldOneCrumbles() {
        BlockPos first = realm();
        run("/gamemode creative", "/tp @s 9020 -60 9015");
        hold("prison_realm");
        run("useon 9020 -61 9020");
        assertEquals("tojisurvival:prison_realm", block(9020, -60, 9020));
        assertEquals("minecraft:air", block(first.m_123341_(), first.m_123342_(), first.m_123343_()), "the old cube crumbled");
        assertEquals(new BlockPos(9020, -60, 9020), owner().placed.m_122646_());
        // A key of an older generation, as /give makes it, crumbles instead of placing (given just after the
        // inventory tick's check, which comes every 20th game tick).
        String older = "/give @s tojisurvival:prison_realm{Realm:{Owner:" + net.minecraft.nbt.NbtUtils.m_129226_(host.player.m_20148_())
                + ",OwnerName:\"Dev\",Generation:" + (owner().generation - 1) + "}}";
        // Ticks up to the next multiple of 20 before the give: at game time 1234, 1234 % 20 = 14,
        // so 6 ticks are run and the key arrives at 1240, right after the check.
        run("tick " + (20 - host.player.m_9236_().m_46467_() % 20), older);
        // Presses the hotbar key of each of the first nine slots whose stack passes m_41782_,
        // leaving the last such slot selected.
        for (int i = 0; i < 9; i++) if (host.player.m_150109_().m_8020_(i).m_41782_()) run("key hotbar." + (i + 1));
        // Used within the same 20-tick window, before the inventory check would catch it.
        assertTrue(has(run("useon 9024 -61 9020"), "[chat]", "recalled by its owner and crumbles to dust"));
        assertEquals("minecraft:air", block(9024, -60, 9020));
        // Kept in the inventory, it crumbles by the inventory tick.
        assertTrue(has(run(older, "tick 20"), "[chat]", "crumbles to dust in your hands"));
    }

    /**
     * Without creative mode and without a binding, using the key places nothing.
     */
    @Test
    void realm02_aSurvivalPlayerCannotPlaceAnUnboundKey() {
        run("/gamemode survival", "/tp @s 9040 -60 9035");
        hold("prison_realm");
        run("useon 9040 -61 9040");
        assertEquals("minecraft:air", block(9040, -60, 9040));
    }

    @Test
    void realm04_theExitBlockOpensTheSettingsPanel() {
        enter(realm());
        // The exit block opens the realm panel, whose rows include Leave realm and Weather.
        assertTrue(has(run("useon " + at(exit()), "tick 20"), "[screen]", "opened RealmScreen"));
        List<String> panel = run("screen");
        assertTrue(has(panel, "  text", "Leave realm") && has(panel, "  text", "Weather"), panel::toString);
        run("escape");
    }

    @Test
    void realm07_createRealmBuildsTheIsland() {
        realm();
        assertTrue(owner().built);
        enter(owner().placed.m_122646_());
        BlockPos feet = host.player.m_20183_();
        // The block under the player's feet passes the check, so the island was built under the
        // entry point.
        assertTrue(!host.player.m_9236_().m_8055_(feet.m_7495_()).m_60795_(), "the island holds the player up");
        leave();
    }

    @Test
    void realm03_05_06_theCubeTakesThePlayerToTheirOwnDimensionAndTheExitBringsThemBack() {
        BlockPos cube = realm();
        List<String> in = enter(cube);
        // Each owner gets a dimension path ending in their own UUID.
        assertEquals("tojisurvival:prison_realm/" + host.player.m_20148_(), dimension(), in::toString);
        assertTrue(has(in, "[actionbar]", "Your Prison Realm"));
        leave();
        assertEquals("minecraft:overworld", dimension());
        assertTrue(host.player.m_20183_().m_123331_(cube) < 16 * 16, "back beside the cube");
    }

    @Test
    void realm08_thePanelsWeatherReachesTheRealmAndItsPlayer() {
        // Entering sends the realm's environment; changing the weather in the panel stores it on
        // the owner and sends it again with a raining event.
        List<String> in = enter(realm());
        assertTrue(has(in, "[packet]", "RealmEnvironmentPacket"), in::toString);
        run("useon " + at(exit()), "tick 20", "click Weather");
        List<String> out = run("click Rain", "tick 20");
        assertEquals("rain", owner().weather);
        assertTrue(has(out, "[packet]", "RealmEnvironmentPacket") && has(out, "[packet]", "start_raining"), out::toString);
        // Clear skies is set back so later tests in the same realm see no rain.
        run("click Clear skies", "tick 20", "click Landscape", "escape"); // the panel reopens on the row it had open
        leave();
    }

    @Test
    void realm09_aPlayerFallingOffTheIslandIsCaught() {
        enter(realm());
        // Teleported far below the island; two ticks later the realm has lifted the player above y
        // 30.
        run("/tp @s ~ -62 ~", "tick 2");
        assertTrue(host.player.m_20186_() > 30, "caught at " + host.player.m_20186_());
        leave();
    }

    @Test
    void realm11_recallFromTheSkillTreeGivesANewKeyAndCrumblesTheCube() {
        BlockPos cube = realm();
        int generation = owner().generation;
        // The recall is made from the overworld origin through the skill tree screen.
        run("/tp @s 0 -60 0", "/tojipowers");
        List<String> out = run("click realm.tojisurvival.recall", "tick 2");
        assertTrue(has(out, "[chat]", "Your Prison Realm returns to you"), out::toString);
        // Recalling raises the generation by one, which makes keys of the old generation crumble,
        // and removes the cube.
        assertEquals(generation + 1, owner().generation);
        assertEquals("minecraft:air", block(cube.m_123341_(), cube.m_123342_(), cube.m_123343_()));
        run("escape");
    }

    // ---- Domains & arenas, the expansion itself

    private static int domainBlocks(BlockPos centre, int r) {
        // Counts domain blocks in a box from (-r, -2, -r) to (r, r, r) around the centre; for r =
        // 12 that is 25 x 15 x 25 = 9375 blocks.
        int n = 0;
        for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-r, -2, -r), centre.m_7918_(r, r, r)))
            if (block(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).equals("tojisurvival:domain_block")) n++;
        return n;
    }

    @Test
    void dom01_previewRaisesTheShellAndRestoresTheWorld() {
        List<String> out = run("/tp @s 10000 -60 10000", "/toji_domain preview");
        BlockPos centre = new BlockPos(10000, -60, 10000);
        // The shell must appear within the wait, then be gone again before the final count.
        assertTrue(until(300, () -> domainBlocks(centre, 12) > 0), () -> "the shell stood " + out);
        until(600, () -> domainBlocks(centre, 12) == 0);
        assertEquals(0, domainBlocks(centre, 12), "the world is restored");
    }

    /**
     * Creative mode so the held cloud item is placed by useon once the domain no longer guards the
     * ground.
     */
    @Test
    void dom05_blocksInsideAFormingDomainCannotBeUsed() {
        List<String> out = run("/gamemode creative", "/tp @s 11000 -60 11000", "/toji_domain preview", "tick 30");
        // The domain guards its ground once its layout, planned off the server thread, is done.
        until(300, () -> nl.dorranor.toji.domain.DomainManager.protects(host.overworld, new BlockPos(11002, -61, 11000)));
        hold("cloud");
        run("useon 11002 -61 11000");
        assertEquals("minecraft:air", block(11002, -60, 11000), () -> "the domain's floor refuses the click " + out);
        // After the domain ends and the world is restored, the same click places the cloud.
        until(600, () -> !nl.dorranor.toji.domain.DomainManager.protects(host.overworld, new BlockPos(11002, -61, 11000)));
        hold("cloud");
        run("useon 11002 -61 11000");
        assertEquals("tojisurvival:cloud", block(11002, -60, 11000), "once restored the ground takes it");
    }

    @Test
    void boss07_theHudDrawsSukunasOwnBar() {
        hatch(9000, 3000);
        // Creative keeps the player alive through the 300 ticks beside the fight.
        run("/gamemode creative", "/tp @s 9000 -60 2995", "tick 300", "hud", "tick 40"); // the bar fades in
        List<String> hud = run("hud");
        assertTrue(has(hud, "  text", "boss.tojisurvival.sukuna") && has(hud, "  text", "sukuna.tojisurvival.phase_one"), hud::toString);
    }

    /**
     * Two starts of one saved world: the first builds a realm and plants three shell blocks, the
     * second checks they are there on entry and gone afterwards.
     */
    @Test
    void realm12_anOldSavesShellIsRemovedWhenItsOwnerEntersTheRealm(@org.junit.jupiter.api.io.TempDir java.nio.file.Path world) {
        // A realm of today, with three blocks of the old shell on its walls, its owner back in the overworld.
        List<String> lines = new ArrayList<>(List.of("/gamemode creative", "/tp @s 9000 -60 8995", "/give @s tojisurvival:prison_realm",
                "useon 9000 -61 9000", "/tp @s 9000 -60 8997", "useon 9000 -60 9000", "tick 20", "click Create realm"));
        // Forty rounds of 20 ticks give the island time to build before the panel is closed.
        for (int i = 0; i < 40; i++) lines.add("tick 20");
        lines.addAll(List.of("escape", "useon 9000 -60 9000", "tick 20", "/setblock 81 65 0 tojisurvival:domain_block",
                "/setblock -81 65 0 tojisurvival:prison_realm_barrier", "/setblock 0 -16 0 tojisurvival:domain_block", "/kill @s", "click Respawn"));
        Console.start(world, lines.toArray(String[]::new));
        // As the old version saved it: the box built, and no word of its shell being cleared.
        OldWorld.edit(world.resolve("data/tojisurvival_prison_realms.dat"), tag -> {
            // The first entry of the saved Owners list, the realm made above.
            net.minecraft.nbt.CompoundTag owner = tag.m_128469_("data").m_128437_("Owners", Tag.TAG_COMPOUND).m_128728_(0);
            owner.m_128379_("BoxBuilt", true);
            // BoxBuilt is set and ShellCleared removed, so the second start treats this realm as
            // never cleaned.
            owner.m_128473_("ShellCleared");
        });
        // Setting a block to what it already is fails, so exactly four failures are expected: the
        // domain block at 81, 65, 0 is still there on entry, and the three air settings find air
        // after the shell is removed.
        List<String> out = Console.start(world, "/tp @s 9000 -60 8997", "useon 9000 -60 9000",
                "/setblock 81 65 0 tojisurvival:domain_block", "tick 300", "/setblock 81 65 0 minecraft:air",
                "/setblock -81 65 0 minecraft:air", "/setblock 0 -16 0 minecraft:air");
        // Lines of the second start's input carry the "> " prefix.
        assertTrue(has(out, "> [actionbar]", "Your Prison Realm"), out::toString);
        assertTrue(out.stream().filter(line -> line.contains("Could not set the block")).count() == 4, "the shell is there on entry, then gone: " + out);
    }

    @Test
    void dom05_aScheduledTickWaitsWhileAnArenaStandsOverIt() {
        // Keeper accepts the duel, and 60 ticks let the dojo stand before the flames are placed.
        run("/tp @s 14000 -60 14000", "join Keeper", "/tp Keeper 14003 -60 14000", "/duel Keeper 1", "as Keeper /duel accept", "tick 60");
        try {
            // A cursed flame burns out 320 ticks after it is placed, unless a domain or an arena (the dojo
            // is 39 x 2 x 39 from 13982, -62, 13981) covers it.
            run("/setblock 13995 -61 13995 tojisurvival:cursed_flame", "/setblock 14300 -61 14300 tojisurvival:cursed_flame", "tick 340");
            // 13995, 13995 lies inside the dojo's 13982..14020 by 13981..14019 span, while 14300
            // lies outside; 340 ticks pass the 320-tick burn-out.
            assertEquals("tojisurvival:cursed_flame", block(13995, -61, 13995), "inside the standing dojo its tick is skipped");
            assertEquals("minecraft:air", block(14300, -61, 14300), "outside it burns out");
        } finally {
            // Forfeit and 200 ticks let the dojo go before Keeper is removed.
            run("/duel forfeit", "tick 200");
            host.server.m_6846_().remove(host.server.m_6846_().m_11255_("Keeper"));
        }
    }

    @Test
    void dom06_aDomainCutOffByAStopIsReplayedFromItsJournalAtTheNextStart() throws Exception {
        // A folder made by hand, so the same world can be started twice.
        java.nio.file.Path world = java.nio.file.Files.createTempDirectory("toji-crash");
        Console.start(world, "tick 2", "/tp @s 500 -60 500", "/toji_domain preview", "tick 40"); // the input ends mid-domain
        java.nio.file.Path journals = world.resolve("tojisurvival-domains");
        String id;
        // File names are joined with spaces, so more than one journal fails the pattern below.
        try (var files = java.nio.file.Files.list(journals)) {
            id = files.map(f -> f.getFileName().toString()).reduce((x, y) -> x + " " + y).orElse("none");
        }
        // Thirty-six hex digits and dashes plus .nbt: one UUID-named journal.
        assertTrue(id.matches("[0-9a-f-]{36}\\.nbt"), "the stop leaves one journal: " + id);
        // The second start replays the journal, and 300 ticks let the replay end.
        List<String> out = Console.start(world, "tick 2", "tick 300", "/toji_domain status");
        assertTrue(has(out, "", "Recovering interrupted domain " + id.replace(".nbt", "")), out::toString);
        assertTrue(has(out, "> [chat]", "Domain transactions: 0"), "the replay has ended: " + out);
        // A finished replay deletes its journal file.
        assertTrue(java.nio.file.Files.notExists(journals.resolve(id)), "its journal is gone");
    }

    @Test
    void shr06_realm01_inAJungleWorldPandaFindsATempleWhoseTrialGivesHimThePrisonRealm(@org.junit.jupiter.api.io.TempDir java.nio.file.Path world) throws Exception {
        // Panda is summoned 2 blocks away and asked to come; strength and resistance let a
        // survival player win the trial.
        List<String> lines = new ArrayList<>(List.of("/gamemode creative", "/summon tojisurvival:school_panda ~ ~ ~2",
                "interact @e[type=tojisurvival:school_panda,limit=1,sort=nearest]", "tick 30", "click Your research", "tick 5",
                "click I'll come wit", "tick 200", "escape", "/gamemode survival", "/effect give @s minecraft:strength 900 4",
                "/effect give @s minecraft:resistance 900 4", "/tp @s 136 -60 -440", "tick 200")); // Panda follows into the courtyard
        // Each of 100 rounds returns to the courtyard, attacks the nearest curse of each of six
        // types, then waits 10 ticks.
        for (int i = 0; i < 100; i++) { // the trial is fought, back in the courtyard after each knock-back
            lines.add("/tp @s 136 -60 -442");
            for (String curse : new String[] {"cursed_cave_spider", "cursed_spider", "cursed_phantom", "curse_user", "cursed_ravager", "arch_curse_user"})
                lines.add("attack @e[type=tojisurvival:" + curse + ",limit=1,sort=nearest]");
            lines.add("tick 10");
        }
        // One block short of the temple at 136, -453, the altar's key is picked up and the
        // inventory printed.
        lines.addAll(List.of("/tp @s 136 -60 -452", "tick 20", "/data get entity @s Inventory"));
        List<String> out = Console.start("jungle", world, lines.toArray(String[]::new));
        assertTrue(has(out, "[chat]", "Panda: \"I can feel it... a cursed temple at 136, -453"), out::toString);
        assertTrue(has(out, "[packet]", "Title[Arch Curse User]") && has(out, "[packet]", "Subtitle[The temple's seal breaks"), out::toString);
        // The picked-up key is bound to the player at generation 1.
        assertTrue(has(out, "> [chat]", "id:\"tojisurvival:prison_realm\",Count:1b,tag:{Realm:{Owner:[I;")
                && has(out, "> [chat]", "OwnerName:\"Dev\",Generation:1}"), "the player picks the key up from the altar: " + out);
        // Reopened, the world is still jungle and its temple purified.
        out = Console.start(world, "/tp @s 136 -60 -452", "tick 20");
        assertTrue(has(out, "[world] reopened", "(flat over minecraft:jungle)") && has(out, "[actionbar]", "This temple has been purified"), out::toString);
    }
}
