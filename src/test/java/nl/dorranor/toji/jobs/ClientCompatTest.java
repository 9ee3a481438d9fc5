package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;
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
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot();
        Console.plainPlayer();
    }

    /** The host is shared: a player another test left dead comes back through the death screen. */
    @BeforeEach
    void alive() {
        if (host.player.m_21224_()) host.run("click Respawn");
    }



    /** Chooses a power through the skill tree (creative needs no point) and closes the screen. */
    private static void power(String card, byte origin) {
        run("/gamemode creative", "/tojipowers", "click " + card);
        for (String button : List.of("unlock", "unlock_creative", "activate")) {
            if (!has(host.run("click skilltree.tojisurvival." + button), "[error]", "")) break;
        }
        run("tick 2", "click ×", "/gamemode survival");
        assertEquals(origin, OriginState.origin(host.player), "the skill tree chose the power");
    }

    @Test
    void ui01_theModsKeyMappingsAreRegisteredWithTheirDefaultKeys() {
        // V propulsion, R gojo_cycle, G girl_shout, O powers, K cursed_cast, J cursed_menu
        String[] names = {"propulsion", "gojo_cycle", "girl_shout", "powers", "cursed_cast", "cursed_menu"};
        int[] keys = {'V', 'R', 'G', 'O', 'K', 'J'};
        List<KeyMapping> bound = List.of(host.client.f_91066_.f_92059_);
        for (int i = 0; i < names.length; i++) {
            KeyMapping key = KeyMapping.byName("key.tojisurvival." + names[i]);
            assertTrue(bound.contains(key), names[i] + " is registered");
            assertEquals(keys[i], key.getKey().m_84873_(), names[i]);
        }
        assertFalse(has(host.run("key cursed_menu"), "[error]", ""), "J can be pressed");
    }

    @Test
    void ui02_theClientTickSendsThePowersKeysOpensTheMenuAndTakesTheUseKeyForBlue() {
        power("origin.tojisurvival.heavenly.card", (byte) 2);
        run("/tp 500.5 -60 500.5 0 0", "tick 60");
        assertTrue(has(host.run("key propulsion"), "[packet]", "PLAY_TO_SERVER PropulsionPacket"));
        assertTrue(has(host.run("key powers"), "[screen]", "opened SkillTreeScreen"));
        assertTrue(has(host.run("click ×"), "[screen]", "closed"));
        // While Gojo's Blue is held out, the use key goes to the server instead of the item.
        power("origin.tojisurvival.gojo", (byte) 3);
        run("tick 40");
        for (int i = 0; i < 6 && !TechniqueClient.selected().contains("blue"); i++) run("key gojo_cycle", "tick 1");
        host.run("key propulsion 8");
        assertTrue(has(host.run("use"), "[packet]", "PLAY_TO_SERVER GojoInputPacket"));
    }

    @Test
    void ui03_rTapCyclesHoldOpensTheWheelAndTheCastKeyPressesAndReleases() {
        power("origin.tojisurvival.gojo", (byte) 3);
        run("/tp 510.5 -60 500.5 0 0", "tick 40");
        String before = TechniqueClient.selected();
        List<String> out = run("key gojo_cycle", "tick 1");
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER TechniqueInputPacket"), out::toString);
        assertNotEquals(before, TechniqueClient.selected(), "a tap chose the next technique");
        out = run("key propulsion", "tick 1");
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER TechniqueInputPacket"), out::toString);
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_"), out::toString);
        out = host.run("key gojo_cycle 6");
        assertTrue(has(out, "[screen]", "opened TechniqueWheelScreen"), out::toString);
        assertTrue(has(host.run("screen"), "  texture", "gojo_purple.png"));
        out = host.run("click 100.0 CE"); // Hollow Purple's cost under its icon
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER TechniqueInputPacket"), out::toString);
        assertTrue(has(out, "[screen]", "closed"), "the released key closes the wheel");
        assertTrue(TechniqueClient.selected().contains("purple"), TechniqueClient.selected());
    }

    @Test
    void ui04_theSkillTreeOpensItsOptionsWhoseTogglesReachTheServer() {
        power("origin.tojisurvival.gojo", (byte) 3);
        List<String> out = run("/tojipowers", "screen");
        assertTrue(has(out, "  text", "skilltree.tojisurvival.title"), out::toString);
        assertTrue(has(host.run("click options.tojisurvival.button"), "[screen]", "opened PowerOptionsScreen"));
        boolean pvp = PowerOptions.onlyEnemies(host.player, PowerOptions.Option.PVP);
        out = host.run("click options.tojisurvival.pvp");
        assertTrue(has(out, "[packet]", "PowerOptionPacket"), out::toString);
        assertTrue(has(out, "[packet]", "PowerOptionsStatePacket"), out::toString);
        assertEquals(!pvp, PowerOptions.onlyEnemies(host.player, PowerOptions.Option.PVP), "the server took the toggle");
        host.run("click options.tojisurvival.pvp");
        assertTrue(has(host.run("click gui.back"), "[screen]", "opened SkillTreeScreen"));
        out = host.run("click kit.tojisurvival.recall");
        assertTrue(has(out, "[packet]", "KitRecallPacket") && has(out, "[actionbar]", "kit.tojisurvival."), out::toString);
        assertTrue(has(host.run("click realm.tojisurvival.recall"), "[packet]", "PrisonRealmRecallPacket"));
        host.run("click ×");
    }

    @Test
    void ui05_thePowerSelectionConfirmsAPowerAndGoesBackOnTheServersEcho() {
        power("origin.tojisurvival.gojo", (byte) 3);
        run("/tojipowers", "click skilltree.tojisurvival.abilities", "click origin.tojisurvival.base_human");
        List<String> out = host.run("click origin.tojisurvival.confirm");
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER ChooseOriginPacket"), out::toString);
        assertTrue(has(out, "[screen]", "opened SkillTreeScreen"), out::toString);
        assertEquals(6, OriginState.origin(host.player));
        host.run("click ×");
    }

    @Test
    void ui06_theFirstFingerUseOpensTheWarningScreen() {
        run("/gamemode creative", "/give @s tojisurvival:sukuna_finger");
        int slot = 0;
        while (!(host.player.m_150109_().m_8020_(slot).m_41720_() instanceof SukunaFingerItem)) slot++;
        host.run("key hotbar." + (slot + 1));
        // as for a player who never saw it
        host.player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128473_("CursedFingerWarningSeen");
        List<String> out = host.run("use");
        assertTrue(has(out, "[packet]", "FingerWarningPacket"), out::toString);
        assertTrue(has(out, "[screen]", "opened FingerWarningScreen"), out::toString);
        assertTrue(has(host.run("screen"), "  text", "Weak vessels will die."));
        out = host.run("click Understood");
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER FingerConfirmPacket"), out::toString);
        assertTrue(has(out, "[screen]", "closed"), out::toString);
        host.run("/gamemode survival");
    }

    @Test
    void ui07_ui09_thePowerHudDrawsTheMirroredStateAndFollowsIt() {
        power("origin.tojisurvival.heavenly.card", (byte) 2);
        run("/tp 520.5 -60 500.5 0 0", "tick 100");
        assertEquals(2, OriginClientState.origin(), "the origin reached the client");
        List<String> before = host.run("hud");
        assertTrue(has(before, "  texture", "textures/gui/power_hud/heavenly.png"), before::toString);
        host.run("key propulsion");
        assertNotEquals(before, host.run("hud"), "a spent charge shows");
    }

    @Test
    void ui10_theModsParticleProvidersMakeItsClientParticles() {
        power("origin.tojisurvival.heavenly.card", (byte) 2);
        run("/tp 530.5 -60 500.5 0 0", "tick 60", "/summon tojisurvival:curse_user 530.5 -60 505");
        List<String> out = run("key propulsion", "tick 8");
        assertTrue(has(out, "[client particle", "tojisurvival:dash_impact"), out::toString);
        assertTrue(host.client.f_91061_.particles().stream().anyMatch(p -> p instanceof DashImpactParticle),
                "the provider made the particle");
        run("/kill @e[type=tojisurvival:curse_user]");
    }

    @Test
    void cpt06_jadeShowsTheSoulDamageOfTheLookedAtEntity() {
        run("/tp 540.5 -60 500.5 0 0", "/summon tojisurvival:barmaid 540.5 -60 502.5", "tick 1");
        List<String> out = host.run("hud");
        assertTrue(has(out, "  text", "entity.tojisurvival.barmaid"), out::toString);
        assertFalse(has(out, "  text", "jade.tojisurvival.soul_damage"), "no soul damage, no line");
        run("/effect give @e[type=tojisurvival:barmaid] tojisurvival:soul_damage 10 2", "tick 1");
        assertTrue(has(host.run("hud"), "  text", "jade.tojisurvival.soul_damage"));
        run("/kill @e[type=tojisurvival:barmaid]");
    }

    @Test
    void withAlexsMobsAndVillagerNamesAbsentLizzyCallsNoTigerAndASorcererKeepsNoName() {
        run("/tp 560.5 -60 500.5 0 0", "/summon tojisurvival:lizzy 560.5 -60 503", "/summon tojisurvival:jujutsu_sorcerer 562.5 -60 503");
        List<String> out = run("tick 120", "/data get entity @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest] CustomName");
        assertTrue(has(out, "[chat]", "Found no elements matching CustomName"), out::toString);
        assertFalse(has(out, "[crash]", ""), out::toString);
        for (Entity e : host.player.m_284548_().m_8583_())
            assertFalse(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).startsWith("alexsmobs:"), "no tiger");
        run("/kill @e[type=tojisurvival:lizzy]", "/kill @e[type=tojisurvival:jujutsu_sorcerer]");
    }

    @Test
    void theWheelKeyTapsWhenReleasedSoonOpensWhenHeldAndIgnoresAPressMadeWhileNotAllowed() {
        WheelGesture g = new WheelGesture();
        long ms = 1_000_000L;
        assertEquals(WheelGesture.Action.NONE, g.update(true, true, 0));
        assertEquals(WheelGesture.Action.TAP, g.update(false, true, 100 * ms));
        g.update(true, true, 1000 * ms);
        assertEquals(WheelGesture.Action.OPEN, g.update(true, true, 1250 * ms));
        assertEquals(WheelGesture.Action.CLOSE, g.update(false, true, 1300 * ms));
        assertEquals(WheelGesture.Action.NONE, g.update(true, false, 2000 * ms));
        assertEquals(WheelGesture.Action.NONE, g.update(true, true, 2500 * ms));
        assertEquals(WheelGesture.Action.NONE, g.update(false, true, 2550 * ms));
    }
}
