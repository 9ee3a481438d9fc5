/*
 * Drives the mod's client side and its compat with optional mods through one booted host. Each
 * test sends console commands (chat commands, key presses, clicks, ticks, frame and HUD dumps) and
 * searches the returned lines for tagged entries such as "[packet]", "[screen]" or indented frame
 * lines. The host, its player, that player's origin and evolution mask, and the worlds all carry
 * over from one test to the next. So most tests move to coordinates of their own and kill what
 * they summon, and the evolution tests restore the mask. Helpers choose a power through the skill
 * tree, undo evolutions, parse colours and cut one entity's lines out of a drawn frame. The one
 * test that needs a fresh world starts its own through Console.start.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.evolve;
import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.hold;
import static nl.dorranor.toji.jobs.Console.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;
import nl.dorranor.toji.abilities.dashattack.client.DashImpactParticle;
import nl.dorranor.toji.client.OriginClientState;
import nl.dorranor.toji.client.TechniqueClient;
import nl.dorranor.toji.client.WheelGesture;
import nl.dorranor.toji.item.SukunaFingerItem;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import standin.Host;

/** Client screens & HUDs and Compat (JOBS.md), driven through the console of the stand-in host. */
class ClientCompatTest {
    /**
     * Static and set once in boot, so every test and helper in the class sees the same host and
     * whatever state earlier tests left in it.
     */
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot();
        // Runs once, after the boot and before the first test.
        Console.plainPlayer();
    }

    /** The host is shared: a player another test left dead comes back through the death screen. */
    @BeforeEach
    void alive() {
        // The respawn click is sent only when this check holds, so a living player gets no stray
        // click.
        if (host.player.m_21224_()) host.run("click Respawn");
    }



    /** Chooses a power through the skill tree (creative needs no point) and closes the screen. */
    private static void power(String card, byte origin) {
        // The card click selects the power before the skill tree buttons below are tried; creative
        // mode is switched on first.
        run("/gamemode creative", "/tojipowers", "click " + card);
        // The buttons are tried in this order, and the loop stops at the first click whose output
        // carries no "[error]" line. If unlock fails, unlock_creative is tried, then activate.
        for (String button : List.of("unlock", "unlock_creative", "activate")) {
            if (!has(host.run("click skilltree.tojisurvival." + button), "[error]", "")) break;
        }
        // Two ticks pass before the × closes the tree, and survival is restored for the tests that
        // follow.
        run("tick 2", "click ×", "/gamemode survival");
        // Read from the server-side player, so the check fails when no button took.
        assertEquals(origin, OriginState.origin(host.player), "the skill tree chose the power");
    }

    @Test
    void ui01_theModsKeyMappingsAreRegisteredWithTheirDefaultKeys() {
        // V propulsion, R gojo_cycle, G girl_shout, O powers, K cursed_cast, J cursed_menu
        String[] names = {"propulsion", "gojo_cycle", "girl_shout", "powers", "cursed_cast", "cursed_menu"};
        // The char literals widen to their character codes, which are the GLFW codes of those
        // letter keys. keys[i] belongs to names[i].
        int[] keys = {'V', 'R', 'G', 'O', 'K', 'J'};
        // Wrapping the client's array of mappings in a list gives contains() to check registration
        // against.
        List<KeyMapping> bound = List.of(host.client.f_91066_.f_92059_);
        for (int i = 0; i < names.length; i++) {
            KeyMapping key = KeyMapping.byName("key.tojisurvival." + names[i]);
            assertTrue(bound.contains(key), names[i] + " is registered");
            // The bound key's code must equal the expected letter code, for example 86 for 'V'.
            assertEquals(keys[i], key.getKey().m_84873_(), names[i]);
        }
        // With an empty text, the call only asks whether any "[error]" line appears at all.
        assertFalse(has(host.run("key cursed_menu"), "[error]", ""), "J can be pressed");
    }

    @Test
    void ui02_theClientTickSendsThePowersKeysOpensTheMenuAndTakesTheUseKeyForBlue() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // The test runs at its own coordinates. The 60 ticks pass before any key is pressed.
        run("/tp 500.5 -60 500.5 0 0", "tick 60");
        // The propulsion key must send its packet from the client to the server.
        assertTrue(has(host.run("key propulsion"), "[packet]", "PLAY_TO_SERVER PropulsionPacket"));
        assertTrue(has(host.run("key powers"), "[screen]", "opened SkillTreeScreen"));
        assertTrue(has(host.run("click ×"), "[screen]", "closed"));
        // While Gojo's Blue is held out, the use key goes to the server instead of the item.
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        run("tick 40");
        // Cycles at most six times, one tick apart, until the selected technique names blue. If it
        // never does, the use assertion below is the one that fails.
        for (int i = 0; i < 6 && !TechniqueClient.selected().contains("blue"); i++) run("key gojo_cycle", "tick 1");
        host.run("key propulsion 8");
        assertTrue(has(host.run("use"), "[packet]", "PLAY_TO_SERVER GojoInputPacket"));
    }

    @Test
    void ui03_rTapCyclesHoldOpensTheWheelAndTheCastKeyPressesAndReleases() {
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        run("/tp 510.5 -60 500.5 0 0", "tick 40");
        // Captured so the check after the tap can prove the selection moved.
        String before = TechniqueClient.selected();
        List<String> out = run("key gojo_cycle", "tick 1");
        // The supplier builds the failure message from the output only when the assertion fails.
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER TechniqueInputPacket"), out::toString);
        assertNotEquals(before, TechniqueClient.selected(), "a tap chose the next technique");
        // A press of the cast key must both send the technique input and play a sound under
        // tojisurvival:gojo_.
        out = run("key propulsion", "tick 1");
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER TechniqueInputPacket"), out::toString);
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_"), out::toString);
        // Held rather than tapped, the cycle key opens the wheel. The screen dump below must show
        // the purple icon's texture.
        out = host.run("key gojo_cycle 6");
        assertTrue(has(out, "[screen]", "opened TechniqueWheelScreen"), out::toString);
        assertTrue(has(host.run("screen"), "  texture", "gojo_purple.png"));
        // The click aims at Hollow Purple through the cost label drawn under it. That one call
        // both picks the technique and releases the held key.
        out = host.run("click 100.0 CE"); // Hollow Purple's cost under its icon
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER TechniqueInputPacket"), out::toString);
        assertTrue(has(out, "[screen]", "closed"), "the released key closes the wheel");
        // The client's selection afterwards names purple, which ties the wheel click to the
        // selection.
        assertTrue(TechniqueClient.selected().contains("purple"), TechniqueClient.selected());
    }

    @Test
    void ui04_theSkillTreeOpensItsOptionsWhoseTogglesReachTheServer() {
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        List<String> out = run("/tojipowers", "screen");
        assertTrue(has(out, "  text", "skilltree.tojisurvival.title"), out::toString);
        assertTrue(has(host.run("click options.tojisurvival.button"), "[screen]", "opened PowerOptionsScreen"));
        // Recorded before the click, so the flip can be checked whichever way the option started.
        boolean pvp = PowerOptions.onlyEnemies(host.player, PowerOptions.Option.PVP);
        out = host.run("click options.tojisurvival.pvp");
        // The toggle goes up as PowerOptionPacket and the state comes back as
        // PowerOptionsStatePacket. Both have to appear in the same output.
        assertTrue(has(out, "[packet]", "PowerOptionPacket"), out::toString);
        assertTrue(has(out, "[packet]", "PowerOptionsStatePacket"), out::toString);
        assertEquals(!pvp, PowerOptions.onlyEnemies(host.player, PowerOptions.Option.PVP), "the server took the toggle");
        // Clicking again flips PVP back, because the player is shared with later tests.
        host.run("click options.tojisurvival.pvp");
        assertTrue(has(host.run("click gui.back"), "[screen]", "opened SkillTreeScreen"));
        out = host.run("click kit.tojisurvival.recall");
        // Recall must send its packet and answer on the action bar with a kit.tojisurvival.
        // message.
        assertTrue(has(out, "[packet]", "KitRecallPacket") && has(out, "[actionbar]", "kit.tojisurvival."), out::toString);
        assertTrue(has(host.run("click realm.tojisurvival.recall"), "[packet]", "PrisonRealmRecallPacket"));
        host.run("click ×");
    }

    @Test
    void ui05_thePowerSelectionConfirmsAPowerAndGoesBackOnTheServersEcho() {
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        // Picks the base human card from the abilities tab before confirming.
        run("/tojipowers", "click skilltree.tojisurvival.abilities", "click origin.tojisurvival.base_human");
        List<String> out = host.run("click origin.tojisurvival.confirm");
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER ChooseOriginPacket"), out::toString);
        // The echo from the server brings the screen back to the skill tree instead of closing it.
        assertTrue(has(out, "[screen]", "opened SkillTreeScreen"), out::toString);
        // Checked on the server-side player, not on the client mirror.
        assertEquals(6, OriginState.origin(host.player));
        host.run("click ×");
    }

    @Test
    void ui06_theFirstFingerUseOpensTheWarningScreen() {
        run("/gamemode creative", "/give @s tojisurvival:sukuna_finger");
        // Scans from slot 0 for the first stack whose item is a SukunaFingerItem. The loop has no
        // upper bound, so the /give above must have placed a finger.
        int slot = 0;
        while (!(host.player.m_150109_().m_8020_(slot).m_41720_() instanceof SukunaFingerItem)) slot++;
        // Hotbar key names count from 1, while slots count from 0.
        host.run("key hotbar." + (slot + 1));
        // as for a player who never saw it
        host.player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128473_("CursedFingerWarningSeen");
        List<String> out = host.run("use");
        assertTrue(has(out, "[packet]", "FingerWarningPacket"), out::toString);
        assertTrue(has(out, "[screen]", "opened FingerWarningScreen"), out::toString);
        assertTrue(has(host.run("screen"), "  text", "Weak vessels will die."));
        // Understood must confirm to the server and close the screen in the same step.
        out = host.run("click Understood");
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER FingerConfirmPacket"), out::toString);
        assertTrue(has(out, "[screen]", "closed"), out::toString);
        host.run("/gamemode survival");
    }

    @Test
    void ui07_ui09_thePowerHudDrawsTheMirroredStateAndFollowsIt() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // The 100 ticks give the origin time to reach the client mirror before it is read.
        run("/tp 520.5 -60 500.5 0 0", "tick 100");
        assertEquals(2, OriginClientState.origin(), "the origin reached the client");
        // The whole HUD listing is kept, so any change after the dash shows as inequality.
        List<String> before = host.run("hud");
        assertTrue(has(before, "  texture", "textures/gui/power_hud/heavenly.png"), before::toString);
        host.run("key propulsion");
        assertNotEquals(before, host.run("hud"), "a spent charge shows");
    }

    @Test
    void ui10_theModsParticleProvidersMakeItsClientParticles() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // Yaw 0 faces +z, so the curse user stands 4.5 blocks ahead of the player, in the dash's
        // path.
        run("/tp 530.5 -60 500.5 0 0", "tick 60", "/summon tojisurvival:curse_user 530.5 -60 505");
        List<String> out = run("key propulsion", "tick 8");
        assertTrue(has(out, "[client particle", "tojisurvival:dash_impact"), out::toString);
        // The console line alone is not enough: the client's particle list must also hold a
        // DashImpactParticle built by the provider.
        assertTrue(host.client.f_91061_.particles().stream().anyMatch(p -> p instanceof DashImpactParticle),
                "the provider made the particle");
        // Cleanup, so the next test starts without the target.
        run("/kill @e[type=tojisurvival:curse_user]");
    }

    @Test
    void cpt06_jadeShowsTheSoulDamageOfTheLookedAtEntity() {
        // The barmaid stands 2 blocks straight ahead, where the player looks, so the looked-at
        // entity's line names her.
        run("/tp 540.5 -60 500.5 0 0", "/summon tojisurvival:barmaid 540.5 -60 502.5", "tick 1");
        List<String> out = host.run("hud");
        assertTrue(has(out, "  text", "entity.tojisurvival.barmaid"), out::toString);
        assertFalse(has(out, "  text", "jade.tojisurvival.soul_damage"), "no soul damage, no line");
        // Gives soul_damage to every barmaid for 10 seconds at amplifier 2. One tick later the HUD
        // is drawn again.
        run("/effect give @e[type=tojisurvival:barmaid] tojisurvival:soul_damage 10 2", "tick 1");
        assertTrue(has(host.run("hud"), "  text", "jade.tojisurvival.soul_damage"));
        run("/kill @e[type=tojisurvival:barmaid]");
    }

    @Test
    void withAlexsMobsAndVillagerNamesAbsentLizzyCallsNoTigerAndASorcererKeepsNoName() {
        run("/tp 560.5 -60 500.5 0 0", "/summon tojisurvival:lizzy 560.5 -60 503", "/summon tojisurvival:jujutsu_sorcerer 562.5 -60 503");
        // The sorcerer's CustomName is read only after 120 ticks, so any naming done after
        // spawning has had time to run.
        List<String> out = run("tick 120", "/data get entity @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest] CustomName");
        // The not-found reply of /data proves the sorcerer carries no custom name.
        assertTrue(has(out, "[chat]", "Found no elements matching CustomName"), out::toString);
        assertFalse(has(out, "[crash]", ""), out::toString);
        // Every entity in the player's level is checked. String.valueOf turns a missing registry
        // key into "null", which does not match the alexsmobs prefix.
        for (Entity e : host.player.m_284548_().m_8583_())
            assertFalse(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).startsWith("alexsmobs:"), "no tiger");
        run("/kill @e[type=tojisurvival:lizzy]", "/kill @e[type=tojisurvival:jujutsu_sorcerer]");
    }

    @Test
    void theWheelKeyTapsWhenReleasedSoonOpensWhenHeldAndIgnoresAPressMadeWhileNotAllowed() {
        WheelGesture g = new WheelGesture();
        // A millisecond in nanoseconds: 100 * ms is 100,000,000. All times below are scaled this
        // way.
        long ms = 1_000_000L;
        // The key goes down at 0 ms while the second argument is true. A press alone yields no
        // action yet.
        assertEquals(WheelGesture.Action.NONE, g.update(true, true, 0));
        // Released 100 ms after the press, the short press counts as a tap.
        assertEquals(WheelGesture.Action.TAP, g.update(false, true, 100 * ms));
        g.update(true, true, 1000 * ms);
        // Pressed at 1000 ms and still held at 1250 ms, 250 ms later, the hold opens the wheel.
        assertEquals(WheelGesture.Action.OPEN, g.update(true, true, 1250 * ms));
        // Releasing the key while the wheel is open closes it.
        assertEquals(WheelGesture.Action.CLOSE, g.update(false, true, 1300 * ms));
        // A press made while the second argument is false is ignored.
        assertEquals(WheelGesture.Action.NONE, g.update(true, false, 2000 * ms));
        // That press stays ignored while the key is held, even after the second argument turns
        // true at 2500 ms.
        assertEquals(WheelGesture.Action.NONE, g.update(true, true, 2500 * ms));
        // So its release at 2550 ms, 50 ms after allowing, gives no tap either.
        assertEquals(WheelGesture.Action.NONE, g.update(false, true, 2550 * ms));
    }

    // ---- The world frame (`frame`) and the renderers

    /** Takes back the evolutions a test unlocked, as the other tests expect them. */
    private static void unevolve(int mask) {
        // Applies the current origin again with the saved mask, which drops the upgrades that
        // evolve added.
        OriginState.apply(host.player, OriginState.origin(host.player), mask);
        // The client mirror learns of the change only through this sync. The tick lets it arrive
        // before the next test.
        nl.dorranor.toji.network.TojiNetwork.syncOrigin(host.player);
        run("tick 1");
    }

    /** The frame's line of the entity of that type (its renderer), then its own lines. */
    private static List<String> drawnFor(List<String> frame, String type) {
        List<String> lines = new ArrayList<>();
        for (String line : frame) {
            // Before a match, only an "  entity " line containing the type is taken. After it,
            // only "    #" lines are taken, and the first other line ends the scan. For ["  entity
            // a #1: R", "    #2 model", "  entity b"] with type "a", the result is the first two
            // lines, trimmed.
            if (lines.isEmpty() ? line.startsWith("  entity ") && line.contains(type) : line.startsWith("    #")) lines.add(line.trim());
            else if (!lines.isEmpty()) break;
        }
        // Empty when no entity line matches, so a caller's get(0) then throws.
        return lines;
    }

    @Test
    void toji15_enhancedPerceptionOutlinesHiddenAndInvisibleMobsWithinEight() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // The mask from before evolving is kept, so unevolve can restore it at the end.
        int mask = OriginState.upgradeMask(host.player);
        evolve(OriginState.HEAVENLY);
        // NoAI: they stay where they are outlined (or not).
        run("/tp 7000.5 -60 7000.5 0 0", "/summon tojisurvival:wise_witch 7000 -60 7005 {NoAI:1b,ActiveEffects:[{\"forge:id\":\"minecraft:invisibility\",Duration:2000}]}",
                "/summon tojisurvival:wise_witch 7005.5 -60 7000.5 {NoAI:1b}", "/summon tojisurvival:wise_witch 7000.5 -60 6995.5 {NoAI:1b}");
        // Builds a stone wall two blocks high at x 7003 from z 6998 to 7003. It stands between the
        // player at x 7000.5 and the witch at x 7005.5.
        for (int z = 6998; z <= 7003; z++) run("/setblock 7003 -60 " + z + " minecraft:stone", "/setblock 7003 -59 " + z + " minecraft:stone");
        // Eight ticks pass before the frame is drawn and checked.
        List<String> frame = run("tick 8", "frame");
        // The invisible witch is 4.5 blocks ahead and the walled one 5 blocks east, both within
        // the eight of the test's name.
        assertTrue(has(frame, "  entity", "at 7000.0 -60.0 7005.0 (glowing outline)"), "invisible: " + frame);
        assertTrue(has(frame, "  entity", "at 7005.5 -60.0 7000.5 (glowing outline)"), "behind the wall: " + frame);
        // The third witch stands 4.5 blocks behind at z 6995.5. Its entity line has a z starting
        // with 699 and must carry no outline.
        assertTrue(frame.stream().anyMatch(l -> l.startsWith("  entity entity.tojisurvival.wise_witch") && l.contains("-60.0 699")
                && !l.contains("glowing")), "in plain sight, not outlined: " + frame);
        run("/kill @e[type=tojisurvival:wise_witch]");
        unevolve(mask);
    }

    @Test
    void gojo09_purpleAndBlueDrawTheirSpheresRedAndTheMimicCounterNothing() {
        run("/tp 7200.5 -60 7200.5 0 0");
        // Five shots in a row at z 7206, 4 blocks apart and 2 blocks above the floor.
        for (String shot : List.of("purple_projectile 7200 -58 7206", "blue_projectile 7204 -58 7206", "max_purple 7208 -58 7206",
                "red_projectile 7196 -58 7206", "mimic_counter 7192 -58 7206"))
            run("/summon tojisurvival:" + shot);
        List<String> frame = run("frame");
        // The replacements collapse the entity number and renderer name to "#" and strip a leading
        // "#n " from the renderer's line. That way the expected list holds whatever ids the
        // entities got.
        assertEquals(List.of("entity entity.tojisurvival.purple_projectile #", "renderer: drew lines 1728 lines"),
                drawnFor(frame, "purple_projectile").stream().map(l -> l.replaceAll("#\\d+.*: PurpleRenderer", "#").replaceAll("^#\\d+ ", "")).toList());
        // Index 1 is the line after the entity's own line, which is the renderer's draw call.
        assertTrue(drawnFor(frame, "blue_projectile").get(1).endsWith("renderer: drew lines 1728 lines"), frame::toString);
        assertTrue(drawnFor(frame, "max_purple").get(0).endsWith(": MaxPurpleRenderer") && drawnFor(frame, "max_purple").get(1).contains("renderer: drew lines"), frame::toString);
        for (String noop : List.of("red_projectile", "mimic_counter")) {
            List<String> drawn = drawnFor(frame, noop);
            // A NoopRenderer adds no lines of its own, so its entity has exactly one line, ending
            // in the renderer name.
            assertTrue(drawn.size() == 1 && drawn.get(0).endsWith(": NoopRenderer"), frame::toString);
        }
        run("/kill @e[type=tojisurvival:purple_projectile]", "/kill @e[type=tojisurvival:blue_projectile]",
                "/kill @e[type=tojisurvival:red_projectile]", "/kill @e[type=tojisurvival:mimic_counter]", "/kill @e[type=tojisurvival:max_purple]");
    }

    @Test
    void kit08_theBlindfoldGivesEvolvedGojoAGreyFrameOutlinedMobsAndDimNightVision() {
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        int mask = OriginState.upgradeMask(host.player);
        evolve(OriginState.GOJO);
        run("/tp 7400.5 -60 7400.5 0 0", "/summon tojisurvival:wise_witch 7400.5 -60 7404.5");
        List<String> before = run("frame");
        // Before the blindfold, the frame has no post-processing line.
        assertFalse(has(before, "  post", ""), before::toString);
        hold("blindfold");
        // Using the held blindfold applies its effects. Two ticks pass before the frame is drawn.
        run("use", "tick 2");
        List<String> frame = run("frame");
        assertTrue(has(frame, "  entity", "at 7400.5 -60.0 7404.5 (glowing outline)"), frame::toString);
        assertTrue(frame.contains("  night vision 0.35"), frame::toString);
        // The post line must name the blindfold shader, the frame size and the pass count exactly
        // as written.
        assertTrue(has(frame, "  post tojisurvival:shaders/post/blindfold.json 1708x960 passes 2", ""), frame::toString);
        run("/kill @e[type=tojisurvival:wise_witch]");
        unevolve(mask);
    }

    /** The red and blue of the first colour on a frame line ("sky #rrggbb, ..."). */
    private static int[] redBlue(String line) {
        // Reads the six hex digits after the first '#'. For "sky #336699, ..." rgb is 0x336699.
        // The line must hold a '#' followed by six hex digits, or the parse throws.
        int rgb = Integer.parseInt(line.substring(line.indexOf('#') + 1, line.indexOf('#') + 7), 16);
        // With at most six digits, shifting by 16 leaves only the red, 0x33 = 51. The mask keeps
        // the blue, 0x99 = 153.
        return new int[] {rgb >> 16, rgb & 255};
    }

    @Test
    void boss07_sukunasArenaTintsSkyAndFogRedHisRendererDrawsTheVesselAndHisBarIsHisOwn() {
        // Any Sukuna left from an earlier run is killed first, so the calm frame has no arena
        // tint.
        run("/kill @e[type=tojisurvival:sukuna]", "/tp 7600.5 -60 7590.5 0 0", "/gamemode creative");
        List<String> before = run("frame");
        // The calm colours are read by position in the frame listing: index 3 for sky and index 1
        // for fog.
        int[] calmSky = redBlue(before.get(3)), calmFog = redBlue(before.get(1));
        hold("sukuna_spawn_egg");
        // Using the egg on the block below must answer in chat with the swallow message.
        assertTrue(has(run("useon 7600 -61 7600"), "[chat]", "sukuna.tojisurvival.swallow"));
        List<String> frame = run("tick 250", "frame");
        List<String> hud = run("hud");
        // Waits up to 12 more rounds of 100 ticks for a "  gradient" line, his boss bar, to
        // appear.
        for (int i = 0; i < 12 && !has(hud, "  gradient", ""); i++) hud = run("tick 100", "hud"); // past his entrance
        // Killed before the assertions, so a failure does not leave him in the shared world.
        run("/kill @e[type=tojisurvival:sukuna]", "/gamemode survival");
        int[] sky = redBlue(frame.stream().filter(l -> l.startsWith("  sky ")).findFirst().orElseThrow());
        int[] fog = redBlue(frame.stream().filter(l -> l.startsWith("  fog ")).findFirst().orElseThrow());
        // Redness is red over blue. With a calm sky of red 80 and blue 200, giving 0.4, the arena
        // sky must exceed 0.6. The fog needs only 0.1 more than its calm ratio.
        assertTrue(sky[0] / (double) sky[1] > calmSky[0] / (double) calmSky[1] + 0.2
                && fog[0] / (double) fog[1] > calmFog[0] / (double) calmFog[1] + 0.1, "the sky and the fog turn red: " + before + frame);
        List<String> sukuna = drawnFor(frame, "sukuna");
        assertTrue(sukuna.get(0).endsWith("SukunaRenderer"), frame::toString);
        // The vessel marks must come from the VesselTattooLayer, drawn as translucent with the
        // sorcerer texture.
        assertTrue(sukuna.stream().anyMatch(l -> l.contains("layer VesselTattooLayer: drew entity_translucent[tojisurvival:textures/entity/sukuna/vessel_marks_sorcerer.png]")), frame::toString);
        // The bar's colours and the boss's name text must both appear in the last HUD dump taken.
        assertTrue(has(hud, "  gradient", "#FFE3243F>#FF8A0B22") && has(hud, "  text \"boss.tojisurvival.sukuna\"", ""), hud::toString);
    }

    @Test
    void boss07_sukunasTremblingIntroLeavesNoLastingTilt(@org.junit.jupiter.api.io.TempDir java.nio.file.Path world) {
        // Starts a world of its own in the temporary directory. The output of every command in the
        // list is returned together.
        List<String> out = Console.start(world, "/gamemode creative", "/give @s tojisurvival:sukuna_spawn_egg", "useon 0 -61 10",
                "tick 60", "frame", "tick 3", "frame", "tick 3", "frame", "tick 250", "frame");
        // reduce keeps the last pose line, the one printed after the 250-tick wait. With no such
        // line, the whole output becomes the failure.
        String pose = out.stream().filter(l -> l.contains(" pose: head")).reduce((a, b) -> b).orElseThrow(() -> new AssertionError(out));
        // The third angle of both head and body must print as 0.00, so no roll is left after the
        // intro.
        assertTrue(pose.matches(".* head \\S+ \\S+ 0\\.00, .* body \\S+ \\S+ 0\\.00, .*"), "head and body stand unrolled: " + pose);
    }

    /** Summons each "type x z" around x0 z0 (on the ground), draws a frame, then kills them again. */
    private static List<String> frameOf(int x0, int z0, String... summons) {
        // The player stands at the centre of block x0 z0, facing +z.
        run("/tp " + (x0 + 0.5) + " -60 " + (z0 + 0.5) + " 0 0");
        for (String summon : summons) {
            // Splitting into at most four parts keeps NBT with spaces whole in p[3].
            // "school_specialist -2 4 {TojiSpecialistKind:2b}" around 8000 8000 summons at 7998
            // -60 8004 with that NBT.
            String[] p = summon.split(" ", 4);
            run("/summon tojisurvival:" + p[0] + " " + (x0 + Integer.parseInt(p[1])) + " -60 " + (z0 + Integer.parseInt(p[2])) + (p.length > 3 ? " " + p[3] : ""));
        }
        List<String> frame = run("frame");
        // Kills every entity of each summoned type, not only the ones summoned here.
        for (String summon : summons) run("/kill @e[type=tojisurvival:" + summon.split(" ")[0] + "]");
        return frame;
    }

    @Test
    void vil36_villageNpcsDrawTheirModelsLayersAndTheHorseArmorFallback() {
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // System.err is swapped for a buffer while the frame is drawn. The finally block restores
        // it even if a summon throws.
        System.setErr(new java.io.PrintStream(log, true)); // the game's log
        List<String> frame;
        try {
            frame = frameOf(7800, 7800, "jujutsu_sorcerer 0 4", "horserer 3 4", "meidenlife_enforcer -3 4", "meidenlife_angel 0 8",
                "horserer_axe 6 8", "companion_weapon -6 8");
        } finally { System.setErr(err); }
        // The captured log must not mention barbarian_armor.json.
        assertFalse(log.toString().contains("barbarian_armor.json"), log::toString);
        List<String> sorcerer = drawnFor(frame, "jujutsu_sorcerer");
        // The first line is the renderer, the second the model with its texture and quad count,
        // and the last the list of parts drawn.
        assertTrue(sorcerer.get(0).endsWith(": JujutsuSorcererRenderer") && sorcerer.get(1).contains("model SorcererModel: drew entity_cutout_no_cull[tojisurvival:textures/entity/jujutsu_sorcerer.png] 42 quads")
                && sorcerer.get(sorcerer.size() - 1).endsWith("parts: head, nose, body, right_arm, left_arm, right_leg, left_leg"), frame::toString);
        // The blank barbarian_armor.json has no parts: the horse armour falls back to its plain layers.
        assertTrue(drawnFor(frame, "horserer").stream().anyMatch(l -> l.contains("layer HumanoidArmorLayer: drew entity_cutout_no_cull[tojisurvival:textures/models/armor/horse_layer_1.png] 42 quads")), frame::toString);
        assertTrue(drawnFor(frame, "meidenlife_enforcer").stream().anyMatch(l -> l.contains("layer MeidenlifeEnforcerRenderer$Hooves: drew")), frame::toString);
        // The angel's entity line carries the name Meidenlife, so it is found by that name
        // followed by the id marker.
        assertTrue(drawnFor(frame, "entity Meidenlife #").get(1).contains("renderer: drew entity_translucent[tojisurvival:textures/entity/meidenlife_angel.png] 342 quads"), frame::toString);
        // The axe entity draws its item in the FIXED display context.
        assertTrue(drawnFor(frame, "horserer_axe").get(1).contains("item 1 tojisurvival:horserer_axe FIXED"), frame::toString);
        assertTrue(drawnFor(frame, "companion_weapon").get(0).endsWith(": CompanionWeaponRenderer"), frame::toString);
    }

    @Test
    void sch09_thePandaAndTheSpecialistsDrawTheirAuthoredMeshes() {
        // The specialist's NBT selects kind 2 through TojiSpecialistKind.
        List<String> frame = frameOf(8000, 8000, "school_panda 2 4", "school_specialist -2 4 {TojiSpecialistKind:2b}");
        assertEquals(List.of(": PandaRenderer", "model Model: drew entity_cutout_no_cull[tojisurvival:textures/entity/school_panda_185.png] 0 quads",
                "layer PandaRenderer$Mesh: drew entity_cutout_no_cull[tojisurvival:textures/entity/school_panda.png] 0 quads"),
                drawnFor(frame, "Panda").stream().map(l -> l.replaceAll("^.*(: PandaRenderer)$", "$1").replaceAll("^#\\d+ ", "")).toList());
        // Index 2 is the mesh layer line. Its texture path only has to start with specialist_.
        assertTrue(drawnFor(frame, "school_specialist").get(0).endsWith(": SchoolSpecialistRenderer")
                && drawnFor(frame, "school_specialist").get(2).contains("layer SchoolSpecialistRenderer$Mesh: drew entity_cutout_no_cull[tojisurvival:textures/entity/specialist_"), frame::toString);
    }

    @Test
    void cmp18_companionsWearTheirOwnOutfitLayersAndTheDogItsMesh() {
        // The frame lists these companions by name, so the checks below look up Roxxy, Lizzy and
        // Elowen rather than the summoned types.
        List<String> frame = frameOf(8200, 8200, "sorcerer_head 2 4", "lizzy -2 4", "elowen 0 7", "sorcerer_dog 4 7");
        assertTrue(drawnFor(frame, "Roxxy").stream().anyMatch(l -> l.contains("layer RoxxyOutfitLayer: drew entity_cutout_no_cull[tojisurvival:textures/entity/roxxy_185.png]")), frame::toString);
        assertTrue(drawnFor(frame, "Lizzy").stream().anyMatch(l -> l.contains("layer LizzyOutfitLayer: drew entity_cutout_no_cull[tojisurvival:textures/entity/lizzy_head.png]")), frame::toString);
        // Lizzy's spear must be drawn in the right hand in third person.
        assertTrue(drawnFor(frame, "Lizzy").stream().anyMatch(l -> l.contains("item 1 tojisurvival:lizzy_spear THIRD_PERSON_RIGHT_HAND")), frame::toString);
        assertTrue(drawnFor(frame, "Elowen").stream().anyMatch(l -> l.contains("layer ElowenOutfitLayer: drew entity_cutout_no_cull[")), frame::toString);
        // Roxxy's CuriosLayer runs but reports that it drew nothing.
        assertTrue(drawnFor(frame, "Roxxy").stream().anyMatch(l -> l.endsWith("layer CuriosLayer: drew nothing")), frame::toString);
        assertTrue(drawnFor(frame, "sorcerer_dog").get(0).endsWith(": CursedDogRenderer"), frame::toString);
    }

    @Test
    void gld26_guildStaffFightersMerchantAndWitchDrawTheirMeshes() {
        List<String> frame = frameOf(8400, 8400, "guild_clerk 0 4", "barmaid 3 4", "innkeeper -3 4", "staff_fighter 0 8", "wandering_merchant 4 8", "wise_witch -4 8");
        // Each check uses a fixed position in the entity's block of lines, so an extra layer line
        // above shifts it.
        assertTrue(drawnFor(frame, "guild_clerk").get(2).contains("layer ReceptionistModelLayer: drew entity_cutout_no_cull[tojisurvival:textures/entity/guild_receptionist.png]"), frame::toString);
        assertTrue(drawnFor(frame, "barmaid").get(3).contains("layer StaffModelLayer: drew entity_cutout_no_cull[tojisurvival:textures/entity/guild_barmaid.png]"), frame::toString);
        assertTrue(drawnFor(frame, "innkeeper").get(3).contains("layer StaffModelLayer: drew entity_cutout_no_cull[tojisurvival:textures/entity/guild_innkeeper.png]"), frame::toString);
        assertTrue(drawnFor(frame, "staff_fighter").get(0).endsWith(": StaffFighterRenderer"), frame::toString);
        // The wandering merchant appears in the frame under the name Bertle.
        assertTrue(drawnFor(frame, "Bertle").get(2).contains("layer WanderingMerchantRenderer$Mesh: drew entity_cutout_no_cull[tojisurvival:textures/entity/wandering_merchant.png]"), frame::toString);
        assertTrue(drawnFor(frame, "wise_witch").get(2).contains("layer WiseWitchRenderer$Mesh: drew entity_cutout_no_cull[tojisurvival:textures/entity/wise_witch.png]"), frame::toString);
    }

    @Test
    void cpt09_withoutIrisTheInfusionFxDrawAfterTheParticles() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // The infusion table is placed 1.5 blocks ahead of the player, who faces +z.
        run("/tp 8600.5 -60 8598.5 0 0", "/setblock 8600 -60 8600 tojisurvival:infusion_table", "/give @s tojisurvival:infusion_scylla");
        // Counting down from slot 8 presses every slot that holds a SpearItem. The lowest such
        // slot is pressed last and stays selected.
        for (int i = 8; i >= 0; i--) { // the Heavenly kit's spear
            if (host.player.m_150109_().m_8020_(i).m_41720_() instanceof nl.dorranor.toji.kit.SpearItem) run("key hotbar." + (i + 1));
        }
        // Shift-clicks move the spear and the infusion into the table before infusing. Escape then
        // closes it.
        run("useon 8600 -60 8600", "click shift tojisurvival:inverted_spear", "click shift tojisurvival:infusion_scylla",
                "click infusion.tojisurvival.button.infuse", "escape");
        // From z 8602.5 with pitch 10, the player starts using the spear and holds it for 12
        // ticks. A ravager is summoned 3 blocks ahead.
        run("/tp 8600.5 -60 8602.5 0 10", "use", "tick 12", "/summon tojisurvival:cursed_ravager 8600.5 -60 8605.5");
        // Releasing must send the packet that carries the infusion effects.
        assertTrue(has(run("release", "tick 3"), "[packet]", "InfusionFxPacket"));
        List<String> frame = run("frame");
        // Cleanup runs before the assertions, so a failure still leaves no ravager behind.
        run("/kill @e[type=tojisurvival:cursed_ravager]", "tick 15");
        assertTrue(has(frame, "  stage AFTER_PARTICLES: drew tojisurvival_infusion_fx", "quads"), frame::toString);
        // No AFTER_LEVEL stage line may appear, so the effects are drawn at the AFTER_PARTICLES
        // stage only.
        assertFalse(has(frame, "  stage AFTER_LEVEL", ""), frame::toString);
    }

    @Test
    void ui08_theChargeOverlayGivesWayToThePowerHudWhoseRimDrawsTheCharges() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        List<String> hud = run("tick 20", "hud");
        assertTrue(has(hud, "  texture", "textures/gui/power_hud/heavenly.png"), hud::toString);
        // Per the message, a fill of that colour would be the stand-alone propulsion bar.
        assertFalse(has(hud, "  fill", "#B0101924"), "no stand-alone propulsion_charges bar: " + hud);
    }

    @Test
    void cpt07_aHiredCompanionsCuriosPageShowsTheOneTalismanSlotTheModAdds() {
        // Moves the player back into the overworld if an earlier test left it elsewhere.
        if (host.player.m_284548_() != host.overworld) host.player.m_8999_(host.overworld, 1040.5, -60, 0.5, 0F, 0F);
        run("escape", "/give @s tojisurvival:binding_vow");
        // An empty hand asks her to talk (a held item is offered to her instead; setup).
        int empty = 0;
        while (empty < 8 && !host.player.m_150109_().m_8020_(empty).m_41619_()) empty++;
        // Stops at the first of slots 0 to 7 that the check accepts, or at 8 if none does. That
        // slot is then overwritten, so the hand selected next holds nothing.
        host.player.m_150109_().m_6836_(empty, net.minecraft.world.item.ItemStack.f_41583_);
        // Selects the emptied slot, summons her 2 blocks away, talks to her, hires her and opens
        // her inventory.
        List<String> hire = run("key hotbar." + (empty + 1), "/tp @s 1040 -60 0", "/summon tojisurvival:sorcerer_head ~ ~ ~2",
                "interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "click isa.tojisurvival.hire",
                "click isa.tojisurvival.inventory");
        // The page is opened twice, so reopening must not add a second talisman slot.
        for (int open = 0; open < 2; open++) {
            List<String> page = run("click Gear", "click Curios", "screen");
            assertTrue(has(page, "  texture", "curios:slot/empty_curio_slot"), () -> hire + " " + page);
            // The menu reached through the client is cast to IsaInventoryMenu. Any other menu
            // throws ClassCastException.
            var menu = (nl.dorranor.toji.village.IsaInventoryMenu) host.client.f_91074_.f_36096_;
            assertEquals(List.of(new nl.dorranor.toji.village.RoxxyCurios.Entry("talisman", 0)), menu.visibleCurios(),
                    "one talisman slot, added once");
        }
        run("escape");
        // Discards every SorcererHead and SorcererDog mob in a box around the player. The hired
        // companion and her dog are removed this way.
        host.player.m_284548_().m_6443_(net.minecraft.world.entity.Mob.class, host.player.m_20191_().m_82400_(40),
                e -> e instanceof nl.dorranor.toji.village.SorcererHead || e instanceof nl.dorranor.toji.village.SorcererDog).forEach(Entity::m_146870_);
    }

    /** The block of that type within 12 of the player, as "x y z". */
    private static String near(net.minecraft.world.level.block.Block block) {
        net.minecraft.core.BlockPos feet = host.player.m_20183_();
        // Scans a box 12 blocks out horizontally but only 6 up and down, and returns the first
        // match.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.m_121940_(feet.m_7918_(-12, -6, -12), feet.m_7918_(12, 6, 12))) {
            if (host.player.m_9236_().m_8055_(pos).m_60713_(block)) return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        }
        // Throws when nothing is found, which fails the calling test with the player's position.
        throw new AssertionError("no " + block + " near " + feet);
    }

    @Test
    void realm08_theRealmsGlowTintsTheFramesSkyAndFog() {
        // Realm data is kept per owner and survives between tests, so an already placed realm is
        // reused.
        var owner = nl.dorranor.toji.realm.PrisonRealmData.get(host.server).owner(host.player.m_20148_());
        if (owner == null || owner.placed == null) {
            run("/gamemode creative", "/tp @s 9000 -60 8995");
            hold("prison_realm");
            run("useon 9000 -61 9000");
            owner = nl.dorranor.toji.realm.PrisonRealmData.get(host.server).owner(host.player.m_20148_());
        }
        var cube = owner.placed.m_122646_();
        // at is 3 blocks north of the placed cube at ground height, and key names the cube for
        // useon.
        String at = cube.m_123341_() + " -60 " + (cube.m_123343_() - 3), key = cube.m_123341_() + " " + cube.m_123342_() + " " + cube.m_123343_();
        if (!owner.built) {
            run("/gamemode creative", "/tp @s " + at, "useon " + key, "tick 20", "click Create realm");
            // Polls every 20 ticks, at most 100 times, until the realm reports it is built.
            for (int i = 0; i < 100 && !owner.built; i++) run("tick 20");
            run("escape");
        }
        // Using the cube enters the realm, and the natural frame is drawn inside it.
        run("/tp @s " + at, "useon " + key, "tick 20");
        List<String> natural = run("frame");
        // The exit block's menu sets the sky glow to Warm. near finds that block wherever the
        // realm placed it.
        run("useon " + near(nl.dorranor.toji.TojiContent.PRISON_REALM_EXIT.get()), "tick 20", "click Landscape", "click Sky glow", "click Warm", "tick 20", "escape");
        List<String> warm = run("frame");
        // Sets the glow back to Natural before leaving, so the shared realm returns to its plain
        // look.
        run("useon " + near(nl.dorranor.toji.TojiContent.PRISON_REALM_EXIT.get()), "tick 20", "click Landscape", "click Sky glow", "click Natural", "tick 20",
                "click Leave realm", "tick 5", "/gamemode survival");
        // Colours are read by position: index 3 is the sky and index 1 the fog.
        int[] sky = redBlue(warm.get(3)), fog = redBlue(warm.get(1)), calmSky = redBlue(natural.get(3)), calmFog = redBlue(natural.get(1));
        // Sky and fog must each gain more than 0.2 in their red-over-blue ratio.
        assertTrue(sky[0] / (double) sky[1] > calmSky[0] / (double) calmSky[1] + 0.2
                && fog[0] / (double) fog[1] > calmFog[0] / (double) calmFog[1] + 0.2, "a warm sky and haze: " + natural + warm);
    }

    @Test
    void toji09_theGrapplersModelIsDrawnInThirdPersonAndItsGrapplePoseKeepsTheArmsFromThePunchSwing() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // Saved so the finally block can press the matching hotbar key again.
        int slot = host.player.m_150109_().f_35977_;
        // Empty hands make a paired loadout; creative makes the dash a finisher that latches on.
        run("/tp 9300.5 -60 9300.5 0 0", "tick 60", "/summon tojisurvival:curse_user 9300.5 -60 9305", "key hotbar.9",
                "key togglePerspective", "/gamemode creative", "key propulsion", "tick 5", "/gamemode survival");
        try {
            // Attacking the latched target starts the pummel. The frame is drawn two ticks later.
            List<String> frame = run("attack @e[type=tojisurvival:curse_user,limit=1,sort=nearest]", "tick 2", "frame");
            int id = host.player.m_19879_();
            // For the player's entity id, the grapple visual and the player pose must be active,
            // and the grapple hand swing must be above zero.
            assertTrue(nl.dorranor.toji.client.GrappleVisualState.active(id) && nl.dorranor.toji.animation.client.PlayerPoses.active(id)
                    && nl.dorranor.toji.abilities.grapple.client.GrappleHandAnimation.swing(host.client.f_91074_, net.minecraft.world.InteractionHand.MAIN_HAND, 0F, 0F) > 0, frame::toString);
            // The player's block of frame lines is looked up by the name Player.
            List<String> drawn = drawnFor(frame, "Player");
            // The held GRAPPLE_IDLE pose wins over the swing, and the pummel never hides the arms or sleeves.
            assertTrue(drawn.get(0).endsWith(": PlayerRenderer") && drawn.stream().noneMatch(l -> l.contains("arm ") || l.contains("sleeve "))
                    && drawn.get(drawn.size() - 1).endsWith("parts: head, hat, body, right_arm, left_arm, right_leg, left_leg, right_sleeve, left_sleeve"), frame::toString);
        } finally {
            // One press in setup and two here make three, which brings the perspective cycle back
            // to its start. The saved hotbar key and the kill undo the rest.
            run("key togglePerspective", "key togglePerspective", "key hotbar." + (slot + 1), "/kill @e[type=tojisurvival:curse_user]", "tick 5");
        }
    }
}
