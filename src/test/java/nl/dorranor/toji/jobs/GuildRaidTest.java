/*
 * Checks the guild staff, merchants, guild items and raid mobs away from any town, all on one host
 * booted once for the whole class. Each test moves the player to its own spot at z 2000 and x from
 * 2000 up. That keeps the nearest-entity selectors and placed blocks of one test clear of the
 * others. alive runs before and after every test to reset the player, close any screen and remove
 * quest logs and books. Most checks match printed lines tagged [chat], [screen], [packet] or
 * indented screen text, and some read entity state from the host's player and level directly.
 * Tests that change shared state, such as the time of day or the inventory, put it back
 * themselves.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * The guild and the raids (JOBS.md "Guild", "Raids"), driven through the console of the stand-in
 * host. The towns come from generated villages, whose templates are not shipped, so here every
 * NPC stands outside a town: the jobs run as far as their code goes without one.
 */
class GuildRaidTest {
    /**
     * Shared by every test, so a summoned entity, a block, the time or the inventory left behind
     * can change a later test.
     */
    private static Host host;

    @BeforeAll
    static void boot() {
        // Booted once for the class, not per test, so the per-test reset lives in alive.
        host = Host.boot();
        Console.plainPlayer();
    }

    /** A living player in survival, with the screen closed, before and after each test. */
    @BeforeEach
    @AfterEach
    void alive() {
        if (host.player.m_21224_()) host.run("click Respawn");
        if (host.client.f_91080_ != null) host.run("escape");
        // Survival undoes the creative and spectator modes some tests set. The instant health
        // heals, and hotbar.1 selects the first slot so item use starts from a known slot.
        run("/gamemode survival", "/effect give @s minecraft:instant_health 1 5", "key hotbar.1");
        // The quest logs and books these tests gave are taken back, so they hold no slot of another test.
        var inventory = host.player.m_150109_();
        // Every slot is checked, and matching stacks are replaced with the empty stack.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            var stack = inventory.m_8020_(i);
            if (stack.m_150930_(nl.dorranor.toji.TojiContent.QUEST_LOG.get()) || stack.m_150930_(net.minecraft.world.item.Items.f_42690_)) inventory.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
        }
    }



    /** The player goes to a place of its own; the NPC of that type nearest to it is the one meant. */
    private static String near(String type) {
        // Relies on each test standing at its own spot, since the nearest entity of the type is
        // taken.
        return "@e[type=tojisurvival:" + type + ",limit=1,sort=nearest]";
    }

    /** Opens the NPC's desk menu and draws it after the speech has typed out. */
    private static List<String> talkTo(String type) {
        // The 60 ticks let the speech type out before the second screen dump draws the finished
        // menu.
        List<String> out = run("interact " + near(type), "screen", "tick 60");
        out.addAll(host.run("screen"));
        return out;
    }

    @Test
    void gld01_theClerkOutsideATownSendsThePlayerToATownGuild() {
        // Two ticks let the summoned clerk settle in the world before the interaction.
        run("/tp 2000.5 -60 2000.5", "/summon tojisurvival:guild_clerk 2000.5 -60 2002.5", "tick 2");
        List<String> out = host.run("interact " + near("guild_clerk"));
        assertTrue(has(out, "[chat]", "not linked to a generated town"), out::toString);
        // The refusal must come as chat with no screen opened.
        assertFalse(has(out, "[screen]", "opened"), out::toString);
    }

    @Test
    void gld02_theDeskClerkIsPinnedAndCannotBeHurtOrKilled() {
        run("/tp 2100.5 -60 2000.5", "/summon tojisurvival:guild_clerk 2100.5 -60 2002.5", "tick 2");
        // Both a player attack and /kill are tried, then 20 ticks pass so any death would have
        // happened.
        run("attack " + near("guild_clerk"), "/kill " + near("guild_clerk"), "tick 20");
        List<String> out = host.run("/data get entity " + near("guild_clerk"));
        // Full health of 40 after both attempts shows neither did damage.
        assertTrue(has(out, "[chat]", "Health:40.0f"), out::toString);
        assertTrue(has(out, "[chat]", "Invulnerable:1b"), out::toString);
        // The x position is unchanged at 2100.5.
        assertTrue(has(out, "[chat]", "Pos:[2100.5d"), "pinned to its desk: " + out);
    }

    @Test
    void gld09_aQuestLogNotHandedOutByAReceptionistOpensNothing() {
        run("/tp 2200.5 -60 2000.5", "/give @s tojisurvival:quest_log");
        // Presses the hotbar key of the slot holding the quest log: slot i maps to key i + 1. If
        // the log is not in the hotbar, slot 1 stays selected from alive.
        for (int i = 0; i < 9; i++) if (host.player.m_150109_().m_8020_(i).m_150930_(nl.dorranor.toji.TojiContent.QUEST_LOG.get())) host.run("key hotbar." + (i + 1));
        List<String> out = host.run("use");
        assertTrue(has(out, "[chat]", "Visit a guild receptionist to receive your personal town quest log"), out::toString);
        assertFalse(has(out, "[screen]", "opened"), out::toString);
    }

    @Test
    void gld12_theInnkeeperAndTheBarmaidOpenTheirStaffMenus() {
        run("/tp 2300.5 -60 2000.5", "/summon tojisurvival:innkeeper 2300.5 -60 2002.5", "tick 2");
        List<String> out = talkTo("innkeeper");
        assertTrue(has(out, "[screen]", "opened ReceptionistScreen"), out::toString);
        assertTrue(has(out, "  text", "Ayame · Innkeeper"), out::toString);
        assertTrue(has(out, "  text", "Welcome! Warm rooms"), "her greeting types out: " + out);
        assertTrue(has(out, "  text", "Help"), out::toString);
        // Rest is offered only in a hospitable town, so its absence is expected here.
        assertFalse(has(out, "  text", "Rest / Sleep"), "no rest outside a hospitable town: " + out);
        out = host.run("click Help");
        // Help must reach the server as an action and come back as a menu packet.
        assertTrue(has(out, "[packet]", "PLAY_TO_SERVER GuildActionPacket"), out::toString);
        assertTrue(has(out, "[packet]", "GuildMenuPacket"), "her menu answers: " + out);
        run("escape", "/summon tojisurvival:barmaid 2302.5 -60 2000.5", "tick 2");
        out = talkTo("barmaid");
        assertTrue(has(out, "  text", "Mira · Barmaid"), out::toString);
        assertTrue(has(out, "  text", "Buy potions"), out::toString);
        // Her second potion, Pegasus Fizz, for its 10 emeralds: choosing it fills the payment, taking it pays.
        run("/give @s minecraft:emerald 10", "click Buy potions", "click offer 2", "click shift slot 2", "escape");
        // No emerald may remain of the ten given.
        assertEquals(0, host.player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42616_), "paid");
        assertTrue(has(run("/data get entity @s Inventory"), "[chat]", "Pegasus Fizz"), "bought");
        host.player.m_150109_().m_6211_();
    }

    @Test
    void gld20_theBarmaidsPotionsOpenAMerchantScreenWithTheDaysStock() {
        run("/tp 2400.5 -60 2000.5", "/summon tojisurvival:barmaid 2400.5 -60 2002.5", "tick 2");
        talkTo("barmaid");
        List<String> out = run("click Buy potions", "screen");
        assertTrue(has(out, "[screen]", "opened MerchantScreen"), out::toString);
        assertTrue(has(out, "  item", "minecraft:emerald"), "the prices: " + out);
        assertTrue(has(out, "  item", "minecraft:potion"), "the potions: " + out);
        // Night Shift keeps six sales a day: 40 emeralds buy all six, and the stock stays spent until the next dawn.
        String again = "interact " + near("barmaid");
        // Shift-clicking the result buys as long as the offer lasts. Forty emeralds less the ten
        // left over is 30 for six sales, five each.
        run("/give @s minecraft:emerald 40", "click offer 5", "click shift slot 2", "escape", again, "tick 60");
        assertEquals(10, host.player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42616_), "six paid");
        // Reopening the same day must show the offer as out of stock.
        assertTrue(has(run("click Buy potions", "screen"), "  text", "out of stock"));
        long time = host.player.m_284548_().m_46468_();
        // Jumps to the start of the next day: a time of 30000 gives 30000 / 24000 = 1, plus one is
        // 2, so 48000.
        run("escape", "/time set " + (time / 24000 + 1) * 24000, again, "tick 60");
        assertFalse(has(run("click Buy potions", "screen"), "  text", "out of stock"), "a fresh stock");
        // Walking off closes her menu on the server, which closes the client's screen too.
        assertTrue(has(run("/tp @s 2430.5 -60 2000.5", "tick 10"), "[screen]", "closed"), "walked off");
        // Resets the clock so later tests draw their stock for the same day as before.
        run("/time set " + time); // the day other tests' stock was drawn for
        host.player.m_150109_().m_6211_();
    }

    @Test
    void gld17_theWiseWitchOutsideHerTrialMakesSmallTalk() {
        run("/tp 2500.5 -60 2000.5", "/summon tojisurvival:wise_witch 2500.5 -60 2002.5", "tick 2");
        List<String> out = talkTo("wise_witch");
        assertTrue(has(out, "  text", "Elowen · Wise Witch"), out::toString);
        assertTrue(has(out, "  text", "Mind the toadstools, dear"), out::toString);
        // The trial option must not appear without the request from the guild.
        assertFalse(has(out, "  text", "I'm ready for your trial"), "no trial without Mira's request: " + out);
        out = run("click Talk", "tick 60", "screen");
        // A second talk must give a different line from the greeting.
        assertFalse(has(out, "  text", "Mind the toadstools, dear"), "she says something else: " + out);
        assertTrue(has(run("click Goodbye"), "[screen]", "closed"));
    }

    @Test
    void gld21_bertleHidingComesAlongAndInTheGuildSellsTheDaysStock() {
        run("/tp 2600.5 -60 2000.5", "/summon tojisurvival:wandering_merchant 2600.5 -60 2002.5", "tick 2");
        List<String> out = talkTo("wandering_merchant");
        assertTrue(has(out, "  text", "Are they gone? Really gone?"), out::toString);
        // Only the part of the label that fits is printed, so the click matches on that prefix.
        out = host.run("click Come to the g"); // the label is cut to the option's width
        assertTrue(has(out, "[chat]", "To the guild, then!"), out::toString);
        out = run("tick 2", "/data get entity " + near("wandering_merchant"));
        // After two ticks the merchant can no longer be found, so he has left.
        assertTrue(has(out, "", "No entity was found"), "he sets off: " + out);

        // In shop mode he strolls at random (no NPC attention holds him) and his desk closes past 9 blocks: without a stall to keep him near, he takes no AI.
        run("/summon tojisurvival:wandering_merchant 2600.5 -60 2002.5 {MerchantMode:1,NoAI:1b}", "tick 2");
        out = talkTo("wandering_merchant");
        assertTrue(has(out, "  text", "Bertle's wares change every day"), out::toString);
        out = run("click Trade", "screen");
        assertTrue(has(out, "[screen]", "opened MerchantScreen"), out::toString);
        assertTrue(has(out, "  item", "minecraft:rotten_flesh"), "he buys flesh: " + out);
        // Nine emerald items: six sales priced in emeralds and three buys paying out emeralds.
        assertEquals(9, out.stream().filter(l -> l.startsWith("  item") && l.contains("minecraft:emerald")).count(), "six sales, three buys: " + out);
        run("/give @s minecraft:rotten_flesh 16", "click offer 7", "click shift slot 2", "escape");
        // The flesh trade takes 16 and pays 1, so one emerald remains.
        assertEquals(1, host.player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42616_), "16 flesh sold for an emerald");
        host.player.m_150109_().m_6211_();
    }

    @Test
    void gld08_aStaffFighterTakesOnTheCurseUsers() {
        // The fighter stands 3 blocks from the player and the curse user 10 blocks away. 100 ticks
        // give them time to meet.
        run("/tp 2700.5 -60 2000.5", "/summon tojisurvival:staff_fighter 2700.5 -60 2003.5", "/summon tojisurvival:curse_user 2700.5 -60 2010.5", "tick 100");
        var fighter = (net.minecraft.world.entity.Mob) host.player.m_284548_().m_6443_(nl.dorranor.toji.guild.StaffFighter.class, host.player.m_20191_().m_82400_(20), e -> true).get(0);
        // Either state proves they engaged, since the AI's timing varies.
        assertTrue(fighter.m_5448_() instanceof nl.dorranor.toji.raids.CurseUser || fighter.m_21223_() < fighter.m_21233_(), "they fight");
        var user = host.player.m_284548_().m_6443_(nl.dorranor.toji.raids.CurseUser.class, host.player.m_20191_().m_82400_(30), e -> true);
        // An empty list means the curse user is already dead, which also counts as hurt.
        assertTrue(user.isEmpty() || user.get(0).m_21223_() < user.get(0).m_21233_(), "the curse user is hurt");
        // Removes both mobs so they do not reach later tests.
        run("/kill @e[type=tojisurvival:curse_user]", "/kill @e[type=tojisurvival:staff_fighter]");
    }

    @Test
    void raid02and03_aCurseUserSummonsSmallCursesThatHuntThePlayer() {
        run("/tp 2800.5 -60 2000.5", "/summon tojisurvival:curse_user 2800.5 -60 2006.5");
        // When it targets the player, summons and strikes is up to its AI's own rolls.
        Console.until(400, () -> host.player.m_21223_() < host.player.m_21233_()
                && !host.player.m_284548_().m_6443_(nl.dorranor.toji.raids.SmallCurse.class, host.player.m_20191_().m_82400_(30), e -> true).isEmpty());
        var curses = host.player.m_284548_().m_6443_(nl.dorranor.toji.raids.SmallCurse.class, host.player.m_20191_().m_82400_(30), e -> true);
        assertFalse(curses.isEmpty(), "small curses were summoned");
        // Each summoned curse records its caster.
        assertTrue(curses.get(0).casterId() != null, "bound to their caster");
        assertTrue(host.player.m_21223_() < host.player.m_21233_(), "the player was hit");
        run("/kill @e[type=tojisurvival:curse_user]", "tick 30");
        // After the caster dies and 30 ticks pass, no small curse may remain within 40 blocks.
        assertTrue(host.player.m_284548_().m_6443_(nl.dorranor.toji.raids.SmallCurse.class, host.player.m_20191_().m_82400_(40), e -> true).isEmpty(),
                "with their caster dead they dissolve");
    }

    @Test
    void raid04_theArchCurseUserAnnouncesItselfWithATitleAndABossBar() {
        host.run("/tp 2900.5 -60 2000.5");
        List<String> out = host.run("/summon tojisurvival:arch_curse_user 2900.5 -60 2008.5");
        // The card comes when it first sets its eyes on the player.
        for (int i = 0; i < 20 && !has(out, "[packet]", "TitleCard"); i++) out.addAll(host.run("tick 2"));
        assertTrue(has(out, "[packet]", "TitleCard"), out::toString);
        // The card fades in over 450 ms of the wall clock.
        try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        out = host.run("hud");
        assertTrue(has(out, "  text", "— Master of the Curse Users —"), out::toString);
        assertTrue(has(out, "  text", "\"Arch Curse User\""), "the boss bar: " + out);
        // Gone to another level (as a spectator, whom the realm does not send out), the player no longer sees the bar.
        run("/gamemode spectator");
        host.player.m_8999_(host.server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation("tojisurvival", "prison_realm"))), 0.5, 80, 0.5, 0F, 0F);
        run("tick 2");
        // Read in the other level, then the player is moved back before the assertion, so a
        // failure still leaves the player in the overworld for later tests.
        boolean away = host.player.f_8906_.bossBars().isEmpty();
        host.player.m_8999_(host.overworld, 2900.5, -60, 2000.5, 0F, 0F);
        assertTrue(away, "the bar stays behind in the boss's level");
        // The great curse is killed too, so nothing left in this spot keeps the bar.
        run("/kill @e[type=tojisurvival:arch_curse_user]", "/kill @e[type=tojisurvival:great_curse]", "tick 2");
        assertTrue(host.player.f_8906_.bossBars().isEmpty(), "the bar goes with it");
    }

    /**
     * The %d is the book's Sharpness level. The extra tag is what makes the book legendary for the
     * anvil.
     */
    private static final String SHARPNESS = "minecraft:enchanted_book{StoredEnchantments:[{id:\"minecraft:sharpness\",lvl:%ds}],TojiLegendaryEnchantmentBonus:1}";

    /** Puts two new books in the anvil (shift-clicked from where they lie in the inventory) and draws it. */
    private static List<String> anvil(int x, int left, int right) {
        // Each call uses its own x, placing the anvil two blocks in front of the player and
        // opening it with the two new books in the inventory.
        run("/tp " + x + ".5 -60 2000.5", "/setblock " + x + " -60 2002 minecraft:anvil",
                "/give @s " + String.format(SHARPNESS, left), "/give @s " + String.format(SHARPNESS, right), "useon " + x + " -60 2002");
        // Each pass moves the first book it finds. After the first book is in the anvil, the
        // second pass finds the other one.
        for (int pass = 0; pass < 2; pass++) {
            var inventory = host.player.m_150109_();
            for (int i = 0; i < 36; i++) {
                if (!inventory.m_8020_(i).m_150930_(net.minecraft.world.item.Items.f_42690_)) continue;
                // The menu lists the anvil's 3 slots, the 27 inventory rows, then the hotbar.
                host.run("click shift slot " + (i < 9 ? 30 + i : i - 6));
                // Only one book per pass, because the inventory view is read again on the next
                // pass.
                break;
            }
        }
        return host.run("screen");
    }

    @Test
    void gld25_aLegendaryBookTakesSharpnessPastItsMaximumAtTheAnvil() {
        List<String> out = anvil(3000, 5, 5);
        // Two Sharpness V books combine into level VI at a cost of 6.
        assertTrue(has(out, "  text", "Enchantment Cost: 6"), out::toString);
        // Creative mode lifts the level cost, and slot 2 takes the result onto the cursor.
        run("/gamemode creative", "click slot 2");
        // The carried stack must hold level 6.
        assertTrue(host.player.f_36096_.m_142621_().m_41783_().toString().contains("lvl:6s"), "taken up");
        run("escape");
        out = host.run("/data get entity @s Inventory");
        assertTrue(has(out, "[chat]", "lvl:6s"), "Sharpness VI: " + out);
    }

    @Test
    void gld25_aBookThatImprovesNothingGivesNoResult() {
        List<String> out = anvil(3010, 6, 5);
        // VI combined with V raises nothing, so no cost line and no result appear.
        assertFalse(has(out, "  text", "Enchantment Cost"), out::toString);
        host.run("escape");
    }

    @Test
    void gld04_outsideATownAResidentKeepsHisStockFromStrangersButATravelerTrades() {
        run("/tp 3100.5 -60 2000.5", "/summon tojisurvival:jujutsu_sorcerer 3100.5 -60 2002.5", "tick 2");
        List<String> out = run("interact " + near("jujutsu_sorcerer"), "click Trade · town level 1", "screen");
        // At reputation 0 the trade label is drawn in this grey color, and no merchant screen
        // follows.
        assertTrue(has(out, "  text \"Trade · town level 1\"", "#FFA0A0A0"), "reputation 0: " + out);
        assertFalse(has(out, "[screen]", "opened MerchantScreen"), out::toString);
        // The InnTraveler tag marks the resident as a traveler who trades without a town level.
        run("escape", "/kill " + near("jujutsu_sorcerer"), "/summon tojisurvival:jujutsu_sorcerer 3100.5 -60 2002.5 {ForgeData:{InnTraveler:1b}}", "tick 2");
        out = run("interact " + near("jujutsu_sorcerer"), "click Trade", "screen");
        assertTrue(has(out, "[screen]", "opened MerchantScreen"), "a traveler needs no town level: " + out);
        assertTrue(has(out, "  item", "minecraft:emerald"), out::toString);
        run("escape", "/kill " + near("jujutsu_sorcerer"));
    }

    @Test
    void gld23_aTavernPatronTakesHisSeatWithADrinkInTheEveningAndGivesItUpInTheMorning() {
        // The current time is saved, so it can be restored at the end.
        long time = host.player.m_284548_().m_46468_();
        // TojiTavernPatron is set by whoever places the patron (the code only reads it): here the summon tag.
        // A bottom stair as his chair.
        run("/tp 3200.5 -60 2000.5", "/setblock 3200 -60 2005 minecraft:oak_stairs", "/time set 13000",
                "/summon tojisurvival:jujutsu_sorcerer 3200.5 -60 2005.5 {ForgeData:{TojiTavernPatron:1b}}", "tick 20");
        var patron = host.player.m_284548_().m_6443_(nl.dorranor.toji.village.JujutsuSorcerer.class, host.player.m_20191_().m_82400_(10), e -> true).get(0);
        // He sits by riding an armor stand placed at the stair.
        assertTrue(patron.m_20202_() instanceof net.minecraft.world.entity.decoration.ArmorStand, "seated on a stand at the stair");
        List<String> out = host.run("/data get entity " + near("jujutsu_sorcerer"));
        assertTrue(has(out, "[chat]", "mainhand:{id:\"minecraft:potion\""), "a drink in hand: " + out);
        run("/time set 1000", "tick 20");
        // By 1000, morning, he has left the seat.
        assertTrue(patron.m_20202_() == null, "up again by day");
        assertTrue(has(host.run("/data get entity @e[type=minecraft:armor_stand,limit=1,sort=nearest]"), "[chat]", "No entity was found"), "the seat is gone");
        // His main hand is empty again after the drink is taken back.
        assertTrue(patron.m_21205_().m_41619_(), "the drink is given back for what he held");
        run("/kill " + near("jujutsu_sorcerer"), "/time set " + time);
    }

    @Test
    void gld18_aGuildCatOrHorseOfNoTownNeverJoinsTheWorld() {
        // The cat and the horse carry guild tags of a town that does not exist, and the second cat
        // has no tag, to compare.
        run("/tp 3300.5 -60 2000.5", "/summon minecraft:cat 3300.5 -60 2003.5 {ForgeData:{TojiGuildCat:77L}}",
                "/summon minecraft:horse 3302.5 -60 2003.5 {ForgeData:{TojiGuildHorse:77L}}", "/summon minecraft:cat 3304.5 -60 2003.5", "tick 2");
        assertTrue(has(host.run("/data get entity @e[type=minecraft:horse,limit=1,sort=nearest,distance=..10]"), "[chat]", "No entity was found"));
        List<String> out = host.run("/data get entity @e[type=minecraft:cat,limit=1,sort=nearest,distance=..10]");
        // The only cat found is the plain one at x 3304.5.
        assertTrue(has(out, "[chat]", "Pos:[3304.5d"), "only the plain cat is there: " + out);
        run("/kill @e[type=minecraft:cat,distance=..10]");
    }

    @Test
    void gld22_withoutCataclysmBertleOffersNoExpeditionAndHisBeetleBringsLuck() {
        run("/tp 3400.5 -60 2000.5", "/summon tojisurvival:wandering_merchant 3400.5 -60 2002.5 {MerchantMode:1}",
                "/summon tojisurvival:wandering_merchant 3402.5 -60 2002.5 {MerchantMode:2}", "tick 2");
        // Of the two merchants summoned, only the one in shop mode stays in the world.
        assertEquals(1, host.player.m_284548_().m_6443_(nl.dorranor.toji.guild.WanderingMerchant.class, host.player.m_20191_().m_82400_(10), e -> true).size(), "a camping Bertle of no camp stays out");
        List<String> out = talkTo("wandering_merchant");
        assertTrue(has(out, "  text", "Trade"), out::toString);
        assertFalse(has(out, "  text", "Your travels?"), "the expedition needs Cataclysm: " + out);
        run("escape", "/kill @e[type=tojisurvival:wandering_merchant,distance=..10]", "/give @s tojisurvival:bertle_beetle", "tick 20");
        var luck = host.player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22286_);
        // The attribute read goes from 0 plus 2, then times 1.5, to 3.0.
        assertEquals(3.0, luck.m_22135_(), 1e-9, "+2, then ×1.5");
        var inventory = host.player.m_150109_();
        // Removes the beetle from every slot. After 20 more ticks the bonus must be gone.
        for (int i = 0; i < inventory.m_6643_(); i++) if (inventory.m_8020_(i).m_150930_(nl.dorranor.toji.TojiContent.BERTLE_BEETLE.get())) inventory.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
        host.run("tick 20");
        assertEquals(0.0, luck.m_22135_(), 1e-9, "gone with the beetle");
    }

    @Test
    void gld16_aHorseHealerHasNoTonicForAPlayerWithoutMirasRequest() {
        run("/tp 3500.5 -60 2000.5", "/summon tojisurvival:horserer_healer 3500.5 -60 2002.5", "tick 2");
        List<String> out = run("interact " + near("horserer_healer"), "click Talk");
        assertTrue(has(out, "[screen]", "opened DialogueScreen"), "the healer's own lines: " + out);
        out = run("escape", "/data get entity @s Inventory");
        // Only the dialogue is shown, and no tonic is added to the inventory.
        assertFalse(has(out, "[chat]", "tojisurvival:horse_tonic"), out::toString);
        run("/kill " + near("horserer_healer"));
    }

    @Test
    void raid01_badOmenOutsideASocietySiteStartsNoRaidAndIsKept() {
        // The effect lasts 600 ticks, far longer than the 40 waited, so it must still be active.
        run("/tp 3600.5 -60 2000.5", "/effect give @s minecraft:bad_omen 600 0", "tick 40");
        assertTrue(has(host.run("/data get entity @s ActiveEffects"), "[chat]", "minecraft:bad_omen"), "not consumed");
        // The level must hold no raid under the id it is looked up by.
        assertTrue(host.player.m_284548_().m_8905_().m_37958_(1) == null, "no raid");
        run("/effect clear @s minecraft:bad_omen");
    }

    @Test
    void raid05_outsideASocietySiteASorcererIsNoRaidDefenderAndFightsUnleashed() {
        // The sorcerer is 3 blocks from the player and the curse user 12 blocks away. 60 ticks
        // give them time to meet.
        run("/tp 3700.5 -60 2000.5", "/summon tojisurvival:jujutsu_sorcerer 3700.5 -60 2003.5", "/summon tojisurvival:curse_user 3700.5 -60 2012.5", "tick 60");
        var sorcerer = host.player.m_284548_().m_6443_(nl.dorranor.toji.village.JujutsuSorcerer.class, host.player.m_20191_().m_82400_(60), e -> true).get(0);
        assertFalse(sorcerer.raidDefending(), "no site, no raid");
        // Without a site there is no defense post to hold.
        assertTrue(sorcerer.raidDefensePost() == null, "no post to hold");
        var user = host.player.m_284548_().m_6443_(nl.dorranor.toji.raids.CurseUser.class, host.player.m_20191_().m_82400_(60), e -> true);
        // Any of targeting, a dead curse user or a hurt one shows the sorcerer engaged.
        assertTrue(sorcerer.m_5448_() instanceof nl.dorranor.toji.raids.CurseUser || user.isEmpty() || user.get(0).m_21223_() < user.get(0).m_21233_(), "it takes the curse user on");
        // Small curses the curse user may have summoned are removed too.
        run("/kill @e[type=tojisurvival:curse_user]", "/kill @e[type=tojisurvival:jujutsu_sorcerer]", "/kill @e[type=tojisurvival:small_curse]");
    }
}

