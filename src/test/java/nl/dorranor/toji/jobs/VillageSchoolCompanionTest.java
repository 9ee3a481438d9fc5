package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nl.dorranor.toji.TojiContent;
import standin.Host;

/** Jobs VIL, SCH and CMP of shared/JOBS.md, driven through the console of the stand-in host. */
class VillageSchoolCompanionTest {
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot();
        Console.plainPlayer();
    }

    /**
     * The host is shared with the other job tests: companions that would follow the player there (a
     * hired one teleports to her owner from any distance) are sent off, wherever they are.
     */
    @AfterAll
    static void sendCompanionsOff() {
        for (var e : List.copyOf(host.player.m_284548_().m_143280_(net.minecraft.world.level.entity.EntityTypeTest.m_156916_(net.minecraft.world.entity.Mob.class),
                e -> e instanceof nl.dorranor.toji.village.SorcererHead || e instanceof nl.dorranor.toji.village.SorcererDog))) e.m_146870_();
    }



    /** A fresh body (empty inventory, no screen) stood at x z on the flat ground, old NPCs gone. */
    private static void at(int x, int z) {
        run("escape", "/kill @s", "click Respawn", "/kill @e[type=tojisurvival:jujutsu_sorcerer]", "/tp @s " + x + " -60 " + z);
        // Companions follow their owner and their dogs roam: earlier ones are sent off.
        sendCompanionsOff();
    }

    private static int vows() {
        return host.player.m_150109_().m_18947_(TojiContent.BINDING_VOW.get());
    }

    /** Summons a Roxxy two blocks south of the player and hires her with a vow. */
    private static void hireRoxxy() {
        run("/give @s tojisurvival:binding_vow", "/summon tojisurvival:sorcerer_head ~ ~ ~2",
                "interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "click isa.tojisurvival.hire");
    }

    @Test
    void vil08_aBindingVowTurnsAVillagerIntoASorcererWithABed() {
        at(200, 0);
        run("/setblock 203 -60 0 minecraft:red_bed[part=head]", "/summon minecraft:villager 201 -60 0",
                "/give @s tojisurvival:binding_vow");
        int before = vows();
        run("interact @e[type=minecraft:villager,limit=1,sort=nearest]");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest] JujutsuBed"), "[chat]", "following entity data"));
        assertTrue(run("/data get entity @e[type=minecraft:villager,limit=1,sort=nearest]").toString().contains("No entity"), "the villager is gone");
        assertEquals(before - 1, vows(), "the vow is used");
    }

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
        assertTrue(has(run("interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]"), "[actionbar]", "eats gratefully"));
    }

    @Test
    void vil12_vil15_rightClickingAResidentFocusesItAndOpensItsMenu() {
        at(0, 240);
        run("/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2");
        List<String> out = run("interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]");
        assertTrue(has(out, "[packet]", "NpcFocusPacket"), out::toString);
        assertTrue(has(out, "[screen] opened", "SorcererScreen"), out::toString);
        assertTrue(has(run("click Trade"), "[chat]", "Earn this town's trust"), "trade waits for the town's trust");
    }

    @Test
    void vil15_travelWithAVowAsksForConfirmation() {
        at(0, 280);
        run("/give @s tojisurvival:binding_vow", "/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2",
                "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]");
        assertTrue(has(run("click sorcerer.tojisurvival.travel"), "[screen] opened", "TravelWarningScreen"));
        assertTrue(run("screen").toString().contains("teleport to the nearest Jujutsu Society"));
        assertTrue(has(run("click Travel"), "[screen] opened", "SorcererTravelScreen"));
        // The screen reports ready once its 1.4 s fade-in has been drawn; then the village search
        // runs, and with no village generated here it ends in "not found".
        try { Thread.sleep(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        assertTrue(has(run("screen"), "[packet]", "SorcererTravelReadyPacket"));
        assertTrue(has(run("tick 200"), "[chat]", "sorcerer.tojisurvival.not_found"));
        run("escape");
    }

    @Test
    void vil13_talkingToAResidentOpensItsDialogue() {
        at(0, 320);
        run("/summon tojisurvival:jujutsu_sorcerer ~ ~ ~2", "interact @e[type=tojisurvival:jujutsu_sorcerer,limit=1,sort=nearest]");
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
        List<String> out = run("click isa.tojisurvival.hire");
        assertTrue(has(out, "[actionbar]", "isa.tojisurvival.hired"), out::toString);
        assertTrue(has(out, "[screen] opened", "IsaScreen"), "the menu reopens for the hirer");
        assertEquals(before - 1, vows(), "the vow is used");
    }

    @Test
    void cmp02_aFollowingCompanionTeleportsToHerOwner() {
        at(440, 0);
        hireRoxxy();
        run("click isa.tojisurvival.follow", "/tp @s 470 -60 30", "tick 40");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] PosX"), "[chat]", "470."), "she stands by her owner");
        run("interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "click isa.tojisurvival.return", "tick 40");
        List<String> home = run("/data get entity @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] PosX");
        assertTrue(has(home, "[chat]", "data: 440."), () -> "Return sends her home: " + home);
    }

    @Test
    void cmp03_theHirerOpensHerInventory() {
        at(480, 0);
        hireRoxxy();
        assertTrue(has(run("click isa.tojisurvival.inventory"), "[screen] opened", "IsaInventoryScreen"));
        assertTrue(run("screen").toString().contains("Storage"));
    }

    @Test
    void cmp04_tradeOpensHerVowOffers() {
        at(720, 0);
        hireRoxxy();
        assertTrue(has(run("click isa.tojisurvival.trade"), "[screen] opened", "MerchantScreen"));
        assertTrue(run("screen").toString().contains("tojisurvival:binding_vow"), "the offers reach the client");
    }

    @Test
    void cmp05_spendTimeOpensTheActivities() {
        at(520, 0);
        hireRoxxy();
        assertTrue(has(run("click isa.tojisurvival.spend_time"), "[screen] opened", "GuildScreen"));
        assertTrue(run("screen").toString().contains("Train together"));
        assertTrue(run("click Train together", "tick 5", "screen").toString().contains("Breathe out before the strike"));
        assertTrue(run("click Train together", "tick 5", "screen").toString().contains("We already practised today"), "once a day");
    }

    @Test
    void sch02_theSchoolCommandGivesTheReport() {
        assertTrue(has(run("/toji_school"), "[chat]", "message.tojisurvival.school.report.lessons"));
    }

    @Test
    void sch04_librarySearchListsTheMatchingBooks() {
        List<String> out = run("/toji_library search finger");
        assertTrue(has(out, "[chat]", "book.tojisurvival.twenty_fingers"), out::toString);
        assertFalse(has(out, "[chat]", "book.tojisurvival.domains"), out::toString);
    }

    @Test
    void sch06_aSpecialistOpensHerMenu() {
        at(0, 400);
        run("/summon tojisurvival:school_specialist ~ ~ ~2");
        assertTrue(has(run("interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]"), "[screen] opened", "SpecialistScreen"));
        assertTrue(run("screen").toString().contains("Barrier specialist"));
        run("escape", "/kill @e[type=tojisurvival:school_specialist]");
    }

    @Test
    void sch07_sch08_thePandaOpensItsMenuWithTheResearch() {
        at(0, 440);
        run("/summon tojisurvival:school_panda ~ ~ ~2");
        assertTrue(has(run("interact @e[type=tojisurvival:school_panda,limit=1,sort=nearest]"), "[screen] opened", "ReceptionistScreen"));
        assertTrue(run("tick 30", "screen").toString().contains("Your research"));
        // The research starts with a temple search; no temple is generated here, so she says so.
        List<String> out = run("click Your research", "tick 5", "click I'll come wit", "tick 5");
        assertTrue(has(out, "[chat]", "Panda: \"I can't sense any temple nearby"), out::toString);
        assertTrue(run("screen").toString().contains("Give up the s"), "the research is under way");
        // Given up, so no escort Panda comes back to the player in the tests that follow.
        run("click Give up the s", "escape", "/kill @e[type=tojisurvival:school_panda]");
    }

    @Test
    void cmp13_elowenOpensHerMenu() {
        at(0, 480);
        run("/summon tojisurvival:elowen ~ ~ ~2");
        assertTrue(has(run("interact @e[type=tojisurvival:elowen,limit=1,sort=nearest]"), "[screen] opened", "ReceptionistScreen"));
        assertTrue(run("screen").toString().contains("Elowen"));
        run("escape", "/kill @e[type=tojisurvival:elowen]");
    }

    @Test
    void vil26_theAngelOpensHerQuest() {
        at(0, 520);
        run("/summon tojisurvival:meidenlife_angel ~ ~ ~2");
        assertTrue(has(run("interact @e[type=tojisurvival:meidenlife_angel,limit=1,sort=nearest]"), "[screen] opened", "ReceptionistScreen"));
        assertTrue(run("screen").toString().contains("Meidenlife"));
        run("escape", "/kill @e[type=tojisurvival:meidenlife_angel]");
    }

    @Test
    void cmp16_anOutfitChangesHerClothes() {
        at(600, 0);
        hireRoxxy();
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
        assertTrue(has(out, "[chat]", "Use the finger on her again"), out::toString);
        out = run("interact @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest]", "tick 60");
        for (int t = 0; t < 200 && !roxxy().possessed(); t += 10) out.addAll(run("tick 10"));
        assertTrue(has(out, "[chat]", "Sukuna, through Roxxy"), out::toString);
        assertTrue(roxxy().possessed());
    }

    @Test
    void cmp17_aFallenCompanionIsRevivedByTheBrew() {
        at(680, 0);
        hireRoxxy();
        assertTrue(has(run("escape", "/kill @e[type=tojisurvival:sorcerer_head]"), "[chat]", "Roxxy has fallen"));
        run("/give @s tojisurvival:revival_brew");
        assertTrue(has(run("use", "tick 40"), "[chat]", "Roxxy opens their eyes"));
        assertTrue(roxxy().m_21223_() < roxxy().m_21233_(), "she comes back weakened");
    }

    @Test
    void sch06_aHumanLearnsReverseFromItsukiForAVow() {
        at(0, 600);
        nl.dorranor.toji.progression.SpecialistLessons.forget(host.player, 2); // the host is shared: another class may have learned it
        // Human through the skill tree (unlocked in creative, or only activated when another class unlocked it already).
        run("/gamemode creative", "/tojipowers", "click origin.tojisurvival.human", "click skilltree.tojisurvival.unlock_creative",
                "click skilltree.tojisurvival.activate", "click ×", "/gamemode survival",
                "/summon tojisurvival:school_specialist ~ ~ ~2 {TojiSpecialistKind:1b}");
        assertEquals((byte) 1, nl.dorranor.toji.origins.OriginState.origin(host.player), "a Human");
        run("/give @s tojisurvival:binding_vow", "interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]");
        List<String> out = run("click Learn Reverse · 1 Vow");
        assertTrue(has(out, "[chat]", "Learned: Reverse Cursed Technique"), out::toString);
        assertEquals(0, vows(), "the vow pays for it");
        run("/kill @e[type=tojisurvival:school_specialist]");
    }

    @Test
    void cmp09_roxxyKeepsACursedDogAndRagesInAStormWhenItDies() {
        at(760, 0);
        run("/summon tojisurvival:sorcerer_head ~ ~ ~2", "tick 2");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:sorcerer_dog,limit=1,sort=nearest] Owner"), "[chat]", "following entity data"));
        run("/kill @e[type=tojisurvival:sorcerer_dog]", "tick 25");
        assertTrue(roxxy().raging(), "an unhired Roxxy rages");
        var weather = (net.minecraft.world.level.storage.ServerLevelData) host.server.m_129783_().m_6106_();
        assertTrue(weather.m_6534_(), "the storm thunders");
        run("tick 400");
        assertFalse(weather.m_6534_(), "the weather is given back after the storm");
    }

    @Test
    void vil31_aShrineBoxGivesOneSlipADayAndTheBoardTakesIt() {
        at(0, 900);
        run("/setblock 3 -60 903 minecraft:barrel", "/summon minecraft:marker 3 -59 903 {ForgeData:{TojiOmikuji:1b}}",
                "/summon minecraft:marker 6 -60 897 {ForgeData:{TojiMusubi:1b}}", "/setblock 6 -60 898 minecraft:stone");
        assertTrue(has(run("useon 3 -60 903"), "[chat]", "omikuji.tojisurvival.draw"));
        assertTrue(run("/data get entity @s Inventory").toString().contains("tojisurvival:omikuji"));
        assertTrue(has(run("useon 3 -60 903"), "[actionbar]", "omikuji.tojisurvival.today"), "one slip a day");
        assertTrue(has(run("useon 6 -60 898"), "[chat]", "omikuji.tojisurvival.tie_"));
        assertFalse(run("/data get entity @s Inventory").toString().contains("tojisurvival:omikuji"), "the slip is tied");
    }

    @Test
    void vil17_aTempleFaunaMarkerBecomesItsMob() {
        at(0, 940);
        run("/summon minecraft:marker 4 -60 944 {ForgeData:{TojiTempleFauna:\"minecraft:rabbit\"}}", "tick 2");
        assertTrue(has(run("/data get entity @e[type=minecraft:rabbit,limit=1,sort=nearest] PosZ"), "[chat]", "944.0"));
        assertTrue(host.player.m_284548_().m_6443_(net.minecraft.world.entity.Marker.class,
                new net.minecraft.world.phys.AABB(3, -61, 943, 5, -59, 945), e -> true).isEmpty(), "the marker never joins");
    }

    @Test
    void vil24_aHeavenStallCaresForTheHorseInIt() {
        at(0, 980);
        run("/summon minecraft:marker 4 -60 984 {ForgeData:{TojiHeavenStall:1}}", "/summon minecraft:horse 4 -60 984", "tick 41");
        assertTrue(has(run("/data get entity @e[type=minecraft:horse,limit=1,sort=nearest] ActiveEffects"), "[chat]", "minecraft:regeneration"));
    }

    @Test
    void vil29_aCottageMailboxHandsOverTheHoroscopeLetter() {
        at(0, 1020);
        run("/summon minecraft:marker 3 -60 1023 {ForgeData:{TojiCottage:\"mailbox\"}}", "/setblock 3 -60 1024 minecraft:barrel");
        assertTrue(has(run("useon 3 -60 1024"), "[chat]", "message.tojisurvival.cottage.mail"));
        assertTrue(run("/data get entity @s Inventory").toString().contains("Post van Meidenlife"));
    }

    @Test
    void sch01_aSchoolFillsItsRosterAndRingsThePeriods() {
        at(0, 1060);
        run("/time set 0", "/summon minecraft:marker 4 -60 1064 {ForgeData:{TojiSchool:\"school\"}}");
        var students = new net.minecraft.world.phys.AABB(-120, -70, 940, 120, -50, 1180);
        for (int t = 0; t < 300 && host.player.m_284548_().m_6443_(nl.dorranor.toji.village.SchoolSorcerer.class, students, e -> true).isEmpty(); t += 20) run("tick 20");
        assertTrue(has(run("/data get entity @e[type=tojisurvival:school_sorcerer,limit=1,sort=nearest] CustomName"), "[chat]", "following entity data"), "students come");
        List<String> out = run("/time set 1190", "tick 60");
        assertTrue(has(out, "[actionbar]", "message.tojisurvival.school.bell"), out::toString);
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
        run("/time set 1000", "/kill @e[type=minecraft:marker,limit=1,sort=nearest]", "/effect clear @s");
    }

    @Test
    void vil33_aClearNightDrawsTheConstellationOverAFountain() {
        at(0, 1560);
        run("/summon minecraft:marker 3 -60 1563 {ForgeData:{TojiWishFountain:1b}}");
        List<String> out = run("/time set 398000", "tick 41"); // a night of its own: she greets once a game day
        assertTrue(has(out, "[chat]", "Meidenlife: \"Kijk omhoog"), out::toString);
        assertTrue(has(run("/data get entity @e[type=minecraft:block_display,limit=1,sort=nearest] PosX"), "[chat]", "following entity data"), "stars are displays");
        run("/time set 1000", "/kill @e[type=minecraft:marker,limit=1,sort=nearest]", "tick 21");
    }

    /**
     * A wither fought by the player and the companion beside them (once she has joined in: her AI
     * takes its own time), then killed: gives back what came of its death.
     */
    private static List<String> witherFight() {
        run("/summon minecraft:wither ~6 ~ ~", "attack @e[type=minecraft:wither,limit=1,sort=nearest]");
        Console.until(600, () -> has(run("/data get entity @e[type=minecraft:wither,limit=1,sort=nearest] ForgeData.RoxxyBondFight.Companions"),
                "[chat]", "following entity data"));
        return run("/kill @e[type=minecraft:wither]", "tick 5");
    }

    @Test
    void cmp06_vil14_aBossFoughtTogetherGivesOneHeartPerBossTypeAndAnOverjoyedFace() {
        at(800, 0);
        hireRoxxy();
        run("click isa.tojisurvival.follow", "escape");
        assertTrue(has(witherFight(), "[actionbar]", "isa.tojisurvival.bond_gained"));
        String data = run("/data get entity @e[type=tojisurvival:sorcerer_head,limit=1,sort=nearest] ForgeData").toString();
        assertTrue(data.contains("BondBosses:[\"minecraft:wither\"]") && data.contains("TojiFaceOVERJOYEDUntil"), data);
        assertFalse(has(witherFight(), "[actionbar]", "isa.tojisurvival.bond_gained"), "the same boss type counts once");
    }

    @Test
    void vil27_theHolyHorseshoeStrengthensTheHorseItsCarrierRides() {
        at(0, 1620);
        run("/summon minecraft:horse ~2 ~ ~", "/give @s tojisurvival:holy_horseshoe", "interact @e[type=minecraft:horse,limit=1,sort=nearest]", "tick 20");
        String effects = run("/data get entity @e[type=minecraft:horse,limit=1,sort=nearest] ActiveEffects").toString();
        assertTrue(effects.contains("minecraft:speed\",Amplifier:1") && effects.contains("minecraft:jump_boost\",Amplifier:1"), effects);
        run("/kill @e[type=minecraft:horse,limit=1,sort=nearest]");
    }

    /** Summons `fighter` and a curse user beside it far from the player; gives back the curse user once dead, or after n ticks. */
    private static net.minecraft.world.entity.LivingEntity fight(String fighter, int z, int ticks) {
        at(0, z - 45);
        run("/summon tojisurvival:" + fighter + " 0 -60 " + z, "/summon tojisurvival:curse_user 5 -60 " + z);
        var curse = host.player.m_284548_().m_6443_(nl.dorranor.toji.raids.CurseUser.class,
                new net.minecraft.world.phys.AABB(0, -61, z - 1, 6, -58, z + 1), e -> true).get(0);
        for (int t = 0; t < ticks && !curse.m_21224_(); t += 20) run("tick 20");
        return curse;
    }

    @Test
    void vil07_aSorcererFightsACurseUserBesideIt() {
        var curse = fight("jujutsu_sorcerer", 745, 100);
        assertTrue(curse.m_21223_() < curse.m_21233_(), "the curse user is hurt");
    }

    @Test
    void cmp07_cmp12_roxxyAndLizzyDefeatACurseUser() {
        assertTrue(fight("sorcerer_head", 800, 400).m_21224_(), "Roxxy's curse user is dead");
        assertTrue(fight("lizzy", 860, 400).m_21224_(), "Lizzy's curse user is dead");
    }

    @Test
    void vil20_vil21_vil22_meidenlifeEnforcerSorcererAndHorsererFightACurseUser() {
        String[] fighters = {"meidenlife_enforcer", "meidenlife_sorcerer", "horserer"};
        for (int i = 0; i < fighters.length; i++) {
            var curse = fight(fighters[i], 1320 + 60 * i, 200);
            assertTrue(curse.m_21223_() < curse.m_21233_(), fighters[i] + " hurts the curse user");
        }
    }

    private static nl.dorranor.toji.village.SorcererHead roxxy() {
        return host.player.m_9236_().m_6443_(nl.dorranor.toji.village.SorcererHead.class,
                host.player.m_20191_().m_82400_(8), e -> true).get(0);
    }
}
