/*
 * Exercises village, school and companion behaviour end to end by feeding console lines to one
 * shared host through Console.run and checking the chat, action bar, screen, packet and sound
 * lines it echoes back. A single host is booted once for the class, and every test begins by
 * calling at, which gives the player a fresh body at its own coordinates and clears earlier NPCs
 * and companions. Tests that spawn helpers kill them at the end so that later tests in the same
 * world don't see them. Helpers such as hireRoxxy, roxxy, fight and witherFight bundle the command
 * sequences that several tests repeat.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nl.dorranor.toji.origins.OriginState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nl.dorranor.toji.TojiContent;
import standin.Host;

/** Jobs VIL, SCH and CMP of shared/JOBS.md, driven through the console of the stand-in host. */
class VillageSchoolCompanionTest {
    /**
     * One host serves every test in this class and, per the cleanup Javadoc, other job tests too,
     * so world state left behind by one test can reach the next.
     */
    private static Host host;

    /**
     * Runs once before any test, because every run call and every host.player read below needs a
     * booted host.
     */
    @BeforeAll
    static void boot() {
        host = Host.boot();
        // Called only after boot, since it acts on the player of the host just started.
        Console.plainPlayer();
    }

    /**
     * The host is shared with the other job tests: companions that would follow the player there (a
     * hired one teleports to her owner from any distance) are sent off, wherever they are.
     */
    @AfterAll
    static void sendCompanionsOff() {
        // Walks a copy of the query result so that acting on each matching Mob cannot disturb the
        // list being iterated; only SorcererHead and SorcererDog instances pass the filter.
        for (var e : List.copyOf(host.player.m_284548_().m_143280_(net.minecraft.world.level.entity.EntityTypeTest.m_156916_(net.minecraft.world.entity.Mob.class),
                e -> e instanceof nl.dorranor.toji.village.SorcererHead || e instanceof nl.dorranor.toji.village.SorcererDog))) e.m_146870_();
    }



    /** A fresh body (empty inventory, no screen) stood at x z on the flat ground, old NPCs gone. */
    private static void at(int x, int z) {
        // Killing the player and clicking Respawn is what empties the inventory, so tests such as
        // the Itsuki lesson can expect exactly the vows they give afterwards; y -60 is the ground
        // height every test below places blocks and mobs on.
        run("escape", "/kill @s", "click Respawn", "/kill @e[type=tojisurvival:jujutsu_sorcerer]", "/tp @s " + x + " -60 " + z);
        // Companions follow their owner and their dogs roam: earlier ones are sent off.
        sendCompanionsOff();
    }

    /**
     * Tests take this count before and after an interaction to tell whether a binding vow was
     * spent (before - 1) or kept (before).
     */
    private static int vows() {
        return host.player.m_150109_().m_18947_(TojiContent.BINDING_VOW.get());
    }

    /** Summons a Roxxy two blocks south of the player and hires her with a vow. */
    private static void hireRoxxy() {
        // The hire leaves her menu open again (cmp01 checks that it reopens), so callers either
        // click a menu entry next or send escape before doing anything else.
        run("/give @s tojisurvival:binding_vow", "/summon tojisurvival:sorcerer_head ~ ~ ~2",
                "interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "click isa.tojisurvival.hire");
    }

    /**
     * The bed head at x 203 and the villager at 201 sit within three blocks of the player at 200,
     * so the conversion finds a free bed.
     */
    @Test
    void vil08_aBindingVowTurnsAVillagerIntoASorcererWithABed() {
        at(200, 0);
        run("/setblock 203 -60 0 minecraft:red_bed[part=head]", "/summon minecraft:villager 201 -60 0",
                "/give @s tojisurvival:binding_vow");
        int before = vows();
        run("interact @e[type=minecraft:villager,limit=1,sort=nearest]");
        // The new sorcerer must carry a JujutsuBed entry, and the line after it checks that the
        // villager is gone, so the villager was replaced rather than a second NPC added.
        assertTrue(has(run("/data get entity @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest] JujutsuBed"), "[chat]", "following entity data"));
        assertTrue(run("/data get entity @e[type=minecraft:villager,limit=1,sort=nearest]").toString().contains("No entity"), "the villager is gone");
        assertEquals(before - 1, vows(), "the vow is used");
    }

    /**
     * With no bed placed, the vow must not be consumed; the villager is killed afterwards so it
     * cannot claim a bed in a later test.
     */
    @Test
    void vil08_withoutAFreeBedOnlyAMessageComesAndNothingIsUsed() {
        at(240, 0);
        run("/summon minecraft:villager 241 -60 0", "/give @s tojisurvival:binding_vow");
        int before = vows();
        assertTrue(has(run("interact @e[type=minecraft:villager,limit=1,sort=nearest]"), "[actionbar]", "message.tojisurvival.sorcerer_no_bed"));
        assertEquals(before, vows(), "the vow is kept");
        run("/kill @e[type=minecraft:villager]");
    }

    @Test
    void vil09_aSorcererEatsTheFoodHeldOutToIt() {
        at(0, 200);
        run("/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2", "/give @s minecraft:bread");
        // Only the action bar text is checked, so this passes as long as the held bread triggers
        // the eating reply.
        assertTrue(has(run("interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]"), "[actionbar]", "eats gratefully"));
    }

    @Test
    void vil12_vil15_rightClickingAResidentFocusesItAndOpensItsMenu() {
        at(0, 240);
        run("/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2");
        List<String> out = run("interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]");
        assertTrue(has(out, "[packet]", "NpcFocusPacket"), out::toString);
        assertTrue(has(out, "[screen] opened", "SorcererScreen"), out::toString);
        // The Trade entry is drawn in the grey colour #FFA0A0A0 while the town level is 1, which
        // the assertion message reads as locked.
        assertTrue(has(run("screen"), "  text \"Trade · town level 1\"", "#FFA0A0A0"), "trade waits for the town's trust");
        // A traveler trades without it: his first offer (this UUID's draw) is 12 ink sacs for 5 emeralds.
        run("escape", "/kill @e[type=tojisurvival:jujutsu_sorcerer]", "/give @s minecraft:emerald 5",
                "/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2 {UUID:[I;1,2,3,4],ForgeData:{InnTraveler:1b}}",
                "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]", "click Trade", "click offer 1", "click shift slot 2", "escape");
        // The traveler's offer is bought by clicking offer 1 and shift-clicking slot 2, the
        // merchant result slot, so the goods go straight into the inventory; this count must come
        // to 12.
        assertEquals(12, host.player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42532_), "bought");
        // The player was given exactly 5 emeralds, and the offer costs 5, so nothing of the paid
        // item should remain after one purchase.
        assertEquals(0, host.player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42616_), "paid");
    }

    @Test
    void vil15_travelWithAVowAsksForConfirmation() {
        // The vow is given before the menu opens so that choosing travel leads to the warning
        // screen, which this test expects.
        at(0, 280);
        run("/give @s tojisurvival:binding_vow", "/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2",
                "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]");
        assertTrue(has(run("click sorcerer.tojisurvival.travel"), "[screen] opened", "TravelWarningScreen"));
        assertTrue(run("screen").toString().contains("teleport to the nearest Jujutsu Society"));
        assertTrue(has(run("click Travel"), "[screen] opened", "SorcererTravelScreen"));
        // The screen reports ready once its 1.4 s fade-in has been drawn; then the village search
        // runs (in this low world every site is planned in full before its ground refuses it, so it
        // would take long), until escape cancels it.
        try { Thread.sleep(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // The 1500 ms sleep leaves 100 ms beyond the 1.4 s fade-in, so the ready packet should
        // already have been logged when the screen is read.
        assertTrue(has(run("screen"), "[packet]", "SorcererTravelReadyPacket"));
        List<String> out = run("tick 1", "escape");
        // A single tick after ready is enough for the travel packet, and escape then closes the
        // screen, which stops the search before it can run long.
        assertTrue(has(out, "[packet]", "SorcererTravelPacket") && has(out, "[screen]", "closed"), out::toString);
    }

    @Test
    void vil13_talkingToAResidentOpensItsDialogue() {
        at(0, 320);
        run("/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2", "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]");
        // Talk is clicked from the menu opened just above, so this relies on the interaction
        // having opened SorcererScreen first.
        List<String> out = run("click Talk");
        assertTrue(has(out, "[packet]", "NpcDialoguePacket"), out::toString);
        assertTrue(has(out, "[screen] opened", "DialogueScreen"), out::toString);
    }

    @Test
    void cmp01_aVowHiresRoxxyAndHerMenuComesBack() {
        at(400, 0);
        run("/give @s tojisurvival:binding_vow", "/summon tojisurvival:sorcerer_head ~ ~ ~2");
        int before = vows();
        assertTrue(has(run("interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]"), "[screen] opened", "IsaScreen"));
        // Hiring is a separate click after the IsaScreen opens; the vow count is taken before that
        // click so the check below counts only the hire.
        List<String> out = run("click isa.tojisurvival.hire");
        assertTrue(has(out, "[actionbar]", "isa.tojisurvival.hired"), out::toString);
        assertTrue(has(out, "[screen] opened", "IsaScreen"), "the menu reopens for the hirer");
        assertEquals(before - 1, vows(), "the vow is used");
    }

    @Test
    void cmp02_aFollowingCompanionTeleportsToHerOwner() {
        at(440, 0);
        hireRoxxy();
        // The player is moved 30 blocks in x and 30 in z; after 40 ticks her x must start with
        // 470., which shows she teleported to her owner instead of walking.
        run("click isa.tojisurvival.follow", "/tp @s 470 -60 30", "tick 40");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] Pos[0]"), "[chat]", "470."), "she stands by her owner");
        run("interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "click isa.tojisurvival.return", "tick 40");
        // She lands on her home block (440.5) and may take a step or two from it.
        List<String> home = run("/data get entity @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] Pos[0]");
        // Her home is x 440.5, so either 440. or 441. is accepted to allow a step after landing.
        assertTrue(has(home, "[chat]", "data: 440.") || has(home, "[chat]", "data: 441."), () -> "Return sends her home: " + home);
    }

    @Test
    void cmp03_theHirerOpensHerInventory() {
        at(480, 0);
        hireRoxxy();
        // Only the hirer may open this screen; hireRoxxy has just made the test player her hirer.
        assertTrue(has(run("click isa.tojisurvival.inventory"), "[screen] opened", "IsaInventoryScreen"));
        assertTrue(run("screen").toString().contains("Storage"));
    }

    @Test
    void cmp04_tradeOpensHerVowOffers() {
        at(720, 0);
        hireRoxxy();
        assertTrue(has(run("click isa.tojisurvival.trade"), "[screen] opened", "MerchantScreen"));
        String screen = run("screen").toString();
        // The rendered screen text has to name the vow along with the counts 3 and 4 of the two
        // boss items, which shows the offer stacks reached the client intact.
        assertTrue(screen.contains("tojisurvival:binding_vow") && screen.contains("3 minecraft:wither_skeleton_skull")
                && screen.contains("4 minecraft:end_crystal"), "the offers reach the client: " + screen);
    }

    @Test
    void cmp05_spendTimeOpensTheActivities() {
        at(520, 0);
        hireRoxxy();
        assertTrue(has(run("click isa.tojisurvival.spend_time"), "[screen] opened", "GuildScreen"));
        assertTrue(run("screen").toString().contains("Train together"));
        assertTrue(run("click Train together", "tick 5", "screen").toString().contains("Breathe out before the strike"));
        // A second Train together on the same game day must give the refusal text instead of the
        // exercise, so training is limited to once a day.
        assertTrue(run("click Train together", "tick 5", "screen").toString().contains("We already practised today"), "once a day");
    }

    @Test
    void sch02_aLessonEndsInAQuizAnsweredAsItsChoiceRuns() {
        at(0, 1700);
        // The school marker and board 0 sit 5 and 10 blocks from the player at z 1710.5; 600 ticks
        // from time 1300 let the school fill before the lesson time is set.
        run("/time set 1300", "/summon minecraft:marker 0.5 -60 1700.5 {ForgeData:{TojiSchool:\"school\"}}",
                "/summon minecraft:marker 0.5 -60 1705.5 {ForgeData:{TojiSchool:\"board\",TojiSchoolIndex:0}}", "/tp @s 0.5 -60 1710.5", "tick 600");
        List<String> out = run("/time set 4500", "tick 60");
        // The first line showing choice [B] is taken; orElse("") makes a missing choice fail the
        // assertion below with the full output instead of throwing.
        String choice = out.stream().filter(line -> line.contains("[B]")).findFirst().orElse("");
        assertTrue(choice.contains("(click runs: /toji_school answer "), out::toString); // a click runs it; the user types it
        // The command is cut from "/toji_school" to the end and its closing parenthesis removed,
        // so "(click runs: /toji_school answer X)" becomes the command the click would run.
        out = run(choice.substring(choice.indexOf("/toji_school")).replace(")", ""), "/kill @e[type=minecraft:marker,distance=..20]",
                "/kill @e[type=tojisurvival:school_sorcerer]", "/time set 1000");
        // Either verdict passes, because the test always answers B without knowing the right
        // choice; the point is that an answer is taken while the choice is shown.
        assertTrue(has(out, "[chat]", "message.tojisurvival.school.quiz.correct") || has(out, "[chat]", "message.tojisurvival.school.quiz.wrong"), out::toString);
        // Asking /toji_school afterwards must report lessons, which shows the finished lesson was
        // recorded for the player.
        assertTrue(has(run("/toji_school"), "[chat]", "message.tojisurvival.school.report.lessons"));
    }

    @Test
    void sch04_librarySearchListsTheMatchingBooks() {
        List<String> out = run("/toji_library search finger");
        // The search term finger has to match the twenty_fingers book, and the domains book, which
        // it does not match, must stay out of the list.
        assertTrue(has(out, "[chat]", "book.tojisurvival.twenty_fingers"), out::toString);
        assertFalse(has(out, "[chat]", "book.tojisurvival.domains"), out::toString);
    }

    @Test
    void sch06_aSpecialistOpensHerMenu() {
        at(0, 400);
        run("/summon tojisurvival:school_specialist ~ ~ ~2");
        // No TojiSpecialistKind is given here, and the screen must show the Barrier specialist
        // text.
        assertTrue(has(run("interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]"), "[screen] opened", "SpecialistScreen"));
        assertTrue(run("screen").toString().contains("Barrier specialist"));
        run("escape", "/kill @e[type=tojisurvival:school_specialist]");
    }

    @Test
    void sch07_sch08_thePandaOpensItsMenuWithTheResearch() {
        at(0, 440);
        run("/summon tojisurvival:school_panda ~ ~ ~2");
        assertTrue(has(run("interact @e[type=tojisurvival:school_panda,limit=1,sort=nearest]"), "[screen] opened", "ReceptionistScreen"));
        // The menu content is read after 30 ticks rather than at once, and the research entry must
        // be there by then.
        assertTrue(run("tick 30", "screen").toString().contains("Your research"));
        // The research starts with a temple search; no temple is generated here, so she says so.
        List<String> out = run("click Your research", "tick 5", "click I'll come wit", "tick 5");
        // No temple exists in this flat world, so the temple search that begins the research must
        // report that none was found.
        assertTrue(has(out, "[chat]", "Panda: \"I can't sense any temple nearby"), out::toString);
        assertTrue(run("screen").toString().contains("Give up the s"), "the research is under way");
        // Given up, so no escort Panda comes back to the player in the tests that follow.
        run("click Give up the s", "escape", "/kill @e[type=tojisurvival:school_panda]");
    }

    @Test
    void cmp13_elowenOpensHerMenu() {
        at(0, 480);
        run("/summon tojisurvival:elowen ~ ~ ~2");
        // Elowen reuses the receptionist screen; her name in the screen text is what tells her
        // menu apart from the Panda's.
        assertTrue(has(run("interact @e[type=tojisurvival:elowen,limit=1,sort=nearest]"), "[screen] opened", "ReceptionistScreen"));
        assertTrue(run("screen").toString().contains("Elowen"));
        run("escape", "/kill @e[type=tojisurvival:elowen]");
    }

    @Test
    void vil26_theAngelOpensHerQuest() {
        at(0, 520);
        run("/summon tojisurvival:meidenlife_angel ~ ~ ~2");
        // The angel also opens the receptionist screen, told apart by the Meidenlife text.
        assertTrue(has(run("interact @e[type=tojisurvival:meidenlife_angel,limit=1,sort=nearest]"), "[screen] opened", "ReceptionistScreen"));
        assertTrue(run("screen").toString().contains("Meidenlife"));
        run("escape", "/kill @e[type=tojisurvival:meidenlife_angel]");
    }

    @Test
    void cmp16_anOutfitChangesHerClothes() {
        at(600, 0);
        hireRoxxy();
        // Escape closes the menu that hireRoxxy left open, so the next interact uses the held
        // outfit on her instead of clicking in a screen.
        run("escape", "/give @s tojisurvival:roxxy_outfit");
        List<String> out = run("interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "tick 1");
        assertTrue(has(out, "[chat]", "Roxxy ties back her sleeves"), out::toString);
    }

    @Test
    void cmp14_cmp15_twoFingersWakeSukunaInAHiredCompanion() {
        at(640, 0);
        hireRoxxy();
        run("escape", "/give @s tojisurvival:sukuna_finger");
        List<String> out = run("interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "tick 1");
        // The first finger only gives a prompt; the second interact is needed to wake Sukuna.
        assertTrue(has(out, "[chat]", "Use the finger on her again"), out::toString);
        // Both effects run 600 seconds at amplifier 4, so the player lasts the fight and deals
        // enough damage to end it within the 80 attack rounds below.
        run("/effect give @s minecraft:strength 600 4", "/effect give @s minecraft:resistance 600 4"); // the game's, to win with
        out = run("interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "tick 60");
        // Polls in steps of 10 ticks, up to 200 more ticks, until roxxy() reports possession; the
        // chat lines of each step are gathered for the check below.
        for (int t = 0; t < 200 && !roxxy().possessed(); t += 10) out.addAll(run("tick 10"));
        assertTrue(has(out, "[chat]", "Sukuna, through Roxxy"), out::toString);
        assertTrue(roxxy().possessed());
        // This value is read before the fight, so the check at the end counts only what the
        // fight's orb gives.
        int xp = host.player.f_36079_;
        // At most 80 rounds of one attack followed by 12 ticks, stopping as soon as the chat says
        // Sukuna sank back.
        for (int i = 0; i < 80 && !has(out, "[chat]", "Sukuna sinks back into Roxxy"); i++)
            out.addAll(run("attack @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "tick 12"));
        assertTrue(has(out, "[chat]", "Sukuna sinks back into Roxxy") && nl.dorranor.toji.progression.GuideFlags.has(host.player, "companion_trial"), out::toString);
        // The orb is taken on touch: the player steps onto it, where it still lies.
        run("/tp @s @e[type=experience_orb,limit=1,sort=nearest,distance=..8]", "tick 1", "/effect clear @s");
        // Teleporting onto the nearest orb within 8 blocks and ticking once collects it; the value
        // read before the fight must have grown by exactly 300.
        assertEquals(300, host.player.f_36079_ - xp, "the 300 XP reach the player");
    }

    @Test
    void cmp17_aFallenCompanionIsRevivedByTheBrew() {
        at(680, 0);
        hireRoxxy();
        // Escape comes first because her menu is open; killing a hired companion must announce her
        // fall in chat.
        assertTrue(has(run("escape", "/kill @e[type=tojisurvival:sorcerer_head]"), "[chat]", "Roxxy has fallen"));
        run("/give @s tojisurvival:revival_brew");
        // The brew is used from the hand, with 40 ticks for the revival to finish.
        assertTrue(has(run("use", "tick 40"), "[chat]", "Roxxy opens their eyes"));
        // The two values compared here come from the same roxxy() lookup, which the message reads
        // as her coming back below full health.
        assertTrue(roxxy().m_21223_() < roxxy().m_21233_(), "she comes back weakened");
    }

    @Test
    void sch06_aHumanLearnsReverseFromItsukiForAVow() {
        at(0, 600);
        // Kind 2 here matches the Itsuki summoned below with TojiSpecialistKind:1b only as far as
        // this test's names show; the forget call makes sure the lesson is not already known.
        nl.dorranor.toji.progression.SpecialistLessons.forget(host.player, 2); // the host is shared: another class may have learned it
        // Human through the skill tree (unlocked in creative, or only activated when another class unlocked it already).
        run("/gamemode creative", "/tojipowers", "click origin.tojisurvival.human", "click skilltree.tojisurvival.unlock_creative",
                "click skilltree.tojisurvival.activate", "click ×", "/gamemode survival",
                "/summon tojisurvival:school_specialist ~ ~ ~2 {TojiSpecialistKind:1b}");
        // The skill-tree clicks above must have left the player Human, or the lesson would not be
        // offered.
        assertEquals(OriginState.HUMAN, nl.dorranor.toji.origins.OriginState.origin(host.player), "a Human");
        run("/give @s tojisurvival:binding_vow", "interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]");
        List<String> out = run("click Learn Reverse · 1 Vow");
        assertTrue(has(out, "[chat]", "Learned: Reverse Cursed Technique"), out::toString);
        // at() emptied the inventory and one vow was given, so 0 left means exactly one was paid.
        assertEquals(0, vows(), "the vow pays for it");
        run("/kill @e[type=tojisurvival:school_specialist]");
    }

    @Test
    void cmp09_roxxyKeepsACursedDogAndRagesInAStormWhenItDies() {
        at(760, 0);
        run("/summon tojisurvival:sorcerer_head ~ ~ ~2", "tick 2");
        // An unhired Roxxy keeps a dog as well; two ticks after summoning, the nearest dog must
        // already have an Owner entry.
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sorcerer_dog,limit=1,sort=nearest] Owner"), "[chat]", "following entity data"));
        run("/kill @e[type=tojisurvival:sorcerer_dog]", "tick 25");
        // The dog dies and 25 ticks pass; the companion found by roxxy() must now be raging.
        assertTrue(roxxy().raging(), "an unhired Roxxy rages");
        // The weather state is read from the server's overworld level data, so the storm is
        // checked on the world itself rather than from chat.
        var weather = (net.minecraft.world.level.storage.ServerLevelData) host.server.m_129783_().m_6106_();
        assertTrue(weather.m_6534_(), "the storm thunders");
        run("tick 400");
        // After 400 more ticks the thundering must have stopped, which shows the storm is
        // temporary and the weather goes back as it was.
        assertFalse(weather.m_6534_(), "the weather is given back after the storm");
    }

    @Test
    void vil31_aShrineBoxGivesOneSlipADayAndTheBoardTakesIt() {
        at(0, 900);
        // The omikuji marker sits one block above the barrel and the musubi marker one block
        // beside the stone, which is the board used below.
        run("/setblock 3 -60 903 minecraft:barrel", "/summon minecraft:marker 3 -59 903 {ForgeData:{TojiOmikuji:1b}}",
                "/summon minecraft:marker 6 -60 897 {ForgeData:{TojiMusubi:1b}}", "/setblock 6 -60 898 minecraft:stone");
        assertTrue(has(run("useon 3 -60 903"), "[chat]", "omikuji.tojisurvival.draw"));
        assertTrue(run("/data get entity @s Inventory").toString().contains("tojisurvival:omikuji"));
        // A second draw on the same day must give the today message instead of another slip.
        assertTrue(has(run("useon 3 -60 903"), "[actionbar]", "omikuji.tojisurvival.today"), "one slip a day");
        assertTrue(has(run("useon 6 -60 898"), "[chat]", "omikuji.tojisurvival.tie_"));
        // Tying the slip at the board must remove it from the inventory.
        assertFalse(run("/data get entity @s Inventory").toString().contains("tojisurvival:omikuji"), "the slip is tied");
    }

    @Test
    void vil17_aTempleFaunaMarkerBecomesItsMob() {
        at(0, 940);
        // Two ticks are enough for the marker to turn into a fox at its own z of 944.
        run("/summon minecraft:marker 4 -60 944 {ForgeData:{TojiTempleFauna:\"minecraft:fox\"}}", "tick 2");
        assertTrue(has(run("/data get entity @e[type=minecraft:fox,limit=1,sort=nearest] Pos[2]"), "[chat]", "944.0"));
        // The box spans one block around the marker's position, so an empty result shows no Marker
        // entity stayed there.
        assertTrue(host.player.m_284548_().m_6443_(net.minecraft.world.entity.Marker.class,
                new net.minecraft.world.phys.AABB(3, -61, 943, 5, -59, 945), e -> true).isEmpty(), "the marker never joins");
    }

    @Test
    void vil24_aHeavenStallCaresForTheHorseInIt() {
        at(0, 980);
        // The horse stands on the stall marker; 41 ticks pass before its effects are read.
        run("/summon minecraft:marker 4 -60 984 {ForgeData:{TojiHeavenStall:1}}", "/summon minecraft:horse 4 -60 984", "tick 41");
        assertTrue(has(run("/data get entity @e[type=minecraft:horse,limit=1,sort=nearest] ActiveEffects"), "[chat]", "minecraft:regeneration"));
    }

    @Test
    void vil29_aCottageMailboxHandsOverTheHoroscopeLetter() {
        at(0, 1020);
        run("/summon minecraft:marker 3 -60 1023 {ForgeData:{TojiCottage:\"mailbox\"}}", "/setblock 3 -60 1024 minecraft:barrel");
        // Only the barrel beside the mailbox marker answers with the mail message, and the letter
        // must then be in the inventory.
        assertTrue(has(run("useon 3 -60 1024"), "[chat]", "message.tojisurvival.cottage.mail"));
        assertTrue(run("/data get entity @s Inventory").toString().contains("Post van Meidenlife"));
    }

    @Test
    void sch01_aSchoolFillsItsRosterAndRingsThePeriods() {
        at(0, 1060);
        run("/time set 0", "/summon minecraft:marker 4 -60 1064 {ForgeData:{TojiSchool:\"school\"}}");
        // The search box reaches 120 blocks around the school in x and z and spans y -70 to -50,
        // wide enough for students that arrive from a distance.
        var students = new net.minecraft.world.phys.AABB(-120, -70, 940, 120, -50, 1180);
        // Polls every 20 ticks, up to 300, until a SchoolSorcerer appears.
        for (int t = 0; t < 300 && host.player.m_284548_().m_6443_(nl.dorranor.toji.village.SchoolSorcerer.class, students, e -> true).isEmpty(); t += 20) run("tick 20");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:school_sorcerer,limit=1,sort=nearest] CustomName"), "[chat]", "following entity data"), "students come");
        // Sixty ticks from time 1190 cover the window up to 1250, in which the period bell must
        // ring.
        List<String> out = run("/time set 1190", "tick 60");
        assertTrue(has(out, "[actionbar]", "message.tojisurvival.school.bell"), out::toString);
        // The sound must come from the school marker's own position, 4 -60 1064.
        assertTrue(has(out, "[sound]", "minecraft:f_11699_ at 4.0 -60.0 1064.0"), "the bell strikes: " + out);
        run("/kill @e[type=minecraft:marker,limit=1,sort=nearest]", "/kill @e[type=tojisurvival:school_sorcerer]");
    }

    @Test
    void vil32_aFullMoonNightAtATempleBlessesThePlayer() {
        at(0, 1500);
        run("/summon minecraft:marker 3 -60 1503 {ForgeData:{TojiOmikuji:1b}}");
        // Night of day 8, a full moon: a blessing counts once a game day, and other tests pass day 0's nights.
        List<String> out = run("/time set 206000", "tick 41");
        assertTrue(has(out, "[actionbar]", "message.tojisurvival.tsukimi.blessing"), out::toString);
        assertTrue(run("/data get entity @s ActiveEffects").toString().contains("minecraft:night_vision"));
        // Time goes back to 1000 and effects are cleared so the night vision and the night do not
        // reach later tests.
        run("/time set 1000", "/kill @e[type=minecraft:marker,limit=1,sort=nearest]", "/effect clear @s");
    }

    @Test
    void vil33_aClearNightDrawsTheConstellationOverAFountain() {
        at(0, 1560);
        run("/summon minecraft:marker 3 -60 1563 {ForgeData:{TojiWishFountain:1b}}");
        // 398000 is 16 × 24000 + 14000, night on day 16, a day no other test here has used.
        List<String> out = run("/time set 398000", "tick 41"); // a night of its own: she greets once a game day
        assertTrue(has(out, "[chat]", "Meidenlife: \"Kijk omhoog"), out::toString);
        // A block display near the fountain is taken as evidence that the stars were drawn.
        assertTrue(has(run("/data get entity @e[type=minecraft:block_display,limit=1,sort=nearest] Pos"), "[chat]", "following entity data"), "stars are displays");
        run("/time set 1000", "/kill @e[type=minecraft:marker,limit=1,sort=nearest]", "tick 21");
    }

    /**
     * A wither fought by the player and the companion beside them (once she has joined in: her AI
     * takes its own time), then killed: gives back what came of its death.
     */
    private static List<String> witherFight() {
        // The wither is summoned 6 blocks away and attacked at once so that it fights the player
        // and the following companion.
        run("/summon minecraft:wither ~6 ~ ~", "attack @e[type=minecraft:wither,limit=1,sort=nearest]");
        // Waits, with Console.until bounded by 600, until the wither's ForgeData records a
        // Companions entry under RoxxyBondFight, so the kill below counts as a shared fight.
        Console.until(600, () -> has(run("/data get entity @e[type=minecraft:wither,limit=1,sort=nearest] ForgeData.RoxxyBondFight.Companions"),
                "[chat]", "following entity data"));
        // Killing the wither and ticking 5 lets its death handling run; the returned lines hold
        // any bond message.
        return run("/kill @e[type=minecraft:wither]", "tick 5");
    }

    @Test
    void cmp06_vil14_aBossFoughtTogetherGivesOneHeartPerBossTypeAndAnOverjoyedFace() {
        at(800, 0);
        hireRoxxy();
        // Follow keeps her next to the player for the fight, and escape closes the menu so the
        // attack command in witherFight isn't sent to a screen.
        run("click isa.tojisurvival.follow", "escape");
        assertTrue(has(witherFight(), "[actionbar]", "isa.tojisurvival.bond_gained"));
        String data = run("/data get entity @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] ForgeData").toString();
        // BondBosses must list minecraft:wither, and TojiFaceOVERJOYEDUntil must be set, which
        // gives the overjoyed face.
        assertTrue(data.contains("BondBosses:[\"minecraft:wither\"]") && data.contains("TojiFaceOVERJOYEDUntil"), data);
        // A second wither fight gives no bond message, because a boss type already in BondBosses
        // is not counted again.
        assertFalse(has(witherFight(), "[actionbar]", "isa.tojisurvival.bond_gained"), "the same boss type counts once");
    }

    @Test
    void vil27_theHolyHorseshoeStrengthensTheHorseItsCarrierRides() {
        at(0, 1620);
        // Interacting with the horse while holding the horseshoe puts the carrier on it; 20 ticks
        // let the effects apply.
        run("/summon minecraft:horse ~2 ~ ~", "/give @s tojisurvival:holy_horseshoe", "interact @e[type=minecraft:horse,limit=1,sort=nearest]", "tick 20");
        String effects = run("/data get entity @e[type=minecraft:horse,limit=1,sort=nearest] ActiveEffects").toString();
        // Both effects must be at amplifier 1, level II.
        assertTrue(effects.contains("minecraft:speed\",Amplifier:1") && effects.contains("minecraft:jump_boost\",Amplifier:1"), effects);
        run("/kill @e[type=minecraft:horse,limit=1,sort=nearest]");
    }

    /** Summons `fighter` and a curse user beside it far from the player; gives back the curse user once dead, or after n ticks. */
    private static net.minecraft.world.entity.LivingEntity fight(String fighter, int z, int ticks) {
        // The player stands 45 blocks south of the fight in z, so the mobs fight each other rather
        // than the player.
        at(0, z - 45);
        run("/summon tojisurvival:" + fighter + " 0 -60 " + z, "/summon tojisurvival:curse_user 5 -60 " + z);
        var curse = host.player.m_284548_().m_6443_(nl.dorranor.toji.raids.CurseUser.class,
                new net.minecraft.world.phys.AABB(0, -61, z - 1, 6, -58, z + 1), e -> true).get(0);
        // Ticks in steps of 20 until the curse user is dead or the tick budget is spent; for
        // example a budget of 100 runs at most five steps.
        for (int t = 0; t < ticks && !curse.m_21224_(); t += 20) run("tick 20");
        return curse;
    }

    @Test
    void vil07_aSorcererFightsACurseUserBesideIt() {
        // The z values of the fight tests (745, 800, 860, 1320, 1380, 1440) are 55 or 60 apart, so
        // each fight is held away from the others.
        var curse = fight("jujutsu_sorcerer", 745, 100);
        // Only damage is required of a plain sorcerer within 100 ticks, not a kill.
        assertTrue(curse.m_21223_() < curse.m_21233_(), "the curse user is hurt");
    }

    @Test
    void cmp07_cmp12_roxxyAndLizzyDefeatACurseUser() {
        // Roxxy and Lizzy each get 400 ticks and must kill their curse user, not merely hurt it.
        assertTrue(fight("sorcerer_head", 800, 400).m_21224_(), "Roxxy's curse user is dead");
        assertTrue(fight("lizzy", 860, 400).m_21224_(), "Lizzy's curse user is dead");
    }

    @Test
    void vil20_vil21_vil22_meidenlifeEnforcerSorcererAndHorsererFightACurseUser() {
        String[] fighters = {"meidenlife_enforcer", "meidenlife_sorcerer", "horserer"};
        for (int i = 0; i < fighters.length; i++) {
            // Fighter i fights at z 1320 + 60 × i, so the three fights are at 1320, 1380 and 1440.
            var curse = fight(fighters[i], 1320 + 60 * i, 200);
            assertTrue(curse.m_21223_() < curse.m_21233_(), fighters[i] + " hurts the curse user");
        }
    }

    @Test
    void vil21_aMeidenlifeSorcererLeftFarFromHisHorseAtMiddayWalksBackAndRides() {
        at(3000, -20);
        // The world time is saved here so that the last line of the test can put it back.
        long time = host.overworld.m_46468_();
        // Summoned at time 1000 next to where he spawns, he is then moved 8 blocks to x 3008 once
        // midday (6000) has passed, and time is set to 9000.
        run("/time set 1000", "/summon tojisurvival:meidenlife_sorcerer 3000 -60 0", "tick 20", "/time set 6000", "tick 5",
                "/tp @e[type=tojisurvival:meidenlife_sorcerer,limit=1,sort=nearest] 3008 -60 0", "/time set 9000");
        // The box spans 10 blocks around x 3000 on every side, so it finds him at 3008.
        var sorcerer = host.overworld.m_6443_(nl.dorranor.toji.village.MeidenlifeSorcerer.class, new net.minecraft.world.phys.AABB(2990, -70, -10, 3010, -50, 10), e -> true).get(0);
        // Waits up to 3000 ticks; per the comment on this line his patrol begins on only one check
        // in 160, so the wait has to be long.
        assertTrue(Console.until(3000, () -> sorcerer.m_20202_() != null), "he is back in the saddle"); // patrol starts one check in 160
        run("/kill @e[type=tojisurvival:meidenlife_sorcerer]", "/time set " + time);
    }

    @Test
    void vil28_bothHorsePiecesWornGiveIFeelHorseAndItsAttack() {
        at(2000, 0);
        // Each piece is put on with use right after it is given; 20 ticks let the set effect
        // apply.
        run("/give @s tojisurvival:horse_chestplate", "use", "/give @s tojisurvival:horse_leggings", "use", "tick 20");
        assertTrue(run("/data get entity @s ActiveEffects").toString().contains("tojisurvival:i_feel_horse"));
        // The regex requires a base attack_damage of 1.0 with a modifier whose Amount is 3.0.
        assertTrue(run("/data get entity @s Attributes").toString().matches(".*attack_damage:\\{Base:1.0d,Modifiers:\\{[^}]*Amount:3.0d.*"), "+3 attack");
    }

    @Test
    void vil30_cottageBlocksReadTheStarsLendLuckPlayBounceAndSpeedUp() {
        at(2040, 0);
        run("/setblock 2042 -60 0 tojisurvival:lucky_horseshoe", "/setblock 2042 -60 3 tojisurvival:music_box",
                "/setblock 2040 -61 0 tojisurvival:trot_path", "/setblock 2040 -61 6 tojisurvival:bouncy_hay");
        assertTrue(has(run("useon 2042 -60 0"), "[actionbar]", "message.tojisurvival.horseshoe.reading"));
        // The sound is located at the centre of the music box block, 2042.5 -59.5 3.5.
        assertTrue(has(run("useon 2042 -60 3", "tick 20"), "[sound]", "minecraft:f_12210_ at 2042.5 -59.5 3.5"), "the music box plays");
        // The player is still at 2040 -60 0, above the trot path at y -61 and near the horseshoe,
        // and 40 more ticks let both effects apply.
        String effects = run("tick 40", "/data get entity @s ActiveEffects").toString();
        assertTrue(effects.contains("minecraft:luck") && effects.contains("minecraft:speed"), effects);
        // A ten-block fall onto the hay bounces back up, and hurts nothing.
        List<String> out = run("/tp @s 2040 -50 6", "tick 18");
        // Teleported to y -50, the player falls 10 blocks onto the hay at y -61; within 18 ticks
        // the bounce sound must come from the centre of the hay block.
        assertTrue(has(out, "[sound]", "minecraft:f_12390_ at 2040.5 -59.5 6.5"), out::toString);
        // Either moving upwards or being above the ground counts as the bounce.
        assertTrue(host.player.m_20184_().f_82480_ > 0 || host.player.m_20186_() > -60, "she goes up again");
        // Health must equal its maximum after the fall, so the hay takes all the fall damage.
        assertEquals(host.player.m_21233_(), host.player.m_21223_(), "no fall damage");
        run("/effect clear @s");
    }

    @Test
    void vil11_aVillagerWithAFreeBedNearbyGetsASorcererResident() {
        at(2080, 0);
        // The bed at x 2083 is two blocks from the villager at 2081; 100 ticks give the village
        // logic time to add a resident.
        run("/setblock 2083 -60 0 minecraft:red_bed[part=head]", "/summon minecraft:villager 2081 -60 0", "tick 100");
        var near = new net.minecraft.world.phys.AABB(2060, -70, -20, 2100, -50, 20);
        // Exactly one JujutsuSorcerer in a 20-block box means one free bed yields one resident,
        // not one per check.
        assertEquals(1, host.player.m_284548_().m_6443_(nl.dorranor.toji.village.JujutsuSorcerer.class, near, e -> true).size(), "one resident for the bed");
        run("/kill @e[type=minecraft:villager]", "/kill @e[type=tojisurvival:meidenlife_sorcerer]");
    }

    @Test
    void cmp08_theOwnerCannotHurtHerAndALethalHitLeavesHerAtOneHeart() {
        at(2120, 0);
        hireRoxxy();
        // She follows and the menu is closed, so the attack lands on her in the world.
        run("click isa.tojisurvival.follow", "escape", "attack @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]");
        // Health must still equal its maximum after the owner's attack.
        assertEquals(roxxy().m_21233_(), roxxy().m_21223_(), "the owner's hit does nothing");
        // Instant damage at amplifier 10 deals far more than any health she has, so this hit would
        // kill her without the last stand.
        run("/effect give @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] minecraft:instant_damage 1 10", "tick 1");
        // The lethal hit must leave her at exactly 1.0 health.
        assertEquals(1.0f, roxxy().m_21223_(), "the last stand");
    }

    @Test
    void sch03_theAtriumsBooksFloatAgainInAReopenedWorld(@org.junit.jupiter.api.io.TempDir java.nio.file.Path world) {
        // Ended 7 ticks past a twentieth: the reopened world's time is out of step with the new server's ticks.
        Console.start(world, "/summon minecraft:marker 0.5 -50 0.5 {ForgeData:{TojiSchool:\"atrium\"}}", "tick 30",
                "/kill @e[type=minecraft:item_display]", "tick 7");
        // The second start reopens the same world folder; 60 ticks must bring an item display back
        // over the atrium, although all of them were killed in the first run.
        List<String> out = Console.start(world, "tick 60", "/data get entity @e[type=minecraft:item_display,limit=1] Pos");
        assertTrue(has(out, "> ", "[chat] entity.minecraft.item_display has the following entity data"), out::toString);
    }

    @Test
    void sch03_theLecternOpensTheCatalogueAndAShelfLendsTakesBackItsBook() {
        at(2200, 0);
        // The catalogue marker stands beside the lectern and shelf marker 3 beside the chiseled
        // bookshelf, each one block apart in z.
        run("/summon minecraft:marker 2202 -60 0 {ForgeData:{TojiSchool:\"catalogue\"}}", "/setblock 2202 -60 1 minecraft:lectern",
                "/summon minecraft:marker 2204 -60 0 {ForgeData:{TojiSchool:\"shelf\",TojiSchoolIndex:3}}", "/setblock 2204 -60 1 minecraft:chiseled_bookshelf");
        assertTrue(has(run("useon 2202 -60 1"), "[screen] opened", "LecternScreen"));
        assertTrue(run("screen").toString().contains("text \"Catalogue\""), "the catalogue lies open");
        // Escape closes the catalogue; using the shelf then lends its book.
        assertTrue(has(run("escape", "useon 2204 -60 1"), "[chat]", "message.tojisurvival.library.borrow.ok"));
        assertTrue(has(run("use"), "[chat]", "message.tojisurvival.library.read"), "reading the borrowed book");
        // Using the shelf again while holding the book hands it back, and the inventory must then
        // hold no written_book.
        assertTrue(has(run("useon 2204 -60 1"), "[chat]", "message.tojisurvival.library.return.ok"));
        assertFalse(run("/data get entity @s Inventory").toString().contains("written_book"), "the book is back on its shelf");
        // The librarian takes a book back too.
        run("useon 2204 -60 1", "/summon tojisurvival:school_sorcerer 2201 -60 2 {TojiSchoolSlot:10,TojiSchoolKey:1L}");
        assertTrue(has(run("interact @e[type=tojisurvival:school_sorcerer,limit=1,sort=nearest]"), "[chat]", "message.tojisurvival.library.return.ok"));
        // limit=2 removes both markers placed for this test, the catalogue and the shelf.
        run("/kill @e[type=minecraft:marker,limit=2,sort=nearest]", "/kill @e[type=tojisurvival:school_sorcerer]");
    }

    @Test
    void sch05_akanesHammerShakesTheGroundASpecialistFaintsAndItsukiHeals() {
        at(2700, -45);
        // Kind 2b is the specialist the test names after Akane's hammer; the curse user 3 blocks
        // away gives her a target.
        run("/summon tojisurvival:school_specialist 2700 -60 0 {TojiSpecialistKind:2b}", "/summon tojisurvival:curse_user 2703 -60 0");
        List<String> out = new ArrayList<>();
        // Polls every 20 ticks, up to 300, until the ground_stomp sound appears in the output.
        for (int t = 0; t < 300 && !has(out, "[sound]", "tojisurvival:ground_stomp"); t += 20) out.addAll(run("tick 20"));
        assertTrue(has(out, "[sound]", "tojisurvival:ground_stomp"), "every third hammer blow stomps: " + out);
        run("/kill @e[type=tojisurvival:curse_user]", "/summon tojisurvival:school_specialist 2700 -60 -40 {TojiSpecialistKind:1b}",
                "/effect give @e[type=tojisurvival:school_specialist,limit=1,sort=nearest] minecraft:instant_damage 1 20", "tick 2");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:school_specialist,limit=1,sort=nearest] Health"), "[chat]", "data: 1.0f"), "she faints at one heart");
        // Itsuki tends an injured panda: far faster than it heals alone (5 to 9 in 100 ticks).
        run("/kill @e[type=tojisurvival:school_specialist]", "/summon tojisurvival:school_specialist 2700 -60 -20 {TojiSpecialistKind:1b}",
                "/summon tojisurvival:school_panda 2703 -60 -20 {Health:5f}");
        // The box is 10 blocks around the panda at 2703 -60 -20.
        var panda = host.player.m_284548_().m_6443_(nl.dorranor.toji.village.SchoolPanda.class, new net.minecraft.world.phys.AABB(2690, -70, -30, 2710, -50, -10), e -> true).get(0);
        // Starting from 5 health, the panda must pass 40 within 300 ticks, far beyond what it
        // gains alone.
        Console.until(300, () -> panda.m_21223_() > 40); // she comes over at her AI's pace
        assertTrue(panda.m_21223_() > 40, "healed to " + panda.m_21223_());
        run("/kill @e[type=tojisurvival:school_specialist]", "/kill @e[type=tojisurvival:school_panda]");
    }

    @Test
    void vil18_aSorcererShoutsABeamAnEnforcerChargesAndACreeperSparesDefenders() {
        at(2800, -45);
        run("/summon tojisurvival:jujutsu_sorcerer 2800 -60 0", "/summon tojisurvival:curse_user 2808 -60 0");
        var beams = new net.minecraft.world.phys.AABB(2790, -70, -10, 2840, -40, 10);
        // Polls every 4 ticks, up to 60, until a SorcererBeam exists within the box that runs from
        // the sorcerer past the curse user at 2808.
        for (int t = 0; t < 60 && host.player.m_284548_().m_6443_(nl.dorranor.toji.village.SorcererBeam.class, beams, e -> true).isEmpty(); t += 4) run("tick 4");
        assertFalse(host.player.m_284548_().m_6443_(nl.dorranor.toji.village.SorcererBeam.class, beams, e -> true).isEmpty(), "the shout's beam");
        run("/kill @e[type=tojisurvival:curse_user]", "/kill @e[type=tojisurvival:jujutsu_sorcerer]",
                "/summon tojisurvival:meidenlife_enforcer 2850 -60 0", "/summon tojisurvival:curse_user 2860 -60 0");
        List<String> charge = new ArrayList<>();
        // The enforcer at 2850 and the curse user at 2860 are ten blocks apart; "at 285" matches a
        // sound whose x starts with 285, coming from the enforcer's start area, found within 120
        // ticks.
        for (int t = 0; t < 120 && !has(charge, "[sound]", "minecraft:f_11972_ at 285"); t += 10) charge.addAll(run("tick 10"));
        assertTrue(has(charge, "[sound]", "minecraft:f_11972_ at 285"), "the enforcer charges from ten blocks: " + charge);
        run("/kill @e[type=tojisurvival:curse_user]", "/kill @e[type=tojisurvival:meidenlife_enforcer]");
        // A creeper hit by a defender stops its fuse and may not blow up for five seconds.
        run("/summon tojisurvival:jujutsu_sorcerer 2900 -60 0", "/summon minecraft:creeper 2904 -60 0");
        // The creeper is summoned 4 blocks from the sorcerer, so a defender reaches it quickly.
        var creeper = host.player.m_284548_().m_6443_(net.minecraft.world.entity.monster.Creeper.class, new net.minecraft.world.phys.AABB(2890, -70, -10, 2910, -50, 10), e -> true).get(0);
        // Polls the creeper's persistent data every 10 ticks, up to 200, until it carries
        // TojiDefenderHit.
        for (int t = 0; t < 200 && !creeper.getPersistentData().m_128441_("TojiDefenderHit"); t += 10) run("tick 10");
        assertTrue(has(run("/data get entity @e[type=minecraft:creeper,limit=1,sort=nearest] ForgeData"), "[chat]", "TojiDefenderHit"));
        run("/kill @e[type=minecraft:creeper]", "/kill @e[type=tojisurvival:jujutsu_sorcerer]");
    }

    @Test
    void sch03_theVaultDoorOpensForFourSecondsOnlyToAReaderWithAccess() {
        at(2200, 20);
        run("/summon minecraft:marker 2206 -60 20 {ForgeData:{TojiSchool:\"vault\"}}", "/setblock 2206 -60 21 minecraft:iron_door");
        var door = new net.minecraft.core.BlockPos(2206, -60, 21);
        // In survival, with nothing that grants access, the vault must refuse and say so.
        assertTrue(has(run("useon 2206 -60 21"), "[chat]", "message.tojisurvival.library.vault.denied"), "no stamps, no stars");
        // Creative mode counts as access here, and the door must report open.
        assertTrue(has(run("/gamemode creative", "useon 2206 -60 21"), "[actionbar]", "message.tojisurvival.library.vault.open"));
        assertTrue(host.overworld.m_8055_(door).m_61143_(net.minecraft.world.level.block.DoorBlock.f_52727_), "the door opens");
        // Ninety ticks is more than the 80 that four seconds take at 20 ticks a second, so the
        // door must have shut by then.
        run("/gamemode survival", "tick 90");
        assertFalse(host.overworld.m_8055_(door).m_61143_(net.minecraft.world.level.block.DoorBlock.f_52727_), "and shuts itself");
        run("/kill @e[type=minecraft:marker,limit=1,sort=nearest]");
    }

    private static nl.dorranor.toji.village.SorcererHead roxxy() {
        // Looks only within 8 blocks of the player's box and throws if she isn't there, so callers
        // keep her nearby, as hireRoxxy does two blocks away.
        return host.player.m_9236_().m_6443_(nl.dorranor.toji.village.SorcererHead.class,
                host.player.m_20191_().m_82400_(8), e -> true).get(0);
    }

    @Test
    void cmp10_aHiredCompanionsCursedDogIsProtectedAndHuntsOnlyHerFoes() {
        at(960, 0);
        hireRoxxy();
        // The villager stands 3 blocks to one side and the curse user 4 blocks to the other and 4
        // south, so the dog has both within reach.
        run("escape", "/summon minecraft:villager 957 -60 0", "/summon tojisurvival:curse_user 964 -60 4");
        var dog = host.player.m_284548_().m_6443_(nl.dorranor.toji.village.SorcererDog.class, host.player.m_20191_().m_82400_(40), e -> true).get(0);
        // Polls every 5 ticks, up to 100, until the dog has a target.
        for (int t = 0; t < 100 && dog.m_5448_() == null; t += 5) run("tick 5");
        assertTrue(dog.m_5448_() instanceof nl.dorranor.toji.raids.CurseUser, "the dog goes for her foe");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sorcerer_dog,limit=1,sort=nearest] ForgeData"), "[chat]", "CursedHireProtected:1b"));
        // The nearest villager within 20 blocks is pushed on the dog here; the next line expects
        // the value read back as its target to be null.
        dog.m_6710_(host.player.m_284548_().m_6443_(net.minecraft.world.entity.npc.Villager.class, dog.m_20191_().m_82400_(20), e -> true).get(0));
        assertEquals(null, dog.m_5448_(), "a target she is not hostile to is dropped");
        run("/kill @e[type=tojisurvival:curse_user]", "/kill @e[type=minecraft:villager]");
        // Sent off at the end as well, because this hired companion and her dog would otherwise
        // follow the player into later tests.
        sendCompanionsOff();
    }
}
