/*
 * Runs two six-step request chains per player and town, one for the innkeeper and one for the
 * barmaid. Even steps offer a request, odd steps mark it active, and step 6 ends the chain. Menu
 * actions enter through staffAction, which calls the accept, deliver, abandon and retry handlers;
 * these change the PlayerState and TownState in PersonalQuestData and then reopen or close the
 * menu. innRow and barRow describe each request's steps and rewards, and pay reads the same row
 * back, so the rewards shown are the rewards paid. raidResolved, trialWon, the death listener and
 * healerTalk set the flags those rows later read.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.faces.FaceExpression;
import nl.dorranor.toji.faces.FaceExpressions;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.HorsererHealer;
import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.SorcererDialogue;

/**
 * The personal layer of the guild quests: three inn requests for Ayame (innkeeper) and three bar
 * requests for Mira (barmaid) per town, done strictly in order. Rewards go to the player's own
 * inventory. The witch, Elowen, the horse healers and the traveling merchant menus that belong to
 * these requests are handled here too.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PersonalQuests {

    // staff menu action ids
    public static final int INN_ACCEPT = 700;
    /**
     * Inn ids run 700 to 703 and bar ids 720 to 723. staffAction treats every id from INN_ACCEPT
     * to BAR_RETRY as a personal request action, so new ids for these chains must stay inside that
     * range. An id inside the range that no handler matches comes back as unhandled.
     */
    public static final int INN_DELIVER = 701;
    public static final int INN_ABANDON = 702;
    /**
     * Routed to retryInn, which only acts at inn step 5 after a loss. The raid row swaps it in for
     * INN_DELIVER once the raid is lost.
     */
    public static final int INN_RETRY = 703; // retry after the inn raid was lost
    public static final int BAR_ACCEPT = 720;
    public static final int BAR_DELIVER = 721;
    public static final int BAR_ABANDON = 722;
    /**
     * Written as the row's Locate action only when templeFailed or swampFailed is set. retryBar
     * clears the failed flag and starts the matching search again.
     */
    public static final int BAR_RETRY = 723; // search again for a temple or swamp
    /**
     * staffAction checks this before the request range test, and only for the barmaid in a known
     * town. The menu shows the option only when the town state has a horse.
     */
    public static final int CALL_HORSE = 730;
    /**
     * staffAction then sends the Target of every active row in the NPC's chain to XaeroWaypoints,
     * not only the pinned one.
     */
    public static final int WAYPOINT = 740; // send the active targets as Xaero waypoints

    public static final String INN = "Ayame";
    public static final String BAR = "Mira";
    public static final String WITCH = "Elowen";
    public static final String HORSE = "Antares";

    /**
     * Indexed by chain position q from 0 to 2. The row builders and the history entries in log
     * both read titles from these arrays, so renaming a request here changes both views together.
     */
    private static final String[] INN_TITLES = {"A Cat for the Inn", "Stolen Supplies", "The Pillager Threat"};
    private static final String[] BAR_TITLES = {"A Sick Horse", "Party Supplies", "The Wise Witch"};

    /**
     * Supplies for the second bar request. barRow shows one step per entry with a clamped count,
     * and deliverBar checks every entry before it removes these exact counts. The numbers must
     * stay in step with the amounts Mira names in acceptBar.
     */
    private static final List<Need> PARTY = List.of(
            new Need(Items.f_42451_, 16),
            new Need(Items.f_42525_, 16),
            new Need(Items.f_42588_, 12),
            new Need(Items.f_42590_, 16));

    /**
     * Fetches the quest store for the given level on every call. No reference is cached in this
     * class, so each handler sees the store for the level it passes in.
     */
    static PersonalQuestData data(ServerLevel world) {
        return PersonalQuestData.get(world);
    }

    static PersonalQuestData.PlayerState state(ServerPlayer player, GuildData.Town town) {
        // Every caller of this helper uses the result without a null check, unlike the
        // playerIfPresent lookups used elsewhere in this class.
        return data(player.m_284548_()).player(town.id(), player.m_20148_());
    }

    /** True once this player has finished Ayame's whole chain in this town. */
    public static boolean raidUnlocked(ServerPlayer player, GuildData.Town town) {
        // Uses playerIfPresent, so a player with no stored state counts as locked. Step 6 is the
        // value deliverInn writes after the raid request pays out.
        PersonalQuestData.PlayerState state = data(player.m_284548_()).playerIfPresent(town.id(), player.m_20148_());
        return state != null && state.inn >= 6;
    }

    /** True if {@code customer} has earned Mira's half-price favour in the trader's town. */
    public static boolean halfPrice(Entity trader, Player customer) {
        // Both casts must succeed: a customer that is not a ServerPlayer, or a trader outside a
        // ServerLevel, gets no discount.
        if (!(customer instanceof ServerPlayer player) || !(trader.m_9236_() instanceof ServerLevel world)) {
            return false;
        }
        // The favour is looked up for the town where the trader stands. A trader outside every
        // town gives no discount, even to a player who earned it elsewhere.
        GuildData.Town town = GuildService.townAt(world, trader.m_20183_());
        PersonalQuestData.PlayerState state = town == null ? null
                : data(world).playerIfPresent(town.id(), player.m_20148_());
        return state != null && state.halfPrice;
    }

    /** True once Mira is the witch's apprentice in the town of this NPC. */
    public static boolean apprentice(Entity staff) {
        if (!(staff.m_9236_() instanceof ServerLevel world)) {
            return false;
        }
        // The flag belongs to the town at the NPC's position. Unknown towns and towns with no
        // stored state both read as false.
        GuildData.Town town = GuildService.townAt(world, staff.m_20183_());
        PersonalQuestData.TownState state = town == null ? null : data(world).townIfPresent(town.id());
        return state != null && state.apprentice;
    }

    /** The guild cat's name for the dialogue: the owner's cat if there is one, else the first cat. */
    static String catName(ServerLevel world, GuildData.Town town, UUID owner) {
        // Cats are stored as CompoundTag records with an optional Owner UUID and a Name. A cat
        // owned by the given player wins; otherwise the first stored cat names the guild cat. A
        // null owner skips straight to that fallback, and a town with no cats gets the generic
        // text.
        PersonalQuestData.TownState state = data(world).townIfPresent(town.id());
        if (state != null) {
            for (CompoundTag cat : state.cats) {
                if (owner != null && cat.m_128403_("Owner") && cat.m_128342_("Owner").equals(owner)) {
                    return cat.m_128461_("Name");
                }
            }
            if (!state.cats.isEmpty()) {
                return state.cats.get(0).m_128461_("Name");
            }
        }
        return "the cat";
    }

    /** The player's own tame cats near them that are not guild cats yet. */
    static List<Cat> ownedCats(ServerPlayer player, double range) {
        // Keeps cats that pass the two state checks, whose owner equals the player's UUID, and
        // that GuildPets does not report as guild cats. The box is the player's box widened by
        // range. innRow uses 48 to tick the tame step, while the hand-over in innRow and
        // deliverInn uses 12.
        return player.m_284548_().m_6443_(Cat.class,
                player.m_20191_().m_82400_(range),
                cat -> cat.m_6084_() && cat.m_21824_() && player.m_20148_().equals(cat.m_21805_())
                        && !GuildPets.guildCat(cat));
    }

    private static boolean inHall(ServerPlayer player, GuildData.Town town) {
        // Older towns test the whole town area. New guilds test against the hall bounds from
        // GuildHall instead, adjusted by the call below, so standing elsewhere in town does not
        // count as inside.
        if (!town.newGuild()) {
            return town.contains(player.m_20183_());
        }
        BoundingBox bounds = GuildHall.bounds(town).m_191961_(3);
        return bounds.m_71051_(player.m_20183_());
    }

    private static int count(ServerPlayer player, Item item) {
        // Shared inventory count from GuildService, used both for the live step ticks and for the
        // server-side checks in the deliver handlers.
        return GuildService.count(player, item);
    }

    private static String coords(BlockPos at) {
        // Two of the position's coordinates joined as "a, b", used in step text and dialogue.
        return at.m_123341_() + ", " + at.m_123343_();
    }

    private static String dim(ServerPlayer player) {
        // The dimension id as text. It is written into every row Target, so targets carry the
        // dimension the player was in when the row was built.
        return player.m_9236_().m_46472_().m_135782_().toString();
    }

    // =========================================================================
    // Quests
    // =========================================================================

    /**
     * The rows of the inn or bar chain. With {@code addAvailable} every request is listed with its
     * status (done, active, offer or locked); otherwise only the active one.
     */
    public static List<CompoundTag> rows(ServerPlayer player, GuildData.Town town,
                                         boolean bar, boolean addAvailable) {
        List<CompoundTag> out = new ArrayList<>();
        if (town == null) {
            return out;
        }
        PersonalQuestData.PlayerState state = state(player, town);
        // Each chain is one counter. Step 2q offers request q, 2q+1 means it is active, anything
        // higher means done, and 6 finishes all three.
        int step = bar ? state.bar : state.inn;
        for (int q = 0; q < 3; q++) {
            int offer = 2 * q;
            int active = 2 * q + 1;
            // Worked case with step 3: q=0 has active 1, below 3, so done; q=1 has active 3, so
            // active; q=2 has offer 4, above 3, so locked. Step 4 would turn q=2 into the offer.
            String status = step > active ? "done" : step == active ? "active" : step == offer ? "offer" : "locked";
            if (!addAvailable && !status.equals("active")) {
                continue; // the contextual row only shows the request in progress
            }
            // Rows are built fresh from the current state and inventory on each call. Progress is
            // therefore always current, at the cost of re-running the checks each time.
            QuestBoard.Row row = bar ? barRow(player, town, state, q, status) : innRow(player, town, state, q, status);
            out.add(row.build());
        }
        return out;
    }

    /** The quest log groups: active personal requests and finished history. */
    public static void log(ServerPlayer player, GuildData.Town town, ListTag active, ListTag done) {
        // Towns without hospitality list nothing personal, neither active nor finished.
        if (!GuildHall.hospitality(town)) {
            return;
        }
        PersonalQuestData.PlayerState state = state(player, town);
        // The inn chain goes in first, then the bar chain. Each adds at most one active row,
        // because a counter can match only one active value.
        for (CompoundTag row : rows(player, town, false, false)) {
            active.add(row);
        }
        for (CompoundTag row : rows(player, town, true, false)) {
            active.add(row);
        }
        // Offered requests are listed too; they can only be started by talking at the desk.
        for (boolean bar : new boolean[] {false, true}) {
            // The full list is built again and only the row at its offer step is kept, so active
            // rows are never added twice. The edited copy loses its Accept action, and the desk
            // menu's own rows are separate objects.
            for (CompoundTag row : rows(player, town, bar, true)) {
                if (row.m_128461_("Status").equals("offer")) {
                    row.m_128359_("Detail", "Talk to " + (bar
                            ? "Mira at the bar" : "Ayame at the inn") + " in the guild hall to start this request.");
                    row.m_128473_("Accept"); // visible here, but not accepted from the log
                    active.add(row);
                }
            }
        }
        for (int q = 0; q < 3; q++) {
            // A request goes into history once the step has passed its active value. With inn step
            // 4, for example, the cat and caravan requests are listed and the raid is not.
            if (state.inn > 2 * q + 1) {
                done.add(history(INN_TITLES[q], q == 0 ? "minecraft:cat"
                        : q == 1 ? "tojisurvival:curse_user" : "minecraft:pillager",
                        "For Ayame, the innkeeper"));
            }
            if (state.bar > 2 * q + 1) {
                // The party request passes an empty mob, so history gives it an item icon instead.
                done.add(history(BAR_TITLES[q], q == 0 ? "minecraft:horse" : q == 1 ? "" : "tojisurvival:wise_witch",
                        "For Mira, the barmaid"));
            }
        }
    }

    private static CompoundTag history(String title, String mob, String detail) {
        CompoundTag n = new CompoundTag();
        n.m_128359_("Title", title);
        // The empty mob string is the signal for the fallback icon; any other value is written as
        // the Mob id.
        if (mob.isEmpty()) {
            n.m_128359_("Item", "minecraft:glowstone_dust");
        } else {
            n.m_128359_("Mob", mob);
        }
        n.m_128359_("Detail", detail);
        n.m_128359_("Category", "personal");
        return n;
    }

    private static QuestBoard.Row base(String key, String title, String status, int q, boolean bar) {
        // Shared row scaffolding. Only active rows get a pin key and an abandon action, and only
        // offers get the accept action and its label. Chain stores the 1-based position, so the
        // third request shows 3.
        QuestBoard.Row row = new QuestBoard.Row(key, title, "personal", status);
        if (status.equals("active")) {
            // The pin key names the chain, not the request, so every inn request pins under the
            // same key.
            row.pin("personal:" + (bar ? "bar" : "inn")).abandon(bar ? BAR_ABANDON : INN_ABANDON);
        }
        if (status.equals("offer")) {
            row.accept(bar ? BAR_ACCEPT : INN_ACCEPT);
            n(row).m_128359_("AcceptLabel", bar ? "Leave it to me!" : "I'll help");
        }
        n(row).m_128405_("Chain", q + 1);
        return row;
    }

    private static CompoundTag n(QuestBoard.Row row) {
        // Gives direct access to the row's underlying tag, for fields the Row builder has no
        // method for, such as labels and flags.
        return row.n();
    }

    private static QuestBoard.Row innRow(ServerPlayer player, GuildData.Town town,
                                         PersonalQuestData.PlayerState state, int q, String status) {
        // Story, rewards and XP are the same for every status. The live checks below run only for
        // the active row, so offer and locked rows never scan for cats.
        boolean active = status.equals("active");
        ServerLevel world = player.m_284548_();
        return switch (q) {
            case 0 -> {
                QuestBoard.Row row = base("personal:inn:1", INN_TITLES[0], status, q, false)
                        .mob("minecraft:cat").xp(150)
                        .reward(Items.f_42616_, 10).reward(Items.f_42436_, 1).reward(Items.f_42531_, 8)
                        .story("Mice have moved into the pantry and the cook refuses to go in there. A guild "
                                + "cat would fix that... and the guests would adore her. Could you find one for us?")
                        .how("Stray cats live in villages and swamps. Hold raw cod or raw salmon, let one "
                                + "come close and feed it until hearts appear. Tamed cats follow you; bring "
                                + "yours inside the guild hall.");
                // Done rows return here with just a summary. pay also builds rows, but always with
                // status active, so it never stops at this early return.
                if (status.equals("done")) {
                    row.summary(catName(world, town, player.m_20148_()) + " lives in the guild now");
                    yield row;
                }
                List<Cat> cats = active ? ownedCats(player, 48.0) : List.of();
                boolean tamed = !cats.isEmpty();
                // Being ready needs all three: the row is active, the player is inside the hall,
                // and an owned cat is within 12 blocks. A cat tamed farther away still ticks the
                // first step only.
                boolean ready = active && inHall(player, town) && !ownedCats(player, 12.0).isEmpty();
                row.step("Tame a stray cat", tamed)
                        .step("Bring your cat to Ayame in the guild hall", ready)
                        .step("Hand the cat over", false);
                if (active) {
                    // deliverInn repeats the hall and cat checks on the server side, so the action
                    // cannot finish early whatever the row reports.
                    row.ready(ready).deliver(INN_DELIVER);
                    n(row).m_128359_("DeliverLabel", "Hand over the cat");
                    row.summary(ready ? "Ready: hand over your cat"
                            : tamed ? "Bring your cat to the guild" : "Find and tame a cat");
                } else {
                    row.summary(status.equals("offer") ? "Ayame needs a mouser" : "Later");
                }
                yield row;
            }
            case 1 -> {
                // The reward book holds a single enchantment at level 4 and is added as a whole
                // stack, not as an item id.
                ItemStack book = EnchantedBookItem.m_41161_(
                        new EnchantmentInstance(Enchantments.f_44965_, 4));
                QuestBoard.Row row = base("personal:inn:2", INN_TITLES[1], status, q, false)
                        .mob("tojisurvival:curse_user").xp(260)
                        .reward(Items.f_42415_, 3).reward(Items.f_42616_, 12).reward(Items.f_42677_, 16)
                        .reward(book)
                        .story("Our supply caravan never arrived. A scout found the wagons by the road, "
                                + "picked clean by curse users, and they are still camped there. Please drive "
                                + "them off, or the kitchen runs dry by the end of the week.")
                        .how("Curse users fight up close, brace before a slam and summon small curses. "
                                + "Bring armour, food and a shield. The camp lies a few hundred blocks outside "
                                + "town; pin this request for the compass.");
                if (status.equals("done")) {
                    row.summary("The road is safe again");
                    yield row;
                }
                // caravanPlaced comes from outside this class. If a caravan is placed with a total
                // of zero, cleared is already true.
                boolean placed = state.caravanPlaced;
                boolean cleared = placed && state.caravanDefeated >= state.caravanTotal;
                // The coordinates appear once acceptInn has picked a site. Before that the step
                // shows only the plain travel text.
                row.step(state.caravan == null ? "Travel to the ambushed caravan"
                                : "Travel to the ambushed caravan at " + coords(state.caravan), placed)
                        .step("Defeat the curse users at the wagons" + (placed && state.caravanTotal > 0
                                ? " (" + Math.min(state.caravanDefeated, state.caravanTotal)
                                + "/" + state.caravanTotal + ")" : ""), cleared)
                        .step("Tell Ayame the road is safe", false);
                if (active) {
                    if (state.caravan != null) {
                        // The target and waypoint action appear only after a site exists, so
                        // WAYPOINT finds nothing to send while the scouts are still asked.
                        row.target(dim(player), state.caravan, "Ambushed caravan", placed).waypoint(WAYPOINT);
                    }
                    if (placed && state.caravanTotal > 0) {
                        // Clamped so extra kills never read above the total; 5 defeated of 4 shows
                        // as 4/4.
                        row.progress(Math.min(state.caravanDefeated, state.caravanTotal), state.caravanTotal);
                    }
                    row.ready(cleared).deliver(INN_DELIVER);
                    n(row).m_128359_("DeliverLabel", "Report back");
                    row.summary(cleared ? "Ready: report to Ayame"
                            : placed ? "Defeat the curse users"
                            : state.caravan == null ? "Asking the scouts" : "Travel to the caravan");
                } else {
                    row.summary(status.equals("offer") ? "The caravan never arrived" : "Later");
                }
                yield row;
            }
            default -> {
                QuestBoard.Row row = base("personal:inn:3", INN_TITLES[2], status, q, false)
                        .mob("minecraft:pillager").xp(420)
                        .reward(Items.f_42415_, 5).reward(Items.f_42747_, 1).reward(Items.f_42616_, 16)
                        .story("Bad news, I'm afraid. The curse users you chased from the caravan were allies "
                                + "of a pillager warband, and the warband wants revenge for every one of them. "
                                + "My contacts say they are already marching on the town. Will you stand with us? "
                                + "I will ring the bell when they come.")
                        .how("When you agree, the guild bell rings and the warband arrives half a minute "
                                + "later. Fight in town beside the sorcerers, Ayame and Mira. The last wave "
                                + "is led by the Arch Curse User and his great curses: bring him down and the "
                                + "rest of the wave flees. If the town falls, Ayame asks again when you are ready.");
                if (status.equals("done")) {
                    row.summary("The warband was driven off");
                    yield row;
                }
                GuildData.ResidentPlayer rp = town.player(player.m_20148_());
                // The player has joined once a result is recorded, or while their resident
                // raidCycle still equals the cycle acceptInn saved. A raidCycle of 0 never counts
                // as joined.
                boolean joined = active && (state.raidWon || state.raidLost
                        || (state.raidCycle > 0 && rp.raidCycle == state.raidCycle));
                // Once this player's raid is resolved, its result is read from the pending record.
                boolean resolved = joined && rp.raidResolved && rp.raidCycle == state.raidCycle;
                // won comes from a recorded win or an unclaimed pending win. lost covers any other
                // recorded or pending result, so the two are never true together.
                boolean won = active && (state.raidWon || (resolved && rp.pendingRaidWon));
                boolean lost = active && !won && (state.raidLost || (resolved && !rp.pendingRaidWon));
                // After resolution the figures come from the pending record; before that they come
                // from the town's live raid tallies, with 0 kills for a player not yet listed.
                int kills = resolved
                        ? rp.pendingRaidKills : town.raidKills.getOrDefault(player.m_20148_(), 0);
                int total = resolved ? rp.pendingRaidTotal : town.raidEnemies.size();
                row.step("Agree to defend the town", joined)
                        .step("Win the raid" + (total > 0 ? " (" + kills + " raiders defeated)" : ""), won)
                        .step("Report back to Ayame", false);
                if (active) {
                    row.target(dim(player), town.center, "Town plaza", true);
                    row.ready(won);
                    // A lost raid turns the deliver action into INN_RETRY with a "Try again"
                    // label, so the same button starts a new raid.
                    row.deliver(lost ? INN_RETRY : INN_DELIVER);
                    n(row).m_128359_("DeliverLabel", lost ? "Try again" : "Report back");
                    if (lost) {
                        // ready follows won, so a loss would leave the row not ready. CanDeliver
                        // is written directly to keep the retry action available.
                        n(row).m_128379_("CanDeliver", true);
                    }
                    // The summaries are checked in this order: won, then lost, then not joined,
                    // then whether the town has a raid id running.
                    row.summary(won ? "Ready: the town held!"
                            : lost ? "The town fell. Try again?"
                            : !joined ? "Talk to Ayame"
                            : town.raidId != 0 ? "The raid is on!" : "The warband is coming");
                } else {
                    row.summary(status.equals("offer") ? "A warband approaches" : "Later");
                }
                yield row;
            }
        };
    }

    private static QuestBoard.Row barRow(ServerPlayer player, GuildData.Town town,
                                         PersonalQuestData.PlayerState state, int q, String status) {
        boolean active = status.equals("active");
        return switch (q) {
            case 0 -> {
                // Story, rewards and XP stay the same for every status, as in innRow. pay rebuilds
                // this row with status active to read its rewards.
                QuestBoard.Row row = base("personal:bar:1", BAR_TITLES[0], status, q, true)
                        .mob("minecraft:horse").xp(150)
                        .reward(Items.f_42616_, 8).reward(Items.f_42677_, 12).reward(Items.f_42450_, 1)
                        .story("Antares won't touch his oats and he has been coughing all morning! The horse "
                                + "healers of Meidenlife brew a tonic for exactly this... but I can't leave the "
                                + "bar. Pretty please?")
                        .how("Horse healers are the winged horses that tend the temples of Meidenlife towns; "
                                + "two of them always keep watch on the temple terrace. Talk to one (choose "
                                + "Talk) while this request is active and ask for a Horse Tonic.");
                if (status.equals("done")) {
                    row.summary("Antares is healthy again");
                    yield row;
                }
                // Any tonic in the inventory ticks both the find and ask steps. The count is taken
                // only while the row is active.
                boolean tonic = active && count(player, TojiContent.HORSE_TONIC.get()) > 0;
                // The temple coordinates appear once state.temple is set by the search that
                // acceptBar starts.
                row.step(state.temple == null ? "Find the horse healers of a Meidenlife temple"
                                : "Visit the horse healers at the temple at " + coords(state.temple), tonic)
                        .step("Ask a horse healer for a Horse Tonic", tonic)
                        .step("Bring the tonic to Mira", false);
                if (active) {
                    if (state.temple != null) {
                        row.target(dim(player), state.temple, "Meidenlife temple", false).waypoint(WAYPOINT);
                    }
                    // When the temple search has failed, a Locate action carrying BAR_RETRY is
                    // added, so the player can start the search again from the row.
                    if (state.templeFailed) {
                        n(row).m_128405_("Locate", BAR_RETRY);
                        n(row).m_128359_("LocateLabel", "Search again");
                    }
                    row.item(TojiContent.HORSE_TONIC.get()).ready(tonic).deliver(BAR_DELIVER);
                    n(row).m_128359_("DeliverLabel", "Give the tonic");
                    row.summary(tonic ? "Ready: give Mira the tonic"
                            : state.templeFailed ? "No temple found yet"
                            : state.temple == null ? "Asking travelers for a temple" : "Visit the horse healers");
                } else {
                    row.summary(status.equals("offer") ? "Antares is sick" : "Later");
                }
                yield row;
            }
            case 1 -> {
                QuestBoard.Row row = base("personal:bar:2", BAR_TITLES[1], status, q, true)
                        .item(Items.f_42525_).xp(260)
                        .reward(Items.f_42616_, 14).reward(Items.f_42612_, 16)
                        .story("Antares is prancing again, so tonight we celebrate! I'm brewing a party "
                                + "special, but I'm out of everything. Could you bring me the good stuff?")
                        .how("Redstone and glowstone come from mining and the Nether, nether wart grows "
                                + "in Nether fortresses, and bottles are made from glass at a crafting table.");
                if (status.equals("done")) {
                    row.summary("Half price at the bar for you");
                    yield row;
                }
                // all starts from active, so offer and locked rows never report ready. Any entry
                // below its count then clears it.
                boolean all = active;
                int have = 0;
                int need = 0;
                // Worked case holding 20, 5, 12 and 0 of the four entries: the steps read 16/16,
                // 5/16, 12/12 and 0/16; have is 33, need is 60, and all is false.
                for (Need needed : PARTY) {
                    int c = active ? count(player, needed.item) : 0;
                    row.step(QuestBoard.name(needed.item) + " (" + Math.min(c, needed.count) + "/" + needed.count + ")",
                            c >= needed.count);
                    if (c < needed.count) {
                        all = false;
                    }
                    have += Math.min(c, needed.count);
                    need += needed.count;
                }
                row.step("Bring everything to Mira", false);
                if (active) {
                    row.progress(have, need).ready(all).deliver(BAR_DELIVER);
                    // Written as false for this row directly on the tag.
                    n(row).m_128379_("Shared", false);
                    n(row).m_128359_("DeliverLabel", "Hand over the supplies");
                    row.summary(all ? "Ready: bring the supplies" : "Gather the party supplies");
                } else {
                    row.summary(status.equals("offer") ? "Party at the bar" : "Later");
                }
                yield row;
            }
            default -> {
                QuestBoard.Row row = base("personal:bar:3", BAR_TITLES[2], status, q, true)
                        .mob("tojisurvival:wise_witch").xp(450)
                        .reward(Items.f_42415_, 4).reward(elixir(2))
                        .story("Okay, confession: I don't just want to sell potions, I want to brew the "
                                + "impossible ones. They say a wise witch lives in the swamp. Would you ask "
                                + "her to take me as her apprentice? She is... reportedly a little scary.")
                        .how("The witch tests her visitors in a real fight: keep moving, dodge her flasks "
                                + "(the glowing ones are Harming III), stay out of lingering clouds and bring "
                                + "milk for her curses. She cannot heal during the trial.");
                if (status.equals("done")) {
                    row.summary("Mira is Elowen's apprentice");
                    yield row;
                }
                // Reads the town's witch state with town(...), which is used here without a null
                // check.
                PersonalQuestData.TownState townState = data(player.m_284548_()).town(town.id());
                // witchHome equal to 2 is the value moveToTown writes when Elowen settles in town.
                boolean moved = townState.witchHome == 2;
                // The short two-step path applies only while Elowen lives in town and this player
                // has not won the trial. After a win the full list shows, with every step but the
                // last ticked.
                boolean resident = moved && !state.trialWon;
                if (resident) {
                    // the witch already lives in town, so the swamp steps are skipped
                    row.step("Ask Elowen in town about the apprenticeship", state.trialWon)
                            .step("Bring the good news to Mira", false);
                } else {
                    row.step(state.swamp == null ? "Travel to the swamp"
                                    : "Travel to the swamp at " + coords(state.swamp),
                                    state.hutFound || state.trialWon)
                            .step("Find the witch's hut", state.hutFound || state.trialWon)
                            .step("Ask the witch to take Mira as her apprentice",
                                    state.asked || state.trialWon)
                            .step("Pass the witch's trial", state.trialWon)
                            .step("Talk to Elowen once more", moved)
                            .step("Bring the good news to Mira", false);
                }
                if (active) {
                    BlockPos home = WitchHome.home(townState);
                    // Targets are chosen in this order: once she has moved, Elowen's home, or the
                    // hall entrance if the home is unknown; before that, the town's known hut,
                    // then the player's swamp. With neither, no target is set.
                    BlockPos at = moved ? (home != null ? home : GuildHall.entrance(town))
                            : townState.witchHut != null ? townState.witchHut : state.swamp;
                    if (at != null) {
                        row.target(dim(player), at,
                                moved ? "Elowen's house" : townState.witchHut != null ? "Witch's hut" : "Swamp",
                                townState.witchHut != null && !moved).waypoint(WAYPOINT);
                    }
                    if (state.swampFailed) {
                        n(row).m_128405_("Locate", BAR_RETRY);
                        n(row).m_128359_("LocateLabel", "Search again");
                    }
                    // The request is ready only when the trial is won and the witch has moved. A
                    // win alone still sends the player back to say goodbye at the hut.
                    row.ready(state.trialWon && moved).deliver(BAR_DELIVER);
                    n(row).m_128359_("DeliverLabel", "Share the good news");
                    // The summaries are checked from the furthest progress backwards, so the first
                    // matching flag decides the text.
                    row.summary(state.trialWon && moved ? "Ready: tell Mira"
                            : state.trialWon ? "Say goodbye to Elowen at her hut"
                            : resident ? "Talk to Elowen in town"
                            : state.asked ? "Pass the witch's trial"
                            : state.hutFound ? "Talk to the witch"
                            : state.swampFailed ? "No swamp found yet"
                            : state.swamp == null ? "Looking for a swamp" : "Find the witch");
                } else {
                    row.summary(status.equals("offer") ? "A rumour from the swamp" : "Later");
                }
                yield row;
            }
        };
    }

    /**
     * One supply entry: an item and the count that must be held and is then removed.
     */
    private record Need(Item item, int count) {
    }

    static ItemStack elixir(int count) {
        // Builds a potion stack of count items, then adds three custom effects with fixed
        // durations and amplifiers, a display name and a CustomPotionColor tag. barRow lists two
        // of these as the witch request's reward.
        ItemStack stack = PotionUtils.m_43549_(new ItemStack(Items.f_42589_, count), Potions.f_43599_);
        PotionUtils.m_43552_(stack, List.of(
                new MobEffectInstance(MobEffects.f_19605_, 900, 2),
                new MobEffectInstance(MobEffects.f_19606_, 2400, 1),
                new MobEffectInstance(MobEffects.f_19617_, 2400, 2)));
        stack.m_41714_(Component.m_237113_("Elowen's Elixir"));
        stack.m_41784_().m_128405_("CustomPotionColor", 9329622);
        return stack;
    }

    // =========================================================================
    // Talking
    // =========================================================================

    private static void option(ListTag options, String label, int action, boolean enabled, String icon) {
        // Each option is a tag with a label, an action id and an enabled flag. The icon id is
        // optional and left out when null.
        CompoundTag o = new CompoundTag();
        o.m_128359_("Label", label);
        o.m_128405_("Action", action);
        o.m_128379_("Enabled", enabled);
        if (icon != null) {
            o.m_128359_("Icon", icon);
        }
        options.add(o);
    }

    /** The innkeeper/barmaid menu: greeting, buy potions (bar), rest (inn), the personal requests, help. */
    public static void openStaff(Innkeeper npc, ServerPlayer player, int page, String notice) {
        ServerLevel world = player.m_284548_();
        // The town is looked up at the NPC's position. A null town still opens a menu, with a
        // generic name and no requests.
        GuildData.Town town = GuildService.townAt(world, npc.m_20183_());
        boolean bar = npc instanceof Barmaid;

        CompoundTag view = new CompoundTag();
        view.m_128379_("Desk", true);
        view.m_128379_("Personal", true);
        view.m_128405_("Npc", npc.m_19879_());
        view.m_128359_("Speaker", bar ? "Mira · Barmaid" : "Ayame · Innkeeper");
        view.m_128359_("ListTitle", bar ? "Mira's requests" : "Ayame's requests");
        view.m_128359_("Dimension", dim(player));
        view.m_128379_("GuildOpen", true);
        if (town != null) {
            GuildData.ResidentPlayer rp = town.player(player.m_20148_());
            // PrevXP and NextXP bound the current level in LEVEL_XP. At level 5 or above, NextXP
            // is 0, which also keeps the lookup from using level + 1 there.
            int level = GuildData.level(rp.xp);
            view.m_128359_("Town", town.name() + (bar ? " · Bar" : " · Inn"));
            view.m_128356_("TownId", town.id());
            view.m_128405_("Level", level);
            view.m_128405_("XP", rp.xp);
            view.m_128405_("PrevXP", GuildData.LEVEL_XP[level]);
            view.m_128405_("NextXP", level >= 5 ? 0 : GuildData.LEVEL_XP[level + 1]);
        } else {
            view.m_128359_("Town", bar ? "The bar" : "The Lantern Inn");
        }

        ListTag options = new ListTag();
        String text = notice;
        // The rest page opens only for the innkeeper, on page 4, in a known town with hospitality.
        // Any other case falls back to the main menu. A non-empty notice replaces the default
        // prompt.
        if (!bar && page == 4 && town != null && GuildHall.hospitality(town)) {
            if (text.isEmpty()) {
                text = "Choose when to wake up. One guest is enough to move this world's clock forward.";
            }
            String[] labels = {"Morning", "Noon", "Evening", "Night", "One full day later"};
            String[] icons = {"minecraft:sunflower", "minecraft:clock", "minecraft:orange_tulip",
                    "minecraft:ender_eye", "minecraft:white_bed"};
            for (int i = 0; i < labels.length; i++) {
                // The wake-up choices use action ids 400 to 404 in label order; Back uses 0.
                option(options, labels[i], 400 + i, true, icons[i]);
            }
            option(options, "Back", 0, true, "minecraft:arrow");
        } else {
            if (text.isEmpty()) {
                // The greeting is computed only when no notice was passed. Replies from
                // staffAction are shown in its place.
                text = greeting(npc, player, town);
            }
            option(options, "Talk", 1, true, "minecraft:oak_sign");
            if (bar) {
                option(options, "Buy potions", 5, true, "minecraft:potion");
                // Call Antares appears only when the town state has a horse, so it shows up after
                // the horse request has set one.
                PersonalQuestData.TownState townState = town == null ? null
                        : data(world).townIfPresent(town.id());
                if (townState != null && townState.horse != null) {
                    option(options, "Call Antares", CALL_HORSE, true, "minecraft:saddle");
                }
            } else if (town != null && GuildHall.hospitality(town)) {
                option(options, "Rest / Sleep", 4, true, "minecraft:white_bed");
            }
            option(options, "Help", 3, true, "minecraft:knowledge_book");
        }
        view.m_128359_("Text", text);
        view.m_128365_("Options", options);

        ListTag list = new ListTag();
        if (town != null) {
            // Here the desk lists every request with its status, unlike the contextual rows used
            // for waypoints, which show only the active one.
            list.addAll(rows(player, town, bar, true));
        }
        view.m_128365_("Quests", list);

        // The packet goes to this one player and is keyed by the NPC's UUID.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuildMenuPacket(npc.m_20148_(), view));
    }

    private static String greeting(Innkeeper npc, ServerPlayer player, GuildData.Town town) {
        if (town == null) {
            return npc instanceof Barmaid
                    ? "Welcome to the bar! The potion menu is right here."
                    : "Welcome! Warm rooms, clean sheets, and a roof with no ambitions to leave.";
        }
        PersonalQuestData.PlayerState state = state(player, town);
        ServerLevel world = player.m_284548_();
        PersonalQuestData.TownState ts = data(world).townIfPresent(town.id());
        // Within 24000 ticks, one in-game day, of the staff being revived, the revival line
        // replaces every other greeting for both staff.
        if (ts != null && ts.staffRevivedAt > 0
                && world.m_46467_() - ts.staffRevivedAt < 24000) {
            return revived(npc instanceof Barmaid, ts.witchHome == 2);
        }

        if (npc instanceof Barmaid) {
            // This case covers a won trial at bar step 5. The hat line changes depending on
            // whether Elowen has already moved into town.
            if (state.bar == 5 && state.trialWon) {
                return ts != null && ts.witchHome == 2
                        ? "*twirls in a pointed hat* Elowen took me as her apprentice AND she's moving "
                        + "in behind the guild! Come on, tell me everything!"
                        : "*adjusts a pointed hat* An owl brought me this hat and a letter: I'm Elowen's "
                        + "apprentice!! She writes that she'll move to town once you two have said "
                        + "goodbye properly. She's waiting for you at her hut!";
            }
            // A finished chain greets with the daily special only when DailySpecial says one is
            // available. Otherwise the default case below is used.
            if (state.bar >= 6 && DailySpecial.available(npc)) {
                return "Welcome back, my favourite customer! Today's special is "
                        + DailySpecial.name(world) + ": " + DailySpecial.taste(world)
                        + ". Three herbs from Elowen's garden and it's yours. It changes at midnight!";
            }
            // Cases 0 to 5 follow the counter, so odd values ask about the active request and even
            // values hint at the next offer.
            return switch (state.bar) {
                case 0 -> "Hiii, welcome to the bar! I'm Mira. Potions, drinks, gossip, all on the menu! "
                        + "Um... could I ask you something? It's about my horse.";
                case 1 -> "Any luck with the tonic? Antares keeps giving me the saddest eyes in the world.";
                case 2 -> "Antares is out front, healthy and smug about it. Thank you, thank you! "
                        + "Now... how do you feel about parties?";
                case 3 -> "The party special needs redstone, glowstone, nether wart and bottles. "
                        + "Lots of them! The good stuff!";
                case 4 -> "Remember: for you, every potion is half price now. And, um... there's one "
                        + "more thing I've been dreaming about.";
                case 5 -> "Did you find the witch? Was she scary? Did she like you? Did she say "
                        + "anything about me?";
                default -> "Welcome back, my favourite customer! Want to try something Elowen taught me? "
                        + "Half price, as always!";
            };
        }
        return switch (state.inn) {
            case 0 -> "Welcome to the guild's tavern. I'm Ayame, I run the inn. A warm meal at the bar, "
                    + "a quiet room upstairs... and, if you have a moment, a small favour?";
            case 1 -> "Any luck finding a cat? The mice have started holding meetings in the pantry.";
            // At step 2 the cat has just been adopted, so catName finds the stored cat owned by
            // this player.
            case 2 -> catName(world, town, player.m_20148_())
                    + " has already claimed the warmest spot by the fire. But there is trouble on the "
                    + "road, I'm afraid...";
            case 3 -> "The caravan is still out there with those curse users. Please, be careful.";
            case 4 -> "The kitchen is full again because of you. Which makes this harder to ask... "
                    + "something worse is coming.";
            case 5 -> "The warband is coming for us. Whatever happens, thank you for standing at our door.";
            default -> "Welcome home, hero of the guild. Your room is ready. It is always ready, for you.";
        };
    }

    private static String revived(boolean bar, boolean elowen) {
        // elowen is true when witchHome is 2, so the line credits Elowen by name only once she
        // lives in town.
        if (bar) {
            return elowen
                    ? "Did you see?! I went down like a sack of potatoes, and Elowen revived me! She says I "
                    + "owe her three weeks of cauldron scrubbing. Worth it!"
                    : "A witch revived us! Pointy hat, lots of smoke, very grumpy. Where does she buy her "
                    + "hats? I NEED to know.";
        }
        return elowen
                ? "We fell during the raid... and woke up on the tavern floor with Elowen standing over us, "
                + "muttering about wasted ingredients. She brought us back. I owe her a very large pot of "
                + "tea."
                : "We fell during the raid. Then a witch in a pointed hat appeared in a puff of "
                + "smoke, poured something awful down our throats and vanished again. We're alive! "
                + "I owe her a very large pot of tea.";
    }

    // Idle lines per progress stage; %s is the guild cat's name.
    private static final String[] INN_CAT = {
            "%s caught her first mouse this morning and brought it to me as a present. I said thank you. "
                    + "I mostly meant it.",
            "Guests keep asking to rent %s for the night. She is not for rent. She is barely for petting.",
            "Pet %s if you see her by the fire. She remembers who brought her here."
    };
    /**
     * These lines have no %s, but personalLine formats every inn line with the cat name.
     * String.format ignores the unused argument.
     */
    private static final String[] INN_ROAD = {
            "The kitchen has flour again, thanks to you. The cook cried. Into the dough, unfortunately.",
            "The caravan drivers still talk about the adventurer who cleared the road. I may have "
                    + "exaggerated the details. Slightly."
    };
    /**
     * Used at inn step 6 and above with no skip roll. One line takes the cat name through %s.
     */
    private static final String[] INN_HERO = {
            "A cat by the fire, food in the pantry and a warband sent running. You have done more for "
                    + "this guild than most of its members.",
            "When the pillagers came, you stood at our door. Your room is always ready. Always.",
            "%s sleeps on your bed when you are away. I've decided that's her way of keeping it warm "
                    + "for you.",
            "If anyone asks who saved the guild's tavern, I point at the door you just came through.",
            "I tell new guests the story of the raid. You get a little taller every time I tell it."
    };
    /**
     * Bar lines for steps 2 and 3. They are returned without String.format, so a %s here would
     * show literally.
     */
    private static final String[] BAR_HORSE = {
            "Antares is back to stealing apples at the market. He's fine! Totally, annoyingly fine!",
            "You can ride Antares whenever you like. Just bring him back. And maybe an apple."
    };
    /**
     * Bar lines for steps 4 and 5, after the half-price favour.
     */
    private static final String[] BAR_HALF = {
            "For you, everything is half price. Don't tell the regulars, they'll riot. Politely. "
                    + "With water.",
            "Half price for my favourite customer! ...That's you. I'm pointing at you."
    };
    /**
     * Bar lines for step 6 and above.
     */
    private static final String[] BAR_HAT = {
            "Elowen says my brewing is 'tolerable'. That's practically a medal! Look, I even got a hat!",
            "The new brews on the menu? Witch-approved. Mostly. Don't drink the green one standing up.",
            "My teacher lives in town now, thanks to you. She yells at me about cauldron "
                    + "temperatures every morning. It's wonderful."
    };

    // the witch's menu action ids
    public static final int WITCH_TALK = 1;
    /**
     * witchAction handles these ids. Any other id, WITCH_LATER included, ends in the default
     * branch and closes the menu.
     */
    public static final int WITCH_ASK = 2;
    public static final int WITCH_READY = 3;
    public static final int WITCH_LATER = 4;
    public static final int WITCH_LEAVE = 5;

    /**
     * A random idle line about the player's progress for the Talk option, or null when the player
     * has not got far enough (or the roll fails), so the generic small talk is used.
     */
    static String personalLine(Innkeeper npc, ServerPlayer player, GuildData.Town town) {
        // Returns null without a town, so the caller falls back to the generic small talk.
        if (town == null) {
            return null;
        }
        PersonalQuestData.PlayerState state = state(player, town);
        RandomSource r = player.m_217043_();
        ServerLevel world = player.m_284548_();
        if (npc instanceof Barmaid) {
            // The bar bank depends on the step: none below 2, then the horse, half-price or hat
            // lines.
            String[] bank = state.bar >= 6 ? BAR_HAT : state.bar >= 4 ? BAR_HALF
                    : state.bar >= 2 ? BAR_HORSE : null;
            // A one-in-three roll skips the personal line, so about two thirds of Talk presses at
            // these steps use it.
            if (bank == null || r.m_188503_(3) == 0) {
                return null;
            }
            return bank[r.m_188503_(bank.length)];
        }
        // At inn steps 4 and 5 a coin flip picks between the road lines and the cat lines.
        String[] bank = state.inn >= 6 ? INN_HERO
                : state.inn >= 4 ? (r.m_188499_() ? INN_ROAD : INN_CAT)
                : state.inn >= 2 ? INN_CAT : null;
        // From step 6 on there is no skip roll, so the hero lines always answer.
        if (bank == null || (state.inn < 6 && r.m_188503_(3) == 0)) {
            return null;
        }
        return String.format(bank[r.m_188503_(bank.length)], catName(world, town, player.m_20148_()));
    }

    /** The text for the menu's Help button. */
    public static String help(boolean bar) {
        // Returns static text for each staff member; it does not depend on any player state.
        return bar
                ? "Choose Buy potions for the menu. Mira's requests are listed beside her: finish one and "
                + "she tells you the next. Pin the current request with the star to follow its compass. "
                + "Some of her favours change what she can brew, and what you pay."
                : "Rest here and wake up in the guest room with full health and hunger; town level 5 "
                + "adds four lasting absorption hearts. Choose morning, noon, evening, night or one full "
                + "day later. One guest is enough to move this world's clock; loaded crops grow for the "
                + "skipped time. Ayame's requests are listed beside her: finish one and she tells you the "
                + "next.";
    }

    /** True while this NPC's request chain is not finished for the player in a hospitable guild hall. */
    public static boolean asksForHelp(Innkeeper npc, ServerPlayer player) {
        ServerLevel world = player.m_284548_();
        GuildData.Town town = GuildService.townAt(world, npc.m_20183_());
        // Outside a known town with hospitality, neither staff member asks for help.
        if (town == null || !GuildHall.hospitality(town)) {
            return false;
        }
        var state = data(world).playerIfPresent(town.id(), player.m_20148_());
        // With no stored state the player counts as step 0, so the NPC still asks.
        int step = state == null ? 0 : npc instanceof Barmaid ? state.bar : state.inn;
        return step < 6;
    }

    /**
     * Handles the talk, help, waypoint, horse and personal request actions of the staff menu.
     * Returns false when the action is not handled here.
     */
    public static boolean staffAction(Innkeeper npc, ServerPlayer player, GuildData.Town town, int action) {
        boolean bar = npc instanceof Barmaid;
        // Talk tries a personal line first. A null from personalLine falls back to
        // SorcererDialogue, joined into one text, or "..." when that has no lines.
        if (action == 1) {
            String line = personalLine(npc, player, town);
            if (line == null) {
                List<String> lines = SorcererDialogue.lines(npc, player);
                line = lines.isEmpty() ? "..." : String.join(" ", lines);
            }
            openStaff(npc, player, 0, line);
            return true;
        }
        if (action == 3) {
            // Help reopens the menu with the help text as its notice, so the options stay the
            // same.
            openStaff(npc, player, 0, help(bar));
            return true;
        }
        if (action == WAYPOINT && town != null) {
            // Only the active row is built here, so only its target is sent. Rows without a Target
            // tag are skipped.
            for (CompoundTag row : rows(player, town, bar, false)) {
                if (row.m_128441_("Target")) {
                    CompoundTag tg = row.m_128469_("Target");
                    XaeroWaypoints.send(player, tg.m_128461_("Label"),
                        new BlockPos(tg.m_128451_("X"), tg.m_128451_("Y"), tg.m_128451_("Z")), tg.m_128461_("Dim"));
                }
            }
            return true;
        }
        if (action == CALL_HORSE && bar && town != null) {
            // The reply depends on GuildPets.callHorse's result; a failure keeps the menu open
            // with a retry hint.
            openStaff(npc, player, 0, GuildPets.callHorse(player.m_284548_(), town)
                    ? "*whistles* Antares! ...There he is. He'll wait for you out front."
                    : "Antares can't hear me right now. Try again in a moment!");
            return true;
        }
        // Anything outside the request id range, or with no town, goes back to the caller as
        // unhandled.
        if (town == null || action < INN_ACCEPT || action > BAR_RETRY) {
            return false;
        }
        PersonalQuestData.PlayerState s = state(player, town);
        ServerLevel world = player.m_284548_();
        // The step is saved before the handler runs, so the face reaction below can tell whether a
        // request was finished.
        int before = bar ? s.bar : s.inn;
        // The NPC type picks the id set. An inn id sent to the barmaid, or a bar id sent to the
        // innkeeper, hits default and returns null.
        String reply = bar ? switch (action) {
                    case BAR_ACCEPT -> acceptBar(player, town, s);
                    case BAR_DELIVER -> deliverBar(npc, player, town, s);
                    case BAR_ABANDON -> abandon(player, s, true);
                    case BAR_RETRY -> retryBar(player, town, s);
                    default -> null;
                }
                : switch (action) {
                    case INN_ACCEPT -> acceptInn(player, town, s);
                    case INN_DELIVER -> deliverInn(npc, player, town, s);
                    case INN_ABANDON -> abandon(player, s, false);
                    case INN_RETRY -> retryInn(player, town, s);
                    default -> null;
                };
        // Handlers return null for a step they do not serve, such as accepting at an odd step. The
        // menu is then left as it is.
        if (reply == null) {
            return false;
        }
        // Called on the quest data after every handled action, as the other handlers in this class
        // do after changing state.
        data(world).m_77762_();
        int after = bar ? s.bar : s.inn;
        // finishing a request lands on an even step and makes the NPC overjoyed
        if (after > before && after % 2 == 0) {
            FaceExpressions.show(npc, FaceExpression.OVERJOYED, 1200);
        } else {
            // Accepts, abandons and retries land on odd steps or go backwards. A failed raid
            // scheduling keeps the step as it was. In all these cases the face is only refreshed.
            FaceExpressions.update(npc);
        }
        // An empty reply means the handler answers with a transition or chat, so the menu is
        // closed rather than reopened.
        if (reply.isEmpty()) {
            close(player, npc.m_20148_()); // a cutscene or chat message answers instead
        } else {
            openStaff(npc, player, 0, reply);
        }
        return true;
    }

    /** Cancels an active request back to its offer step. */
    private static String abandon(ServerPlayer player, PersonalQuestData.PlayerState s, boolean bar) {
        // Nothing can be cancelled on an even step, including the finished step 6.
        if (bar) {
            if (s.bar % 2 == 0 || s.bar >= 6) {
                return "Hm? We're all good!";
            }
            s.bar--;
            // Dropping from 5 to 4 resets asked. The other witch flags are reset by acceptBar when
            // the request is taken again.
            if (s.bar == 4) {
                s.asked = false;
            }
            return "Oh. Okay! No pressure. The request stays here whenever you want it again.";
        }
        if (s.inn % 2 == 0 || s.inn >= 6) {
            return "There's nothing to cancel.";
        }
        // The raid request cannot be cancelled. The reply is still non-null, so the action counts
        // as handled with the state unchanged.
        if (s.inn == 5) {
            return "The warband won't wait for us, I'm afraid. Defend the town when it comes; if we "
                    + "lose, we will simply try again.";
        }
        s.inn--;
        return "Of course. The request is here whenever you are ready.";
    }

    private static void reward(ServerPlayer player, ItemStack stack) {
        // When the inventory does not accept the stack, it is dropped for the player instead, so
        // rewards are not lost.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /** Pays out a row's guild XP and item rewards. */
    private static void pay(ServerPlayer player, GuildData.Town town, QuestBoard.Row row) {
        // The row is built to NBT and read back, so XP and rewards always match what the request
        // displays.
        CompoundTag n = row.build();
        GuildService.xp(player, town, n.m_128451_("XP"));
        for (Tag raw : n.m_128437_("Rewards", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag) raw;
            // A reward carries either a full Stack tag, as for the enchanted book, or an Item id
            // with a Count. An empty stack falls through to the id form.
            ItemStack stack = r.m_128425_("Stack", Tag.TAG_COMPOUND)
                    ? ItemStack.m_41712_(r.m_128469_("Stack")) : ItemStack.f_41583_;
            if (stack.m_41619_()) {
                ResourceLocation id = ResourceLocation.m_135820_(r.m_128461_("Item"));
                // An unreadable id or an item missing from the registry is skipped without error.
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item != null) {
                    stack = new ItemStack(item, r.m_128451_("Count"));
                }
            }
            if (!stack.m_41619_()) {
                reward(player, stack);
            }
        }
        // One sound plays per payout, after all items have been handed out.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.7F, 1.15F);
    }

    // ---- Inn quests ----

    private static String acceptInn(ServerPlayer player, GuildData.Town town,
                                    PersonalQuestData.PlayerState s) {
        // Only the offer steps 0, 2 and 4 accept. Any other step returns null, which staffAction
        // treats as unhandled.
        switch (s.inn) {
            case 0 -> {
                s.inn = 1;
                return "Thank you! Strays like raw fish. Bring her inside the hall when she trusts you, "
                        + "and I'll make her a bed by the fire.";
            }
            case 2 -> {
                s.inn = 3;
                // A new site is picked and every caravan counter is reset, so kills from an
                // earlier attempt never count toward this one.
                s.caravan = PersonalSites.caravanSite(player.m_284548_(), town, player.m_217043_());
                s.caravanPlaced = false;
                s.caravanFoes.clear();
                s.caravanTotal = 0;
                s.caravanDefeated = 0;
                return "The wagons are near " + coords(s.caravan)
                        + ". The location is in your request; pin it for the compass. Please come back in one piece.";
            }
            case 4 -> {
                ServerLevel world = player.m_284548_();
                // Peaceful difficulty, the game rule checked here, or a dimension type that fails
                // the check blocks the raid. The step stays at 4.
                if (world.m_46791_() == Difficulty.PEACEFUL
                        || world.m_46469_().m_46207_(GameRules.f_46154_)
                        || !world.m_6042_().m_63963_()) {
                    return "The warband can't reach us under this world's rules (peaceful difficulty or raids "
                            + "disabled). Change them, and I'll ring the bell.";
                }
                // scheduling can fail for now; the player may simply ask again
                if (!GuildService.scheduleRaidSoon(player, town, 600L)) {
                    return "The warband isn't ready yet. Ask me again in a moment.";
                }
                // The step moves to 5 only after scheduling succeeds. On any refusal above it
                // stays at 4 and the offer remains.
                s.inn = 5;
                // The resident raidCycle is copied, so raidResolved and the row count only the
                // raid scheduled here.
                s.raidCycle = town.player(player.m_20148_()).raidCycle;
                s.raidLost = false;
                s.raidWon = false;
                player.m_213846_(Component.m_237113_(
                        "Ayame: Then it's decided. I'll ring the bell. Stay close to town, "
                                + "and stay alive!").m_130940_(ChatFormatting.GOLD));
                Transitions.play(player, "The guild bell rings",
                        "Scouts report banners on the hills... the warband is coming.", 70, null, null);
                // The chat line and transition answer instead, so the empty reply closes the menu.
                return "";
            }
            default -> {
                return null;
            }
        }
    }

    private static String retryInn(ServerPlayer player, GuildData.Town town,
                                   PersonalQuestData.PlayerState s) {
        // Only the active raid request can be retried; other steps return null and the action goes
        // unhandled.
        if (s.inn != 5) {
            return null;
        }
        GuildData.ResidentPlayer rp = town.player(player.m_20148_());
        boolean pending = rp.raidResolved && rp.raidCycle == s.raidCycle;
        // Retry is refused while the raid is undecided or was won. Only a recorded loss or an
        // unclaimed pending loss passes.
        if (!s.raidLost && (!pending || rp.pendingRaidWon)) {
            return "The warband is still out there. Defend the town!";
        }
        if (pending) {
            // A pending loss is claimed first, so the old result is settled before a new raid
            // starts.
            GuildService.claimRaid(player, town);
        }
        s.inn = 4;
        s.raidLost = false;
        s.raidWon = false;
        // Dropping to 4 and calling acceptInn schedules a fresh raid. If that fails, the player
        // stays at step 4 with the offer open again.
        return acceptInn(player, town, s);
    }

    private static String deliverInn(Innkeeper npc, ServerPlayer player, GuildData.Town town,
                                     PersonalQuestData.PlayerState s) {
        ServerLevel world = player.m_284548_();
        switch (s.inn) {
            case 1 -> {
                // The server repeats the row's checks here, inside the hall first, then an owned
                // cat within 12 blocks.
                if (!inHall(player, town)) {
                    return "Bring your cat inside the hall, please. She should see where she'll live.";
                }
                List<Cat> cats = ownedCats(player, 12.0);
                if (cats.isEmpty()) {
                    return "I don't see your cat. Tamed cats follow you; if yours is sitting, fetch her first.";
                }
                // The nearest qualifying cat is adopted; the list is non-empty here, so get()
                // always has a value.
                Cat cat = cats.stream().min(Comparator.comparingDouble(c -> c.m_20280_(player))).get();
                String name = GuildPets.adoptCat(world, town, player, cat);
                // The row is built before the step changes. It is used only for its XP and
                // rewards, which are fixed for this request.
                QuestBoard.Row row = innRow(player, town, s, 0, "active");
                s.inn = 2;
                pay(player, town, row);
                return "Oh, she's perfect! Welcome home, " + name
                        + ". The pantry mice have no idea what is coming. She'll stay here in the guild; "
                        + "come and pet her whenever you like.";
            }
            case 3 -> {
                // The same clear test the row uses. Reporting early returns a line and leaves the
                // step at 3.
                if (!s.caravanPlaced || s.caravanDefeated < s.caravanTotal) {
                    return "The curse users are still at the wagons. The road isn't safe yet.";
                }
                QuestBoard.Row row = innRow(player, town, s, 1, "active");
                s.inn = 4;
                // Leftover foe ids are dropped once the request is done, so later deaths of those
                // mobs fail the membership test in the death listener.
                s.caravanFoes.clear();
                pay(player, town, row);
                return "You did it! The drivers are already bringing the wagons in. The kitchen is "
                        + "saved, and so is my sanity. Thank you.";
            }
            case 5 -> {
                GuildData.ResidentPlayer rp = town.player(player.m_20148_());
                boolean pending = rp.raidResolved && rp.raidCycle == s.raidCycle;
                // A win counts either as a recorded win or as an unclaimed pending win for this
                // raid's cycle.
                if (!s.raidWon && !(pending && rp.pendingRaidWon)) {
                    return "The warband isn't beaten yet. Defend the town; I'll be here.";
                }
                QuestBoard.Row row = innRow(player, town, s, 2, "active");
                // A pending result is claimed before the step moves to 6, so it is not left open.
                if (pending) {
                    GuildService.claimRaid(player, town);
                }
                s.inn = 6;
                // Only raidWon is reset. raidLost is already false, since it is only set on a
                // loss.
                s.raidWon = false;
                pay(player, town, row);
                return "We held! The guild is still standing, and that's because of you. From today "
                        + "the guild desk will call on you whenever raiders come near. And this inn... "
                        + "this inn is your home.";
            }
            default -> {
                return null;
            }
        }
    }

    // ---- Bar quests ----

    private static String acceptBar(ServerPlayer player, GuildData.Town town,
                                    PersonalQuestData.PlayerState s) {
        ServerLevel world = player.m_284548_();
        // Only the offer steps 0, 2 and 4 accept; any other step returns null.
        switch (s.bar) {
            case 0 -> {
                s.bar = 1;
                s.temple = null;
                s.templeFailed = false;
                // PersonalSites.findTemple is asked for a temple. The row shows "Asking travelers"
                // until state.temple is set, and offers a retry if templeFailed is set.
                PersonalSites.findTemple(player, town);
                return "You're the best! The horse healers live at the Meidenlife temples. I'll ask the "
                        + "travelers where the nearest one is; it'll show up in the request.";
            }
            case 2 -> {
                s.bar = 3;
                return "Yay! Sixteen redstone, sixteen glowstone, twelve nether wart and sixteen bottles. "
                        + "Trust me, it's for a very good cause. The party!";
            }
            case 4 -> {
                s.bar = 5;
                // Every witch flag is reset, so a request abandoned and accepted again starts the
                // visit over.
                s.asked = false;
                s.trialWon = false;
                s.hutFound = false;
                s.swampFailed = false;
                PersonalQuestData.TownState townState = data(world).town(town.id());
                // With Elowen already in town, the swamp search is skipped and the resident path
                // of the row applies.
                if (townState.witchHome == 2) {
                    return "Elowen lives in town these days. Ask her for her trial; she still insists on "
                            + "testing everyone.";
                }
                // a hut found earlier is reused instead of searching again
                if (townState.witchHut != null) {
                    // The hut coordinates are copied into the player's swamp, so the step text
                    // points at the hut.
                    s.swamp = townState.witchHut;
                    return "The witch's hut is at " + coords(townState.witchHut) + ". Good luck, and be polite!";
                }
                s.swamp = null;
                PersonalSites.findSwamp(player, town);
                return "Thank you, thank you! The rumours say the swamp. I'll find out which one; it'll "
                        + "show up in the request.";
            }
            default -> {
                return null;
            }
        }
    }

    private static String retryBar(ServerPlayer player, GuildData.Town town,
                                   PersonalQuestData.PlayerState s) {
        // Each search restarts only after it has failed, and the failed flag is cleared first, so
        // the row drops its Search again action.
        if (s.bar == 1 && s.templeFailed) {
            s.templeFailed = false;
            PersonalSites.findTemple(player, town);
            return "I'll ask around again!";
        }
        if (s.bar == 5 && s.swampFailed) {
            s.swampFailed = false;
            PersonalSites.findSwamp(player, town);
            return "I'll ask around again!";
        }
        // Reached when neither failure flag applies; the state is left unchanged.
        return "Still searching, hang on!";
    }

    private static String deliverBar(Innkeeper npc, ServerPlayer player, GuildData.Town town,
                                     PersonalQuestData.PlayerState s) {
        ServerLevel world = player.m_284548_();
        switch (s.bar) {
            case 1 -> {
                Item tonic = TojiContent.HORSE_TONIC.get();
                // The server re-checks the tonic rather than trusting the row. One tonic is
                // removed before the step advances.
                if (count(player, tonic) < 1) {
                    return "You don't have the tonic yet. The horse healers at a Meidenlife temple brew it.";
                }
                take(player, tonic, 1);
                QuestBoard.Row row = barRow(player, town, s, 0, "active");
                s.bar = 2;
                pay(player, town, row);
                String line = "You got it! Look at him! Antares is out front again, healthy and smug "
                        + "about it. Ride him whenever you like, and if he wanders off, ask me and I'll "
                        + "call him back.";
                // the horse is healed during the transition; Mira answers afterwards
                Transitions.play(player, "Mira gives Antares the tonic",
                        "Two sips, one enormous sneeze... and a very happy horse.", 70,
                        () -> GuildPets.healHorse(world, town),
                        () -> {
                            // This runs after the transition, when Mira may have died or the
                            // player may have walked off. In that case the reply arrives as chat
                            // instead.
                            if (npc.m_6084_() && npc.m_20280_(player) < 100.0) {
                                openStaff(npc, player, 0, line);
                            } else {
                                player.m_213846_(Component.m_237113_(
                                        "Mira: " + line).m_130940_(ChatFormatting.AQUA));
                            }
                        });
                // The empty reply closes the menu at once; the transition callbacks deliver the
                // healing and Mira's answer.
                return "";
            }
            case 3 -> {
                // check everything before taking anything
                for (Need need : PARTY) {
                    if (count(player, need.item) < need.count) {
                        return "We're still missing some " + QuestBoard.name(need.item)
                                + ". The party can wait. A little.";
                    }
                }
                // Every count was confirmed above, so take removes the full amounts and never
                // leaves a partial payment.
                for (Need need : PARTY) {
                    take(player, need.item, need.count);
                }
                QuestBoard.Row row = barRow(player, town, s, 1, "active");
                s.bar = 4;
                // halfPrice is the flag that halfPrice() reads for this town's traders.
                s.halfPrice = true;
                pay(player, town, row);
                return "Everything! You're amazing! The party special is bubbling already. "
                        + "And from now on, all my potions cost you half. Don't argue, it's decided!";
            }
            case 5 -> {
                if (!s.trialWon) {
                    return "Did you talk to the witch yet? Oh, I'm so nervous!";
                }
                PersonalQuestData.TownState townState = data(world).town(town.id());
                // Winning the trial is not enough; until moveToTown sets witchHome, the player is
                // sent back to the hut.
                if (townState.witchHome != 2) {
                    return "Elowen wrote that she'd move here once you two had said goodbye properly. "
                            + "She's waiting at her hut!";
                }
                QuestBoard.Row row = barRow(player, town, s, 2, "active");
                s.bar = 6;
                pay(player, town, row);
                // The town's apprentice flag is set again here. trialWon and moveToTown also set
                // it, and apprentice() reads it.
                townState.apprentice = true;
                // update the hat on every barmaid nearby
                for (Barmaid staff : world.m_45976_(Barmaid.class,
                        npc.m_20191_().m_82400_(48.0))) {
                    staff.refreshHat();
                }
                return "A real witch's apprentice, living next door to her teacher! From now on there "
                        + "are witch brews on my menu, and once her garden grows we brew a new special "
                        + "every single day. Thank you, thank you, THANK YOU!";
            }
            default -> {
                return null;
            }
        }
    }

    private static void take(ServerPlayer player, Item item, int amount) {
        Inventory inv = player.m_150109_();
        // Slots are scanned in order, taking from each matching stack until amount reaches 0. With
        // too few items it removes what it finds, so callers check the count first.
        for (int i = 0; i < inv.m_6643_() && amount > 0; i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_150930_(item)) {
                int n = Math.min(amount, stack.m_41613_());
                stack.m_41774_(n);
                amount -= n;
            }
        }
    }

    // ---- The witch ----

    public static void openWitch(WiseWitch witch, ServerPlayer player, String notice) {
        CompoundTag view = new CompoundTag();
        view.m_128379_("Desk", true);
        // The witch's menu has no request list, so the same packet layout shows only text and
        // options.
        view.m_128379_("NoList", true);
        view.m_128405_("Npc", witch.m_19879_());
        view.m_128359_("Speaker", "Elowen · Wise Witch");
        view.m_128359_("Town", "");
        view.m_128365_("Quests", new ListTag());
        ListTag options = new ListTag();

        // Only a player at bar step 5 in the witch's town gets a quest state; anyone else sees the
        // plain menu.
        PersonalQuestData.PlayerState quest = witchQuest(witch, player);
        String text = notice;
        // During the trial, this line replaces any notice and no options are added.
        if (witch.inTrial()) {
            text = "Focus! The lesson isn't over!";
        } else if (departing(witch, player)) {
            if (text.isEmpty()) {
                text = "Well fought, dear. A deal is a deal: the girl is my apprentice. I've already "
                        + "sent her a hat by owl; don't ask. And since somebody has to keep an eye on "
                        + "her cauldron, I'm moving to your town. Right now, in fact.";
            }
            option(options, "See you in town!", WITCH_LEAVE, true, "minecraft:ender_pearl");
            option(options, "Wait a moment", WITCH_LATER, true, "minecraft:arrow");
        } else if (quest == null || quest.trialWon) {
            if (text.isEmpty()) {
                text = witch.resident() ? witchLine(player, true)
                        : "Mind the toadstools, dear. Some of them bite.";
            }
            option(options, "Talk", WITCH_TALK, true, "minecraft:oak_sign");
            option(options, "Goodbye", WITCH_LATER, true, "minecraft:arrow");
        } else {
            if (text.isEmpty()) {
                text = quest.asked
                        ? "Well? Are you ready for your lesson, or did you come to admire the toadstools?"
                        : (witch.resident()
                            ? "Mira's champion, back for another lesson? I test everyone who speaks for "
                              + "an apprentice. Even in town."
                            : "Visitors. In my swamp. How novel. What does a guild adventurer want with "
                              + "an old witch?");
            }
            // Asking comes first, then the trial option; asked is what moves the player from one
            // to the other.
            if (!quest.asked) {
                option(options, "Mira wants to be your apprentice", WITCH_ASK, true, "minecraft:brewing_stand");
            } else {
                option(options, "I'm ready for your trial", WITCH_READY, true, "minecraft:splash_potion");
            }
            option(options, "Not yet", WITCH_LATER, true, "minecraft:arrow");
        }
        view.m_128359_("Text", text);
        view.m_128365_("Options", options);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuildMenuPacket(witch.m_20148_(), view));
    }

    /**
     * Shared by witchLine for a resident witch and by elowenLine as its base bank.
     */
    private static final String[] WITCH_RESIDENT = {
            "Mira burns one batch in three. In my day it was one in two. Don't tell her that.",
            "The monsters have learned to avoid this street. I've been... educational.",
            "Bring me a spider eye sometime. For science. Mostly.",
            "The swamp was quieter. The town has better bread. I'm told this is called a compromise."
    };
    /**
     * Added by elowenLine only when the town has a cat, filled with the first cat's name.
     */
    private static final String WITCH_CAT =
            "%s sat on my grimoire again. I've decided she's a familiar now.";
    /**
     * Added only once the witch's town home has been built.
     */
    private static final String[] WITCH_GARDEN = {
            "Pick a herb from my garden if you like. Not the big ones. Those are mine.",
            "My cottage has a better roof than my hut ever had. The rain is quite offended.",
            "Mira comes by every midnight to brew the special. She's getting better. Slowly. Very slowly."
    };
    /**
     * Small talk at the hut, used by witchLine when the witch is not resident.
     */
    private static final String[] WITCH_HUT = {
            "Every swamp has a witch. This one has standards.",
            "Don't touch the cauldron. Don't touch the shelves. Actually, don't touch anything.",
            "The frogs tell me things. Mostly about flies."
    };

    // action ids for Elowen's town menu
    public static final int ELOWEN_TALK = 960;
    /**
     * ELOWEN_TALK opens this block at 960. elowenAction matches these ids by value.
     */
    public static final int ELOWEN_BREW = 961;
    public static final int ELOWEN_COMPANION = 962;
    public static final int ELOWEN_APPRENTICE = 963;
    public static final int ELOWEN_GARDEN = 964;
    public static final int ELOWEN_BYE = 965;

    // action ids for the wandering merchant's menu
    public static final int MERCHANT_TRADE = 980;
    /**
     * Bertle's ids start at 980. BertleQuest.owns is checked before these in merchantAction.
     */
    public static final int MERCHANT_TALK = 981;
    public static final int MERCHANT_FOLLOW = 982;
    public static final int MERCHANT_BYE = 983;

    /** True for the action ids handled by Elowen's menu. */
    public static boolean elowenOwns(int action) {
        // Ids up to 969 are claimed, though only 960 to 965 are named. Unnamed ones reach the
        // default branch of elowenAction and close the menu.
        return action >= ELOWEN_TALK && action <= 969;
    }

    private static String witchLine(ServerPlayer player, boolean resident) {
        // The resident flag picks the bank, and the player's random source picks the line.
        String[] bank = resident ? WITCH_RESIDENT : WITCH_HUT;
        return bank[player.m_217043_().m_188503_(bank.length)];
    }

    /** Elowen's idle line in town: her usual lines, plus garden and cat lines when those exist. */
    static String elowenLine(ServerPlayer player, PersonalQuestData.TownState town) {
        // The bank is rebuilt on each call, so garden and cat lines appear as soon as the town
        // state has them. A null town gives only the resident lines.
        ArrayList<String> bank = new ArrayList<>(List.of(WITCH_RESIDENT));
        if (town != null && town.witchHomeBuilt) {
            bank.addAll(List.of(WITCH_GARDEN));
        }
        if (town != null && !town.cats.isEmpty()) {
            bank.add(String.format(WITCH_CAT, town.cats.get(0).m_128461_("Name")));
        }
        return bank.get(player.m_217043_().m_188503_(bank.size()));
    }

    private static PersonalQuestData.PlayerState witchQuest(WiseWitch witch, ServerPlayer player) {
        // The witch's town comes from her stored town id. A witch with no town gives no quest.
        GuildData.Town town = GuildData.get(player.m_284548_()).town(witch.townId());
        if (town == null) {
            return null;
        }
        PersonalQuestData.PlayerState s = data(player.m_284548_())
                .playerIfPresent(town.id(), player.m_20148_());
        // Returns state only at bar step 5, the witch request; every other step reads as no quest.
        return s != null && s.bar == 5 ? s : null;
    }

    /** Handles the actions of the witch's menu. */
    public static void witchAction(WiseWitch witch, ServerPlayer player, int action) {
        // Actions are ignored from spectators, from players beyond the distance check, or when the
        // witch is gone. Stale menus cannot change state that way.
        if (!witch.m_6084_() || witch.m_20280_(player) > 64.0 || player.m_5833_()) {
            return;
        }
        PersonalQuestData.PlayerState quest = witchQuest(witch, player);
        switch (action) {
            case WITCH_TALK -> {
                // hold is called on the talk and ask actions before the menu reopens.
                witch.hold(player);
                openWitch(witch, player, witchLine(player, witch.resident()));
            }
            case WITCH_ASK -> {
                witch.hold(player);
                if (quest != null && !quest.asked) {
                    // Asking also marks the hut found, since the player is standing at it.
                    quest.asked = true;
                    quest.hutFound = true;
                    data(player.m_284548_()).m_77762_();
                    openWitch(witch, player, "An apprentice? Hmph. Anyone can stir a cauldron. If her "
                            + "champion can survive one of my lessons, I might consider it. My lessons "
                            + "are... thorough.");
                } else {
                    openWitch(witch, player, "");
                }
            }
            case WITCH_READY -> {
                if (quest != null && quest.asked && !quest.trialWon) {
                    // The menu closes before the trial starts. The trial's outcome reaches this
                    // class through trialWon.
                    close(player, witch.m_20148_());
                    witch.startTrial(player);
                } else {
                    openWitch(witch, player, "");
                }
            }
            case WITCH_LEAVE -> {
                // Leaving is checked again here, so a stale button cannot move the witch twice.
                if (departing(witch, player)) {
                    close(player, witch.m_20148_());
                    moveToTown(witch, player);
                } else {
                    openWitch(witch, player, "");
                }
            }
            default -> close(player, witch.m_20148_());
        }
    }

    /** Opens Elowen's menu in town. */
    public static void openElowen(ElowenCompanion e, ServerPlayer player, String notice) {
        ServerLevel world = player.m_284548_();
        long townId = e.townId();
        // Elowen's stored town id picks the state. A missing town state leaves the player state
        // null too.
        PersonalQuestData.TownState town = data(world).townIfPresent(townId);
        PersonalQuestData.PlayerState s = town == null ? null
                : data(world).playerIfPresent(townId, player.m_20148_());

        CompoundTag view = new CompoundTag();
        view.m_128379_("Desk", true);
        view.m_128379_("NoList", true);
        view.m_128405_("Npc", e.m_19879_());
        view.m_128359_("Speaker", "Elowen · Wise Witch");
        view.m_128359_("Town", "");
        view.m_128365_("Quests", new ListTag());
        // A player at bar step 5 without a won trial can get the apprenticeship in town without a
        // fight.
        boolean apprentice = s != null && s.bar == 5 && !s.trialWon;
        // The hirer is read through IsaCompanion and compared with this player, which changes only
        // the default text.
        boolean hired = player.m_20148_().equals(IsaCompanion.hirer(e));
        String text = notice;
        if (text.isEmpty()) {
            // The apprenticeship line comes first, then a ready brew, then the hired text, then
            // idle lines.
            text = apprentice
                    ? "Mira's champion, I take it? She's been talking about you. Constantly."
                    : (s != null && s.revivalReady
                        ? "There you are. Don't just stand there, I brewed something for you."
                        : hired
                            ? "Where to, dear? My cauldron can wait. A little."
                            : elowenLine(player, town));
        }
        ListTag options = new ListTag();
        option(options, "Talk", ELOWEN_TALK, true, "minecraft:oak_sign");
        if (apprentice) {
            option(options, "Mira wants to be your apprentice", ELOWEN_APPRENTICE, true,
                    "minecraft:brewing_stand");
        }
        if (s != null && s.revivalReady) {
            option(options, "Collect the Revival Brew", ELOWEN_BREW, true, "tojisurvival:revival_brew");
        }
        if (town != null && town.witchHomeBuilt) {
            option(options, "About your garden", ELOWEN_GARDEN, true, "minecraft:blue_orchid");
        }
        option(options, "Companion", ELOWEN_COMPANION, true, "tojisurvival:binding_vow");
        option(options, "Goodbye", ELOWEN_BYE, true, "minecraft:arrow");
        view.m_128359_("Text", text);
        view.m_128365_("Options", options);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuildMenuPacket(e.m_20148_(), view));
    }

    /** Handles the actions of Elowen's menu; unknown ids close it. */
    public static void elowenAction(ElowenCompanion e, ServerPlayer player, int action) {
        // Unlike witchAction, this also requires Elowen and the player to share a level.
        if (!e.m_6084_() || e.m_9236_() != player.m_9236_() || e.m_20280_(player) > 64.0
                || player.m_5833_()) {
            return;
        }
        ServerLevel world = player.m_284548_();
        long townId = e.townId();
        PersonalQuestData.TownState town = data(world).townIfPresent(townId);
        PersonalQuestData.PlayerState s = town == null ? null
                : data(world).playerIfPresent(townId, player.m_20148_());
        switch (action) {
            case ELOWEN_TALK -> openElowen(e, player, elowenLine(player, town));
            case ELOWEN_APPRENTICE -> {
                // The step is checked again, so a stale button does nothing. All three flags are
                // set at once, as in trialWon.
                if (s != null && s.bar == 5 && !s.trialWon) {
                    // in town she agrees without a trial
                    s.asked = true;
                    s.hutFound = true;
                    s.trialWon = true;
                    data(world).m_77762_();
                    openElowen(e, player, "Already done, dear. Mira is my apprentice. But she keeps "
                            + "telling everyone that YOU arranged it, so go and tell her I said yes. "
                            + "Maybe then she'll stop asking.");
                } else {
                    openElowen(e, player, "");
                }
            }
            case ELOWEN_GARDEN -> openElowen(e, player, "The orchids and alliums by my gate are swamp "
                    + "herbs. Pick a few (right-click); they grow back after midnight. Every night Mira "
                    + "and I brew a new special with them: three herbs and a few emeralds at the bar.");
            case ELOWEN_BREW -> {
                // The brew is handed out once per revivalReady flag. The flag is cleared before
                // the item is given.
                if (s != null && s.revivalReady) {
                    s.revivalReady = false;
                    data(world).m_77762_();
                    reward(player, new ItemStack(TojiContent.REVIVAL_BREW.get()));
                    world.m_5594_(null, e.m_20183_(), SoundEvents.f_11772_,
                            SoundSource.NEUTRAL, 1.0F, 1.0F);
                    openElowen(e, player, "A Revival Brew. If one of your companions falls, drink it "
                            + "and the one who fell last comes back to you. Roxxy, Lizzy... me, if I "
                            + "ever stoop to falling. Which I won't.");
                } else {
                    openElowen(e, player, "");
                }
            }
            case ELOWEN_COMPANION -> e.openCompanionMenu(player);
            default -> close(player, e.m_20148_());
        }
    }

    private static void close(ServerPlayer player, UUID npc) {
        // A tag holding only Close tells the menu for that NPC's UUID to shut.
        CompoundTag close = new CompoundTag();
        close.m_128379_("Close", true);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuildMenuPacket(npc, close));
    }

    // ---- The Wandering Merchant ----

    private static final String[] BERTLE = {
            "I've walked from the deserts to the snowy peaks with this pack. The beetle on top? "
                    + "His name is Pack. He was here first.",
            "The curse users took my wagon. I hid behind a barrel and prayed. Then you showed up! "
                    + "Best day of my week.",
            "New stock every day. Well, every night. I don't sleep much.",
            "I buy rotten flesh, spider eyes and bones. Don't ask what for. Beetle business.",
            "If you ever meet a giant beetle in the wild, tell it Bertle says hello.",
            "Thank you for your patronage! ...I always wanted to say that to someone who saved my life."
    };

    /** True unless this player's caravan quest is running and its curse users are not all defeated. */
    private static boolean caravanSafe(WanderingMerchant m, ServerPlayer player) {
        PersonalQuestData.PlayerState s = data(player.m_284548_())
                .playerIfPresent(m.townId(), player.m_20148_());
        // && binds tighter than ||, so this reads: no state, not at inn step 3, or placed with
        // every foe down.
        return s == null || s.inn != 3 || s.caravanPlaced
                && s.caravanDefeated >= s.caravanTotal;
    }

    /** Opens Bertle's menu: at the caravan (mode 0), in the guild (mode 1) or at his camp (mode 2). */
    public static void openMerchant(WanderingMerchant m, ServerPlayer player, String notice) {
        // Camp mode is handed off entirely to BertleQuest.
        if (m.mode() == WanderingMerchant.CAMP) {
            BertleQuest.openCamp(m, player, notice);
            return;
        }
        CompoundTag view = new CompoundTag();
        view.m_128379_("Desk", true);
        view.m_128379_("NoList", true);
        view.m_128405_("Npc", m.m_19879_());
        view.m_128359_("Speaker", "Bertle · Traveling Merchant");
        view.m_128359_("Town", "");
        view.m_128365_("Quests", new ListTag());
        ListTag options = new ListTag();
        String text = notice;
        if (m.mode() == WanderingMerchant.HIDING) {
            // While hiding, the follow option appears only once this player's caravan is safe.
            boolean safe = caravanSafe(m, player);
            if (text.isEmpty()) {
                text = safe
                        ? "Are they gone? Really gone? Oh, thank the beetles! I'm Bertle, traveling "
                        + "merchant and adventurer. They took my wagon, but not my pack!"
                        : "Shh! Get down! The curse users are still out there... I'm not coming out "
                        + "until they're gone!";
            }
            if (safe) {
                option(options, "Come to the guild with me", MERCHANT_FOLLOW, true, "minecraft:map");
            }
            option(options, "Goodbye", MERCHANT_BYE, true, "minecraft:arrow");
        } else {
            if (text.isEmpty()) {
                // The rescue greeting goes only to the player recorded as rescuer on the merchant.
                text = player.m_20148_().equals(m.rescuer())
                        ? "My hero! Welcome, welcome! Bertle's wares change every day. For you: the very "
                        + "same prices, but a much warmer smile!"
                        : "Welcome, welcome! Bertle's wares change every day. Rare finds, fair prices, "
                        + "no refunds!";
            }
            option(options, "Trade", MERCHANT_TRADE, true, "minecraft:emerald");
            // BertleQuest adds its own options between Trade and Talk.
            BertleQuest.guildOptions(player, options);
            option(options, "Talk", MERCHANT_TALK, true, "minecraft:oak_sign");
            option(options, "Goodbye", MERCHANT_BYE, true, "minecraft:arrow");
        }
        view.m_128359_("Text", text);
        view.m_128365_("Options", options);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GuildMenuPacket(m.m_20148_(), view));
    }

    /** Handles the actions of Bertle's menu; BertleQuest gets the ids it owns first. */
    public static void merchantAction(WanderingMerchant m, ServerPlayer player, int action) {
        // The same stale-action guard as elowenAction: alive, same level, near and not spectating.
        if (!m.m_6084_() || m.m_9236_() != player.m_9236_() || m.m_20280_(player) > 64.0
                || player.m_5833_()) {
            return;
        }
        ServerLevel world = player.m_284548_();
        // BertleQuest gets first claim on an id, so its ids must not clash with MERCHANT_* values.
        if (BertleQuest.owns(action)) {
            BertleQuest.action(m, player, action);
            return;
        }
        switch (action) {
            case MERCHANT_TRADE -> {
                // Trading is refused outside shop mode; the menu then stays as it is.
                if (m.mode() != WanderingMerchant.SHOP) {
                    return;
                }
                close(player, m.m_20148_());
                GuildTrades.open(m, player);
            }
            case MERCHANT_TALK -> openMerchant(m, player,
                    BERTLE[player.m_217043_().m_188503_(BERTLE.length)]);
            case MERCHANT_FOLLOW -> {
                if (m.mode() != WanderingMerchant.HIDING) {
                    return;
                }
                // The safety check is repeated before the merchant leaves, so a stale follow
                // button reopens the menu instead.
                if (!caravanSafe(m, player)) {
                    openMerchant(m, player, ""); // caravan still fighting
                    return;
                }
                close(player, m.m_20148_());
                GuildData.Town town = GuildData.get(world).town(m.townId());
                if (town != null) {
                    PersonalQuestData.PlayerState s = data(world)
                            .playerIfPresent(town.id(), player.m_20148_());
                    if (s != null) {
                        // The rescue flag is set only for a player with stored state in this town.
                        s.merchantRescued = true;
                    }
                    // only the first rescue sets the merchant's home in town
                    PersonalQuestData.TownState ts = data(world).town(town.id());
                    if (ts.merchantHome == null) {
                        // The first rescue clears merchant, fixes the spot from
                        // GuildPets.merchantSpot and records this player as the town's rescuer.
                        // Later rescues leave these fields alone.
                        ts.merchant = null;
                        ts.merchantHome = GuildPets.merchantSpot(world, town);
                        ts.merchantRescuer = player.m_20148_();
                    }
                    data(world).m_77762_();
                }
                player.m_213846_(Component.m_237113_(
                        "Bertle: \"To the guild, then! I know a shortcut. Beetle's honour!\"")
                        .m_130940_(ChatFormatting.AQUA));
                // The merchant departs after the data is stored and the chat line is sent.
                m.departToGuild();
            }
            default -> close(player, m.m_20148_());
        }
    }

    // ---- Wiring ----

    /** Records the result of a raid for the inn's raid request. */
    static void raidResolved(ServerPlayer player, GuildData.Town town, boolean won) {
        // Uses playerIfPresent, so players with no stored state are ignored.
        PersonalQuestData.PlayerState s = data(player.m_284548_())
                .playerIfPresent(town.id(), player.m_20148_());
        // only the raid this player started for the request counts
        if (s != null && s.inn == 5 && town.player(player.m_20148_()).raidCycle == s.raidCycle) {
            // Both flags are set, so exactly one is true; a later result for the same cycle
            // overwrites them.
            s.raidWon = won;
            s.raidLost = !won;
            data(player.m_284548_()).m_77762_();
        }
    }

    /** The witch's trial was won: record it for this player and tell them what comes next. */
    static void trialWon(WiseWitch witch, ServerPlayer player) {
        ServerLevel world = player.m_284548_();
        GuildData.Town town = GuildData.get(world).town(witch.townId());
        if (town == null) {
            return;
        }
        // Unlike the other witch lookups, player(...) is used here and dereferenced at once.
        PersonalQuestData.PlayerState s = data(world).player(town.id(), player.m_20148_());
        if (s.bar != 5) {
            return;
        }
        s.trialWon = true;
        s.asked = true;
        s.hutFound = true;
        PersonalQuestData.TownState townState = data(world).town(town.id());
        // Apprentice is set as soon as the trial is won, before the witch moves.
        townState.apprentice = true;
        data(world).m_77762_();
        // The message depends on where the witch lives, matching deliverBar's check on witchHome.
        player.m_213846_(Component.m_237113_(townState.witchHome == 2
                ? "Trial passed! Bring the good news to Mira."
                : "Trial passed! Talk to Elowen once more before you leave.")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * LOWEST priority with the cancel check means deaths cancelled by earlier listeners are never
     * counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        LivingEntity victim = e.getEntity();
        // Only entities tagged with TojiCaravanOwner count. The tags give the owner and the town
        // id of the request.
        if (e.isCanceled() || !(victim.m_9236_() instanceof ServerLevel world)
                || !victim.getPersistentData().m_128403_("TojiCaravanOwner")) {
            return;
        }
        UUID owner = victim.getPersistentData().m_128342_("TojiCaravanOwner");
        PersonalQuestData.PlayerState s = data(world).playerIfPresent(
                victim.getPersistentData().m_128454_("TojiCaravanTown"), owner);
        // Each foe id counts once: removal succeeds only the first time, and only while the owner
        // is at inn step 3.
        if (s == null || s.inn != 3 || !s.caravanFoes.remove(victim.m_20148_())) {
            return;
        }
        s.caravanDefeated++;
        data(world).m_77762_();
        // The owner may be offline. The kill is still counted and saved, and only the messages are
        // skipped.
        ServerPlayer p = world.m_7654_().m_6846_().m_11259_(owner);
        if (p != null) {
            // The last kill announces the free caravan and plays the pay sound. Earlier kills show
            // a running count.
            if (s.caravanDefeated >= s.caravanTotal) {
                p.m_213846_(Component
                        .m_237113_("The caravan is free! Tell Ayame the road is safe.")
                        .m_130940_(ChatFormatting.GOLD));
                p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
                // hint at a merchant still waiting near the wagons
                if (!world.m_6443_(WanderingMerchant.class,
                        victim.m_20191_().m_82400_(48.0), m -> m.mode() == WanderingMerchant.HIDING).isEmpty()) {
                    p.m_213846_(Component
                            .m_237113_("Someone is whimpering behind the wagons...")
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                }
            } else {
                p.m_5661_(Component.m_237113_(
                        "Curse users defeated: " + s.caravanDefeated + " / " + s.caravanTotal), true);
            }
        }
    }

    // ---- The witch leaves for town ----

    private static boolean departing(WiseWitch witch, ServerPlayer player) {
        // Only the hut witch with a town can depart, for a player who won and whose town does not
        // have her yet.
        if (witch.mode() != WiseWitch.HUT || witch.townId() == 0L) {
            return false;
        }
        ServerLevel world = player.m_284548_();
        PersonalQuestData.PlayerState s = data(world)
                .playerIfPresent(witch.townId(), player.m_20148_());
        PersonalQuestData.TownState town = data(world).townIfPresent(witch.townId());
        return s != null && s.trialWon && town != null && town.witchHome != 2;
    }

    /** Moves the witch to town: her home state changes and the swamp witch departs. */
    private static void moveToTown(WiseWitch witch, ServerPlayer player) {
        ServerLevel world = player.m_284548_();
        PersonalQuestData.TownState town = data(world).town(witch.townId());
        // witchHome 2 switches every check in this class to the town path, and the witch fields
        // are cleared.
        town.witchHome = 2;
        town.witch = null;
        town.witchBack = 0L;
        town.apprentice = true;
        data(world).m_77762_();
        player.m_213846_(Component.m_237113_("Elowen: ")
                .m_130940_(ChatFormatting.LIGHT_PURPLE)
                .m_7220_(Component.m_237113_(
                        "Off I go. Mind the toadstools on your way out!")
                        .m_130940_(ChatFormatting.WHITE)));
        // depart is called after the goodbye line, so the message arrives before she vanishes.
        witch.depart();
        player.m_213846_(Component.m_237113_(
                "Elowen vanishes in a puff of smoke. She will be waiting in town.")
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    // ---- Antares's tonic ----

    /**
     * The horse healer's lines: a player with Antares's request active (bar step 1) who carries no
     * tonic yet gets one. Null while no such request waits.
     */
    public static List<String> healerTalk(HorsererHealer healer, ServerPlayer player) {
        PersonalQuestData data = data(player.m_284548_());
        PersonalQuestData.PlayerState mine = null;
        // All of the player's town states are scanned. If several wait at bar step 1, the last one
        // in iteration order gets tonicGiven.
        for (var entry : data.of(player.m_20148_())) {
            if (entry.getValue().bar == 1) {
                mine = entry.getValue();
            }
        }
        if (mine == null) {
            // Callers get null, not an empty list, when no request waits.
            return null; // no request for Antares waits on this player
        }
        Item tonic = TojiContent.HORSE_TONIC.get();
        // A player who already carries a tonic gets a reminder rather than a second one.
        if (count(player, tonic) > 0) {
            return List.of("You already carry our tonic, traveler. Two sips for the horse, "
                    + "and keep him off the wet grass.");
        }
        reward(player, new ItemStack(tonic));
        // tonicGiven is stored on the chosen state and the change is saved with the same data
        // call.
        mine.tonicGiven = true;
        data.m_77762_();
        player.m_9236_().m_5594_(null, healer.m_20183_(), SoundEvents.f_11772_,
                SoundSource.NEUTRAL, 0.8F, 1.2F);
        player.m_284548_().m_8767_(ParticleTypes.f_123748_,
                healer.m_20185_(), healer.m_20186_() + 1.6, healer.m_20189_(), 8, 0.4, 0.3, 0.4, 0.0);
        player.m_213846_(Component
                .m_237113_("You received a Horse Tonic.").m_130940_(ChatFormatting.GREEN));
        return List.of("A coughing horse, you say? Poor thing.",
                "*rummages in a saddlebag* Here, our temple's tonic.",
                "Two sips, and keep him off the wet grass. Give Mira our regards!");
    }

    /**
     * Only static members are used; the private constructor keeps instances from being created.
     */
    private PersonalQuests() {
    }
}
