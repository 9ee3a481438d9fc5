/*
 * Exercises kit items, the infusion table, combat effects, RPG counters and duels by sending
 * console-style commands to one booted host, then checking chat, packet, sound, screen and HUD
 * output along with server-side state. All tests share one static host and its single player. A
 * per-test setup returns that player to a live survival state in the overworld with no screen
 * open. Helpers such as choose, hold and power re-establish the power and the held item each test
 * needs instead of assuming a fresh player. Mobs are summoned and found by registry id, and each
 * test removes the mobs it spawned. Several tests branch on state that other tests may already
 * have left on the player.
 */
package nl.dorranor.toji.jobs;

import static nl.dorranor.toji.jobs.Console.has;
import static nl.dorranor.toji.jobs.Console.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.Tag;
import nl.dorranor.toji.origins.OriginState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.infusion.InfusionClientConfig;
import nl.dorranor.toji.infusion.InfusionResonance;
import nl.dorranor.toji.infusion.Infusions;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.rpg.RpgStats;
import nl.dorranor.toji.progression.SkillProgression;
import standin.Host;

/** Jobs of the kit items, infusion, combat and RPG, and duels, driven as the console does. */
class KitInfusionCombatDuelTest {
    /**
     * Booted once for the whole class, so any unlock, item, effect or counter a test leaves behind
     * is still there for the tests that run after it.
     */
    private static Host host;

    @BeforeAll
    static void boot() {
        // Runs once before any test; plainPlayer then gives the first test the same baseline that
        // rpg08 asks for again when it wants no earlier power acting.
        host = Host.boot();
        Console.plainPlayer();
    }

    /** Other tests may leave the player in another dimension; these jobs run in the overworld (setup only). */
    @BeforeEach
    void inTheOverworld() {
        // These checks run in order, so a respawn happens before the level is compared and the
        // player is teleported to 0.5, 0.5, the point the tests' coordinates are laid out around.
        if (host.player.m_21224_()) run("click Respawn");
        if (host.player.m_284548_() != host.overworld) host.player.m_8999_(host.overworld, 0.5, -60, 0.5, 0F, 0F);
        // A screen left open by an earlier test would catch the clicks and keys sent next, so it
        // is closed with escape first.
        if (host.client.f_91080_ != null) run("escape");
        // power() and rpg02 switch to creative and back again; this guard restores survival if a
        // test stopped between those two steps.
        if (host.player.m_7500_()) run("/gamemode survival");
    }

    // ---- helpers ----



    private static void sleep(long millis) {
        // An interrupt ends the wait early, and the flag is set again instead of being swallowed,
        // so the thread's interrupted state stays visible after the sleep.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One skill point to spend, as the first diamond or a boss would give it. */
    private static void point() {
        ServerPlayer p = host.player;
        // Only the point count changes: the unlock mask, diamonds claimed and unique bosses are
        // passed through as read. For example, 0 points become 1 and nothing else moves.
        SkillProgression.applySnapshot(p, SkillProgression.points(p) + 1, SkillProgression.unlockedMask(p),
                SkillProgression.diamondsClaimed(p), SkillProgression.uniqueBosses(p));
        // Pushes the changed progression to the client side, whose skill tree screen the following
        // clicks work through.
        TojiNetwork.syncOrigin(p);
    }

    /** Picks a node of the skill tree and presses its Unlock or Activate button, as the player does. */
    private static void choose(String node) {
        // A point is granted first so that Unlock has something to spend; when the node turns out
        // to be unlocked already and Activate is pressed instead, that point stays unspent.
        point();
        List<String> picked = run("/tojipowers", "click " + node);
        // An empty text matches any error line, so a node that cannot be clicked fails the test,
        // with the full output as the message.
        assertFalse(has(picked, "[error]", ""), picked::toString);
        List<String> out = run("click skilltree.tojisurvival.unlock");
        // A node unlocked earlier has no Unlock button, and the "No button" error sends the click
        // to Activate instead.
        if (has(out, "[error]", "No button")) run("click skilltree.tojisurvival.activate");
        // Closes the tree with its × button and lets one tick pass, so the choice is in effect
        // before the caller acts.
        run("click ×", "tick 1");
    }

    /**
     * The player's item of that id, selected in the hotbar; shift-clicked there from the inventory
     * screen first when it lies in the main inventory. Other tests share the player, so when their
     * items fill the whole hotbar, the last hotbar stack trades places with it (setup only).
     */
    private static ItemStack hold(String id) {
        Inventory inv = host.player.m_150109_();
        // A kit lost by another test's doings comes back with the skill tree's Recall kit button.
        if (slotOf(id) < 0) run("tick 21", "/tojipowers", "click kit.tojisurvival.recall", "click ×");
        // Slots 0 to 8 are the hotbar. A stack found at 9 or above is shift-clicked from the
        // inventory screen, which moves it into the hotbar when there is room.
        if (slotOf(id) >= 9) run("key inventory", "click shift " + id, "escape");
        // If the stack is still outside the hotbar, the hotbar was full: the stack is swapped with
        // slot 8, and whatever lay there goes to the kit's old slot.
        if (slotOf(id) >= 9) {
            int from = slotOf(id);
            ItemStack last = inv.m_8020_(8);
            inv.m_6836_(8, inv.m_8020_(from));
            inv.m_6836_(from, last);
        }
        // The slot is looked up again after the moves; -1 here means even the recall produced
        // nothing, and the error then dumps the inventory and ForgeData.
        int slot = slotOf(id);
        if (slot < 0) throw new AssertionError("no " + id + " in the inventory " + run("/data get entity @s Inventory") + run("/data get entity @s ForgeData"));
        // Hotbar keys count from 1, so slot 0 maps to hotbar.1 and slot 8 to hotbar.9.
        run("key hotbar." + (slot + 1));
        return host.player.m_21205_();
    }

    /**
     * Searches only indices 0 to 35 and gives the lowest match, or -1; find takes its loop bound
     * from the inventory itself instead of a fixed 36. The registry key is compared as a string,
     * so ids must be fully namespaced.
     */
    private static int slotOf(String id) {
        for (int i = 0; i < 36; i++) {
            if (id.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(host.player.m_150109_().m_8020_(i).m_41720_())))) return i;
        }
        return -1;
    }

    /**
     * Gives the first stack whose item key equals the id, or the empty stack constant when none
     * matches, which callers test for emptiness. kit02, inf02 and inf08 change the returned
     * stack's tag in place.
     */
    private static ItemStack find(String id) {
        for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
            ItemStack s = host.player.m_150109_().m_8020_(i);
            if (id.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_())))) return s;
        }
        return ItemStack.f_41583_;
    }

    /** Entities of that tojisurvival type in the player's level, or the player's items of that id. */
    private static int count(String id) {
        // An id without a colon is taken as a tojisurvival entity type and counts matching
        // entities in the player's level, so "charge_orb" matches tojisurvival:charge_orb. An id
        // with a colon sums item units over the inventory, so stacks of 3 and 2 give 5.
        if (!id.contains(":")) {
            int n = 0;
            for (Entity e : host.player.m_284548_().m_8583_()) {
                if (("tojisurvival:" + id).equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))) && e.m_6084_()) n++;
            }
            return n;
        }
        int n = 0;
        for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
            ItemStack s = host.player.m_150109_().m_8020_(i);
            if (id.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_())))) n += s.m_41613_();
        }
        return n;
    }

    /** Summons a mob of that type at x y z and gives the newest such entity. */
    private static LivingEntity summon(String type, String xyz) {
        // The xyz text may carry an NBT compound after the coordinates, as "{NoAI:1b}" does in
        // several tests.
        run("/summon " + type + " " + xyz);
        LivingEntity last = null;
        // The type must be fully namespaced, since it is compared with the full registry key.
        // Among all entities of that type, the one with the highest m_19879_ is taken as the
        // newest, so older mobs of the same type are passed over. If none exist, the result is
        // null.
        for (Entity e : host.player.m_284548_().m_8583_()) {
            if (e instanceof LivingEntity l && type.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))
                    && (last == null || e.m_19879_() > last.m_19879_())) last = l;
        }
        return last;
    }

    // ---- Kit items ----

    @Test
    void kit01_unlockingHeavenlyBindsTheSpearToThePlayer() {
        // Unlocking the Heavenly card hands out the spear, whose tag must carry the player's UUID
        // as KitOwner and a KitId, the identity that kit02 and kit03 compare.
        choose("origin.tojisurvival.heavenly.card");
        ItemStack spear = find("tojisurvival:inverted_spear");
        assertFalse(spear.m_41619_(), "the spear kit is handed out");
        UUID owner = spear.m_41783_().m_128342_("KitOwner");
        assertEquals(host.player.m_20148_(), owner);
        assertTrue(spear.m_41783_().m_128403_("KitId"));
    }

    @Test
    void kit02_recallReplacesALostKitWithANewOne() {
        choose("origin.tojisurvival.heavenly.card");
        ItemStack spear = find("tojisurvival:inverted_spear");
        UUID old = spear.m_41783_().m_128342_("KitId");
        // Setting the count to 0 leaves the stack in place but empty.
        spear.m_41764_(0); // lost, as by lava
        // The tree is opened only after 21 ticks, the same wait kit03 and the chest test use
        // before a recall.
        run("tick 21", "/tojipowers");
        List<String> out = run("click kit.tojisurvival.recall", "click ×");
        assertTrue(has(out, "[chat]", "kit.tojisurvival.replaced"), out::toString);
        assertTrue(has(out, "[actionbar]", "kit.tojisurvival.recalled"), out::toString);
        // A different KitId shows the kit was replaced by a new one; kit03 expects the opposite,
        // with the same id coming back.
        assertNotEquals(old, find("tojisurvival:inverted_spear").m_41783_().m_128342_("KitId"));
    }

    @Test
    void kit03_aKitLeftInAnOpenTableIsTrackedAndRecalledNotReplaced() {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear");
        UUID id = find("tojisurvival:inverted_spear").m_41783_().m_128342_("KitId");
        // Stands two blocks short of a table placed at z 60, opens it and shift-clicks the spear
        // inside, then waits 21 ticks before recalling.
        run("/tp 74.5 -60 58.5 0 0", "/setblock 74 -60 60 tojisurvival:infusion_table", "useon 74 -60 60",
                "click shift tojisurvival:inverted_spear", "tick 21");
        assertTrue(find("tojisurvival:inverted_spear").m_41619_(), "the spear lies in the table");
        List<String> out = run("/tojipowers", "click kit.tojisurvival.recall", "click ×");
        assertTrue(has(out, "[actionbar]", "kit.tojisurvival.recalled"), out::toString);
        // The recalled action bar must show while the replaced chat line must not, and the KitId
        // must be unchanged, so the very same spear was brought back.
        assertFalse(has(out, "[chat]", "kit.tojisurvival.replaced"), "the tracked kit is found, not replaced: " + out);
        assertEquals(id, find("tojisurvival:inverted_spear").m_41783_().m_128342_("KitId"));
        run("key inventory", "escape"); // the table's menu is closed too
        assertEquals(host.player.f_36095_, host.player.f_36096_);
    }

    @Test
    void kit04_aKitOfAnotherPowerCannotStrike() {
        choose("origin.tojisurvival.heavenly.card");
        // The girly stick is given while Heavenly is the chosen power, which makes it a kit of
        // another power for this player.
        run("/give @s tojisurvival:girly_stick", "tick 1");
        hold("tojisurvival:girly_stick");
        LivingEntity curse = summon("tojisurvival:curse_user", "40.5 -60 2.5");
        float before = curse.m_21223_();
        // The 20 ticks make the attack a fully recharged one, as kit06 shows that a hit one tick
        // later counts as uncharged. Equal health before and after means the strike was stopped
        // entirely.
        run("/tp 40.5 -60 0.5", "tick 20", "attack @e[type=tojisurvival:curse_user,sort=nearest,limit=1]");
        assertEquals(before, curse.m_21223_());
        // Removed so it cannot be the nearest target of a later attack selector aimed at the same
        // type.
        curse.m_146870_();
    }

    @Test
    void kit05_aHeldAndReleasedSpearIsThrownHitsAndComesBack() {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear");
        // Faces slightly down, starts using the spear and holds it 12 ticks; the target is
        // summoned afterwards, three blocks ahead along z.
        run("/tp 20.5 -60 0.5 0 10", "use", "tick 12");
        LivingEntity curse = summon("tojisurvival:curse_user", "20.5 -60 3.5");
        float before = curse.m_21223_();
        // Three ticks after the release are enough for the throw to land on the mob three blocks
        // away; the output becomes the failure message.
        List<String> out = run("release", "tick 3");
        assertTrue(curse.m_21223_() < before, out::toString);
        // Fifteen more ticks let the spear come back; a SpearFlight tag still on the found stack
        // would mean the flight had not ended.
        run("tick 15");
        ItemStack spear = find("tojisurvival:inverted_spear");
        assertFalse(spear.m_41783_().m_128403_("SpearFlight"), "the spear is back in hand");
        curse.m_146870_();
    }

    @Test
    void kit06_aChargedSpearHitOpensAWoundThatBleeds() {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear");
        LivingEntity curse = summon("tojisurvival:curse_user", "-20.5 -60 2.5");
        // A charged hit after 20 ticks opens one wound, stored as one compound in the
        // TojiSpearBleeds list of the target's persistent data.
        run("/tp -20.5 -60 0.5 0 0", "tick 20", "attack @e[type=tojisurvival:curse_user,sort=nearest,limit=1]");
        assertEquals(1, curse.getPersistentData().m_128437_("TojiSpearBleeds", Tag.TAG_COMPOUND).size(), "a wound is open");
        // Only one tick later the attack is uncharged, so the list must still hold exactly one
        // wound.
        run("tick 1", "attack @e[type=tojisurvival:curse_user,sort=nearest,limit=1]");
        assertEquals(1, curse.getPersistentData().m_128437_("TojiSpearBleeds", Tag.TAG_COMPOUND).size(), "a hit before the recharge opens none");
        // Health is taken after both hits, so any drop over the next 21 ticks can only come from
        // the bleeding.
        float hurt = curse.m_21223_();
        run("tick 21");
        assertTrue(curse.m_21223_() < hurt, "the wound bled");
        curse.m_146870_();
    }

    @Test
    void kit07_chargedKatanaHitsStackSoulDamage() {
        choose("origin.tojisurvival.heavenly.card");
        choose("skilltree.tojisurvival.evolution.2"); // Heavenly's evolution node
        hold("tojisurvival:split_soul_katana");
        run("/tp -40.5 -60 0.5 0 0");
        LivingEntity ravager = null;
        List<String> out = new java.util.ArrayList<>();
        // One charged hit in six marks the soul, at random.
        for (int i = 0; i < 60 && (ravager == null || !ravager.m_21023_(TojiContent.SOUL_DAMAGE.get())); i++) {
            // Up to 60 charged hits, with a new ravager whenever the last one has died. At 1 in 6
            // each, 60 misses in a row happen about (5/6)^60 ≈ 0.002 % of the time.
            if (ravager == null || !ravager.m_6084_()) ravager = summon("tojisurvival:cursed_ravager", "-40.5 -60 3");
            run("tick 20");
            // out is overwritten on each pass, so after the loop it holds the output of the hit
            // that marked the soul, which the packet check below needs.
            out = run("attack @e[type=tojisurvival:cursed_ravager,sort=nearest,limit=1]");
        }
        assertTrue(ravager.m_21023_(TojiContent.SOUL_DAMAGE.get()), "the soul is marked");
        assertTrue(has(out, "[packet]", "SoulDamagePacket"), out::toString);
        // The ravager is looked up by id in the client's level, proving the mark reached the
        // client copy and not only the server entity.
        Entity seen = host.client.f_91073_.m_6815_(ravager.m_19879_());
        assertTrue(seen instanceof LivingEntity l && l.m_21023_(TojiContent.SOUL_DAMAGE.get()), "the client's copy shows the mark");
        ravager.m_146870_();
    }

    @Test
    void kit09_theGirlyStickShootsAtOnceAndChargesOnceEvolved() {
        choose("origin.tojisurvival.girl");
        hold("tojisurvival:girly_stick");
        run("/tp -100.5 -60 0.5 0 0");
        if (!GirlAbility.evolved(host.player)) { // other tests on this host may have evolved Girl already
            // Before evolution a single use fires at once, heard as the gojo_purple sound.
            assertTrue(has(run("use"), "[sound]", "gojo_purple"), "the base stick fires at once");
            point();
            SkillProgression.action(host.player, 1, OriginState.GIRL); // Girl's evolution, as its skill-tree node does
            hold("tojisurvival:girly_stick");
        }
        // After evolution, 60 ticks of holding must not fire. Instead the charge_orb entity exists
        // while charging, and the HUD shows SLAY! once the charge is full.
        List<String> held = run("use", "tick 60");
        assertFalse(has(held, "[sound]", "gojo_purple"), "the evolved stick charges instead: " + held);
        assertTrue(count("charge_orb") > 0, "the charge orb grows in hand");
        List<String> hud = run("hud");
        assertTrue(has(hud, "  text", "SLAY!"), "the full charge overlay shows: " + hud);
        // Releasing fires the charged shot, and the orb count must fall back to 0.
        assertTrue(has(run("release"), "[sound]", "gojo_purple"), "letting go fires the charged shot");
        assertEquals(0, count("charge_orb"), "the orb is gone with the shot");
    }

    // ---- Infusion ----

    /** Infuses the player's spear with Ignis at a table of its own, through the table's screen. */
    private static List<String> infuseSpear(String table) {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear"); // a kit of another power in hand would block the table
        String[] at = table.split(" ");
        // The table argument is "x y z". The player lands at x.5, y -60, (z−2).5, facing the
        // table, so "60 -60 60" puts them at 60.5 -60 58.5. Then the table is placed, an Ignis
        // reagent given and the table opened.
        run("/tp " + at[0] + ".5 -60 " + (Integer.parseInt(at[2]) - 2) + ".5 0 0", "/setblock " + table + " tojisurvival:infusion_table", "/give @s tojisurvival:infusion_ignis", "useon " + table);
        // Spear and reagent are shift-clicked in, Infuse is pressed and escape closes the screen.
        // Only this run's output is returned, for callers to find the done message. Each caller
        // passes its own x, so the tables of different tests stand apart.
        List<String> out = run("click shift tojisurvival:inverted_spear", "click shift tojisurvival:infusion_ignis",
                "click infusion.tojisurvival.button.infuse", "escape");
        hold("tojisurvival:inverted_spear"); // back from the table into the first free slot
        return out;
    }

    @Test
    void inf02_theTableInfusesTheSpearWithTheReagent() {
        find("tojisurvival:inverted_spear").m_41783_().m_128473_("TojiInfusion"); // a clean spear, whatever ran before
        // The reagents held now plus the one infuseSpear gives: with 2 held, reagents is 3, and
        // after one is used up the count must be back to 2.
        int reagents = count("tojisurvival:infusion_ignis") + 1;
        List<String> out = infuseSpear("60 -60 60");
        assertTrue(has(out, "[actionbar]", "infusion.tojisurvival.done"), out::toString);
        // The Boss string inside TojiInfusion names the reagent's boss, cataclysm:ignis for
        // infusion_ignis.
        assertEquals("cataclysm:ignis", find("tojisurvival:inverted_spear").m_41783_().m_128469_("TojiInfusion").m_128461_("Boss"));
        assertEquals(reagents - 1, count("tojisurvival:infusion_ignis"), "one reagent is used up");
    }

    @Test
    void inf06_inf09_aChargedInfusedHitBrandsTheTargetAndFillsResonance() {
        infuseSpear("62 -60 60");
        hold("tojisurvival:inverted_spear");
        LivingEntity curse = summon("tojisurvival:curse_user", "62.5 -60 64.5");
        // Two blocks from the target, with 20 ticks of waiting, so the attack is charged, the
        // condition the brand needs.
        run("/tp 62.5 -60 62.5 0 0", "tick 20");
        List<String> out = run("attack @e[type=tojisurvival:curse_user,sort=nearest,limit=1]");
        assertTrue(curse.m_21023_(Infusions.BLAZING_BRAND.get()), "Ignis brands on a charged hit");
        assertTrue(has(out, "[packet]", "ResonancePacket"), out::toString);
        // The HUD dump must list the Ignis reagent item, the resonance display for this infusion.
        assertTrue(has(run("hud"), "  item", "tojisurvival:infusion_ignis"), "the resonance HUD shows the infusion");
        curse.m_146870_();
    }

    @Test
    void inf01_theTableAndTheEightBossMaterialsAreRegistered() {
        // The table is checked both as a placeable block and as a giveable item, and each of the
        // eight reagents as the registry id tojisurvival:infusion_<boss>.
        assertTrue(has(run("/setblock 64 -60 70 tojisurvival:infusion_table"), "[chat]", "Changed the block"));
        assertTrue(has(run("/give @s tojisurvival:infusion_table"), "[chat]", "Gave 1"));
        for (String boss : List.of("ender_guardian", "netherite_monstrosity", "ignis", "the_harbinger", "the_leviathan",
                "ancient_remnant", "maledictus", "scylla")) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("tojisurvival", "infusion_" + boss)), boss);
        }
    }

    @Test
    void inf03_theTableScreenShowsThePairAndItsState() {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear");
        run("/tp 66.5 -60 58.5 0 0", "/setblock 66 -60 60 tojisurvival:infusion_table", "/give @s tojisurvival:infusion_scylla",
                "useon 66 -60 60", "click shift tojisurvival:inverted_spear", "click shift tojisurvival:infusion_scylla");
        // The screen is dumped while still open and closed with escape before any assertion, so a
        // failure does not leave it open for the next clicks.
        List<String> screen = run("screen");
        run("escape");
        assertTrue(has(screen, "[screen]", "InfusionScreen"), screen::toString);
        assertTrue(has(screen, "  item", "tojisurvival:infusion_scylla"), screen::toString);
        assertTrue(has(screen, "  text", "infusion.tojisurvival.button.infuse"), screen::toString);
        // Only a fragment of the boss's translation key is matched, enough to show that the Scylla
        // reagent's boss is named.
        assertTrue(has(screen, "  text", "l.scylla."), "the reagent's boss is named: " + screen);
    }

    @Test
    void inf04_infusionfxIsAClientCommandThatSavesTheLevel() {
        // Sets REDUCED and reads it back, then sets FULL. An unknown level such as loud is
        // rejected by command parsing and must leave FULL in place.
        assertTrue(has(run("/infusionfx reduced"), "[chat]", "infusion.tojisurvival.fx.set"));
        assertEquals(InfusionClientConfig.Mode.REDUCED, InfusionClientConfig.mode());
        assertTrue(has(run("/infusionfx"), "[chat]", "infusion.tojisurvival.fx.current"));
        run("/infusionfx full");
        assertTrue(has(run("/infusionfx loud"), "[chat]", "Unknown or incomplete command"));
        assertEquals(InfusionClientConfig.Mode.FULL, InfusionClientConfig.mode());
    }

    @Test
    void inf07_aThrownInfusedSpearBrandsWhatItHits() {
        infuseSpear("68 -60 60");
        // As in kit05: face slightly down and charge for 12 ticks at z 62.5, then summon the
        // target at z 65.5, three blocks ahead.
        run("/tp 68.5 -60 62.5 0 10", "use", "tick 12");
        LivingEntity curse = summon("tojisurvival:curse_user", "68.5 -60 65.5");
        run("release", "tick 3");
        assertTrue(curse.m_21023_(Infusions.BLAZING_BRAND.get()), "the thrown hit procs Ignis");
        // Fifteen ticks let the spear come back before the mob is removed.
        run("tick 15");
        curse.m_146870_();
    }

    @Test
    void inf08_aThrownScyllaHitSendsItsFxAndStackPips() {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear");
        // Any earlier infusion, such as another test's Ignis, is removed first, so the table
        // applies Scylla to a clean spear.
        find("tojisurvival:inverted_spear").m_41783_().m_128473_("TojiInfusion");
        run("/tp 72.5 -60 58.5 0 0", "/setblock 72 -60 60 tojisurvival:infusion_table", "/give @s tojisurvival:infusion_scylla",
                "useon 72 -60 60", "click shift tojisurvival:inverted_spear", "click shift tojisurvival:infusion_scylla",
                "click infusion.tojisurvival.button.infuse", "escape");
        hold("tojisurvival:inverted_spear"); // back from the table into the first free slot
        run("/tp 72.5 -60 62.5 0 10", "use", "tick 12");
        LivingEntity ravager = summon("tojisurvival:cursed_ravager", "72.5 -60 65.5 {NoAI:1b}"); // it stays where the spear flies
        // The FX and stack packets must both be in the three ticks after the release, and the
        // static charge must be on the target.
        List<String> out = run("release", "tick 3");
        assertTrue(has(out, "[packet]", "InfusionFxPacket"), out::toString);
        assertTrue(has(out, "[packet]", "InfusionStacksPacket"), out::toString);
        assertTrue(ravager.m_21023_(Infusions.STATIC_CHARGE.get()), "Scylla's static charge stacks on the target");
        run("tick 15");
        ravager.m_146870_();
        // A left click with the infused spear draws its swing on the client at once.
        List<String> before = run("tick 20", "frame"), swing = run("key attack", "frame");
        assertFalse(has(before, "  stage", "tojisurvival_infusion_fx"), before::toString);
        assertTrue(has(swing, "  stage", "tojisurvival_infusion_fx"), swing::toString);
    }

    @Test
    void inf10_aFullResonanceTapCastsTheArt() {
        infuseSpear("70 -60 60");
        LivingEntity ravager = summon("tojisurvival:cursed_ravager", "70.5 -60 64.5 {NoAI:1b}"); // it stays within reach
        run("/tp 70.5 -60 62.5 0 0");
        // At most 10 rounds, each waiting 20 ticks so every hit is charged, stopping as soon as
        // the held spear's resonance reaches MAX.
        for (int i = 0; i < 10 && InfusionResonance.get(host.player, host.player.m_21205_()) < InfusionResonance.MAX; i++) {
            // A player evolved by earlier tests kills it sooner: another takes its place.
            if (!ravager.m_6084_()) ravager = summon("tojisurvival:cursed_ravager", "70.5 -60 64.5 {NoAI:1b}");
            ravager.m_6021_(70.5, -60, 64.5); // back within reach after the last hit's knockback
            run("tick 20", "attack @e[type=tojisurvival:cursed_ravager,sort=nearest,limit=1]");
        }
        assertEquals(InfusionResonance.MAX, InfusionResonance.get(host.player, host.player.m_21205_()), "hits fill resonance");
        // Use and release one tick apart are the tap. Resonance, read from the held stack, must go
        // from MAX to 0, with the art packet sent.
        List<String> out = run("use", "tick 1", "release");
        assertTrue(has(out, "[packet]", "InfusionArtPacket"), out::toString);
        assertEquals(0, InfusionResonance.get(host.player, host.player.m_21205_()), "the cast empties resonance");
        ravager.m_146870_();
    }

    // ---- Combat & RPG ----

    @Test
    void rpg01_aStunPinsTheVictimAndFreezesItsAiUntilItEnds() {
        LivingEntity curse = summon("tojisurvival:curse_user", "-60.5 -60 0.5");
        // A stun of 1 second, 20 ticks, on the nearest curse user, and one tick for it to apply.
        run("/effect give @e[type=tojisurvival:curse_user,sort=nearest,limit=1] tojisurvival:combat_stun 1", "tick 1");
        assertTrue(((Mob) curse).m_21525_(), "the stunned mob's AI is off");
        // The mob is moved 5 blocks along x; after one tick it must stand at -60.5 again, its
        // anchor.
        curse.m_6021_(-55.5, -60, 0.5);
        run("tick 1");
        assertEquals(-60.5, curse.m_20185_(), 1e-6, "the stunned mob is pinned at its anchor");
        // Twenty-five ticks outlast the 20-tick stun.
        run("tick 25");
        assertFalse(((Mob) curse).m_21525_(), "its AI comes back when the stun ends");
        curse.m_146870_();
        // A stunned player's clicks are cancelled; once the stun ends, the attack key hits what is under the crosshair.
        LivingEntity target = summon("minecraft:zombie", "-64.5 -60 2.5 {NoAI:1b}");
        // Stuns the player for 2 seconds, 40 ticks. After 20 ticks both the attack key and a
        // direct attack come while still stunned, so the zombie must keep its full health.
        run("/tp @s -64.5 -60 0.5 0 0", "/effect give @s tojisurvival:combat_stun 2", "tick 20", "key attack", "attack @e[type=minecraft:zombie,limit=1,sort=nearest]");
        assertEquals(target.m_21233_(), target.m_21223_(), "no hit while stunned");
        // 25 more ticks make 45 in all, past the 40 ticks of stun, so the same key must now hit.
        run("tick 25", "key attack");
        assertTrue(target.m_21223_() < target.m_21233_(), "the click hits after the stun");
        target.m_146870_();
    }

    @Test
    void rpg03_ceDisruptionRefusesDisruptableTechniques() {
        choose("origin.tojisurvival.gojo");
        // 60 ticks pass after choosing Gojo, then a 5-second disruption is given.
        run("tick 60", "/effect give @s tojisurvival:ce_disruption 5");
        // No gojo_ sound in the three ticks after the key means the technique was refused; once
        // the effect is cleared, the same key must make that sound.
        List<String> out = run("key propulsion", "tick 3");
        assertFalse(has(out, "[sound]", "tojisurvival:gojo_"), out::toString);
        run("/effect clear @s tojisurvival:ce_disruption");
        out = run("key propulsion", "tick 3");
        assertTrue(has(out, "[sound]", "tojisurvival:gojo_"), out::toString);
    }

    @Test
    void rpg06_mytitleIsSetOnlyAfterTwoEvolutions() {
        run("/mytitle clear");
        ServerPlayer p = host.player;
        // The refusal is checked only while fewer than two evolutions are recorded, since other
        // tests may already have evolved this player.
        if (RpgStats.evolutions(p) < 2) assertTrue(has(run("/mytitle set Blade Saint"), "[chat]", "You can choose a title after evolution 2"));
        // For powers 2 and 3, one point is spent on action 0 and one on action 1, the action kit09
        // uses for Girl's evolution: four points and four actions in all.
        for (byte power : new byte[] {2, 3}) {
            point();
            SkillProgression.action(p, 0, power);
            point();
            SkillProgression.action(p, 1, power);
        }
        assertTrue(has(run("/mytitle set Blade Saint"), "[chat]", "Blade Saint"));
        assertTrue(has(run("/mytitle"), "[chat]", "Blade Saint"));
        // A 40-character title must come back as its first 32 characters between quotes.
        assertTrue(has(run("/mytitle set " + "x".repeat(40)), "[chat]", "“" + "x".repeat(32) + "”"), "titles are cut to 32 characters");
        assertTrue(has(run("/mytitle clear"), "[chat]", "cleared"));
    }

    @Test
    void rpg08_aBossOpensItsTitleCardAndItsDeathIsRecorded() {
        Console.plainPlayer(); // no power of an earlier test (Gojo's Infinity) strikes the boss first
        LivingEntity ravager = summon("tojisurvival:cursed_ravager", "-70.5 -60 3.5 {NoAI:1b}"); // it stays within reach
        run("/tp -70.5 -60 0.5 0 0", "tick 20");
        // Read before the hit, so the count after the kill must be exactly one higher.
        int kills = RpgStats.get(host.player, RpgStats.BOSS_KILLS);
        List<String> out = run("attack @e[type=tojisurvival:cursed_ravager,sort=nearest,limit=1]");
        assertTrue(has(out, "[packet]", "TitleCard"), out::toString);
        sleep(500); // the card fades in over 450 ms of the client's clock
        List<String> hud = run("hud");
        assertTrue(has(hud, "  text", "B O S S"), hud::toString);
        // The boss dies by command after the player's hit, and the kill must still be credited to
        // the player.
        run("/kill @e[type=tojisurvival:cursed_ravager,sort=nearest,limit=1]");
        assertEquals(kills + 1, RpgStats.get(host.player, RpgStats.BOSS_KILLS));
        assertFalse(ravager.m_6084_());
    }

    @Test
    void rpg08_aCurseKilledByThePlayerCountsAsAnExorcism() {
        LivingEntity curse = summon("tojisurvival:curse_user", "-80.5 -60 2.5");
        int exorcisms = RpgStats.get(host.player, RpgStats.EXORCISMS);
        // With health at 0.5, one attack kills, and the exorcism count must rise by exactly 1.
        curse.m_21153_(0.5F);
        run("/tp -80.5 -60 0.5 0 0", "tick 1", "attack @e[type=tojisurvival:curse_user,sort=nearest,limit=1]");
        assertFalse(curse.m_6084_());
        assertEquals(exorcisms + 1, RpgStats.get(host.player, RpgStats.EXORCISMS));
    }

    // ---- Duels ----

    @Test
    void duel01_challengesAreRefusedOrDeclinedAsTheRulesSay() {
        assertTrue(has(run("/duel Dev"), "[chat]", "You cannot duel yourself."));
        assertTrue(has(run("/duel accept"), "[chat]", "You have no open duel challenge."));
        // A second player joins and is fetched by name from the server's player list, so it can be
        // removed at the end.
        run("join Shy");
        ServerPlayer shy = host.server.m_6846_().m_11255_("Shy");
        List<String> out = run("/duel Shy 3");
        assertTrue(has(out, "[chat of Shy]", "Dev challenges you to a duel (Best of 3"), out::toString);
        out = run("as Shy /duel decline");
        assertTrue(has(out, "[chat]", "Shy declined your duel."), out::toString);
        assertTrue(has(run("as Shy /duel accept"), "[chat of Shy]", "You have no open duel challenge."));
        assertTrue(has(run("/duel Shy 2 domains"), "[chat]", "Best of 3 · domains allowed"), "an even count rounds up");
        // The number parser rejects 9, so the greatest series is best of 7.
        assertTrue(has(run("/duel Shy 9"), "[chat]", "Integer must not be more than 7"), "at most best of 7");
        host.server.m_6846_().remove(shy);
    }

    @Test
    void duel02_duel03_duellistsMayHitAndAKnockOutWinsTheRoundWithoutDying() {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear");
        run("/tp -90.5 -60 0.5 0 0", "join Rival");
        ServerPlayer rival = host.server.m_6846_().m_11255_("Rival");
        int wins = RpgStats.get(host.player, RpgStats.DUEL_WINS);
        // Best of 1, so one knock-out decides the duel.
        List<String> out = run("/duel Rival 1", "as Rival /duel accept");
        // The fight starts once its arena stands, which rises by a wall-clock budget per tick.
        for (int t = 0; t < 600 && !has(out, "[packet]", "FIGHT!"); t += 5) out.addAll(run("tick 5"));
        assertTrue(has(out, "[packet]", "FIGHT!"), out::toString);
        run("/tp Rival -89.5 -60 0.5");
        List<String> fight = new java.util.ArrayList<>();
        for (int i = 0; i < 40 && !has(fight, "[chat]", "wins the duel"); i++) {
            // Each of up to 40 rounds places both players one block apart, with the player at yaw
            // -90 facing the rival on the +x side. It waits 20 ticks so the hit is charged and
            // attacks, until a chat line reports the win.
            fight.addAll(run("/tp @s -90.5 -60 0.5 -90 0", "/tp Rival -89.5 -60 0.5", "tick 20", "attack Rival"));
        }
        // The teleport echo and the yaw of -90 show the player really faced the rival; the win
        // message must name a knock-out.
        assertTrue(has(fight, "[chat]", "Teleported Dev to -90.50, -60.00, 0.50") && host.player.m_146908_() == -90F, "faced to the rival");
        assertTrue(has(fight, "[chat]", "Dev wins the duel against Rival (knock-out)"),
                () -> fight.stream().filter(l -> !l.contains("particle") && !l.contains("State")).toList() + " held " + host.player.m_21205_() + " rival " + rival.m_21223_() + rival.m_20182_() + host.player.m_20182_());
        assertTrue(rival.m_6084_(), "the knocked-out duellist is refilled, not dead");
        assertEquals(wins + 1, RpgStats.get(host.player, RpgStats.DUEL_WINS));
        run("tick 200"); // the duel is cleared after its closing pause
        float health = rival.m_21223_();
        run("tick 20", "attack Rival");
        // With the duel cleared, a charged attack must leave the rival's health unchanged.
        assertEquals(health, rival.m_21223_(), "out of the duel the PvP gate holds again");
        host.server.m_6846_().remove(rival);
    }

    /** Picks a power card of the skill tree in creative: unlocked, or only activated when unlocked before. */
    private static void power(String card) {
        // Creative allows unlock_creative; any error line means the card was unlocked earlier, so
        // Activate is pressed instead. Two ticks pass before the tree closes and survival returns.
        List<String> out = run("/gamemode creative", "/tojipowers", "click " + card, "click skilltree.tojisurvival.unlock_creative");
        if (has(out, "[error]", "")) run("click skilltree.tojisurvival.activate");
        run("tick 2", "click ×", "/gamemode survival");
    }

    @Test
    void rpg02_rpg05_malevolentVoidSlashesShredTheArmorOfWhatStandsInIt() {
        // Records whether the domain lesson was known beforehand, so that only a lesson this test
        // teaches is forgotten at the end.
        boolean knewDomain = nl.dorranor.toji.progression.SpecialistLessons.learned(host.player, 1);
        run("/tp @s 2500.5 -60 0.5");
        // Gojo, evolved, awakens Heavenly Gojo with a Sukuna finger; Kaede teaches the domain for a vow.
        power("origin.tojisurvival.gojo");
        // The evolution node is unlocked only when not yet upgraded, and the finger and branch
        // steps below are skipped likewise when already done.
        if (!nl.dorranor.toji.origins.OriginState.upgraded(host.player, OriginState.GOJO))
            run("/gamemode creative", "/tojipowers", "click skilltree.tojisurvival.evolution.3", "click skilltree.tojisurvival.unlock_creative", "tick 2", "click ×", "/gamemode survival");
        if (!nl.dorranor.toji.progression.SukunaProgress.unlocked(host.player, OriginState.GOJO)) {
            run("/give @s tojisurvival:sukuna_finger");
            hold("tojisurvival:sukuna_finger");
            // The warning comes once; after it, the finger is eaten like food.
            List<String> out = run("use");
            // The warning screen appears only the first time: then Understood is clicked.
            // Otherwise 40 ticks let the finger be eaten.
            out.addAll(has(out, "[screen] opened", "FingerWarningScreen") ? run("click Understood", "tick 2") : run("tick 40"));
            assertTrue(has(out, "[chat]", "Heavenly Gojo unlocked"), out::toString);
        }
        if (!nl.dorranor.toji.progression.SukunaProgress.branch(host.player, OriginState.GOJO))
            run("/tojipowers", "click Heavenly Gojo", "click skilltree.tojisurvival.activate", "tick 2", "click ×");
        if (!knewDomain) run("/summon tojisurvival:school_specialist ~ ~ ~2 {TojiSpecialistKind:0b}", "/give @s tojisurvival:binding_vow",
                "interact @e[type=tojisurvival:school_specialist,limit=1,sort=nearest]", "click Learn Domain · 1 Vow", "/kill @e[type=tojisurvival:school_specialist]");
        run("/gamemode creative", "tick 100", "/gamemode survival"); // creative fills the cursed energy
        // Cycles techniques at most 16 times, two ticks apart, until the client has the Void
        // selected.
        for (int i = 0; i < 16 && !nl.dorranor.toji.client.TechniqueClient.selected().equals("tojisurvival:gojo_void"); i++) run("key gojo_cycle", "tick 2");
        // The domain opens once fully charged and its shell is raised; its slashes fall every 4 ticks, five make one level.
        LivingEntity wither = summon("minecraft:wither", "2500.5 -60 6");
        List<String> out = run("key propulsion 26");
        // Waits up to 300 ticks, in steps of 10, for the armor shred effect to land on the wither.
        for (int t = 0; t < 300 && !wither.m_21023_(TojiContent.ARMOR_SHRED.get()); t += 10) out.addAll(run("tick 10"));
        assertTrue(has(out, "[sound]", "tojisurvival:malevolent_void_slash"), out::toString);
        // Five slashes in 20 ticks all land: the void slash takes no hurt cooldown (RPG-05).
        assertTrue(run("/data get entity @e[type=minecraft:wither,limit=1,sort=nearest] ActiveEffects").toString().contains("tojisurvival:armor_shred"), "five slashes shred a level of armor");
        int cooldown = nl.dorranor.toji.abilities.gojo.GojoAbility.cooldown(host.player, nl.dorranor.toji.abilities.gojo.GojoTechnique.VOID);
        // Two thirds of 2400 is 1600, and a floor of 1300 leaves room for the ticks that passed
        // between the cast and this read.
        assertTrue(cooldown > 1300 && cooldown <= 1600, "an evolved Gojo waits two thirds of 2400 ticks: " + cooldown);
        run("/kill @e[type=minecraft:wither]", "key propulsion", "tick 5");
        // The shared player goes back: the branch off (its base card turns it off), the lesson
        // unlearned, base human, and the domain's cooldown forgotten so that other tests may cast it.
        power("origin.tojisurvival.gojo");
        if (!knewDomain) nl.dorranor.toji.progression.SpecialistLessons.forget(host.player, 1);
        power("origin.tojisurvival.base_human");
        // Drops VoidReady from the Gojo compound nested under PlayerPersisted and TojiSurvival, so
        // another test can cast the domain without waiting.
        host.player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("TojiSurvival").m_128469_("Gojo").m_128473_("VoidReady");
    }

    @Test
    void rpg04_roxxysCursedDogBitesAndTheBiteSlowsAndBleeds() {
        run("/tp @s 2600 -60 -45", "/summon tojisurvival:sorcerer_head 2600 -60 0", "tick 2");
        LivingEntity wither = summon("minecraft:wither", "2606 -60 0");
        // Waits up to 300 ticks, in steps of 10, for a bite to put the cursed effect on the
        // wither.
        for (int t = 0; t < 300 && !wither.m_21023_(TojiContent.CURSED_BITE.get()); t += 10) run("tick 10");
        assertTrue(wither.m_21023_(TojiContent.CURSED_BITE.get()), "the dog's bite curses");
        // The Attributes dump must hold a movement_speed modifier with amount -0.15, the 15 %
        // slow.
        assertTrue(run("/data get entity @e[type=minecraft:wither,limit=1,sort=nearest] Attributes").toString()
                .matches(".*movement_speed:\\{Base:[0-9.]+d,Modifiers:\\{a80f3075[^}]*Amount:-0.15d.*"), "15 % slower");
        // The head, its dog and the wither are all killed, so none of them act during later tests.
        run("/kill @e[type=tojisurvival:sorcerer_head]", "/kill @e[type=tojisurvival:sorcerer_dog]", "/kill @e[type=minecraft:wither]");
    }

    @Test
    void kit03_aKitPutInAnOpenedLootChestIsTrackedThereAndRecalled() {
        choose("origin.tojisurvival.heavenly.card");
        hold("tojisurvival:inverted_spear");
        UUID id = find("tojisurvival:inverted_spear").m_41783_().m_128342_("KitId");
        // The chest is placed holding only a loot table, with no items yet.
        run("/tp 80.5 -60 58.5 0 0", "/setblock 80 -60 60 minecraft:chest{LootTable:\"tojisurvival:chests/jujutsu_society/inn\"}");
        // Opening rolls the table into the chest; only then are its slots read for kits.
        assertTrue(has(run("useon 80 -60 60", "screen"), "  item 1", "minecraft:"), "the loot rolled when the chest opened");
        // The spear goes in, the chest closes and 21 ticks pass before the recall, as with the
        // table.
        run("click shift tojisurvival:inverted_spear", "escape", "tick 21");
        assertTrue(find("tojisurvival:inverted_spear").m_41619_(), "the spear lies in the chest");
        List<String> out = run("/tojipowers", "click kit.tojisurvival.recall", "click ×");
        assertFalse(has(out, "[chat]", "kit.tojisurvival.replaced"), "the kit is found in the chest, not replaced: " + out);
        // The same KitId after recall shows the spear was found in the chest and brought back, not
        // made anew.
        assertEquals(id, find("tojisurvival:inverted_spear").m_41783_().m_128342_("KitId"));
    }

    @Test
    void inf05_aPlayersHitMarksAnInfusionBossWhoseDeathLootPassesTheModifiers() {
        LivingEntity boss = summon("tojisurvival:arch_curse_user", "60.5 -60 -40.5");
        run("/tp 60.5 -60 -42.5 0 0", "attack @e[type=tojisurvival:arch_curse_user,limit=1,sort=nearest]");
        // One attack without waiting is enough to set the PLAYER_HIT flag on the boss.
        assertTrue(boss.getPersistentData().m_128471_(nl.dorranor.toji.infusion.InfusionDropModifier.PLAYER_HIT));
        // The shipped modifiers name only Cataclysm bosses (absent here): the roll adds no material.
        assertFalse(has(run("/kill @e[type=tojisurvival:arch_curse_user]", "tick 2"), "[crash]", ""));
        // With no material added by the roll, the DROPPED flag stays unset.
        assertFalse(boss.getPersistentData().m_128471_(nl.dorranor.toji.infusion.InfusionDropModifier.DROPPED));
        // Each boss an infusion_drop modifier names is one a hit marks: an (optional) entry of the tag.
        java.util.function.Function<String, com.google.gson.JsonObject> data = path -> com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(getClass().getResourceAsStream("/data/" + path + ".json"))).getAsJsonObject();
        String tag = data.apply("tojisurvival/tags/entity_types/infusion_bosses").toString();
        for (var entry : data.apply("forge/loot_modifiers/global_loot_modifiers").getAsJsonArray("entries")) {
            // An entry "ns:name" maps to the file ns/loot_modifiers/name.json.
            com.google.gson.JsonObject modifier = data.apply(entry.getAsString().replace(":", "/loot_modifiers/"));
            if (modifier.get("type").getAsString().equals("tojisurvival:infusion_drop")) assertTrue(tag.contains(modifier.get("boss").toString()), modifier::toString);
        }
    }
}
