/*
 * Drives each power's abilities through the host's console. run sends lines such as key presses,
 * clicks, ticks and commands, and the lines that come back ([chat], [packet], [sound], [particle],
 * [actionbar], [hud]) plus direct reads of player and mob state are what the tests check. One
 * player is shared by all tests, so boot records the lessons and evolution it came with, each test
 * first switches to the power it needs through the skill tree, AfterEach kills summoned curse
 * users, and restore returns the player at the end. Most tests work at coordinates of their own,
 * so blocks and mobs from one do not meet another.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.block;
import static nl.dorranor.toji.jobs.Console.evolve;
import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.run;
import static nl.dorranor.toji.jobs.Console.select;
import static nl.dorranor.toji.jobs.Console.until;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.origins.OriginState;
import standin.Host;

/** The abilities (JOBS.md "Abilities: ..."), driven through the console of the stand-in host. */
class AbilitiesTest {
    private static Host host;
    /**
     * Whether the player knew lessons 2 and 1 before this class ran; restore forgets only a lesson
     * that these tests taught, never one the player brought in.
     */
    private static boolean knewReverse, knewDomain;
    /**
     * The evolution mask at boot; restore reads only its bit of value 2.
     */
    private static int evolutions;

    @BeforeAll
    static void boot() {
        host = Host.boot();
        Console.plainPlayer();
        knewReverse = nl.dorranor.toji.progression.SpecialistLessons.learned(host.player, 2);
        knewDomain = nl.dorranor.toji.progression.SpecialistLessons.learned(host.player, 1);
        evolutions = OriginState.upgradeMask(host.player);
    }

    /**
     * The shared player goes back as it came: base human, a new body at the spawn, first hotbar slot,
     * and without the lessons and the Heavenly evolution these tests gave it (other tests get them themselves).
     */
    @AfterAll
    static void restore() {
        if (!knewReverse) nl.dorranor.toji.progression.SpecialistLessons.forget(host.player, 2);
        if (!knewDomain) nl.dorranor.toji.progression.SpecialistLessons.forget(host.player, 1);
        power("origin.tojisurvival.base_human", OriginState.BASE_HUMAN);
        // Keeps every current evolution bit except the one of value 2 and takes that bit from the
        // boot mask; & binds tighter than |. Example: boot mask 0 and current mask 6 give 6 & ~2 |
        // 0 & 2 = 4.
        OriginState.apply(host.player, OriginState.BASE_HUMAN, OriginState.upgradeMask(host.player) & ~2 | evolutions & 2);
        nl.dorranor.toji.origins.PowerSelection.refresh(host.player);
        // A new body leaves what these tests gave behind.
        run("/kill @e[type=tojisurvival:meiden_horse]", "/kill @s", "click Respawn", "/tp 0.5 -60 0.5 0 0", "key hotbar.1", "tick 1");
    }

    /** The mobs a test summoned go with it. */
    @AfterEach
    void clear() {
        // Only curse users are cleared here; tests that summon other mobs or items kill them in
        // their own lines.
        host.run("/kill @e[type=tojisurvival:curse_user]");
    }



    /**
     * The skill tree's node and its unlock (creative needs no point) or, once unlocked, its activate
     * button, as the game sends them (SkillTreePacket). The screen is closed after, so the in-game
     * keys act.
     */
    private static List<String> unlockInCreative(String node) {
        // has with an empty part matches any [error] line, so an unlock click that reports an
        // error is followed by the node's activate button; out collects both attempts for the
        // caller's failure message.
        List<String> out = run("/gamemode creative", "/tojipowers", "click " + node, "click skilltree.tojisurvival.unlock_creative");
        if (has(out, "[error]", "")) out.addAll(host.run("click skilltree.tojisurvival.activate"));
        // Returning to survival matters: gojo() and toji07 switch to creative on purpose, so
        // creative must not linger from here.
        out.addAll(run("tick 2", "click ×", "/gamemode survival"));
        return out;
    }

    /** Chooses a power as the game does, through its node of the skill tree. */
    private static void power(String card, byte origin) {
        // Respawns the shared player when an earlier step left it dead, before any skill tree
        // click.
        if (host.player.m_21224_()) host.run("click Respawn");
        List<String> out = unlockInCreative(card);
        // Instant health at amplifier 5 tops the player up after the switch; the assertion prints
        // all the console output, so a refused switch shows its reason.
        out.addAll(run("/effect give @s minecraft:instant_health 1 5"));
        assertEquals(origin, OriginState.origin(host.player), out::toString);
    }

    /** Gojo with cursed energy to spend: creative regenerates it fifty times as fast. */
    private static void gojo() {
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        // A 100-tick stretch in creative refills the energy, and the check below demands at least
        // 200 before the caller casts; the message gives the actual figure.
        run("/gamemode creative", "tick 100", "/gamemode survival");
        assertTrue(GojoAbility.energy(host.player) >= 200, () -> "energy " + GojoAbility.energy(host.player));
    }

    /** Takes the item into the hand with its hotbar key. */
    private static void hold(net.minecraft.world.item.Item item) {
        // Slot i maps to key hotbar.(i + 1), so an item in slot 0 is taken with hotbar.1. The
        // first matching slot wins, and with none the test fails naming the item.
        for (int i = 0; i < 9; i++) if (host.player.m_150109_().m_8020_(i).m_150930_(item)) { host.run("key hotbar." + (i + 1)); return; }
        throw new AssertionError("no " + item + " in the hotbar");
    }

    /**
     * A power with its cursed branch: the first Sukuna finger eaten (its warning confirmed)
     * awakens it; choosing the base power turns it off again, and its own node turns it on.
     */
    private static void branch(String card, byte origin, String name) {
        power(card, origin);
        // The finger is given and eaten only while the branch is still locked for this origin, so
        // a second call goes straight to switching the branch on.
        if (!nl.dorranor.toji.progression.SukunaProgress.unlocked(host.player, origin)) {
            host.run("/give @s tojisurvival:sukuna_finger");
            hold(nl.dorranor.toji.TojiContent.SUKUNA_FINGER.get());
            // The warning comes once; after it, the finger is eaten like food.
            List<String> out = host.run("use");
            // If the warning screen opened, Understood confirms it and two ticks pass; otherwise
            // the warning is behind the player and 40 ticks let the finger be eaten. Either way
            // the unlock line must reach chat.
            out.addAll(has(out, "[screen] opened", "FingerWarningScreen") ? run("click Understood", "tick 2") : run("tick 40"));
            assertTrue(has(out, "[chat]", name + " unlocked"), out::toString);
        }
        // After power() the branch may be off; its own node in the tree is then activated and the
        // tree is closed with ×.
        if (!nl.dorranor.toji.progression.SukunaProgress.branch(host.player, origin))
            run("/tojipowers", "click " + name, "click skilltree.tojisurvival.activate", "tick 2", "click ×");
        assertTrue(nl.dorranor.toji.progression.SukunaProgress.branch(host.player, origin), "the branch is on");
    }

    private static void king() {
        // The King of Curses branch hangs off the Human power, so king() goes through branch with
        // OriginState.HUMAN.
        branch("origin.tojisurvival.human", OriginState.HUMAN, "King of Curses");
    }

    /** Reverse (lesson 2) as the school teaches it: Itsuki, for a vow. */
    private static void learnReverse() {
        // A lesson already known is kept as it is; restore forgets it later only when boot found
        // it unknown.
        if (nl.dorranor.toji.progression.SpecialistLessons.learned(host.player, 2)) return;
        // Specialist kind 1 offers Reverse (gojo08 uses kind 0 for the Domain lesson); the binding
        // vow given first pays the 1 Vow price, and the specialist is killed in the same batch of
        // lines.
        List<String> out = run("/summon tojisurvival:school_specialist ~ ~ ~2 {TojiSpecialistKind:1b}", "/give @s tojisurvival:binding_vow",
                "interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]", "click Learn Reverse · 1 Vow",
                "/kill @e[type=tojisurvival:school_specialist]");
        assertTrue(has(out, "[chat]", "Learned: Reverse Cursed Technique"), out::toString);
    }

    private static net.minecraft.world.entity.Mob nearest(String type) {
        // Finds mobs around the player within a box widened by 16, keeps those whose registered
        // type name equals type, and returns the nearest; orElseThrow fails the test when none
        // matches.
        return host.player.m_284548_().m_45976_(net.minecraft.world.entity.Mob.class, host.player.m_20191_().m_82400_(16)).stream()
                .filter(m -> net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_()).toString().equals(type))
                .min(java.util.Comparator.comparingDouble(m -> m.m_20280_(host.player))).orElseThrow();
    }

    /** The nearest mob's health as /data shows it; 0 when none is left. */
    private static float health(String type) {
        String line = host.run("/data get entity @e[type=" + type + ",limit=1,sort=nearest] Health").get(0);
        // The regex keeps the number before the trailing f, so "...: 17.5f" gives 17.5. A missing
        // entity reads as 0, so a check against 0 means the mob is dead or was never there.
        return line.contains("No entity") ? 0 : Float.parseFloat(line.replaceAll(".*: ([0-9.]+)f.*", "$1"));
    }

    /**
     * Yaw 0 faces south, so the forward push shows as the f_82481_ component of the velocity above
     * 0.5. The 60 ticks at the new spot pass before the first press, as in the other propulsion
     * tests.
     */
    @Test
    void toji01_propulsionKeySpendsAChargeAndDashes() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("/tp 100.5 -60 100.5 0 0", "tick 60");
        List<String> out = host.run("key propulsion");
        assertTrue(has(out, "[packet]", "PropulsionPacket"), out::toString);
        assertTrue(has(out, "[sound]", "tojisurvival:propulsion"), out::toString);
        assertTrue(has(out, "[packet]", "ChargesPacket"), out::toString);
        assertTrue(host.player.m_20184_().f_82481_ > 0.5, "pushed forward (south)");
    }

    /**
     * The curse user stands 4.5 blocks straight ahead (z 115 against 110.5), in the dash path; its
     * health drop, the hit sound, DashHitVisualPacket and DashWoundPacket together show the strike
     * and its client feedback.
     */
    @Test
    void toji02_03_shc01_aDashStrikesTheFirstMobCrossedWithItsFeedback() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("/tp 110.5 -60 110.5 0 0", "tick 60", "/summon tojisurvival:curse_user 110.5 -60 115");
        float before = health("tojisurvival:curse_user");
        List<String> out = run("key propulsion", "tick 10");
        assertTrue(health("tojisurvival:curse_user") < before, out::toString);
        assertTrue(has(out, "[sound]", "tojisurvival:propulsion_hit"), out::toString);
        assertTrue(has(out, "[packet]", "DashHitVisualPacket"), out::toString);
        assertTrue(has(out, "[packet]", "DashWoundPacket"), out::toString);
    }

    /**
     * Pitch 90 looks straight down, the case that turns propulsion into a stomp.
     */
    @Test
    void toji05_propulsionLookingStraightDownStomps() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("/tp 120.5 -60 120.5 0 90", "tick 60");
        List<String> out = run("key propulsion", "tick 30");
        assertTrue(has(out, "[sound]", "tojisurvival:ground_stomp"), out::toString);
        assertTrue(has(out, "[packet]", "GroundSlamVisualPacket"), out::toString);
    }

    /**
     * The player is put 8 blocks above the -60 floor, looking steeply down at pitch 80, and
     * presses at once, so the dive lands within the 40 ticks that follow.
     */
    @Test
    void toji04_shc06_aDiveLandingPoundsTheGroundAndShakesTheCamera() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        List<String> out = run("/tp 130.5 -52 130.5 0 80", "key propulsion", "tick 40");
        assertTrue(has(out, "[sound]", "tojisurvival:ground_pound"), out::toString);
        assertTrue(has(out, "[packet]", "GroundSlamVisualPacket"), out::toString);
        assertTrue(has(out, "[packet]", "CameraShakePacket"), out::toString);
    }

    @Test
    void toji07_08_09_aFinishingDashLatchesPummelsAndJumpsOff() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // creative makes every dash hit a finisher
        run("/tp 140.5 -60 140.5 0 0", "tick 60", "/summon tojisurvival:curse_user 140.5 -60 145", "/gamemode creative");
        List<String> out = run("key propulsion", "tick 5", "/gamemode survival");
        // The state and anchor packets together show that the finishing dash latched the player
        // onto the mob.
        assertTrue(has(out, "[packet]", "GrappleStatePacket"), out::toString);
        assertTrue(has(out, "[packet]", "GrappleAnchorPacket"), out::toString);
        out = run("attack @e[type=tojisurvival:curse_user,limit=1,sort=nearest]", "tick 3");
        assertTrue(has(out, "[sound]", "tojisurvival:grapple_hit"), out::toString);
        // Either form of the client particle line counts as the grapple slash.
        assertTrue(has(out, "[client particle]", "tojisurvival:grapple_slash") || has(out, "[client particle", "grapple_slash"), out::toString);
        // Holding use is the pummel: GrappleHoldPacket goes out and another hit sound plays.
        out = run("key use", "tick 3");
        assertTrue(has(out, "[packet]", "GrappleHoldPacket") && has(out, "[sound]", "tojisurvival:grapple_hit"), out::toString);
        // Jump sends GrappleJumpPacket, whose server side releases the grapple; the launch shows
        // as upward motion or a motion packet, and BossGrappleAbility.active must be false
        // afterwards.
        out = run("key jump", "tick 2");
        assertTrue(has(out, "[packet]", "GrappleJumpPacket"), out::toString);
        assertTrue(host.player.m_20184_().f_82480_ > 0 || has(out, "[packet]", "ClientboundSetEntityMotionPacket"), out::toString);
        assertTrue(!nl.dorranor.toji.abilities.grapple.BossGrappleAbility.active(host.player), "released");
    }

    /**
     * The Gojo HUD texture may show with or without the [hud] prefix, and a GojoStatePacket within
     * 10 ticks shows the energy being sent to the client.
     */
    @Test
    void gojo01_cursedEnergyIsSpentAndShownOnTheHud() {
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        run("/tp 200.5 -60 200.5 0 0", "tick 20");
        assertTrue(has(host.run("hud"), "[hud]", "power_hud/gojo.png") || has(host.run("hud"), "", "power_hud/gojo.png"));
        assertTrue(has(host.run("tick 10"), "[packet]", "GojoStatePacket"));
        assertTrue(GojoAbility.energy(host.player) > 0);
    }

    /**
     * gojo() guarantees the energy. The mob is summoned 7.5 blocks ahead and, after the cast, must
     * be at 20 health or less, with energy lower than before.
     */
    @Test
    void gojo03_redFlingsAndHurtsTheMobAhead() {
        gojo();
        run("/tp 210.5 -60 210.5 0 0", "tick 1");
        select("gojo_red");
        run("/summon tojisurvival:curse_user 210.5 -60 218");
        float energy = GojoAbility.energy(host.player);
        List<String> out = run("key propulsion", "tick 20");
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_red"), out::toString);
        assertTrue(health("tojisurvival:curse_user") <= 20, out::toString);
        assertTrue(GojoAbility.energy(host.player) < energy, "red costs cursed energy");
    }

    /**
     * Infinity may start on or off, as an earlier test left it, so the test records its state and
     * checks that one press flips it and a second flips it back.
     */
    @Test
    void gojo04_infinityTogglesOnTheCastKey() {
        power("origin.tojisurvival.gojo", OriginState.GOJO);
        run("/tp 220.5 -60 220.5 0 0", "tick 20");
        select("gojo_infinity");
        boolean before = GojoAbility.infinity(host.player);
        run("key propulsion", "tick 2");
        assertEquals(!before, GojoAbility.infinity(host.player));
        run("key propulsion", "tick 2");
        assertEquals(before, GojoAbility.infinity(host.player));
    }

    @Test
    void gojo05_purpleErasesTheMobAhead() {
        gojo();
        run("/tp 230.5 -60 230.5 0 0", "tick 1");
        select("gojo_purple");
        run("/summon tojisurvival:curse_user 230.5 -60 238");
        List<String> out = run("key propulsion", "tick 30");
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_purple"), out::toString);
        // distance=..12 keeps the check on the spot ahead; "No entity" means the mob was erased,
        // not just hurt.
        assertTrue(has(host.run("/data get entity @e[type=tojisurvival:curse_user,distance=..12] Health"), "[chat]", "No entity"), out::toString);
    }

    /**
     * The expected modifier follows the upgraded flag: 3 for the base power, 6 evolved. The fall
     * is a 20-block teleport up and 40 ticks to land, and health must match exactly.
     */
    @Test
    void girl01_girlHitsHarderAndTakesNoFallDamage() {
        power("origin.tojisurvival.girl", OriginState.GIRL);
        run("/tp 300.5 -60 300.5 0 0", "tick 5");
        assertTrue(host.player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_).m_22122_().stream()
                .anyMatch(m -> m.m_22214_().equals("Girl power") && m.m_22218_() == (OriginState.upgraded(host.player) ? 6 : 3)), "+3 attack damage, +6 evolved");
        float before = host.player.m_21223_();
        run("/tp 300.5 -40 300.5", "tick 40");
        assertEquals(before, host.player.m_21223_(), "a 20-block fall does her no harm");
    }

    /**
     * After death and respawn the inventory must still hold the vow given here as well as her
     * girly_stick.
     */
    @Test
    void girl02_girlKeepsHerInventoryThroughDeath() {
        power("origin.tojisurvival.girl", OriginState.GIRL);
        run("/give @s tojisurvival:binding_vow", "/kill @s", "click Respawn", "tick 2");
        List<String> out = host.run("/data get entity @s Inventory");
        assertTrue(has(out, "[chat]", "tojisurvival:binding_vow") && has(out, "[chat]", "tojisurvival:girly_stick"), out::toString);
    }

    @Test
    void girl03_mobsNearGirlIgnoreHer() {
        power("origin.tojisurvival.girl", OriginState.GIRL);
        OriginState.apply(host.player, OriginState.GIRL, OriginState.upgradeMask(host.player) & ~8); // not evolved (others may have): she pays half
        // The mob stands 5.5 blocks away and the level-1 librarian close by; 40 ticks let the
        // charm and the trade prices settle before the checks.
        run("/tp 320.5 -60 320.5 0 0", "/summon tojisurvival:curse_user 320.5 -60 326",
                "/summon minecraft:villager 318.5 -60 322.5 {VillagerData:{profession:\"minecraft:librarian\",level:1}}", "tick 40");
        net.minecraft.world.entity.Mob mob = nearest("tojisurvival:curse_user");
        assertTrue(nl.dorranor.toji.abilities.girl.GirlCharm.charmed(mob, host.player));
        assertTrue(mob.m_5448_() != host.player, "the charmed mob does not target her");
        List<String> out = run("interact @e[type=minecraft:villager,limit=1,sort=nearest]", "screen");
        assertTrue(has(out, "  item", "12 minecraft:paper"), "the librarian asks her half of his 24 paper: " + out);
        int emeralds = host.player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42616_);
        // She is given 24 paper, takes offer 1 and shift-clicks slot 2; at 12 paper a trade, 24
        // paper buys two trades, so exactly two more emeralds.
        run("/give @s minecraft:paper 24", "click offer 1", "click shift slot 2", "escape", "/kill @e[type=minecraft:villager]");
        assertEquals(emeralds + 2, host.player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42616_), "his 24 paper buy her two emeralds");
    }

    /**
     * 200 ticks bring the teleport off cooldown, which the HUD icon confirms, and the mob waits
     * 11.5 blocks south. Afterwards the mob must be at 10 health or less, and her z above 338 puts
     * her within 4 blocks of it.
     */
    @Test
    void girl04_theCastKeyTeleportsAPunchIntoTheMobAhead() {
        power("origin.tojisurvival.girl", OriginState.GIRL);
        run("tick 200", "/tp 330.5 -60 330.5 0 0", "/summon tojisurvival:curse_user 330.5 -60 342");
        assertTrue(has(host.run("hud"), "", "icons/girl_teleport.png"));
        List<String> out = run("key propulsion", "tick 2");
        assertTrue(has(out, "[packet]", "GirlStatePacket"), out::toString);
        assertTrue(health("tojisurvival:curse_user") <= 10, out::toString);
        assertTrue(host.player.m_20189_() > 338, "she is at the mob");
    }

    /**
     * 200 ticks bring the shout off cooldown; its packet, sound and particle must all appear
     * within two ticks of the key.
     */
    @Test
    void girl05_theShoutKeyFiresTheShoutBeam() {
        power("origin.tojisurvival.girl", OriginState.GIRL);
        run("tick 200", "/tp 340.5 -60 340.5 0 0");
        List<String> out = run("key girl_shout", "tick 2");
        assertTrue(has(out, "[packet]", "GirlShoutPacket"), out::toString);
        assertTrue(has(out, "[sound]", "tojisurvival:girl_shout"), out::toString);
        assertTrue(has(out, "[particle]", "tojisurvival:girl_shout"), out::toString);
    }

    /**
     * The horse is killed first so hors_lover has to call a fresh one; "has the following" appears
     * only when /data finds the horse. Switching to paard_flight and casting then puts the flight
     * line in the action bar.
     */
    @Test
    void mei01_05_horsLoverCallsTheHorseAndTheHudShowsTheTechniques() {
        power("origin.tojisurvival.meidenlife", OriginState.MEIDENLIFE);
        run("/kill @e[type=tojisurvival:meiden_horse]", "/tp 400.5 -60 400.5 0 0", "tick 5");
        List<String> hud = host.run("hud");
        assertTrue(has(hud, "", "meidenlife.tojisurvival.status") && has(hud, "", "power_hud/meidenlife.png"), hud::toString);
        select("hors_lover");
        List<String> out = run("key propulsion", "tick 5");
        assertTrue(has(out, "[packet]", "MeidenStatePacket"), out::toString);
        assertTrue(has(host.run("/data get entity @e[type=tojisurvival:meiden_horse,limit=1,sort=nearest] Health"), "[chat]", "has the following"), out::toString);
        select("paard_flight");
        assertTrue(has(run("key propulsion", "tick 2"), "[actionbar]", "meidenlife.tojisurvival.flight_o"));
    }

    @Test
    void mei04_theRifleFiresAfterTwelveTicksOfHoldingUseNearTheHorse() {
        power("origin.tojisurvival.meidenlife", OriginState.MEIDENLIFE);
        run("/kill @e[type=tojisurvival:meiden_horse]", "/tp 410.5 -60 410.5 0 0", "tick 1");
        select("hors_lover");
        run("key propulsion", "tick 2");
        run("/summon tojisurvival:curse_user 410.5 -60 430 {NoAI:1b}", "key hotbar.1"); // it stays in the line of fire
        // Hotbar slot 1 must hold the rifle before use is pressed.
        assertEquals("tojisurvival:rifle_machelbak", net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(host.player.m_21205_().m_41720_()).toString());
        // use is held through 14 ticks, past the 12 the rifle needs, and release fires it; the
        // camera shake and the health drop prove the shot.
        List<String> out = run("use", "tick 14", "release", "tick 2");
        assertTrue(has(out, "[packet]", "CameraShakePacket"), out::toString);
        // At most 5.8 health left after the 25 damage, with 1e-3 slack for float rounding.
        assertTrue(health("tojisurvival:curse_user") <= 5.8F + 1e-3, "25 damage: " + out);
    }

    @Test
    void gojo02_holdingBlueOnTheCastKeyPullsAndHurtsTheMob() {
        gojo();
        run("/tp 240.5 -60 240.5 0 0", "tick 1");
        select("gojo_blue");
        run("/summon tojisurvival:curse_user 240.5 -60 249");
        // The number after a key is how many ticks it is held; 20 here keeps Blue open long enough
        // to pull.
        List<String> out = run("key propulsion 20", "tick 2");
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_blue"), out::toString);
        // The mob began at z 249; below 248 it moved at least a block toward the caster.
        assertTrue(nearest("tojisurvival:curse_user").m_20189_() < 248, "pulled toward the sphere");
        assertTrue(health("tojisurvival:curse_user") < 30, out::toString);
        // Held past its first 40 ticks, Blue drains cursed energy on top of its cast cost.
        run("/kill @e[type=tojisurvival:curse_user]", "tick 2");
        // cost is the cast cost: 20 with Six Eyes, 40 without. A 60-tick hold must spend more than
        // cost + 2, so the drain over the 20 ticks past 40 has to add more than 2.
        float energy = GojoAbility.energy(host.player), cost = GojoAbility.sixEyes(host.player) ? 20 : 40;
        run("key propulsion 60", "tick 2");
        assertTrue(energy - GojoAbility.energy(host.player) > cost + 2, () -> "spent " + (energy - GojoAbility.energy(host.player)));
    }

    /**
     * The evolved Gojo looks down at pitch 80 with a vow in the inventory and holds purple for 62
     * ticks; the test then wants the max purple sound, the mob erased, one vow fewer and health
     * down to 4.
     */
    @Test
    void gojo06_aFullPurpleLookingDownWithAVowIsMaxPurple() {
        gojo();
        evolve(OriginState.GOJO);
        run("/give @s tojisurvival:binding_vow", "/tp 500.5 -60 500.5 0 80", "tick 1");
        select("gojo_purple");
        run("/summon tojisurvival:curse_user 504.5 -60 504 {NoAI:1b}"); // it lands no hit on the caster
        int vows = host.player.m_150109_().m_18947_(nl.dorranor.toji.TojiContent.BINDING_VOW.get());
        List<String> out = run("key propulsion 62", "tick 20");
        assertTrue(has(out, "[sound]", "tojisurvival:max_purple_blast"), out::toString);
        assertTrue(has(host.run("/data get entity @e[type=tojisurvival:curse_user,distance=..12] Health"), "[chat]", "No entity"), out::toString);
        assertEquals(vows - 1, host.player.m_150109_().m_18947_(nl.dorranor.toji.TojiContent.BINDING_VOW.get()), "the vow pays for it");
        // 80% of 20 health is 16, which leaves 4.
        assertEquals(4, host.player.m_21223_(), 1e-3, "the backlash takes 80% of the health");
        // The player is moved away and healed, so the next test starts whole.
        run("/tp 500.5 -60 530.5", "/effect give @s minecraft:instant_health 1 5", "tick 1");
    }

    /**
     * king() gives the King of Curses; a 45-tick hold charges Dismantle, and its hit sound must
     * play on the mob 7.5 blocks ahead.
     */
    @Test
    void cur01_02_dismantleChargesOnTheCastKeyAndCutsTheMobAhead() {
        king();
        run("/tp 600.5 -60 600.5 0 0", "tick 1");
        select("sukuna_dismantle");
        run("/summon tojisurvival:curse_user 600.5 -60 608");
        List<String> out = run("key propulsion 45", "tick 5");
        assertTrue(has(out, "[packet]", "CursedStatePacket"), out::toString);
        assertTrue(has(out, "[sound]", "tojisurvival:sukuna_dismantle_hit"), "the blade hit the mob: " + out);
    }

    @Test
    void cur03_fugaFiresAFlameArrow() {
        king();
        // A two-high stone target at z 618 gives the flame arrow something to strike, so the
        // explosion sound and camera shake come within 20 ticks.
        run("/tp 610.5 -60 610.5 0 0", "/setblock 610 -59 618 minecraft:stone", "/setblock 610 -58 618 minecraft:stone");
        select("sukuna_fuga");
        List<String> out = run("key propulsion 65", "tick 20");
        assertTrue(has(out, "[sound]", "tojisurvival:fuga_flame"), out::toString);
        assertTrue(has(out, "[sound]", "tojisurvival:fuga_explosion"), out::toString);
        assertTrue(has(out, "[packet]", "CameraShakePacket"), out::toString);
    }

    /**
     * A single press of Cleave must send its slash visual and bring the mob 7.5 blocks ahead below
     * 30 health.
     */
    @Test
    void cur04_cleaveSlashesTheMobAhead() {
        king();
        run("/tp 660.5 -60 660.5 0 0", "tick 1");
        select("sukuna_cleave");
        run("/summon tojisurvival:curse_user 660.5 -60 668");
        List<String> out = run("key propulsion", "tick 5");
        assertTrue(has(out, "[packet]", "CursedVisualPacket"), out::toString);
        assertTrue(health("tojisurvival:curse_user") < 30, out::toString);
    }

    @Test
    void cur05_theKingOfCursesMayFly() {
        king();
        run("tick 2");
        // Flight is granted once the branch is on, shown by the abilities' f_35936_ flag.
        assertTrue(host.player.m_150110_().f_35936_, "flight is granted");
        // A double jump (two presses, released between) takes him flying; it costs 0.05 CE a tick.
        run("/tp 1100.5 -60 1100.5 0 0", "key jump", "tick", "key jump", "tick 5");
        float energy = nl.dorranor.toji.abilities.cursed.CursedAbility.energy(host.player);
        run("tick 20");
        assertTrue(host.player.m_150110_().f_35935_ && data("@s", "Pos[1]") > -59.5, "he flies");
        // 20 ticks at 0.05 CE each cost 1.0; the 0.01 tolerance covers float drift.
        assertEquals(energy - 1.0, nl.dorranor.toji.abilities.cursed.CursedAbility.energy(host.player), 0.01, "20 ticks of flight");
        // Holding sneak for 40 ticks brings him down, and touching ground ends the flight.
        run("key sneak 40");
        assertTrue(!host.player.m_150110_().f_35935_, "landing ends the flight");
    }

    @Test
    void hum01_humanGetsLuckStrengthAndEffectsThatAnswerAsPresent() {
        power("origin.tojisurvival.human", OriginState.HUMAN);
        run("tick 2");
        // Luck must be exactly 3, within 1e-6 for the double.
        assertEquals(3, host.player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22286_), 1e-6, "+3 luck");
        assertTrue(host.player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_).m_22122_().stream()
                .anyMatch(m -> m.m_22214_().equals("Toji Human dragon gift") && m.m_22218_() == 3), "+3 attack damage");
        // Regeneration must report as present through the usual effect query.
        assertTrue(host.player.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_), "regeneration answers as present");
    }

    /**
     * With the guard mod absent, royal_guard only posts its requirement notice in chat.
     */
    @Test
    void hum03_withoutGuardVillagersTheRoyalGuardSaysSoAndSummonsNothing() {
        power("origin.tojisurvival.human", OriginState.HUMAN);
        run("/tp 700.5 -60 700.5 0 0", "tick 60");
        select("royal_guard");
        List<String> out = run("key propulsion", "tick 2");
        assertTrue(has(out, "[chat]", "Guard Villagers 1.20.1 is required"), out::toString);
    }

    /**
     * The Evil Girl branch is taken on the evolved Girl; a curse user summoned 5.5 blocks away
     * must then carry CursedFearOwner in its ForgeData and not target her.
     */
    @Test
    void girl06_evilGirlMakesMobsFearHer() {
        power("origin.tojisurvival.girl", OriginState.GIRL);
        evolve(OriginState.GIRL);
        branch("origin.tojisurvival.girl", OriginState.GIRL, "Evil Girl");
        run("/tp 800.5 -60 800.5 0 0", "/summon tojisurvival:curse_user 800.5 -60 806", "tick 10");
        assertTrue(has(host.run("/data get entity @e[type=tojisurvival:curse_user,limit=1,sort=nearest] ForgeData"), "[chat]", "CursedFearOwner"));
        assertTrue(nearest("tojisurvival:curse_user").m_5448_() != host.player, "the feared player is no target");
    }

    @Test
    void shc03_aStompPoseReachesTheClientsPlayer() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("tick 60", "/tp 900.5 -60 900.5 0 90");
        List<String> out = run("key propulsion", "tick 1");
        assertTrue(has(out, "[packet]", "AbilityPosePacket"), out::toString);
        // PlayerPoses.current reads the client's pose for the entity id, so STOMP here shows the
        // pose packet was received.
        assertEquals(nl.dorranor.toji.animation.AbilityPose.STOMP, nl.dorranor.toji.animation.client.PlayerPoses.current(host.player.m_19879_()));
    }

    @Test
    void shc04_aChargingTechniqueKeepsAnOrbAtTheCasterUntilReleased() {
        gojo();
        evolve(OriginState.GOJO);
        run("/tp 910.5 -60 910.5 0 0", "tick 1");
        select("gojo_red");
        // One press and no ticks: the orb must exist within 4 blocks now, and five ticks later it
        // must be gone.
        host.run("key propulsion");
        assertTrue(has(host.run("/data get entity @e[type=tojisurvival:charge_orb,distance=..4,limit=1]"), "[chat]", "has the following"), "the orb is there");
        run("tick 5");
        assertTrue(has(host.run("/data get entity @e[type=tojisurvival:charge_orb,distance=..4,limit=1]"), "[chat]", "No entity"), "and gone after the release");
    }

    /**
     * Needs no power: each preview command sends TechniqueFxPacket and a chat line naming its
     * scene.
     */
    @Test
    void shc05_theVisualPreviewCommandSendsTheShrineAndVoidScenes() {
        List<String> out = host.run("/toji_visual shrine");
        assertTrue(has(out, "[packet]", "TechniqueFxPacket") && has(out, "[chat]", "Malevolent Shrine mesh preview"), out::toString);
        out = host.run("/toji_visual void");
        assertTrue(has(out, "[packet]", "TechniqueFxPacket") && has(out, "[chat]", "Malevolent Void barrier preview"), out::toString);
    }

    @Test
    void gojo07_reverseHealsGojoWhileTheCastKeyIsHeld() {
        gojo();
        run("/tp 1070.5 -60 1070.5 0 0", "tick 1"); // off the shrine arena ShrineRealmBossDomainTest places at 1000 1000
        learnReverse();
        // If an earlier test left Infinity on, one cast of gojo_infinity turns it off before the
        // damage step.
        if (GojoAbility.infinity(host.player)) {
            select("gojo_infinity");
            run("key propulsion", "tick 1");
        }
        run("tick 20");
        select("gojo_reverse");
        // Instant damage at amplifier 0 hurts the player, so there is something to heal.
        run("/effect give @s minecraft:instant_damage 1 0", "tick 1");
        float hurt = host.player.m_21223_();
        assertTrue(hurt < 20, "hurt");
        // Held for 10 ticks, Reverse must play its sound and raise health above the hurt value.
        List<String> out = run("key propulsion 10", "tick 1");
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_reverse"), out::toString);
        assertTrue(host.player.m_21223_() > hurt, "healed");
    }

    @Test
    void shc02_reverseCursedTechniqueHealsTheHurtAndRefusesTheWhole() {
        power("origin.tojisurvival.meidenlife", OriginState.MEIDENLIFE);
        run("/tp 1080.5 -60 1080.5 0 0", "tick 1");
        learnReverse();
        run("tick 20");
        select("reverse_cursed");
        // While unhurt, the cast is refused with the action-bar line.
        assertTrue(has(run("key propulsion", "tick 1"), "[actionbar]", "you are not hurt"));
        run("/effect give @s minecraft:instant_damage 1 0", "tick 1");
        float hurt = host.player.m_21223_();
        assertTrue(hurt < 20, "hurt");
        // Held for 25 ticks while hurt, health must rise.
        List<String> out = run("key propulsion 25", "tick 1");
        assertTrue(host.player.m_21223_() > hurt, () -> "healed while on: " + out);
        power("origin.tojisurvival.girl", OriginState.GIRL); // V is her teleport: she casts on the cast key
        List<String> girl = run("tick 10", "key propulsion", "tick 1");
        // As Girl, the propulsion key sends no TechniqueInputPacket, while the cursed_cast key
        // does.
        assertTrue(!has(girl, "[packet]", "TechniqueInputPacket") && has(run("key cursed_cast", "tick 1"), "[packet]", "TechniqueInputPacket"), girl::toString);
    }

    /**
     * The same fall check as Girl's: the Heavenly body damage modifier must be positive, and a
     * 20-block fall leaves health unchanged.
     */
    @Test
    void toji10_theHeavenlyBodyHitsHarderAndTakesNoFallDamage() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("/tp 1020.5 -60 1020.5 0 0", "tick 2");
        assertTrue(host.player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_).m_22122_().stream()
                .anyMatch(m -> m.m_22214_().equals("Toji body damage") && m.m_22218_() > 0), "+attack damage");
        float before = host.player.m_21223_();
        run("/tp 1020.5 -40 1020.5", "tick 40");
        assertEquals(before, host.player.m_21223_(), "a 20-block fall does him no harm");
    }

    @Test
    void girlsCharmBreaksOnHerFirstHitOrHerSecondOnceEvolved() {
        power("origin.tojisurvival.girl", OriginState.GIRL);
        run("/tp 1030.5 -60 1030.5 0 0", "/summon tojisurvival:curse_user 1030.5 -60 1032", "tick 5");
        net.minecraft.world.entity.Mob mob = nearest("tojisurvival:curse_user");
        // The evolved Girl's charm lasts two hits and the base one only one; 11 ticks pass after
        // each attack, and the mob must be charmed before every hit and free after the last.
        int hits = OriginState.upgraded(host.player, OriginState.GIRL) ? 2 : 1;
        for (int i = 1; i <= hits; i++) {
            assertTrue(nl.dorranor.toji.abilities.girl.GirlCharm.charmed(mob, host.player), "charmed before hit " + i);
            run("attack @e[type=tojisurvival:curse_user,limit=1,sort=nearest]", "tick 11");
        }
        assertTrue(!nl.dorranor.toji.abilities.girl.GirlCharm.charmed(mob, host.player), "the charm is broken");
    }

    @Test
    void mei03_nearHerHorseMeidenlifeTakesAQuarterOfTheDamage() {
        power("origin.tojisurvival.meidenlife", OriginState.MEIDENLIFE);
        run("/kill @e[type=tojisurvival:meiden_horse]", "/tp 1040.5 -60 1040.5 0 0", "tick 20");
        float before = host.player.m_21223_();
        run("/effect give @s minecraft:instant_damage 1 0", "tick 1");
        // Instant damage at amplifier 0 deals 6; near the horse a quarter of that, 1.5, is taken.
        assertEquals(6, before - host.player.m_21223_(), 1e-3, "without the horse: the whole 6");
        // Healed and given 20 ticks, the player then calls the horse with hors_lover before the
        // second hit.
        run("/effect give @s minecraft:instant_health 1 5", "tick 20");
        select("hors_lover");
        run("key propulsion", "tick 20");
        before = host.player.m_21223_();
        run("/effect give @s minecraft:instant_damage 1 0", "tick 1");
        assertEquals(1.5, before - host.player.m_21223_(), 1e-3, "near the horse: a quarter");
    }

    @Test
    void gojo08_unlimitedVoidOpensItsDomainAtFullCharge() {
        gojo();
        run("/tp 1050.5 -60 1050.5 0 0", "tick 1");
        // Lesson 1, the Domain, is learned from a kind-0 specialist for a vow when the player
        // lacks it.
        if (!nl.dorranor.toji.progression.SpecialistLessons.learned(host.player, 1)) {
            List<String> out = run("/summon tojisurvival:school_specialist ~ ~ ~2 {TojiSpecialistKind:0b}", "/give @s tojisurvival:binding_vow",
                    "interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]", "click Learn Domain · 1 Vow",
                    "/kill @e[type=tojisurvival:school_specialist]", "tick 20");
            assertTrue(nl.dorranor.toji.progression.SpecialistLessons.learned(host.player, 1), out::toString);
        }
        select("gojo_void");
        run("/summon tojisurvival:curse_user 1050.5 -60 1056");
        var mob = nearest("tojisurvival:curse_user");
        // A 26-tick hold fully charges Unlimited Void; the mob was looked up beforehand, 5.5
        // blocks ahead, so its frozen state can be polled.
        List<String> out = run("key propulsion 26", "tick 40");
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_void"), out::toString);
        // The domain's layout is planned off the server thread and it rises by a wall-clock budget
        // per tick: on a busy machine it takes more ticks.
        assertTrue(until(400, () -> nl.dorranor.toji.abilities.gojo.VoidStasis.frozen(mob)), "the mob inside stands frozen");
    }

    /** The stacks in the chest the player has open (setup reads the opened menu). */
    private static int openChestStacks() {
        int n = 0;
        // A chest menu's first 27 slots are the chest itself, with the player's inventory after
        // them, so only those are counted.
        for (int i = 0; i < 27; i++) if (!host.player.f_36096_.f_38839_.get(i).m_7993_().m_41619_()) n++;
        return n;
    }

    @Test
    void hum02_aHumanOpeningLootChestsSometimesFindsOneStackMore() {
        power("origin.tojisurvival.human", OriginState.HUMAN);
        // The inn table rolls three single stacks; only the human luck modifier adds a fourth.
        List<Integer> found = new java.util.ArrayList<>();
        // Thirty chests at z 2, 4, ... 60, one per seed; LootTableSeed makes each roll the same on
        // every run, so the mix of 3 and 4 repeats.
        for (int seed = 1; seed <= 30; seed++) {
            run("/tp 900.5 -60 " + (seed * 2) + ".5", "/setblock 901 -60 " + (seed * 2)
                    + " minecraft:chest{LootTable:\"tojisurvival:chests/jujutsu_society/inn\",LootTableSeed:" + seed + "L}");
            // The [screen] line proves the chest opened, and the stack count is read from the open
            // menu before escape closes it.
            assertTrue(has(run("useon 901 -60 " + (seed * 2)), "[screen] opened", "ContainerScreen"));
            found.add(openChestStacks());
            run("escape");
        }
        assertTrue(found.stream().allMatch(n -> n == 3 || n == 4), found::toString);
        // Both counts must appear among the 30, so the bonus is neither missing nor certain.
        assertTrue(found.contains(4) && found.contains(3), "about one chest in seven holds the bonus: " + found);
    }

    /**
     * The evolved Meidenlife set is held only by a save that earned the upgrade before the skill
     * tree retired it (the legacy DragonUpgrade flag). The wheel lists the base four, so on a
     * Meiden slot the wheel key's tap walks all seven and the cast key casts through Meidenlife's
     * own input; each second press inside the cooldown says "cooling".
     */
    @Test
    void mei02_anEvolvedMeidenlifeSwapsWithItsHorseRaisesTheBubbleAndLaysTheTrail() {
        power("origin.tojisurvival.meidenlife", OriginState.MEIDENLIFE);
        run("/kill @e[type=tojisurvival:meiden_horse]", "/tp 1060.5 -60 1060.5 0 0", "tick 5");
        select("hors_lover");
        // The saved compound is kept as before and written back in finally, so removing
        // BossUpgrades and setting DragonUpgrade here cannot reach later tests.
        var saved = host.player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival");
        var before = saved.m_6426_();
        saved.m_128473_("BossUpgrades");
        saved.m_128379_("DragonUpgrade", true);
        try {
            nl.dorranor.toji.origins.PowerSelection.refresh(host.player);
            assertTrue(has(run("tick 5", "key propulsion", "tick 5"), "[packet] tojisurvival:abilities PLAY_TO_SERVER", "MeidenInputPacket"));
            // Five taps of the wheel key from hors_lover land on samen_thuis, which the HUD then
            // names.
            for (int i = 0; i < 5; i++) run("key gojo_cycle", "tick 3");
            assertTrue(has(host.run("hud"), "", "ability.tojisurvival.samen_thuis"));
            // Two casts 3 ticks apart: the second falls inside the cooldown and must say cooling.
            assertTrue(has(run("key propulsion", "tick 3", "key propulsion", "tick 3"), "[actionbar]", "meidenlife.tojisurvival.cooling"));
            assertEquals(1062.5, host.player.m_20185_(), 1e-3, "swapped with the horse, two blocks east");
            // One more tap moves to the bubble; its cast shows dust particles, and the second
            // press says cooling.
            List<String> out = run("key gojo_cycle", "tick 3", "key propulsion", "tick 3", "key propulsion", "tick 3");
            assertTrue(has(out, "[particle] minecraft:dust", "") && has(out, "[actionbar]", "cooling"), () -> "the bubble: " + out);
            // Five more taps reach the trail, which is cast while riding the horse.
            for (int i = 0; i < 5; i++) run("key gojo_cycle", "tick 3");
            run("interact @e[type=tojisurvival:meiden_horse,limit=1,sort=nearest]", "tick 2");
            assertTrue(has(run("key propulsion", "tick 3", "key propulsion", "tick 3"), "[actionbar]", "meidenlife.tojisurvival.cooling"), "the trail, riding");
        } finally {
            host.player.getPersistentData().m_128469_("PlayerPersisted").m_128365_("TojiSurvival", before);
            nl.dorranor.toji.origins.PowerSelection.refresh(host.player);
            // Off the horse and the horse away: nothing kills it, and the console has no sneak key.
            host.player.m_8127_();
            nearest("tojisurvival:meiden_horse").m_146870_();
            run("tick 5");
        }
    }

    /** J (cursed_menu) opens the cursed technique menu of a branch; its buttons select the technique. */
    @Test
    void ui01_theCursedMenuKeyOpensTheCursedWheelWhileTheBranchIsOn() {
        king();
        assertTrue(has(run("tick 5", "key cursed_menu"), "[screen] opened", "CursedWheelScreen"));
        // Clicking Fuga must send CursedInputPacket, close the screen and set Selected to 1.
        List<String> out = run("click Fuga", "tick 2", "/data get entity @s ForgeData.PlayerPersisted.TojiSurvival.CursedCombat1.Selected");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "CursedInputPacket") && has(out, "[screen] closed", ""), out::toString);
        assertTrue(has(out, "[chat]", "has the following entity data: 1"), out::toString);
    }

    // ---- The player's own movement keys (jump, sneak, sprint, walk, drop) as the client sends them

    /** A number /data shows for the entity (Pos[1], Motion[1], foodExhaustionLevel ...). */
    private static double data(String entity, String path) {
        String line = host.run("/data get entity " + entity + " " + path).get(0);
        // The regex keeps the number and drops a d, f, s or b suffix: "...: -59.0d" gives -59.0,
        // and exponent forms such as 1.0E-4 parse too.
        return Double.parseDouble(line.replaceAll(".*: (-?[0-9.E-]+)[dfsb]?$", "$1"));
    }

    @Test
    void toji11_sprintingBuildsMomentumAndASprintJumpLeapsHigher() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        // Sprint and forward are held for 35 ticks; momentum must then be above 0.99.
        run("/tp 2000.5 -60 2000.5 0 0", "tick 5", "key sprint+forward 35");
        assertTrue(nl.dorranor.toji.abilities.sprint.SprintAbility.momentum(host.player) > 0.99, "full momentum after 30 ticks");
        run("key sprint+forward+jump", "tick 1");
        // A plain jump starts at 0.42 upward; the momentum jump must exceed 0.5.
        assertTrue(data("@s", "Motion[1]") > 0.5, "the momentum jump leaps past a plain one's 0.42");
        run("tick 20");
        // 20 ticks without input must bring momentum back to 0.
        assertEquals(0, nl.dorranor.toji.abilities.sprint.SprintAbility.momentum(host.player), "the momentum goes when he stops");
    }

    @Test
    void toji12_theSprintingHeavenlyStepsUpABlockAndTiresHalfAsMuch() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("/tp 2010.5 -60 2010.5 0 0");
        // A line of stone one block high from z 2013 to 2039, straight ahead at foot level.
        for (int z = 2013; z < 2040; z++) run("/setblock 2010 -60 " + z + " minecraft:stone");
        run("tick 2", "key sprint+forward 40");
        // y -59 means he stepped up and stands on the stones.
        assertEquals(-59, data("@s", "Pos[1]"), 1e-6, "up on the blocks");
        run("tick 5");
        double before = data("@s", "foodExhaustionLevel");
        run("key jump", "tick 20");
        // Exhaustion wraps past 4 (the game then takes 4 off and spends food), so adding 4 and
        // taking the remainder recovers the jump's share: 0.05 halved is 0.025, or 0.0125 when
        // evolved.
        double tired = (data("@s", "foodExhaustionLevel") - before + 4) % 4;
        assertEquals(0.05 * 0.5 * (OriginState.heavenlyUpgraded(host.player) ? 0.5 : 1), tired, 1e-4, "a jump's exhaustion, halved");
    }

    @Test
    void toji13_withFullMomentumTheEvolvedHeavenlyRunsOnWater() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        evolve(OriginState.HEAVENLY);
        run("/tp 2020.5 -60 2020.5 0 0");
        // Water from z 2045 replaces the floor at -61 ahead of him.
        for (int z = 2045; z < 2120; z++) run("/setblock 2020 -61 " + z + " minecraft:water");
        List<String> out = run("tick 2", "key sprint+forward 60");
        assertTrue(host.player.m_20189_() > 2047, "out over the water at " + host.player.m_20189_());
        // He must stand at -61 plus SURFACE_HEIGHT, on the water.
        assertEquals(-61 + nl.dorranor.toji.abilities.water.WaterRunningAbility.SURFACE_HEIGHT, data("@s", "Pos[1]"), 1e-6, () -> "on its surface at z " + host.player.m_20189_());
        assertTrue(has(out, "[particle]", "tojisurvival:water_footstep"), out::toString);
        run("tick 20");
        assertTrue(data("@s", "Pos[1]") < -60.5, "standing still he sinks in");
        // Powder snow too: he runs on top of it, and sinks in when he stands.
        run("/tp 2024.5 -60 2020.5 0 0");
        for (int z = 2045; z < 2120; z++) run("/setblock 2024 -61 " + z + " minecraft:powder_snow");
        run("tick 2", "key sprint+forward 60");
        // On the powder snow he stays at -60, on top of it; standing still he sinks to -61.
        assertTrue(host.player.m_20189_() > 2047 && data("@s", "Pos[1]") == -60, "on the snow at z " + host.player.m_20189_());
        run("tick 20");
        assertEquals(-61, data("@s", "Pos[1]"), 1e-6, "standing still he sinks into the snow");
    }

    @Test
    void toji06_propulsionWhileGlidingDownArmsTheSuperbombThatBlastsOnLanding() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("/give @s minecraft:elytra");
        hold(net.minecraft.world.item.Items.ELYTRA);
        // use puts the elytra on.
        run("use");
        try {
            // He drops from 20 blocks up with the mob 6 blocks ahead on the ground, and a jump in
            // the air starts the glide.
            run("/tp 2030.5 -40 2030.5 0 80", "/summon tojisurvival:curse_user 2030.5 -60 2036.5", "tick 3", "key jump", "tick 2");
            assertTrue(host.player.m_21255_(), "a jump in the air spreads the wings");
            // Propulsion while gliding arms the bomb; within 40 ticks the arming sound, the blast,
            // the mob damage and an unhurt landing must all follow.
            List<String> out = run("key propulsion", "tick 40");
            assertTrue(has(out, "[sound]", "minecraft:f_11930_"), "armed: " + out);
            assertTrue(has(out, "[sound]", "minecraft:f_215771_"), "the blast on landing: " + out);
            assertTrue(health("tojisurvival:curse_user") < 20, out::toString);
            assertTrue(!host.player.m_21255_() && host.player.m_21223_() > 19, "landed, unhurt");
        } finally {
            // The CHEST slot is overwritten in finally, so the elytra does not stay on the shared
            // player even after a failed assertion.
            host.player.m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.f_41583_);
        }
    }

    @Test
    void vil23_breadTossedIntoTheKoiPondFeedsTheFishAndBringsLuck() {
        // Pitch 30 looks down ahead, toward the 4 by 4 pond laid next.
        run("/tp 2040.5 -60 2040.5 0 30");
        for (int x = 2040; x < 2044; x++) for (int z = 2042; z < 2046; z++) run("/setblock " + x + " -60 " + z + " minecraft:water");
        run("/summon minecraft:tropical_fish 2041.5 -60 2044.5 {PersistenceRequired:1b}", "/give @s minecraft:bread");
        hold(net.minecraft.world.item.Items.f_42406_);
        // Dropping the bread throws it into the pond; within 30 ticks the koi message and Luck
        // must come.
        List<String> out = run("key drop", "tick 30");
        assertTrue(has(out, "[actionbar]", "message.tojisurvival.koi"), out::toString);
        assertTrue(host.player.m_21023_(net.minecraft.world.effect.MobEffects.f_19621_), "Luck");
        run("/effect clear @s minecraft:luck", "/kill @e[type=minecraft:tropical_fish]");
    }

    @Test
    void vil25_aWorthyRidersHorseInTheFountainGetsWingsAndFlapsInTheAir() {
        // The marker with TojiWishFountain marks the water block as the fountain, and the player
        // is given the holy horseshoe.
        run("/tp 2050.5 -60 2048.5 0 0", "/setblock 2050 -60 2050 minecraft:water", "/summon minecraft:horse 2050.5 -60 2050.5 {Tame:1b,Saddle:1b}",
                "/summon minecraft:marker 2050.5 -60 2050.5 {ForgeData:{TojiWishFountain:1b}}", "/give @s tojisurvival:holy_horseshoe");
        try {
            List<String> out = run("interact @e[type=minecraft:horse,limit=1,sort=nearest]", "tick 20");
            assertTrue(has(out, "[actionbar]", "message.tojisurvival.pegasus.wings"), out::toString);
            // The charged jump leaves the ground; a second jump in the air is a flap.
            run("key jump 10", "tick 3");
            assertTrue(data("@e[type=minecraft:horse,limit=1,sort=nearest]", "Pos[1]") > -59.5, "she jumped");
            // A second jump while in the air is a flap: its sound plays and the horse's vertical
            // motion reaches 0.8.
            out = run("key jump 10", "tick 1");
            assertTrue(has(out, "[sound]", "minecraft:f_11893_"), "a flap: " + out);
            assertTrue(data("@e[type=minecraft:horse,limit=1,sort=nearest]", "Motion[1]") >= 0.8, "the flap lifts her");
        } finally {
            // Cleanup runs even after a failure: sneaking dismounts, horse and marker are killed,
            // and the horseshoe is dropped and cleared as an item entity.
            run("key sneak", "tick 1");
            assertTrue(!host.player.m_20159_(), "sneaking gets him off");
            run("/kill @e[type=minecraft:horse,limit=1,sort=nearest]", "/kill @e[type=minecraft:marker,limit=1,sort=nearest]");
            hold(nl.dorranor.toji.TojiContent.HOLY_HORSESHOE.get());
            run("key drop", "/kill @e[type=minecraft:item]");
        }
    }

    @Test
    void toji16_cursedTojisChargedPunchesNowAndThenAddADismantle() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        evolve(OriginState.HEAVENLY);
        branch("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY, "Cursed Toji");
        run("/tp 2070.5 -60 2070.5 0 0");
        // The first empty hotbar slot is selected, so the punches are bare-handed.
        for (int i = 0; i < 9; i++) if (host.player.m_150109_().m_8020_(i).m_41619_()) { run("key hotbar." + (i + 1)); break; }
        assertTrue(host.player.m_21205_().m_41619_(), "bare hands");
        boolean slashed = false;
        // Bare hands: a third of the charged hits; forty hits all missing is (2/3)^40.
        for (int i = 0; i < 40 && !slashed; i++) {
            // A killed curse user is replaced 1.5 blocks ahead before the next punch.
            if (health("tojisurvival:curse_user") == 0) run("/summon tojisurvival:curse_user 2070.5 -60 2072");
            // 20 ticks before each attack let the punch charge; a TechniqueFxPacket in the output
            // is the added Dismantle.
            slashed = has(run("tick 20", "attack @e[type=tojisurvival:curse_user,limit=1,sort=nearest]"), "[packet]", "TechniqueFxPacket");
        }
        assertTrue(slashed, "a charged punch adds the passive Dismantle");
    }

    @Test
    void realm10_sneakingWithTheRealmKeySealsAFriendlyAnimal() {
        java.util.function.Supplier<nl.dorranor.toji.realm.PrisonRealmData.Owner> owner =
                () -> nl.dorranor.toji.realm.PrisonRealmData.get(host.server).owner(host.player.m_20148_());
        // Without a built realm, one is made in creative: the item is used on two spots, Create
        // realm is clicked, and up to 100 rounds of 20 ticks wait for built.
        if (owner.get() == null || !owner.get().built) {
            run("/gamemode creative", "/tp 2080 -60 2075", "/give @s tojisurvival:prison_realm");
            hold(nl.dorranor.toji.TojiContent.PRISON_REALM_ITEM.get());
            run("useon 2080 -61 2080", "/tp 2080 -60 2077", "useon 2080 -60 2080", "tick 20", "click Create realm");
            for (int i = 0; i < 100 && !owner.get().built; i++) run("tick 20");
            run("escape");
        }
        // The skill tree's recall hands over the current key.
        run("/gamemode survival", "/tp 2080.5 -60 2070.5 0 0", "/tojipowers", "click realm.tojisurvival.recall", "tick 2", "escape");
        // Only a key of the owner's current generation is taken into hand; older keys from earlier
        // recalls stay where they are.
        for (int i = 0; i < 9; i++) {
            var stack = host.player.m_150109_().m_8020_(i);
            if (stack.m_150930_(nl.dorranor.toji.TojiContent.PRISON_REALM_ITEM.get())
                    && nl.dorranor.toji.realm.PrisonRealmItem.generation(stack) == owner.get().generation) run("key hotbar." + (i + 1));
        }
        run("/summon minecraft:rabbit 2080.5 -60 2072.5");
        List<String> out = run("interact @e[type=minecraft:rabbit,limit=1,sort=nearest]");
        // While standing, the click must not seal the rabbit.
        assertTrue(!has(out, "[actionbar]", "Prison Realm"), "standing, it is a plain click: " + out);
        List<String> sealed = run("key sneak", "interact @e[type=minecraft:rabbit,limit=1,sort=nearest]", "tick 1");
        // The keys are tossed, so they leave with the test.
        for (int i = 0; i < 9; i++) {
            // Every realm key in the hotbar is dropped, then killed as an item entity below.
            if (host.player.m_150109_().m_8020_(i).m_150930_(nl.dorranor.toji.TojiContent.PRISON_REALM_ITEM.get())) run("key hotbar." + (i + 1), "key drop");
        }
        run("/kill @e[type=minecraft:item]", "/kill @e[type=minecraft:rabbit]");
        assertTrue(has(sealed, "[actionbar]", "Your animal now lives on your Prison Realm island."), () -> sealed + " " + host.player.m_21205_().m_41783_() + " " + owner.get().generation + " " + owner.get().built);
    }

    @Test
    void shc07_aCursedCutTakesEveryBlockInItsReachButNotTheObsidian() {
        king();
        // The Dismantle blade, at a random tilt, cuts its way through a wall ahead.
        run("/tp 2090.5 -60 2090.5 0 0", "tick 1");
        // A 10-wide, 6-high stone wall at z 2096, 5.5 blocks ahead; the blade's random tilt
        // decides which blocks go, so only some air is required.
        for (int x = 2086; x <= 2095; x++) for (int y = -60; y <= -55; y++) run("/setblock " + x + " " + y + " 2096 minecraft:stone");
        select("sukuna_dismantle");
        run("key propulsion 45", "tick 5");
        int cut = 0;
        for (int x = 2086; x <= 2095; x++) for (int y = -60; y <= -55; y++) if (block(x, y, 2096).equals("minecraft:air")) cut++;
        assertTrue(cut > 0, "the blade cut the wall");
        for (int x = 2088; x <= 2092; x++) for (int y = -59; y <= -55; y++) for (int z = 2100; z <= 2103; z++) run("/setblock " + x + " " + y + " " + z + " minecraft:stone");
        // The obsidian sits on the cut's axis at 2090.5 -56.5, inside the stone block; cutCount
        // then cuts from z 2099 to 2105 with radius 1.0.
        run("/setblock 2090 -57 2102 minecraft:obsidian");
        // The cut the Dismantle blade makes (radius 1), straight along z through the stone; samples lie every half block.
        nl.dorranor.toji.abilities.cursed.CursedAbility.cutCount(host.player, new net.minecraft.world.phys.Vec3(2090.5, -56.5, 2099),
                new net.minecraft.world.phys.Vec3(2090.5, -56.5, 2105), 1.0, 256);
        for (int x = 2088; x <= 2092; x++) for (int y = -59; y <= -55; y++) for (int z = 2100; z <= 2103; z++) {
            var pos = new net.minecraft.core.BlockPos(x, y, z);
            // Blocks are measured from the point m_82512_ gives; those right on the edge may go either way.
            double away = net.minecraft.world.phys.Vec3.m_82512_(pos).m_82554_(new net.minecraft.world.phys.Vec3(2090.5, -56.5, z + 0.5));
            // Blocks within 0.05 of the 1.5 boundary are skipped; nearer than 1.5 must be air,
            // farther must be stone, and the obsidian must remain.
            if (Math.abs(away - 1.5) < 0.05) continue;
            String expected = x == 2090 && y == -57 && z == 2102 ? "minecraft:obsidian" : away < 1.5 ? "minecraft:air" : "minecraft:stone";
            assertEquals(expected, block(x, y, z), pos::toString);
        }
        // No item entities may appear around the cut, so the erased blocks dropped nothing.
        assertTrue(host.player.m_284548_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(2085, -62, 2097, 2096, -50, 2107)).isEmpty(), "nothing dropped");
    }

    @Test
    void toji14_theEvolvedHeavenlyGetsAPiglinsGold() {
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        evolve(OriginState.HEAVENLY);
        run("/tp 2110.5 -60 2110.5 0 0", "/kill @e[type=minecraft:item]", "/summon minecraft:piglin 2110.5 -60 2112");
        // Up to 30 attacks 6 ticks apart, stopping once the piglin is dead.
        for (int i = 0; i < 30 && health("minecraft:piglin") > 0; i++) run("tick 6", "attack @e[type=minecraft:piglin,limit=1,sort=nearest]");
        assertEquals(0, health("minecraft:piglin"), "the piglin is dead");
        // A gold ingot among the items within 24 blocks counts as the piglin's drop.
        assertTrue(host.player.m_284548_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class, host.player.m_20191_().m_82400_(24)).stream()
                .anyMatch(item -> item.m_32055_().m_150930_(net.minecraft.world.item.Items.f_42417_)), "it dropped a gold ingot");
        run("/kill @e[type=minecraft:item]");
    }

    @Test
    void toji12_mobsNoticeTheHeavenlyABlockCloserThanOthers() {
        // A curse user's follow range is 40: it sees a player 39.5 blocks away, unless he is Heavenly.
        power("origin.tojisurvival.heavenly.card", OriginState.HEAVENLY);
        run("/tp 2120.5 -60 2120.5 0 0", "/summon tojisurvival:curse_user 2120.5 -60 2160");
        // The curse user is looked up directly, so its target can be read each round.
        net.minecraft.world.entity.Mob curse = host.player.m_284548_().m_45976_(nl.dorranor.toji.raids.CurseUser.class,
                new net.minecraft.world.phys.AABB(2119, -61, 2159, 2122, -58, 2161)).get(0);
        for (int i = 0; i < 40; i++) {
            // Each round both are put back, so the distance stays 39.5 and only the player's power
            // decides whether the mob targets him.
            run("tick 2", "/tp 2120.5 -60 2120.5 0 0");
            curse.m_6034_(2120.5, -60, 2160);
            assertTrue(curse.m_5448_() == null, "the Heavenly goes unseen");
        }
        // Back as base human, the same setup must end with the mob targeting him within 40 rounds.
        power("origin.tojisurvival.base_human", OriginState.BASE_HUMAN);
        for (int i = 0; i < 40 && curse.m_5448_() == null; i++) {
            run("tick 2", "/tp 2120.5 -60 2120.5 0 0");
            curse.m_6034_(2120.5, -60, 2160);
        }
        assertTrue(curse.m_5448_() == host.player, "anyone else is seen");
    }
}
