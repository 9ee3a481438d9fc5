/*
 * Checks the mod's core, network and power jobs by typing console lines into the one shared host
 * and searching what they print, line prefixes such as "[packet]", "[chat]", "[screen]" and
 * "[actionbar]" marking the kind of output. The class boots and resets the player once before the
 * tests and writes the saved power tag back once after them. Most tests start from fresh(), a
 * death and respawn, and set a power through become() or kingOfCurses(), so they need no
 * particular test order. Some go past the console and call the mod's state classes directly. Tests
 * taking a temporary folder run whole separate start processes on a world there and reopen it to
 * check what survives a save.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;

import net.minecraft.world.level.storage.LevelResource;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.origins.PowerPvP;
import nl.dorranor.toji.origins.PowerSelection;
import nl.dorranor.toji.progression.BindingVows;
import nl.dorranor.toji.progression.SkillProgression;
import nl.dorranor.toji.progression.SukunaProgress;
import standin.Host;

/** Jobs CORE, NET and POW of shared/JOBS.md, driven through the console of the stand-in host. */
class CoreNetworkPowersTest {
    /**
     * Set once in boot(); every helper acts on its player, the same host that Console.run reaches
     * through Host.boot().
     */
    private static Host host;

    /** The power state the other tests of the shared host left, put back at the end. */
    private static net.minecraft.nbt.CompoundTag before;

    @BeforeAll
    static void boot() {
        // Host.boot() is called for each line Console runs as well, so the host must already exist
        // before the snapshot below is taken.
        host = Host.boot();
        // Runs before the snapshot, so the tag saved below is the one left after plainPlayer's
        // reset, not the one from before it.
        Console.plainPlayer();
        // Kept in a static field until putBack() writes this compound back over the player's
        // persistent data.
        before = host.player.getPersistentData().m_128469_("PlayerPersisted").m_6426_();
    }

    @AfterAll
    static void putBack() {
        // The player dies and respawns first, so whatever the last test left in the inventory or
        // open screen is gone before the power tag is restored.
        fresh();
        // Removes every mob type and dropped item the tests in this class summon or cause, so they
        // don't linger in the shared world for later classes.
        run("click ×", "/effect clear @s", "/kill @e[type=minecraft:rabbit]",
                "/kill @e[type=minecraft:cat]", "/kill @e[type=minecraft:wolf]", "/kill @e[type=tojisurvival:school_panda]", "/kill @e[type=minecraft:item]");
        // Only the PlayerPersisted compound is replaced; anything else in the player's persistent
        // data stays as the tests left it.
        host.player.getPersistentData().m_128365_("PlayerPersisted", before);
        // Runs after the tag is replaced, so the refresh works from the restored state; the tick
        // lets the server act on it.
        PowerSelection.refresh(host.player);
        run("tick 1");
    }



    /** A fresh body: dies and respawns with an empty inventory (the power state goes along). */
    private static void fresh() {
        // Respawning keeps PlayerPersisted, as pow01 checks, so the chosen power survives and only
        // the body and inventory are new. The gamemode line makes the body survival whatever an
        // earlier helper left.
        run("/kill @s", "click Respawn", "/gamemode survival");
    }

    /** Makes `node` the player's power through the skill tree, in creative so no point is needed. */
    private static void become(String node) {
        // The order matters: the node must be clicked before unlock_creative and activate so those
        // buttons act on it. Creative mode lets the unlock cost no point, and the last step puts
        // the player back in survival for the test.
        run("/gamemode creative", "/tojipowers", "click " + node, "click skilltree.tojisurvival.unlock_creative",
                "click skilltree.tojisurvival.activate", "click ×", "/gamemode survival");
    }

    /** Opens the skill tree, presses the node's activate button and closes the tree. */
    private static List<String> activate(String node) {
        // Gives back everything the four lines printed, so callers can look for the packets the
        // button sent.
        return run("/tojipowers", "click " + node, "click skilltree.tojisurvival.activate", "click ×");
    }

    /**
     * Runs the body with the player's unlocked mask as it was; after, its points, diamond claim and
     * that mask (with kept added) are put back.
     */
    private static void keepingSkills(int kept, java.util.function.IntConsumer body) {
        // Points, unlocked mask and diamond claim are read before the body runs so they can be
        // restored even if the body changes them.
        var p = host.player;
        int points = SkillProgression.points(p), unlocked = SkillProgression.unlockedMask(p);
        boolean diamonds = SkillProgression.diamondsClaimed(p);
        try {
            // The body gets the mask from before, so it can clear or set bits relative to it.
            body.accept(unlocked);
        } finally {
            // In finally, so a failed assertion still restores the points and claim. The kept bits
            // are ORed into the old mask: pow03 passes bit(GIRL), so a girl branch it unlocked
            // stays unlocked afterwards.
            SkillProgression.applySnapshot(p, points, unlocked | kept, diamonds, 0);
        }
    }

    /** Sets the player's points and unlocked mask, its diamond claim as it is. */
    private static void skills(int points, int unlocked) {
        // The diamond claim is read back and passed unchanged, so only points and mask move.
        SkillProgression.applySnapshot(host.player, points, unlocked, SkillProgression.diamondsClaimed(host.player), 0);
    }

    /** A Human whose King of Curses branch is unlocked and on, reached by eating a finger (warned once). */
    private static List<String> kingOfCurses() {
        // Resets the body and power first, so it starts from a Human whatever power an earlier
        // test chose.
        fresh();
        become("origin.tojisurvival.human");
        List<String> out = new ArrayList<>();
        // The finger is eaten only while the Human branch is still locked, so the returned list is
        // empty when an earlier test already unlocked it. Forty ticks give time for the warning,
        // the Understood click and the unlock to go through.
        if (!SukunaProgress.unlocked(host.player, OriginState.HUMAN)) out = run("/give @s tojisurvival:sukuna_finger", "use", "click Understood", "tick 40");
        // Turns the branch on only if it is off; activating it while on would toggle it off, as
        // pow06 shows.
        if (!SukunaProgress.active(host.player)) activate("King of Curses");
        Console.select("royal_guard"); // the cast key's technique here (another class may have chosen another)
        return out;
    }

    @Test
    void core01_startConstructsTheModAndLogsThePlayerIn() {
        // The login output of the shared host must show a ChargesPacket on the abilities channel.
        // The give line then checks that the quest log item resolves by id.
        assertTrue(has(host.loginOutput, "[packet] tojisurvival:abilities", "ChargesPacket"), host.loginOutput::toString);
        assertTrue(has(run("/give @s tojisurvival:quest_log"), "[chat]", "Gave 1 [item.tojisurvival.quest_log]"));
    }

    @Test
    void core02_contentRegistryServesEntitiesItemsAndEffects() {
        // Each chat reply is printed only when the id exists, so the four lines check the entity,
        // item, effect and block entries.
        assertTrue(has(run("/summon tojisurvival:school_panda ~5 ~ ~5"), "[chat]", "Summoned new"));
        assertTrue(has(run("/give @s tojisurvival:curse_user_spawn_egg"), "[chat]", "Gave 1"));
        assertTrue(has(run("/effect give @s tojisurvival:soul_damage 1"), "[chat]", "Applied effect tojisurvival:soul_damage"));
        assertTrue(has(run("/setblock 9 -60 -9 tojisurvival:sukuna_altar"), "[chat]", "Changed the block"));
    }

    @Test
    void core03_abilitySoundsArePlayedToThePlayer() {
        fresh();
        become("origin.tojisurvival.heavenly.card");
        // The sixty ticks run before the key is pressed; the sound line has to show up in the same
        // output as the press.
        assertTrue(has(run("tick 60", "key propulsion"), "[sound]", "tojisurvival:propulsion"));
    }

    @Test
    void core04_ceTechniqueTagsGateTheTechniques() {
        // Leaves a Human with King of Curses on and royal_guard selected, so the propulsion key
        // casts Royal Guard here.
        kingOfCurses();
        run("/effect give @s tojisurvival:ce_disruption 5");
        // While ce_disruption lasts, the key press prints no Royal Guard chat line.
        assertFalse(has(run("key propulsion", "tick 2"), "[chat]", "Royal Guard"), "a disruptable technique is refused");
        // After the effect is cleared, forty ticks pass before the key is tried again and the cast
        // must then go through.
        run("/effect clear @s tojisurvival:ce_disruption", "tick 40");
        assertTrue(has(run("key propulsion", "tick 2"), "[chat]", "Royal Guard"));
    }

    @Test
    void core05_shrineAndTempleTypesPlaceTheirPieces() {
        // The two structures are placed at far-apart x coordinates, 400 and -400, so they don't
        // overlap each other.
        assertTrue(has(run("/place structure tojisurvival:cursed_shrine 400 -60 -400"), "[chat]", "Generated structure tojisurvival:cursed_shrine"));
        assertTrue(has(run("/place structure tojisurvival:cursed_temple -400 -60 -400"), "[chat]", "Generated structure tojisurvival:cursed_temple"));
    }

    @Test
    void core06_serverConfigIsWrittenAtItsCurrentVersion() throws Exception {
        // The server config is read from the world's own serverconfig folder, where it is written
        // at load.
        Path file = host.server.m_129843_(LevelResource.f_78182_).resolve("serverconfig/tojisurvival-server.toml");
        assertTrue(Files.readString(file).contains("configVersion = 7"));
    }

    @Test
    void core06_migrationRewritesOnlyOldDefaultsAndOnlyOnce() {
        // An in-memory config at version 2 stands in for an old file; nothing is read from or
        // written to disk.
        CommentedConfig data = CommentedConfig.inMemory();
        data.set("configVersion", 2);
        data.set("sprint.maximumExtraSpeed", 0.80D);
        data.set("sprint.rampTicks", 45);
        data.set("propulsion.rechargeTicks", 80);
        // True means migrate changed the config.
        assertTrue(TojiConfig.migrate(data));
        Config sprint = data.get("sprint");
        // The old stored value 0.80 counts as an old default and becomes 1.6, while the 45 below
        // is not replaced.
        assertEquals(1.6D, sprint.<Double>get("maximumExtraSpeed"));
        assertEquals(45, sprint.<Integer>get("rampTicks"), "a value the user set is kept");
        // An old recharge of 80 is rewritten to 57, and the version is raised to 7 in the same
        // call.
        assertEquals(57, data.<Integer>get("propulsion.rechargeTicks"));
        assertEquals(7, data.<Integer>get("configVersion"));
        // A second call on the migrated data returns false, so the migration runs only once per
        // file.
        assertFalse(TojiConfig.migrate(data), "a file at version 7 is left alone");
    }

    @Test
    void core07_everyLivingTypeHasItsAttributes() {
        // Each type is summoned near the player, its Health read back and then killed, so the next
        // summon's nearest match is the right entity.
        for (String type : List.of("arch_curse_user", "great_curse", "cursed_cave_spider", "cursed_spider", "cursed_phantom",
                "cursed_ravager", "school_sorcerer", "school_specialist")) {
            assertTrue(has(run("/summon tojisurvival:" + type + " ~-6 ~ ~-6"), "[chat]", "Summoned new"), type);
            // A Health reply ending in ".0f" shows that the spawned entity holds a health value.
            assertTrue(has(run("/data get entity @e[type=tojisurvival:" + type + ",limit=1,sort=nearest] Health"), "[chat]", ".0f"), type);
            run("/kill @e[type=tojisurvival:" + type + "]");
        }
    }

    @Test
    void net01_packetsCrossTheAbilityChannelBothWaysToTheirHandlers() {
        // One screen session presses both recall buttons, so a single output holds traffic in both
        // directions.
        List<String> out = run("/tojipowers", "click kit.tojisurvival.recall", "click realm.tojisurvival.recall", "click ×");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_CLIENT", "PowerMenuPacket"), out::toString);
        // A KitRecallPacket to the server must come with its "recalled" action bar line in the
        // same output.
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "KitRecallPacket")
                && has(out, "[actionbar]", "kit.tojisurvival.recalled"), out::toString);
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "PrisonRealmRecallPacket"), out::toString);
    }

    @Test
    void net02_aPowerChangeIsMirroredToTheClient() {
        // Starting from the heavenly card makes the switch to base_human a real change that the
        // server must sync.
        fresh();
        become("origin.tojisurvival.heavenly.card");
        List<String> out = activate("origin.tojisurvival.base_human");
        // All three state packets must be printed by the one activate call.
        assertTrue(has(out, "[packet]", "PowerOptionsStatePacket") && has(out, "[packet]", "GirlStatePacket")
                && has(out, "[packet]", "OriginStatePacket"), out::toString);
        // Read straight from the client-side state, not from packet text.
        assertEquals(6, nl.dorranor.toji.client.OriginClientState.origin(), "the client holds the new origin");
    }

    @Test
    void net02_pow02_aReopenedClientIsToldTheChosenPowerAtLogin(@org.junit.jupiter.api.io.TempDir Path world) {
        // The first process chooses the heavenly card and quits; its end of input saves the world,
        // which the second process then reopens.
        Console.start(world, "/gamemode creative", "/tojipowers", "click origin.tojisurvival.heavenly.card",
                "click skilltree.tojisurvival.unlock_creative", "escape", "/gamemode survival");
        // The "screen" line prints what the open screen draws, text with its position.
        List<String> out = Console.start(world, "/tojipowers", "screen");
        // The side panel's label appears in the dump only when the power chosen in the first run
        // is known to the reopened client.
        assertTrue(has(out, "", "text \"origin.tojisurvival.heavenly.c\" (649,72)"), "the side panel, not base_human: " + out);
    }

    @Test
    void net03_theRpgChannelCarriesABossTitleCardUnderItsOwnConfig() {
        // The rpg config sits beside the main server config in the world's serverconfig folder.
        assertTrue(Files.exists(host.server.m_129843_(LevelResource.f_78182_).resolve("serverconfig/tojisurvival-rpg-server.toml")));
        run("/summon tojisurvival:cursed_ravager ~-8 ~ ~8");
        // Attacking the ravager must send a TitleCard on the separate rpg channel.
        assertTrue(has(run("attack @e[type=tojisurvival:cursed_ravager,limit=1,sort=nearest]"), "[packet] tojisurvival:rpg", "TitleCard"));
        run("/kill @e[type=tojisurvival:cursed_ravager]");
    }

    @Test
    void pow01_powerStateIsKeptAcrossDeath() {
        // Two deaths: one resets the body before choosing, the second checks that the Origin byte
        // outlasts a respawn.
        fresh();
        become("origin.tojisurvival.heavenly.card");
        fresh();
        assertTrue(has(run("/data get entity @s ForgeData.PlayerPersisted.TojiSurvival.Origin"), "[chat]", "2b"));
    }

    @Test
    void pow01_legacyDragonUpgradeMigratesToTheCurrentOrigin() {
        // A copy of the current TojiSurvival compound is taken before the legacy tag replaces it,
        // and written back in finally.
        var tag = host.player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_6426_();
        var legacy = new net.minecraft.nbt.CompoundTag();
        // A legacy tag has only an Origin byte for GOJO and a DragonUpgrade flag, with no upgrade
        // mask.
        legacy.m_128344_("Origin", OriginState.GOJO);
        legacy.m_128379_("DragonUpgrade", true);
        host.player.getPersistentData().m_128469_("PlayerPersisted").m_128365_("TojiSurvival", legacy);
        try {
            // The legacy flag upgrades only the origin stored with it, not GIRL as well.
            assertTrue(OriginState.upgraded(host.player, OriginState.GOJO));
            assertFalse(OriginState.upgraded(host.player, OriginState.GIRL));
            // Writing the state back through apply moves the flag into the current format.
            OriginState.apply(host.player, OriginState.GOJO, OriginState.upgradeMask(host.player));
            // After migrating, claimBossHint returns false, so the hint is not offered again.
            assertTrue(OriginState.upgraded(host.player, OriginState.GOJO) && !OriginState.claimBossHint(host.player),
                    "the migrated flag counts as the boss hint shown");
        } finally {
            host.player.getPersistentData().m_128469_("PlayerPersisted").m_128365_("TojiSurvival", tag);
        }
    }

    @Test
    void pow02_confirmOnTheSelectionScreenSwitchesThePower() {
        // The player goes to heavenly and then to base_human, so confirming heavenly below is a
        // real switch.
        fresh();
        become("origin.tojisurvival.heavenly.card");
        become("origin.tojisurvival.base_human");
        // The node is chosen, the abilities view opened and confirm pressed, all in one screen
        // session.
        List<String> out = run("/tojipowers", "click origin.tojisurvival.heavenly.card", "click skilltree.tojisurvival.abilities",
                "click origin.tojisurvival.confirm", "click ×");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "ChooseOriginPacket"), out::toString);
        assertEquals(OriginState.HEAVENLY, OriginState.origin(host.player));
    }

    @Test
    void pow03_theTreesUnlockSpendsAPointOnABranch() {
        fresh();
        // The girl bit is passed as kept, so the branch unlocked here stays unlocked after the
        // test.
        keepingSkills(SkillProgression.bit(OriginState.GIRL), unlocked -> {
            // One point and a mask without the girl bit make the unlock possible exactly once.
            skills(1, unlocked & ~SkillProgression.bit(OriginState.GIRL));
            // Sends the new state to the client so the tree it draws matches the point and mask
            // just set.
            nl.dorranor.toji.network.TojiNetwork.syncOrigin(host.player);
            List<String> out = run("/tojipowers", "click origin.tojisurvival.girl", "click skilltree.tojisurvival.unlock", "click ×");
            assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "SkillTreePacket"), out::toString);
            assertEquals(OriginState.GIRL, OriginState.origin(host.player));
            // The single point is spent, leaving zero.
            assertEquals(0, SkillProgression.points(host.player));
        });
    }

    @Test
    void pow03_withoutAPointNothingUnlocksAndTheActionsKeepTheirLimits() {
        // Every refusal here goes through SkillProgression.action directly, not through the
        // screen.
        fresh();
        var p = host.player;
        keepingSkills(0, unlocked -> {
            // No points and GOJO locked, so action 0 on GOJO has to be refused.
            skills(0, unlocked & ~SkillProgression.bit(OriginState.GOJO));
            assertFalse(SkillProgression.action(p, 0, OriginState.GOJO));
            // The refusal is reported in the action bar on the next tick.
            assertTrue(has(run("tick 1"), "[actionbar]", "skilltree.tojisurvival.need_point"));
            assertFalse(SkillProgression.unlocked(p, OriginState.GOJO));
            // Five points and an unlocked Human make the refusals below a matter of the request
            // alone, not of missing points.
            skills(5, unlocked | SkillProgression.bit(OriginState.HUMAN));
            assertFalse(SkillProgression.action(p, 1, OriginState.HUMAN), "power 1 has no evolution");
            assertFalse(SkillProgression.action(p, 0, OriginState.BASE_HUMAN), "the root is no branch");
            assertFalse(SkillProgression.action(p, 7, OriginState.HEAVENLY), "an unknown action");
            // None of the three refused actions took a point.
            assertEquals(5, SkillProgression.points(p), "refusals cost nothing");
        });
    }

    @Test
    void pow04_firstDiamondGivesOnePointOnce() {
        // Points are kept while the diamond claim is cleared, so the test knows the expected count
        // after the first diamond.
        fresh();
        var p = host.player;
        int points = SkillProgression.points(p);
        SkillProgression.applySnapshot(p, points, SkillProgression.unlockedMask(p), false, 0);
        // Twenty ticks let the server notice the diamond in the inventory.
        List<String> out = run("/give @s minecraft:diamond", "tick 20");
        assertTrue(has(out, "[chat]", "skilltree.tojisurvival.first_diamonds"), out::toString);
        assertEquals(points + 1, SkillProgression.points(p));
        // A second diamond prints no message and the count stays at points + 1.
        assertFalse(has(run("/give @s minecraft:diamond", "tick 20"), "[chat]", "first_diamonds"), "only once");
        assertEquals(points + 1, SkillProgression.points(p));
    }

    @Test
    void pow05_aBossKilledByThePlayerGivesAVowEachTimeAndItsPointOnce() {
        // Removing the Bosses record makes the first wither kill in the loop count as new.
        host.player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128469_("SkillTree").m_128473_("Bosses");
        for (int i = 0; i < 2; i++) {
            boolean first = i == 0;
            int vows = BindingVows.count(host.player), points = SkillProgression.points(host.player);
            // The attack before the kill marks the player as the wither's attacker; the next test
            // shows a kill with no attack gives no vow.
            List<String> out = run("/summon minecraft:wither ~8 ~ ~-8", "attack @e[type=minecraft:wither,limit=1,sort=nearest]",
                    "/kill @e[type=minecraft:wither]");
            // Pass 0 expects the boss_point message and one more point; pass 1 expects neither.
            assertEquals(first, has(out, "[chat]", "skilltree.tojisurvival.boss_point"), out::toString);
            assertEquals(points + (first ? 1 : 0), SkillProgression.points(host.player));
            // A vow is given on both passes.
            assertEquals(vows + 1, BindingVows.count(host.player), out::toString);
        }
    }

    @Test
    void pow05_theRavagerCountsWithoutAVowAndAKillNobodyMadeGivesNothing() {
        int vows = BindingVows.count(host.player);
        // The player attacks before the kill, as with the wither, yet no vow follows for the
        // ravager.
        run("/summon tojisurvival:cursed_ravager ~8 ~ ~-8", "attack @e[type=tojisurvival:cursed_ravager,limit=1,sort=nearest]",
                "/kill @e[type=tojisurvival:cursed_ravager]");
        // The ravager's id is still recorded among the bosses.
        assertTrue(SkillProgression.bossIds(host.player).contains("tojisurvival:cursed_ravager"));
        assertEquals(vows, BindingVows.count(host.player));
        // This wither is killed with no attack by the player, so the vow count must not change.
        List<String> out = run("/summon minecraft:wither ~8 ~ ~-8", "/kill @e[type=minecraft:wither]");
        assertEquals(vows, BindingVows.count(host.player), out::toString);
    }

    @Test
    void pow06_aFingerWarnsFirstThenUnlocksTheBranchAndTheBranchToggles() {
        // Clearing the branches and the warning flag makes kingOfCurses eat the finger and show
        // the warning again.
        var power = host.player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival");
        power.m_128473_("SukunaBranches");
        power.m_128473_("CursedFingerWarningSeen");
        List<String> out = kingOfCurses();
        // The warning, the confirmation and the unlock message must all come from that one finger.
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_CLIENT", "FingerWarningPacket")
                && has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "FingerConfirmPacket")
                && has(out, "[chat]", "King of Curses unlocked"), out::toString);
        assertTrue(SukunaProgress.unlocked(host.player, OriginState.HUMAN) && SukunaProgress.active(host.player));
        // Activating the Human node while the branch is on sends a CursedInputPacket and turns the
        // branch off.
        out = activate("origin.tojisurvival.human");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "CursedInputPacket"), out::toString);
        assertFalse(SukunaProgress.active(host.player), "the toggle turns the branch off");
        // Activating the King of Curses node goes out as a SkillTreePacket and turns it on again.
        out = activate("King of Curses");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "SkillTreePacket") && SukunaProgress.active(host.player), out::toString);
    }

    @Test
    void pow06_theBranchTogglesRightAfterTheWorldIsReopened(@org.junit.jupiter.api.io.TempDir Path world) {
        // The first run unlocks Human, eats the finger, waits 300 ticks, toggles the branch off
        // and on again, and closes the tree before saving.
        Console.start(world, "/gamemode creative", "/tojipowers", "click origin.tojisurvival.human", "click skilltree.tojisurvival.unlock_creative",
                "click ×", "/gamemode survival", "/give @s tojisurvival:sukuna_finger", "use", "click Understood", "tick 300",
                "/tojipowers", "click origin.tojisurvival.human", "click skilltree.tojisurvival.activate", "tick 2",
                "click King of Curses", "click skilltree.tojisurvival.activate", "tick 2", "click ×");
        // The reopened world gets one activate on the Human node as its first action.
        List<String> out = Console.start(world, "/tojipowers", "click origin.tojisurvival.human", "click skilltree.tojisurvival.activate", "tick 2");
        // The "> " prefix ties the packet to the typed line; mayfly=false in the abilities packet
        // shows the branch's flight is gone.
        assertTrue(has(out, "> [packet] tojisurvival:abilities PLAY_TO_SERVER", "CursedInputPacket")
                && has(out, "[packet] ClientboundPlayerAbilitiesPacket", "mayfly=false"), "the toggle turns the branch off: " + out);
    }

    @Test
    void pow06_anIneligibleSurvivalPlayerDiesOfTheFinger() {
        // base_human is the power used here as ineligible for the finger.
        fresh();
        become("origin.tojisurvival.base_human");
        List<String> out = run("/give @s tojisurvival:sukuna_finger", "use", "click Understood", "tick 40");
        // The warning shows only while CursedFingerWarningSeen is unset; if it shows, the confirm
        // must follow, otherwise forty more ticks pass.
        if (has(out, "[packet]", "FingerWarningPacket")) assertTrue(has(out, "[packet]", "FingerConfirmPacket"), out::toString);
        else out.addAll(run("tick 40"));
        // Either way the player must end on the death screen.
        assertTrue(has(out, "[screen]", "death screen"), out::toString);
        // Respawns, so the next test has a live player.
        run("click Respawn");
    }

    /** Whether the player has completed that advancement (its progress is kept across respawns). */
    private static boolean done(String id) {
        // The advancement is looked up under the tojisurvival namespace with the given path.
        var adv = host.server.m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation("tojisurvival", id));
        // Reads the player's progress for it; true once it is complete.
        return host.player.m_8960_().m_135996_(adv).m_8193_();
    }

    @Test
    void pow07_choosingAPowerCompletesItsGuideAdvancement() {
        // Respawning keeps advancement progress, so whether the girl guide is already done is read
        // first.
        fresh();
        become("origin.tojisurvival.base_human");
        boolean before = done("guide/power_girl");
        become("origin.tojisurvival.girl");
        List<String> out = run("tick 40");
        assertTrue(done("guide/power_girl") && done("guide/power_unlocked"));
        // The done packet is expected only when the advancement was not done before; if it was,
        // none is sent.
        assertEquals(!before, has(out, "[packet] Advancement", "tojisurvival:guide/power_girl done"), out::toString);
    }

    @Test
    void pow08_anEvolvedPowerCompletesItsAwakenedAchievement() {
        // Gojo must be the power so the node evolution.3 below evolves it.
        fresh();
        become("origin.tojisurvival.gojo");
        boolean before = done("powers/gojo_awakened");
        // The evolution node is unlocked in creative, so no point is spent.
        List<String> out = run("/gamemode creative", "/tojipowers", "click skilltree.tojisurvival.evolution.3",
                "click skilltree.tojisurvival.unlock_creative", "click ×", "/gamemode survival");
        assertTrue(done("powers/root") && done("powers/gojo_awakened") && OriginState.upgraded(host.player, OriginState.GOJO));
        // As with the guide, the unlocked packet is expected only on the first completion.
        assertEquals(!before, has(out, "[packet] Advancement", "tojisurvival:powers/gojo_awakened unlocked"), out::toString);
    }

    @Test
    void pow09_tojipowersOpensTheSkillTree() {
        // The command must send the menu packet and open the SkillTreeScreen on the client.
        List<String> out = run("/tojipowers");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_CLIENT", "PowerMenuPacket"), out::toString);
        assertTrue(has(out, "[screen] opened", "SkillTreeScreen"), out::toString);
        // More than one line of drawing output means the screen draws something.
        assertTrue(run("screen").size() > 1, "the open screen draws something");
        // The screen's close button must close it.
        assertTrue(has(run("click ×"), "[screen] closed", ""), "its close button closes it");
    }

    @Test
    void pow09_companionTrainingIsOnlyForTheOwner() {
        // A wild rabbit has no owner, so training is refused for it.
        run("/summon minecraft:rabbit ~ ~ ~-9");
        assertTrue(has(run("/tojipowers companion-training @e[type=minecraft:rabbit,limit=1,sort=nearest] true"),
                "[chat]", "message.tojisurvival.not_companion_owner"));
        // A pet of the player's own: a wolf tamed with bones (each takes one time in three).
        String wolf = "@e[type=minecraft:wolf,limit=1,sort=nearest]";
        // Sixty-four bones leave enough for repeated taming tries.
        run("/summon minecraft:wolf ~ ~ ~-9", "/give @s minecraft:bone 64");
        // Selects the hotbar slot that holds the bones.
        for (int i = 0; i < 9; i++) if (host.player.m_150109_().m_8020_(i).m_150930_(net.minecraft.world.item.Items.f_42500_)) run("key hotbar." + (i + 1));
        // Feeds bones at most 40 times, stopping once /data shows an Owner tag on the wolf.
        for (int i = 0; i < 40 && !has(run("/data get entity " + wolf + " Owner"), "[chat]", "has the following"); i++) run("interact " + wolf);
        assertTrue(has(run("/tojipowers companion-training " + wolf + " true"), "[chat]", "message.tojisurvival.companion_training_on"));
        // The training flag is stored on the wolf as 1b.
        assertTrue(has(run("/data get entity " + wolf + " ForgeData.TojiAllowPowerTraining"), "[chat]", "1b"));
    }

    @Test
    void pow10_pow12_theEnemiesOnlyOptionDecidesWhetherAPassiveMobCanBeHit() {
        // A fresh body at full health; the rabbit is summoned two blocks off.
        fresh();
        run("/summon minecraft:rabbit ~2 ~ ~2");
        String rabbit = "@e[type=minecraft:rabbit,limit=1,sort=nearest]";
        // Opens the options page, flips all_enemies, goes back and closes the tree; each run flips
        // the setting once.
        String[] toggle = {"/tojipowers", "click options.tojisurvival.button", "click options.tojisurvival.all_enemies", "click gui.back", "click ×"};
        // If the current origin's option doesn't already restrict hits to enemies, one flip makes
        // it do so.
        if (!PowerOptions.onlyEnemies(host.player, PowerOptions.enemyOption(OriginState.origin(host.player)))) run(toggle);
        // With only-enemies on, the rabbit keeps its full 20.0 health after the attack.
        assertTrue(has(run("attack " + rabbit, "/data get entity " + rabbit + " Health"), "[chat]", "20.0f"), "a passive mob is spared");
        // This flip turns only-enemies off, sending a packet to the server and getting the new
        // state back.
        List<String> out = run(toggle);
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "PowerOptionPacket")
                && has(out, "[packet] tojisurvival:abilities PLAY_TO_CLIENT", "PowerOptionsStatePacket"), out::toString);
        assertFalse(has(run("attack " + rabbit, "/data get entity " + rabbit + " Health"), "[chat]", "20.0f"), "now it is hit");
        // Flips the setting once more, back to only-enemies.
        run(toggle);
    }

    @Test
    void pow11_aPlayerIsSparedOutsideADuelAndHitInsideOne() {
        // The Sparring player joins only if it isn't already on the server, since earlier tests
        // may have added it.
        if (host.server.m_6846_().m_11255_("Sparring") == null) run("join Sparring");
        // Beside the player, wherever another test left either of them.
        run("/tp Sparring " + (host.player.m_20185_() + 2) + " " + host.player.m_20186_() + " " + host.player.m_20189_());
        // The player's option mask is saved so finally can restore it.
        int mine = PowerOptions.mask(host.player);
        PowerOptions.set(host.player, PowerOptions.Option.PVP, false);
        try {
            // With PvP off the attack leaves Sparring at full health.
            assertTrue(has(run("attack Sparring", "/data get entity Sparring Health"), "[chat]", "20.0f"), "PvP is off");
            List<String> duel = run("/duel Sparring", "as Sparring /duel accept");
            // The fight starts once its arena stands, which rises by a wall-clock budget per tick.
            for (int t = 0; t < 600 && !has(duel, "[packet]", "FIGHT!"); t += 5) duel.addAll(run("tick 5"));
            // Inside the duel the same attack now takes health.
            assertFalse(has(run("attack Sparring", "/data get entity Sparring Health"), "[chat]", "20.0f"), "the duel lets the hit through");
        } finally {
            // Forfeits and waits twenty ticks so the duel ends before the options are restored.
            run("/duel forfeit", "tick 20");
            PowerOptions.apply(host.player, mine);
        }
    }

    @Test
    void pow11_withoutADuelBothPlayersMustTurnPvpOn() {
        // The joined player has no client to press the option, so this one stands beside the player in-process.
        var other = new net.minecraft.server.level.ServerPlayer(host.server, host.overworld,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Other"));
        int mine = PowerOptions.mask(host.player);
        try {
            PowerOptions.set(host.player, PowerOptions.Option.PVP, true);
            // Only the host player has PvP on, which is not enough.
            assertFalse(PowerPvP.allowed(host.player, other), "the other player has PvP off");
            // The hurt call returns false and health stays at its maximum.
            assertFalse(other.m_6469_(host.player.m_269291_().m_269075_(host.player), 2F));
            assertEquals(other.m_21233_(), other.m_21223_());
            PowerOptions.set(other, PowerOptions.Option.PVP, true);
            // Once both have PvP on, the hit is allowed, but a player still can't target itself.
            assertTrue(PowerPvP.allowed(host.player, other) && !PowerPvP.allowed(host.player, host.player));
            // Now the same two-point hit goes through.
            assertTrue(other.m_6469_(host.player.m_269291_().m_269075_(host.player), 2F));
        } finally {
            PowerOptions.apply(host.player, mine);
        }
    }

    @Test
    void pow13_theCastKeyDispatchesTheSelectedTechnique() {
        // King of Curses with royal_guard selected, as core04 also uses.
        kingOfCurses();
        // The forty ticks run before the press; the key sends a TechniqueInputPacket and the cast
        // prints Guard Villagers.
        List<String> out = run("tick 40", "key propulsion", "tick 2");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "TechniqueInputPacket"), out::toString);
        assertTrue(has(out, "[chat]", "Guard Villagers"), out::toString);
        // The client gets a TechniqueStatePacket within the next ten ticks.
        assertTrue(has(run("tick 10"), "[packet] tojisurvival:abilities PLAY_TO_CLIENT", "TechniqueStatePacket"));
        // On Meidenlife the same key sends the same input packet but gets a MeidenStatePacket
        // back.
        become("origin.tojisurvival.meidenlife");
        out = run("tick 40", "key propulsion", "tick 2");
        assertTrue(has(out, "[packet] tojisurvival:abilities PLAY_TO_SERVER", "TechniqueInputPacket")
                && has(out, "[packet] tojisurvival:abilities PLAY_TO_CLIENT", "MeidenStatePacket"), out::toString);
    }

    @Test
    void core08_anOldWorldReopensWithItsOldIdsRemapped(@org.junit.jupiter.api.io.TempDir Path world) {
        // A world of today, saved at the end of the start, made old: the ids it holds are the old ones.
        Console.start(world, "/summon tojisurvival:jujutsu_sorcerer 5 -60 5", "/summon tojisurvival:meidenlife_sorcerer 7 -60 7",
                "/give @s tojisurvival:jujutsu_sorcerer_spawn_egg", "/give @s tojisurvival:binding_vow");
        // The first run saved today's ids; here they are renamed to the old ids in the entity
        // chunk file.
        OldWorld.rename(world.resolve("entities/c.0.0.dat"), java.util.Map.of("tojisurvival:jujutsu_sorcerer", "tojisurvival:village_guard",
                "tojisurvival:meidenlife_sorcerer", "tojisurvival:meidenlife_guard"));
        // nameUUIDFromBytes makes the same UUID from the same text, so the value written here can
        // be compared below.
        java.util.UUID horse = java.util.UUID.nameUUIDFromBytes("old guard horse".getBytes());
        // Only entities whose id ends in meidenlife_guard get the GuardHorse UUID.
        OldWorld.edit(world.resolve("entities/c.0.0.dat"), tag -> tag.m_128437_("Entities", Tag.TAG_COMPOUND).forEach(entity -> {
            if (((net.minecraft.nbt.CompoundTag) entity).m_128461_("id").endsWith("meidenlife_guard")) ((net.minecraft.nbt.CompoundTag) entity).m_128362_("GuardHorse", horse);
        }));
        // In the player file the egg takes its old name, and the binding vow becomes an old shirt
        // id.
        OldWorld.rename(world.resolve("playerdata/" + host.player.m_20149_() + ".dat"), java.util.Map.of(
                "tojisurvival:jujutsu_sorcerer_spawn_egg", "tojisurvival:village_guard_spawn_egg", "tojisurvival:binding_vow", "tojisurvival:toji_shirt"));
        // Each call makes the world's saved registry snapshot for that registry hold the listed
        // ids.
        OldWorld.snapshotHeld(world, "minecraft:entity_type", "tojisurvival:cleave", "tojisurvival:village_guard", "tojisurvival:meidenlife_guard");
        OldWorld.snapshotHeld(world, "minecraft:item", "tojisurvival:village_guard_spawn_egg", "tojisurvival:toji_shirt");
        OldWorld.snapshotHeld(world, "minecraft:sound_event", "tojisurvival:sukuna_cleave", "tojisurvival:sukuna_max_cleave");
        // The reopened world is asked for the guard's position, the inventory and the horse link,
        // each after the remaps have run.
        List<String> out = Console.start(world, "/data get entity @e[type=tojisurvival:jujutsu_sorcerer,limit=1] Pos",
                "/data get entity @s Inventory", "/data get entity @e[type=tojisurvival:meidenlife_sorcerer,limit=1] SorcererHorse");
        // The log lines from the reopen name each remapped id, while the shirt is reported as
        // ignored.
        assertTrue(out.contains("[world] minecraft:entity_type tojisurvival:cleave remapped to tojisurvival:dismantle"), out::toString);
        assertTrue(out.contains("[world] minecraft:sound_event tojisurvival:sukuna_max_cleave remapped to tojisurvival:sukuna_max_dismantle"), out::toString);
        assertTrue(out.contains("[world] minecraft:item tojisurvival:toji_shirt ignored"), out::toString);
        assertTrue(has(out, "> [chat]", "jujutsu_sorcerer has the following entity data: [5.0d, -60.0d, 5.0d]"), "the old guard came back as a sorcerer: " + out);
        // Only the remapped egg is left in slot 0; the ignored shirt is gone.
        assertTrue(has(out, "> [chat]", "[{Slot:0b,id:\"tojisurvival:jujutsu_sorcerer_spawn_egg\",Count:1b}]"), "the old egg is the sorcerer's, the shirt is gone: " + out);
        // GuardHorse came back as SorcererHorse with the same UUID.
        assertTrue(has(out, "> [chat]", "meidenlife_sorcerer has the following entity data: " + net.minecraft.nbt.NbtUtils.m_129226_(horse)),
                "the old Meidenlife guard is a sorcerer that still knows its horse: " + out);
    }

    @Test
    void aChunkReadFromDiskHoldingAVillageStartIsIndexed() {
        // A saved chunk as the host writes it, holding a start of the society (one road piece).
        var road = new net.minecraft.nbt.CompoundTag();
        road.m_128359_("id", "tojisurvival:society_roads");
        road.m_128385_("BB", new int[]{64000, -61, 64000, 64010, -60, 64010});
        road.m_128385_("Cells", new int[]{64005, -61, 64005});
        var children = new net.minecraft.nbt.ListTag();
        children.add(road);
        var start = new net.minecraft.nbt.CompoundTag();
        start.m_128359_("id", "tojisurvival:jujutsu_society");
        start.m_128405_("ChunkX", 4000);
        start.m_128405_("ChunkZ", 4000);
        start.m_128365_("Children", children);
        var chunk = new net.minecraft.nbt.CompoundTag();
        var starts = new net.minecraft.nbt.CompoundTag();
        starts.m_128365_("tojisurvival:jujutsu_society", start);
        var structures = new net.minecraft.nbt.CompoundTag();
        structures.m_128365_("starts", starts);
        chunk.m_128365_("structures", structures);
        // Looks up the society structure by id in the structure registry.
        var society = net.minecraft.core.Registry.of(net.minecraft.core.registries.Registries.f_256944_)
                .m_7745_(new net.minecraft.resources.ResourceLocation("tojisurvival", "jujutsu_society"));
        // Nothing is indexed before the chunk is read, so the size check below shows what the read
        // added.
        assertTrue(nl.dorranor.toji.village.VillageStartIndex.starts(host.overworld, society).isEmpty());
        // Reads the hand-built tag as chunk 4000, 4000 of the overworld; the null argument is
        // passed as it stands.
        net.minecraft.world.level.chunk.storage.ChunkSerializer.read(host.overworld, null, new net.minecraft.world.level.ChunkPos(4000, 4000), chunk);
        var indexed = nl.dorranor.toji.village.VillageStartIndex.starts(host.overworld, society);
        // Exactly one start is indexed for the society after the read.
        assertEquals(1, indexed.size(), "VillageChunkReadMixin remembers it");
        // The indexed start keeps the chunk position written in ChunkX and ChunkZ.
        assertEquals(new net.minecraft.world.level.ChunkPos(4000, 4000), indexed.get(0).m_163625_());
    }
}
