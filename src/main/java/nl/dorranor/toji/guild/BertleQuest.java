/*
 * Runs a quest driven by Forge events: a player accepts Bertle's expedition through his menu, then
 * Bertle camps beside the dungeon structures listed in BertleDungeons near players, and monster
 * kills there fill one hunt per dungeon. Menu actions arrive through action and end in open,
 * openCamp or send, which ship a dialogue view to one player. Lasting progress and camps live in
 * BertleQuestData. The in-memory maps LOCATES, ATTEMPTS, READY and TOP_UPS hold transient search,
 * retry, spawn-delay and spawned-monster state, and stopped clears them all. The server tick
 * drives the world side: every tick advances dungeon searches, and staggered passes every 100 or
 * 300 ticks build camps, keep a Bertle at each loaded camp and top up monsters around hunters;
 * death events count the kills.
 */
package nl.dorranor.toji.guild;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.village.VillageLocator;
import nl.dorranor.toji.village.VillageStructureLookup;

import org.slf4j.Logger;

/** Bertle's Expedition: the traveling merchant wants eight terrible dungeons
 *  in his notebook. Once the quest is accepted he makes camp beside every
 *  such dungeon a player comes near and hands out a hunt there; kills near a
 *  player count for everyone on that hunt. A reported hunt gives the
 *  dungeon's resummon item and unlocks its wares in Bertle's shop; all eight
 *  grant a block of netherite and Bertle's Beetle, which brings luck and
 *  extra looting.
 *
 *  <p>Only offered with Cataclysm installed. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class BertleQuest {
    /** Menu actions handled here. */
    public static final int TRAVELS = 1200, ACCEPT = 1201, STATUS = 1202,
            HUNT = 1203, REPORT = 1204, TRADE = 1205, TALK = 1206, BYE = 1207;
    /**
     * Claims the whole block 1200 to 1219, although BYE is 1207, so an unused id in that range
     * still reaches action and falls to its default branch, which closes the menu.
     */
    public static boolean owns(int action) { return action >= 1200 && action < 1220; }

    /**
     * Key under which spawnBertle writes the camp id into a camping Bertle's persistent data.
     */
    public static final String CAMP_TAG = "TojiBertleCamp";
    /**
     * Persistent-data flag that spawnTopUp sets on each spawned monster; join reads it so a
     * reloaded monster is tracked in TOP_UPS again.
     */
    public static final String TOP_UP = "TojiBertleTopUp";

    static final int CREDIT_RANGE = 96;
    /**
     * XP is given once per dungeon in report; FINAL_XP is added only on the report that completes
     * all dungeons.
     */
    static final int XP = 250, FINAL_XP = 1_000;
    /** Every this-many ticks each active hunt's camp may top up the monsters. */
    static final int TOP_UP_EVERY = 300;
    /**
     * Fixed id of the additive luck modifier; playerTick checks for this id to tell whether the
     * beetle bonus is already applied.
     */
    private static final java.util.UUID LUCK_ADD =
            java.util.UUID.fromString("b3e7c1d2-8f4a-4e6b-9c21-5a7d3e9f1b84");
    /**
     * Fixed id of the multiplying luck modifier, added and removed together with LUCK_ADD.
     */
    private static final java.util.UUID LUCK_MUL =
            java.util.UUID.fromString("c4f8d2e3-9a5b-4f7c-8d32-6b8e4fa02c95");
    private static final int NO_FLOOR = Integer.MIN_VALUE;
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String TRAVELS_TEXT = "Sit, sit! On my travels I passed some truly dreadful places. A citadel floating in the void, a forge in a valley of souls, a city under the sea, a factory that is still RUNNING... Eight of them! I want every one in my notebook, but the monsters keep chasing me off. Will you help? I'll make camp by every dungeon you come near. Look for my smoke signal!";

    /**
     * Every quest offer depends on this: guildOptions shows the Travels option only while a mod
     * with the id "cataclysm" is loaded, and discover does nothing without it.
     */
    public static boolean available() { return ModList.get().isLoaded("cataclysm"); }
    static BertleQuestData data(MinecraftServer s) { return BertleQuestData.get(s); }

    /**
     * True when any dungeon has an ACTIVE hunt whose kills reached the needed points. A missing
     * Sub means that hunt was never started. Both the Report option and the quest log's ready flag
     * use this.
     */
    static boolean ready(BertleQuestData.Quest q) {
        for (BertleDungeons.Dungeon d : BertleDungeons.ALL) {
            BertleQuestData.Sub s = q.subs.get(d.key());
            if (s != null && s.stage == BertleQuestData.ACTIVE && s.kills >= d.needed()) return true;
        }
        return false;
    }

    /**
     * Builds one menu entry; every entry made here is enabled, and the client picks the action id
     * from it.
     */
    private static void option(ListTag options, String label, int action, String icon) {
        CompoundTag o = new CompoundTag();
        o.m_128359_("Label", label); o.m_128405_("Action", action);
        o.m_128379_("Enabled", true); o.m_128359_("Icon", icon);
        options.add(o);
    }
    /**
     * Puts Bertle's line in the player's chat in aqua, prefixed with his name and wrapped in
     * quotes.
     */
    private static void say(ServerPlayer p, String line) {
        p.m_213846_(Component.m_237113_("Bertle: \"" + line + "\"").m_130940_(ChatFormatting.AQUA));
    }
    /** Sends a dialogue view with Bertle to the player. */
    private static void send(WanderingMerchant m, ServerPlayer p, String speaker, String text, ListTag options) {
        // The view carries this merchant's entity id, the speaker title, text and options, with an
        // empty town name and quest list. It goes to this one player keyed by the merchant's UUID.
        CompoundTag view = new CompoundTag();
        view.m_128379_("Desk", true);
        view.m_128379_("NoList", true);
        view.m_128405_("Npc", m.m_19879_());
        view.m_128359_("Speaker", speaker);
        view.m_128359_("Town", "");
        view.m_128365_("Quests", new ListTag());
        view.m_128359_("Text", text);
        view.m_128365_("Options", options);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new GuildMenuPacket(m.m_20148_(), view));
    }
    private static void close(ServerPlayer p, java.util.UUID npc) {
        // A view holding only Close=true for the same npc UUID; used before the trade screen opens
        // and on Goodbye.
        CompoundTag close = new CompoundTag(); close.m_128379_("Close", true);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new GuildMenuPacket(npc, close));
    }
    /** Opens the camp menu for a camping Bertle, else the merchant's usual menu. */
    private static void open(WanderingMerchant m, ServerPlayer p, String notice) {
        // Only a merchant in CAMP mode gets the expedition camp menu; any other mode falls back to
        // the personal-quest merchant menu with the same notice.
        if (m.mode() == WanderingMerchant.CAMP) openCamp(m, p, notice);
        else PersonalQuests.openMerchant(m, p, notice);
    }

    /** Bertle's quest options for the guild menu. */
    public static void guildOptions(ServerPlayer p, ListTag options) {
        // questIfPresent does not add a quest, so merely opening the guild menu leaves no quest
        // record behind.
        var q = data(p.f_8924_).questIfPresent(p.m_20148_());
        // A player who has not accepted sees only the Travels option, and only when the quest is
        // available; an accepted player sees Report while a hunt is finished and the expedition
        // status until the quest is done.
        if (q == null || !q.accepted) {
            if (available()) option(options, "Your travels?", TRAVELS, "minecraft:filled_map");
            return;
        }
        if (ready(q)) option(options, "Report the hunt", REPORT, "minecraft:writable_book");
        if (!q.done) option(options, "The expedition", STATUS, "minecraft:compass");
    }

    /** The dungeon a camping Bertle's camp is beside. */
    static BertleDungeons.Dungeon dungeon(WanderingMerchant m) {
        // Null when the merchant's camp id has no camp record or the camp's dungeon key is not
        // known to BertleDungeons.
        var camp = data(m.m_20194_()).camp(m.campId());
        return camp == null ? null : BertleDungeons.get(camp.dungeon);
    }

    /** The menu Bertle shows at a camp: the hunt for this dungeon, reporting,
     *  trades and talk. */
    public static void openCamp(WanderingMerchant m, ServerPlayer p, String notice) {
        BertleDungeons.Dungeon d = dungeon(m);
        var q = data(p.f_8924_).questIfPresent(p.m_20148_());
        ListTag options = new ListTag();
        // Without a known dungeon the camp menu is reduced to trading and goodbye.
        if (d == null) {
            if (notice.isEmpty()) notice = "Just passing through! Bertle's wares, anyone?";
            option(options, "Trade", TRADE, "minecraft:emerald");
            option(options, "Goodbye", BYE, "minecraft:arrow");
            send(m, p, "Bertle \u00b7 Expedition Camp", notice, options);
            return;
        }
        // Stage -1 stands for no quest or not accepted, so the switch below can greet strangers
        // with the recruiting line.
        int stage = q == null || !q.accepted ? -1 : q.stage(d.key());
        BertleQuestData.Sub sub = q == null ? null : q.subs.get(d.key());
        // An empty notice means the caller had nothing special to say, so the text follows the
        // stage. For example, with 30 points needed and 12 counted, an active hunt reads "Keep
        // going! 12 of 30 points so far." The default branch covers DONE.
        if (notice.isEmpty()) notice = switch (stage) {
            case -1 -> d.intro() + " I'm here for my expedition: every terrible dungeon in my notebook. Would you help me? The monsters keep chasing me off.";
            case BertleQuestData.NONE -> d.intro() + " Help me thin them out: " + d.needed() + " points of " + d.mobNames() + ". Big ones count for more.";
            case BertleQuestData.ACTIVE -> sub.kills >= d.needed()
                    ? "You did it! The " + d.name() + " is quiet enough for my notes. Come, let me give you something for your trouble."
                    : "Keep going! " + sub.kills + " of " + d.needed() + " points so far. " + d.mobNames()
                            + ". Everyone fighting beside you counts too!";
            default -> "The " + d.name() + " is in my notebook now, thanks to you. Its wares are in my shop: here, and by the guild.";
        };
        // Accept is offered to players not on the quest, Start the hunt only while this dungeon's
        // stage is NONE; an ACTIVE or DONE hunt gets neither.
        if (stage == -1) option(options, "I'll help", ACCEPT, "minecraft:writable_book");
        else if (stage == BertleQuestData.NONE) option(options, "Start the hunt", HUNT, "minecraft:iron_sword");
        // Report appears for any finished hunt, even one at another dungeon, because report hands
        // in every finished hunt at once.
        if (q != null && q.accepted && ready(q))
            option(options, "Report the hunt", REPORT, "minecraft:writable_book");
        option(options, "Trade", TRADE, "minecraft:emerald");
        if (q != null && q.accepted && !q.done)
            option(options, "The expedition", STATUS, "minecraft:compass");
        option(options, "Talk", TALK, "minecraft:oak_sign");
        option(options, "Goodbye", BYE, "minecraft:arrow");
        send(m, p, "Bertle \u00b7 " + d.name() + " Camp", notice, options);
    }

    /**
     * Small talk for a camping Bertle; TALK picks one at random, and a Bertle not at a camp
     * answers with the status text instead.
     */
    private static final String[] CAMP_LINES = {
            "My signal fire is for you, by the way. Well, for anyone. Mostly for you.",
            "I sketch the monsters from a safe distance. The sketches are terrible. The distance is excellent.",
            "Pack the beetle guards the tent while I'm out. Pack is not a good guard. Pack is a beetle.",
            "Every dungeon has a master. The eye I give you calls the master back. Why you'd want that, I'll never understand.",
            "A merchant never stops being a merchant. Not even next to a death trap. Care to trade?",
            "When this is over I'm writing a book: 'Bertle's Guide to Places You Should Not Go'. Chapter one: here."};

    public static void action(WanderingMerchant m, ServerPlayer p, int action) {
        // Ignores the action when the merchant is not alive, is in another level, is too far from
        // the player (the check compares a squared distance against 64) or when the player is a
        // spectator.
        if (!m.m_6084_() || m.m_9236_() != p.m_9236_() || m.m_20280_(p) > 64 || p.m_5833_()) return;
        BertleQuestData data = data(p.f_8924_);
        BertleQuestData.Quest q = data.quest(p.m_20148_());
        // Several branches change their reply depending on whether this merchant is camping by a
        // dungeon.
        boolean camp = m.mode() == WanderingMerchant.CAMP;
        switch (action) {
            case BertleQuest.TRAVELS -> {
                // An accepted player asking about travels just gets the current menu back.
                if (q.accepted) { open(m, p, ""); return; }
                ListTag options = new ListTag();
                option(options, "I'll help", BertleQuest.ACCEPT, "minecraft:writable_book");
                option(options, "Not now", BertleQuest.BYE, "minecraft:arrow");
                send(m, p, "Bertle \u00b7 Traveling Merchant", TRAVELS_TEXT, options);
            }
            case BertleQuest.ACCEPT -> {
                // Accepting happens only once. Setting data.started lets discover, death and topUp
                // begin working for the whole server, and the data is flagged as changed so it is
                // saved.
                if (!q.accepted) {
                    q.accepted = true; data.started = true; data.m_77762_();
                    p.m_6330_(SoundEvents.f_12504_, SoundSource.NEUTRAL, 1f, 1f);
                    p.m_213846_(Component.m_237113_("Quest started: Bertle's Expedition. Bertle now camps by every big dungeon you come near.")
                            .m_130940_(ChatFormatting.GOLD));
                }
                open(m, p, camp
                        ? "Wonderful! Then let's start right here."
                        : "Wonderful! From now on I'll camp by every big dungeon you come near: look for the smoke of my signal fire and my yellow banner by the entrance. Talk to me there and I'll tell you what needs hunting. Ask me about the expedition and I'll find you the nearest one.");
            }
            case BertleQuest.STATUS -> {
                if (!q.accepted) { open(m, p, ""); return; }
                // A finished quest never starts a search; the extra sentence is added only while
                // locate reports a search running.
                boolean searching = !q.done && locate(p, q);
                open(m, p, status(q) + (searching ? " I'll ask around for the nearest dungeon in these parts; I'll call out when I know." : ""));
            }
            case BertleQuest.HUNT -> {
                BertleDungeons.Dungeon d = dungeon(m);
                // A hunt can only be started at a camp beside a known dungeon and by a player on
                // the quest; any other case just redraws the menu.
                if (!camp || d == null || !q.accepted) { open(m, p, ""); return; }
                BertleQuestData.Sub s = q.sub(d.key());
                // Starting again is refused unless the stage is NONE, so an ACTIVE or DONE hunt
                // cannot be reset to zero kills.
                if (s.stage != BertleQuestData.NONE) { open(m, p, ""); return; }
                s.stage = BertleQuestData.ACTIVE; s.kills = 0; data.m_77762_();
                p.m_213846_(Component.m_237113_("Bertle's hunt: " + d.needed() + " points of monsters at the " + d.name()
                        + ". Kills near you count for everyone on this hunt.").m_130940_(ChatFormatting.GOLD));
                openCamp(m, p, "Splendid! " + d.needed() + " points: " + d.mobNames()
                        + ". I'll be right here. Behind the tent. Taking notes.");
            }
            case BertleQuest.REPORT -> report(m, p, q);
            case BertleQuest.TRADE -> {
                // The dialogue is closed first so the trade screen that GuildTrades opens replaces
                // it.
                close(p, m.m_20148_());
                GuildTrades.open(m, p);
            }
            case BertleQuest.TALK ->
                    open(m, p, camp ? CAMP_LINES[p.m_217043_().m_188503_(CAMP_LINES.length)] : status(q));
            // BYE and every other owned id without a branch close the menu.
            default -> close(p, m.m_20148_());
        }
    }

    /**
     * Builds Bertle's status sentence. For example, with 3 dungeons cleared, an active hunt at 12
     * of 30 points and one untouched dungeon, it reads "3 of 8 dungeons in my notebook. Hunting: X
     * 12/30. Still to visit: Y (where).", assuming eight dungeons are listed.
     */
    static String status(BertleQuestData.Quest q) {
        StringBuilder b = new StringBuilder().append(q.cleared()).append(" of ")
                .append(BertleDungeons.ALL.size()).append(" dungeons in my notebook.");
        ArrayList<String> hunting = new ArrayList<>(), todo = new ArrayList<>();
        for (BertleDungeons.Dungeon d : BertleDungeons.ALL) {
            int s = q.stage(d.key());
            // Kills are clamped to the needed points so the status never shows more than the
            // target.
            if (s == BertleQuestData.ACTIVE) hunting.add(d.name() + " " + Math.min(q.subs.get(d.key()).kills, d.needed()) + "/" + d.needed());
            else if (s == BertleQuestData.NONE) todo.add(d.name() + " (" + d.where() + ")");
        }
        if (!hunting.isEmpty()) b.append(" Hunting: ").append(String.join(", ", hunting)).append('.');
        if (!todo.isEmpty()) b.append(" Still to visit: ").append(String.join(", ", todo)).append('.');
        // Shown when nothing is left to visit or hunt but the quest is not yet marked done, which
        // is the moment before the final report.
        if (!q.done && todo.isEmpty() && hunting.isEmpty()) b.append(" Come and collect your reward!");
        return b.toString();
    }

    private static void give(ServerPlayer p, ItemStack stack) {
        // An empty stack, such as a resummon item that could not be resolved, gives nothing.
        if (stack.m_41619_()) return;
        // When the stack does not fit in the inventory, it is dropped at the player instead of
        // being lost.
        if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
    }

    /** Report every finished hunt: experience, the dungeon's resummon item and
     *  its wares in Bertle's shop. The last dungeon adds the netherite block
     *  and Bertle's Beetle. */
    static void report(WanderingMerchant m, ServerPlayer p, BertleQuestData.Quest q) {
        // Every finished hunt is handed in by the same report. Each becomes DONE, gives its
        // resummon item and XP once, and is named in the reply.
        BertleQuestData data = data(p.f_8924_);
        ArrayList<String> names = new ArrayList<>();
        for (BertleDungeons.Dungeon d : BertleDungeons.ALL) {
            BertleQuestData.Sub s = q.subs.get(d.key());
            if (s == null || s.stage != BertleQuestData.ACTIVE || s.kills < d.needed()) continue;
            s.stage = BertleQuestData.DONE; names.add(d.name());
            give(p, BertleDungeons.stack(d.resummon(), 1));
            p.m_6756_(XP);
        }
        // Nothing finished: with a merchant the menu is just redrawn; without one (m is null) the
        // call does nothing.
        if (names.isEmpty()) {
            if (m != null) open(m, p, "");
            return;
        }
        data.m_77762_();
        // Joins the reported names. For example, two names give "The A and the B are in my
        // notebook!", while one gives "The A is".
        String text = "The " + String.join(" and the ", names) + (names.size() == 1 ? " is" : " are")
                + " in my notebook! Take this: with it you can call the master of the place back for a rematch. "
                + "And my shop has new wares for you.";
        // The completion rewards depend on q.done, so the netherite block, the beetle and FINAL_XP
        // are handed out only on the first report that brings the cleared count up to the number
        // of dungeons.
        if (q.cleared() >= BertleDungeons.ALL.size() && !q.done) {
            q.done = true;
            give(p, new ItemStack(Items.f_42791_));            // Netherite Block
            give(p, new ItemStack(TojiContent.BERTLE_BEETLE.get()));
            p.m_6756_(FINAL_XP);
            text = "All eight! My notebook is FULL. You are the greatest adventurer I have ever followed around. "
                    + "Here: a block of netherite, and... my lucky beetle. He's gold, he's shiny, and he has never "
                    + "once let me down. Take good care of him.";
            p.m_213846_(Component.m_237113_("Bertle's Expedition complete!")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        // The sound plays for every successful report, even when no merchant is given.
        p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.2f);
        if (m != null) {
            // Particles are spawned only when the merchant's level is a server level.
            if (m.m_9236_() instanceof ServerLevel w)
                w.m_8767_(ParticleTypes.f_123748_, m.m_20185_(), m.m_20186_() + 1.6, m.m_20189_(),
                        14, 0.5, 0.4, 0.5, 0.0);
            open(m, p, text);
        }
    }

    /** Bertle's extra shop entries: each dungeon's trades unlock once its
     *  hunt is reported. */
    public static java.util.List<ResidentTradePool.Offer> offers(net.minecraft.world.entity.player.Player customer) {
        // Client-side or questless customers get no extra offers.
        if (!(customer instanceof ServerPlayer p)) return java.util.List.of();
        BertleQuestData.Quest q = data(p.f_8924_).questIfPresent(p.m_20148_());
        if (q == null) return java.util.List.of();
        ArrayList<ResidentTradePool.Offer> result = new ArrayList<>();
        for (BertleDungeons.Dungeon d : BertleDungeons.ALL) {
            // Only dungeons whose hunt was reported (DONE) add their trades.
            if (q.stage(d.key()) != BertleQuestData.DONE) continue;
            for (BertleDungeons.Trade t : d.trades()) {
                var cost = BertleDungeons.stack(t.currency(), t.price());
                var item = BertleDungeons.stack(t.item(), t.count());
                // A trade whose cost or item stack comes out empty is skipped, so an unresolved id
                // never turns into a free or empty offer.
                if (cost.m_41619_() || item.m_41619_()) continue;
                // The offer id "bertle_<dungeon key>_<trade id>" keeps entries from different
                // dungeons apart.
                result.add(new ResidentTradePool.Offer("bertle_" + d.key() + "_" + t.id(),
                        0, cost, item, t.stock()));
            }
        }
        return result;
    }

    // === Locating the dungeons you never come close to ========================

    /** A pending locate for one player, advanced every server tick. */
    private static final class Locate {
        /**
         * The player is looked up again each tick by this UUID, so a logout ends the locate.
         */
        final java.util.UUID player;
        /**
         * The search is bound to this dimension; a player who changes dimension drops it.
         */
        final ResourceKey<Level> dimension;
        /**
         * Dungeons still to search, taken one at a time from the front.
         */
        final ArrayDeque<BertleDungeons.Dungeon> todo;
        /**
         * Overworld game time after which tickLocates drops this locate, even in the middle of a
         * search.
         */
        final long expires;
        /**
         * Null between dungeons; a new search starts on the next tick that finds it null.
         */
        VillageLocator.Search search;
        BertleDungeons.Dungeon current;
        /**
         * Number of dungeons found so far; the "No luck" line is said only when this stays zero.
         */
        int found;
        Locate(java.util.UUID player, ResourceKey<Level> dimension,
               ArrayDeque<BertleDungeons.Dungeon> todo, long expires) {
            this.player = player; this.dimension = dimension; this.todo = todo; this.expires = expires;
        }
    }
    /**
     * At most one locate per player UUID. It lives only in memory and is cleared when the server
     * stops.
     */
    private static final Map<java.util.UUID, Locate> LOCATES = new HashMap<>();
    /** How far a locate call reaches. */
    static final int LOCATE_RANGE = 6000;

    /** Start locating the dungeons the player does not have yet. Returns true
     *  when a search is running (or already was), false when there is nothing
     *  left to find in this dimension. */
    static boolean locate(ServerPlayer p, BertleQuestData.Quest q) {
        // A running locate counts as success, so asking for status again never stacks a second
        // search.
        if (LOCATES.containsKey(p.m_20148_())) return true;
        ServerLevel w = p.m_284548_();
        // The level's structure registry, used to skip dungeons whose structure is not registered
        // in this world.
        var registry = w.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        ArrayDeque<BertleDungeons.Dungeon> todo = new ArrayDeque<>();
        for (BertleDungeons.Dungeon d : BertleDungeons.ALL) {
            // Skips dungeons already reported and those whose structure the registry does not
            // know.
            if (q.stage(d.key()) == BertleQuestData.DONE || !registry.m_7804_(d.structure())) continue;
            var known = q.located.get(d.key());
            // A dungeon already located in this dimension is not searched for again, though a
            // location in another dimension does not count.
            if (known != null && known.m_122640_().equals(w.m_46472_())) continue;
            // A camp in this dimension already marks it.
            if (data(p.f_8924_).camps().stream().anyMatch(c -> c.dungeon.equals(d.key())
                    && c.pos.m_122640_().equals(w.m_46472_()))) continue;
            todo.add(d);
        }
        if (todo.isEmpty()) return false;
        // Expires 6000 ticks after the current overworld time.
        LOCATES.put(p.m_20148_(), new Locate(p.m_20148_(), w.m_46472_(), todo,
                p.f_8924_.m_129783_().m_46467_() + 6000));
        return true;
    }

    private static void tickLocates(MinecraftServer server) {
        // The iterator is used so finished, expired or failed locates can be removed while
        // looping.
        var it = LOCATES.values().iterator();
        while (it.hasNext()) {
            Locate l = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(l.player);
            // Drops the locate when the player is offline, has left the dimension or the time
            // limit has passed, and cancels any search in progress.
            if (p == null || !p.m_9236_().m_46472_().equals(l.dimension)
                    || server.m_129783_().m_46467_() > l.expires) {
                if (l.search != null) l.search.cancel();
                it.remove();
                continue;
            }
            try {
                if (l.search == null) {
                    // With the queue empty and no search, the locate is finished and removed; the
                    // player hears the "No luck" line only when nothing was found.
                    if (l.todo.isEmpty()) {
                        it.remove();
                        if (l.found == 0) say(p, "No luck: none of the dungeons I still need are anywhere near. "
                                + "The rest must be in another dimension, or much farther away.");
                        continue;
                    }
                    l.current = l.todo.removeFirst();
                    // Each search starts from the player's position at the moment it begins, not
                    // from where the status was asked.
                    l.search = new VillageLocator.Search(p.m_284548_(), p.m_20183_(), l.current.structure(), LOCATE_RANGE, true);
                }
                // The search advances one step per server tick and is read only once it reports
                // done.
                l.search.tick();
                if (!l.search.done()) continue;
                net.minecraft.world.level.levelgen.structure.StructureStart result = l.search.result();
                l.search = null;
                if (result != null) {
                    var box = result.m_73601_();
                    // The location is the box's middle in x and z at its top y. For example, a box
                    // from x 100 to 140 gives x 120.
                    BlockPos center = new BlockPos((box.m_162395_() + box.m_162399_()) / 2, box.m_162400_(),
                            (box.m_162398_() + box.m_162401_()) / 2);
                    // The player's quest record is fetched from the saved data again before the
                    // found position is stored.
                    var q = data(server).quest(p.m_20148_());
                    q.located.put(l.current.key(), GlobalPos.m_122643_(l.dimension, center));
                    data(server).m_77762_();
                    l.found++;
                    say(p, "Heard of it! The " + l.current.name() + " is at " + center.m_123341_()
                            + ", " + center.m_123343_() + ". It's in your quest log.");
                }
            } catch (RuntimeException ex) {
                if (l.search != null) l.search.cancel();
                it.remove();
                LOGGER.error("Bertle could not look for a dungeon", ex);
            }
        }
    }

    // === Camps ================================================================

    /** A camp's id: dimension, dungeon and the structure's start chunk. */
    static String campId(ServerLevel w, BertleDungeons.Dungeon d, long startChunk) {
        // The id joins the dimension id, the dungeon key and the packed start chunk with "|". Two
        // starts of the same dungeon therefore get separate camps, and the same start is
        // recognised again on later scans.
        return w.m_46472_().m_135782_() + "|" + d.key() + "|" + startChunk;
    }

    private static void discover(MinecraftServer server) {
        BertleQuestData data = data(server);
        // Nothing is built before any player has accepted the quest, or when the Cataclysm mod is
        // not loaded.
        if (!data.started || !available()) return;
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Spectators never cause camps.
            if (p.m_5833_()) continue;
            ServerLevel w = p.m_284548_();
            var registry = w.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
            // Scans from neighbouring chunks can return the same structure start; this set keeps
            // one attempt per start per player.
            HashSet<String> seen = new HashSet<>();
            // Block coordinates shifted right by 4 give chunk coordinates. The loops below visit
            // an 11 by 11 chunk square around the player.
            int cx = p.m_146903_() >> 4, cz = p.m_146907_() >> 4;
            for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
                for (var start : VillageStructureLookup.availableStarts(w,
                        new BlockPos(cx + dx << 4, 0, cz + dz << 4),
                        s -> BertleDungeons.byStructure(registry.m_7981_(s)) != null)) {
                    BertleDungeons.Dungeon d = BertleDungeons.byStructure(registry.m_7981_(start.m_226861_()));
                    if (d == null) continue;
                    String id = campId(w, d, start.m_163625_().m_45588_());
                    // Skips starts already handled in this scan, starts that already have a camp,
                    // and starts recorded as failed.
                    if (!seen.add(id) || data.camp(id) != null || data.failed(id)) continue;
                    // Retry backoff: after an attempt at tick 1000 the same start is not tried
                    // again before tick 1600. This matters because makeCamp returns null without
                    // failing while nearby chunks are unloaded.
                    if (now < ATTEMPTS.getOrDefault(id, 0L)) continue;
                    ATTEMPTS.put(id, now + 600);
                    try {
                        makeCamp(w, d, id, start.m_73601_(), p.m_20183_());
                    } catch (RuntimeException e) {
                        // An exception while building marks the start as failed in the saved data,
                        // so it is never tried again.
                        data.fail(id);
                        LOGGER.error("Bertle could not make camp at " + id, e);
                    }
                }
            }
        }
    }
    /**
     * Next allowed attempt time per camp id. It lives only in memory and is cleared when the
     * server stops.
     */
    private static final Map<String, Long> ATTEMPTS = new HashMap<>();

    /** True when the chunks at the four corners of the square around c are loaded. */
    private static boolean loaded(ServerLevel w, BlockPos c, int r) {
        // The step of 2r makes dx and dz take only -r and +r, so just the four corner chunks are
        // checked. With r 7 the corners lie 7 blocks out in each direction.
        for (int dx = -r; dx <= r; dx += 2 * r) for (int dz = -r; dz <= r; dz += 2 * r)
            if (!w.m_7232_(c.m_123341_() + dx >> 4, c.m_123343_() + dz >> 4)) return false;
        return true;
    }

    /** Candidate camp spots around the structure's box: 24 angles starting
     *  from the side facing {@code toward} and alternating outward, each at
     *  9, 13 and 18 blocks beyond the box edge. */
    static List<BlockPos> ring(BoundingBox box, BlockPos toward) {
        // The maximum coordinates are inclusive, hence the +1. For example, a box from x 0 to 9
        // has its centre at 5 and a half-width of 5.
        double cx = (box.m_162395_() + box.m_162399_() + 1) / 2.0;
        double cz = (box.m_162398_() + box.m_162401_() + 1) / 2.0;
        double hx = (box.m_162399_() - box.m_162395_() + 1) / 2.0;
        double hz = (box.m_162401_() - box.m_162398_() + 1) / 2.0;
        // The angle from the box centre toward the player's block, measured in the x–z plane.
        double facing = Math.atan2(toward.m_123343_() + 0.5 - cz, toward.m_123341_() + 0.5 - cx);
        ArrayList<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // 0, -1, +1, -2, +2, ... -12: from the facing side round to the far side
            int k = (i + 1) / 2 * (i % 2 == 0 ? 1 : -1);
            double a = facing + k * Math.PI / 12.0, c = Math.cos(a), s = Math.sin(a);
            // Distance from the centre to the box edge along this ray, taking the nearer of the x
            // and z limits; an axis with almost no movement is ignored by using a huge value. For
            // example, facing due east with a half-width of 5 gives an edge of 5, so the spots lie
            // 14, 18 and 23 blocks from the centre.
            double edge = Math.min(Math.abs(c) < 1e-6 ? 1e9 : hx / Math.abs(c),
                    Math.abs(s) < 1e-6 ? 1e9 : hz / Math.abs(s));
            for (int r : new int[]{9, 13, 18})
                out.add(BlockPos.m_274561_(cx + c * (edge + r), 0, cz + s * (edge + r)));
        }
        return out;
    }

    /** The standing height of a column: the heightmap where the dimension has
     *  no ceiling; under a ceiling, the highest cell near the box with sturdy
     *  ground below and three open cells. */
    private static int floor(ServerLevel w, int x, int z, BoundingBox box) {
        // Dimensions without a ceiling take the heightmap height.
        if (!w.m_6042_().f_63856_()) {
            int y = w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A height at or just above the bottom of the world means the column is empty, so no
            // floor is returned.
            return y <= w.m_141937_() + 1 ? Integer.MIN_VALUE : y;
        }
        // Under a ceiling the scan starts 8 above the box top, capped just below the dimension
        // type's height limit, and ends 16 below the box bottom.
        int top = Math.min(box.m_162400_() + 8, w.m_141937_() + w.m_6042_().f_63865_() - 3);
        int bottom = Math.max(box.m_162396_() - 16, w.m_141937_() + 1);
        // Scans downward, so the highest fitting cell wins.
        for (int y = top; y > bottom; y--) {
            BlockPos at = new BlockPos(x, y, z);
            // A floor needs a sturdy top face below and three open cells, from the floor upward,
            // for standing room.
            if (w.m_8055_(at.m_7495_()).m_60783_(w, at.m_7495_(), net.minecraft.core.Direction.UP)
                    && open(w, at) && open(w, at.m_7494_()) && open(w, at.m_6630_(2)))
                return y;
        }
        return Integer.MIN_VALUE;
    }
    /** No fluid and no collision shape. */
    private static boolean open(ServerLevel w, BlockPos at) {
        BlockState s = w.m_8055_(at);
        // Requires an empty fluid state and an empty collision shape at that spot.
        return s.m_60819_().m_76178_() && s.m_60812_(w, at).m_83281_();
    }

    /** Blocks a camp may build over: air, or replaceable blocks and plants
     *  without a fluid or block entity. */
    private static boolean clearable(BlockState s) {
        // Java evaluates && before ||, so air always passes. Anything else must hold no fluid and
        // no block entity and be either replaceable or in one of the listed tags or the listed
        // block.
        return s.m_60795_() || s.m_60819_().m_76178_() && !s.m_155947_()
                && (s.m_247087_() || s.m_204336_(BlockTags.f_13035_)
                        || s.m_204336_(BlockTags.f_13041_) || s.m_60713_(Blocks.f_50125_));
    }

    /** Ground the camp may dig into: no fluid, no block entity, not in the
     *  excluded tag, and soft enough. */
    private static boolean terrain(ServerLevel w, BlockPos at, BlockState s) {
        // Unbreakable blocks report a negative hardness and are refused, as are blocks of hardness
        // 5 or more.
        float hardness = s.m_60800_(w, at);
        return s.m_60819_().m_76178_() && !s.m_155947_() && !s.m_204336_(BlockTags.f_13106_)
                && hardness >= 0 && hardness < 5.0f;
    }

    private static boolean nearCamp(BertleQuestData data, net.minecraft.resources.ResourceKey<Level> dim,
            BlockPos at, int distance) {
        for (BertleQuestData.Camp c : data.camps())
            if (c.pos.m_122640_().equals(dim) && c.pos.m_122646_().m_123331_(at) < distance * distance)
                return true;
        return false;
    }

    /** The floor height for a 7x7 camp at c, if the ground there is even
     *  within tolerance and clear above. */
    private static int landSpot(ServerLevel w, BlockPos c, BoundingBox box, int tolerance) {
        // The centre column sets the camp's floor; every column of the 7 by 7 square must come
        // close to it.
        int base = floor(w, c.m_123341_(), c.m_123343_(), box);
        if (base == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            int x = c.m_123341_() + dx, z = c.m_123343_() + dz;
            int y = floor(w, x, z, box);
            // For example, with tolerance 1 and a base of 64, a column at 65 passes and one at 66
            // rejects the spot.
            if (y == Integer.MIN_VALUE || Math.abs(y - base) > tolerance)
                return Integer.MIN_VALUE;
            BlockPos below = new BlockPos(x, y - 1, z);
            BlockState ground = w.m_8055_(below);
            // The block under each column must hold no fluid and no block entity and offer a
            // sturdy top face.
            if (!ground.m_60819_().m_76178_() || ground.m_155947_()
                    || !ground.m_60783_(w, below, net.minecraft.core.Direction.UP))
                return Integer.MIN_VALUE;
            // The 5 cells above the floor must be clearable; cells below the
            // local surface must be diggable terrain.
            for (int up = 0; up < 5; up++) {
                BlockPos cell = new BlockPos(x, base + up, z);
                BlockState s = w.m_8055_(cell);
                // For a column whose own floor is higher than the base (say 65 over a base of 64),
                // cell 64 lies under its surface and must be diggable terrain. Cells at or above
                // that column's floor must be clearable.
                if (base + up < y ? !terrain(w, cell, s) : !clearable(s))
                    return Integer.MIN_VALUE;
            }
        }
        return base;
    }

    /** The water surface of an open 11x11 patch, if any. */
    private static int waterSpot(ServerLevel w, BlockPos c) {
        // Dimensions with a ceiling never get rafts.
        if (w.m_6042_().f_63856_()) return Integer.MIN_VALUE;
        // Height taken from the world-surface heightmap at the centre column; top - 1 is the
        // topmost block there.
        int top = w.m_6924_(Heightmap.Types.WORLD_SURFACE, c.m_123341_(), c.m_123343_());
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            // Every column of the 11 by 11 patch is checked at the same level: two water layers
            // with air above. Any other column rejects the spot.
            BlockPos surface = new BlockPos(c.m_123341_() + dx, top - 1, c.m_123343_() + dz);
            if (!w.m_6425_(surface).m_205070_(FluidTags.f_13131_)
                    || !w.m_6425_(surface.m_7495_()).m_205070_(FluidTags.f_13131_)
                    || !w.m_8055_(surface.m_7494_()).m_60795_())
                return Integer.MIN_VALUE;
        }
        return top;
    }

    /** Build a camp at the first fitting spot around the dungeon: a raft first
     *  for water dungeons, then land at growing tolerance, then a raft, and as
     *  a last resort a tent on a platform. Returns null when no camp was made. */
    public static BertleQuestData.Camp makeCamp(ServerLevel w, BertleDungeons.Dungeon d,
            String id, BoundingBox box, BlockPos toward) {
        BertleQuestData data = data(w.m_7654_());
        ArrayList<BlockPos> spots = new ArrayList<>();
        int unloaded = 0;
        for (BlockPos c : ring(box, toward)) {
            // Blocks in unloaded chunks cannot be read; such spots wait.
            if (!loaded(w, c, 7)) { unloaded++; continue; }
            // Skips a spot whose 11 by 11 square overlaps the dungeon box grown by 4 blocks.
            if (box.m_191961_(4).m_71019_(c.m_123341_() - 5, c.m_123343_() - 5,
                    c.m_123341_() + 5, c.m_123343_() + 5)) continue;
            // Keeps camps at least 20 blocks apart in the same dimension.
            if (nearCamp(data, w.m_46472_(), c, 20)) continue;
            spots.add(c);
        }
        // Water dungeons try a raft before any land spot.
        if (d.water()) for (BlockPos c : spots) {
            int y = waterSpot(w, c);
            if (y != Integer.MIN_VALUE) return raft(w, d, id, box, new BlockPos(c.m_123341_(), y, c.m_123343_()));
        }
        // The whole ring is tried at tolerance 1 before any spot at 2, so flatter ground anywhere
        // beats rough ground near the facing side.
        for (int tolerance = 1; tolerance <= 3; tolerance++) for (BlockPos c : spots) {
            int y = landSpot(w, c, box, tolerance);
            if (y != Integer.MIN_VALUE)
                return tent(w, d, id, box, new BlockPos(c.m_123341_(), y, c.m_123343_()), false);
        }
        if (!d.water()) for (BlockPos c : spots) {
            int y = waterSpot(w, c);
            if (y != Integer.MIN_VALUE) return raft(w, d, id, box, new BlockPos(c.m_123341_(), y, c.m_123343_()));
        }
        // Returns null without marking failure, so discover retries after its 600-tick backoff
        // once more chunks may be loaded.
        if (unloaded > 0) return null; // try again once those chunks are loaded
        // With every chunk loaded and every spot excluded, the start is recorded as failed for
        // good.
        if (spots.isEmpty()) { data.fail(id); return null; }
        // Last resort: a platform tent at the first spot.
        BlockPos c = spots.get(0);
        int y = floor(w, c.m_123341_(), c.m_123343_(), box);
        // When there is no floor, or it lies more than 12 above the box top, the player's height
        // is clamped into the box's height range. For example, a box from y 30 to 60 with the
        // player at 80 gives 60, and with the player at 10 gives 31.
        if (y == Integer.MIN_VALUE || y > box.m_162400_() + 12)
            y = Mth.m_14045_(toward.m_123342_(), box.m_162396_() + 1, box.m_162400_());
        return tent(w, d, id, box, new BlockPos(c.m_123341_(), y, c.m_123343_()), true);
    }

    /** The horizontal direction from a spot toward the box's center. */
    static Direction toward(BlockPos from, BoundingBox box) {
        // Compares the offsets to the box's middle. For example, dx 10 and dz -20 give NORTH; on
        // equal offsets the z axis wins.
        double dx = (box.m_162395_() + box.m_162399_()) / 2.0 - from.m_123341_();
        double dz = (box.m_162398_() + box.m_162401_()) / 2.0 - from.m_123343_();
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Offset from base: r to the right of fwd, up, and f along fwd. */
    private static BlockPos at(BlockPos base, Direction fwd, int r, int up, int f) {
        // right is fwd turned clockwise. For example, with fwd NORTH, r 1 and f 2 move x by +1 and
        // z by -2.
        Direction right = fwd.m_122427_();
        return base.m_7918_(right.m_122429_() * r + fwd.m_122429_() * f, up,
                right.m_122431_() * r + fwd.m_122431_() * f);
    }

    private static void set(ServerLevel w, BlockPos pos, BlockState state) {
        // A block entity is only ever replaced by another one.
        if (!w.m_8055_(pos).m_155947_() || state.m_155947_())
            w.m_7731_(pos, state, 2);
    }

    /** A log lying along or across the front axis. */
    private static net.minecraft.world.level.block.state.BlockState log(Direction fwd, boolean along) {
        // The log's axis is the forward axis when along is true, otherwise the axis of fwd turned
        // clockwise.
        return Blocks.f_50005_.m_49966_().m_61124_(
                net.minecraft.world.level.block.RotatedPillarBlock.f_55923_,
                along ? fwd.m_122434_() : fwd.m_122427_().m_122434_());
    }

    private static BlockState signalFire(Direction fwd) {
        // Sets two boolean states to true and faces the block opposite to fwd.
        return Blocks.f_50683_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.CampfireBlock.f_51227_, true)
                .m_61124_(net.minecraft.world.level.block.CampfireBlock.f_51228_, true)
                .m_61124_(net.minecraft.world.level.block.CampfireBlock.f_51230_, fwd.m_122424_());
    }

    /** Bertle's yellow banner with his patterns. */
    private static void banner(ServerLevel w, BlockPos pos, Direction facing) {
        set(w, pos, Blocks.f_50418_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BannerBlock.f_49007_,
                        net.minecraft.world.level.block.state.properties.RotationSegment.m_245225_(facing)));
        // The patterns are written to an item's block-entity tag and applied to the placed banner
        // with a yellow base. The block update afterwards sends the new patterns to clients.
        if (w.m_7702_(pos) instanceof BannerBlockEntity b) {
            ItemStack item = new ItemStack(Items.f_42664_);
            ListTag patterns = new ListTag();
            patterns.add(pattern("bo", DyeColor.BROWN));   // bordure
            patterns.add(pattern("flo", DyeColor.BLACK));  // flower
            patterns.add(pattern("tts", DyeColor.ORANGE));
            CompoundTag tag = new CompoundTag(); tag.m_128365_("Patterns", patterns);
            item.m_41700_("BlockEntityTag", tag);
            b.m_58489_(item, DyeColor.YELLOW);
            b.m_6596_();
            w.m_7260_(pos, w.m_8055_(pos), w.m_8055_(pos), 2);
        }
    }

    /**
     * One banner pattern entry: the pattern id and the colour's numeric id.
     */
    private static CompoundTag pattern(String id, DyeColor color) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Pattern", id);
        t.m_128405_("Color", color.m_41060_());
        return t;
    }

    /** A 7x7 land camp: tent, signal fire, logs, a banner pole and a few
     *  props. On land the ground is filled and covered; as a platform it
     *  stands on a deck with posts under the corners. */
    private static BertleQuestData.Camp tent(ServerLevel w, BertleDungeons.Dungeon d, String id,
            BoundingBox box, BlockPos base, boolean platform) {
        // The tent is laid out relative to the side facing the dungeon, so r and f below are
        // turned with it.
        Direction fwd = toward(base, box);
        // r runs across and f along the facing direction, from -3 to 3, covering the 7 by 7 square
        // centred on base.
        for (int r = -3; r <= 3; r++) for (int f = -3; f <= 3; f++) {
            BlockPos col = at(base, fwd, r, 0, f);
            if (platform) {
                set(w, col.m_7495_(), Blocks.f_50741_.m_49966_());
                // Posts under the deck's corners.
                if (Math.abs(r) == 3 && Math.abs(f) == 3) for (int down = 2; down < 6; down++) {
                    BlockPos post = col.m_6625_(down);
                    if (clearable(w.m_8055_(post))) set(w, post, Blocks.f_50000_.m_49966_());
                }
            } else {
                // Fill where the ground dips below the floor, then lay a mixed floor.
                int y = floor(w, col.m_123341_(), col.m_123343_(), box);
                // A column without a floor is treated as level with base and gets no fill.
                if (y == Integer.MIN_VALUE) y = base.m_123342_();
                // Fills from the column's floor up to two below base, then lays the floor layer at
                // base - 1. For example, a column floor of 62 under a base of 64 fills 62, and the
                // floor goes at 63.
                for (int fill = y; fill < base.m_123342_() - 1; fill++)
                    set(w, new BlockPos(col.m_123341_(), fill, col.m_123343_()), Blocks.f_50493_.m_49966_());
                // The mixed floor comes from a fixed sum of r and f modulo 11. For example, r 0
                // and f 0 give 0, the first block kind, while r 1 and f 3 give 46 mod 11 = 2, the
                // common block.
                int pick = Math.floorMod(r * 7 + f * 13, 11);
                set(w, col.m_7495_(), (pick == 0 ? Blocks.f_50599_
                        : pick == 5 ? Blocks.f_152549_ : Blocks.f_50546_).m_49966_());
            }
            // Clears five cells above each floor cell; set leaves any block entity standing.
            for (int up = 0; up < 5; up++) {
                BlockPos cell = col.m_6630_(up);
                if (!w.m_8055_(cell).m_60795_()) set(w, cell, Blocks.f_50016_.m_49966_());
            }
        }
        BlockState canvas = Blocks.f_50098_.m_49966_();
        // Tent rows from f 1 to 3: canvas at floor level across four r offsets, with upper layers
        // narrowing toward the ridge at r = -1.
        for (int f = 1; f <= 3; f++) {
            for (int r : new int[]{-3, -2, 0, 1}) set(w, at(base, fwd, r, 0, f), canvas);
            set(w, at(base, fwd, -2, 1, f), Blocks.f_50098_.m_49966_());
            set(w, at(base, fwd, 0, 1, f), Blocks.f_50098_.m_49966_());
            set(w, at(base, fwd, -1, 2, f), Blocks.f_50042_.m_49966_());
        }
        set(w, at(base, fwd, -1, 0, 3), Blocks.f_50106_.m_49966_());
        set(w, at(base, fwd, -1, 1, 3), Blocks.f_50106_.m_49966_());
        set(w, at(base, fwd, -1, 0, 2), Blocks.f_50340_.m_49966_());
        // The signal fire on the block under it, with a log on either side.
        set(w, at(base, fwd, 0, -1, -1), Blocks.f_50335_.m_49966_());
        set(w, at(base, fwd, 0, 0, -1), signalFire(fwd));
        set(w, at(base, fwd, -2, 0, -1), log(fwd, true));
        set(w, at(base, fwd, 0, 0, -3), log(fwd, false));
        // The banner pole.
        for (int up = 0; up < 3; up++) set(w, at(base, fwd, 3, up, 2), Blocks.f_50479_.m_49966_());
        // The banner sits on top of the three-block pole and faces opposite to fwd.
        banner(w, at(base, fwd, 3, 3, 2), fwd.m_122424_());
        set(w, at(base, fwd, -3, 0, -2), Blocks.f_50479_.m_49966_());
        set(w, at(base, fwd, -3, 1, -2), Blocks.f_50681_.m_49966_());
        set(w, at(base, fwd, 3, 0, -3), Blocks.f_50479_.m_49966_());
        set(w, at(base, fwd, 3, 1, -3), Blocks.f_50681_.m_49966_());
        set(w, at(base, fwd, 3, 0, 1), Blocks.f_50618_.m_49966_().m_61124_(
                BarrelBlock.f_49042_, Direction.UP));
        set(w, at(base, fwd, 3, 0, 0), Blocks.f_50621_.m_49966_());
        // Bertle's spot is registered at r 2, f 0, in front of the tent rows.
        return founded(w, d, id, box, at(base, fwd, 2, 0, 0), false);
    }

    /** The water camp: a deck with log rails, a signal fire, a sail with the
     *  banner, and a boat alongside. */
    private static BertleQuestData.Camp raft(ServerLevel w, BertleDungeons.Dungeon d, String id,
            BoundingBox box, BlockPos base) {
        Direction fwd = toward(base, box);
        // The deck is 5 wide and 7 long one block below base; the outer rows at r = ±2 are rails
        // turned along the forward axis.
        for (int r = -2; r <= 2; r++) for (int f = -3; f <= 3; f++) {
            set(w, at(base, fwd, r, -1, f), Math.abs(r) == 2
                    ? Blocks.f_50000_.m_49966_().m_61124_(
                            net.minecraft.world.level.block.RotatedPillarBlock.f_55923_, fwd.m_122434_())
                    : Blocks.f_50741_.m_49966_());
        }
        // The pointed bow.
        for (int r = -1; r <= 1; r++) set(w, at(base, fwd, r, -1, 4), Blocks.f_50741_.m_49966_());
        set(w, at(base, fwd, 0, -1, 5), Blocks.f_50741_.m_49966_());
        set(w, at(base, fwd, 0, -1, -2), Blocks.f_50335_.m_49966_());
        set(w, at(base, fwd, 0, 0, -2), signalFire(fwd));
        // The mast and its sail.
        set(w, at(base, fwd, 0, 0, 1), Blocks.f_50479_.m_49966_());
        // The sail is three wide and three tall in the row at f 1, above the post.
        for (int up = 1; up < 4; up++) for (int r = -1; r <= 1; r++)
            set(w, at(base, fwd, r, up, 1), Blocks.f_50041_.m_49966_());
        banner(w, at(base, fwd, 0, 4, 1), fwd.m_122424_());
        set(w, at(base, fwd, -2, 0, -3), Blocks.f_50479_.m_49966_());
        set(w, at(base, fwd, -2, 1, -3), Blocks.f_50681_.m_49966_());
        set(w, at(base, fwd, 2, 0, -3), Blocks.f_50618_.m_49966_().m_61124_(
                BarrelBlock.f_49042_, Direction.UP));
        set(w, at(base, fwd, 0, 0, 4), Blocks.f_50479_.m_49966_());
        set(w, at(base, fwd, 0, 1, 4), Blocks.f_50681_.m_49966_());
        // A boat beside the raft.
        BlockPos tie = at(base, fwd, 4, 0, 1);
        // The boat is placed four blocks to the right of the deck, at its centre block, just under
        // base height.
        net.minecraft.world.entity.vehicle.Boat boat = new net.minecraft.world.entity.vehicle.Boat(
                w, tie.m_123341_() + 0.5, base.m_123342_() - 0.45, tie.m_123343_() + 0.5);
        boat.m_28464_(net.minecraft.world.entity.vehicle.Boat.Type.SPRUCE);
        // The boat's yaw comes from the facing direction, so it lies parallel to the raft.
        boat.m_146922_(fwd.m_122435_());
        w.m_7967_(boat);
        // Bertle's spot on the raft is r 1, f -1, next to the fire.
        return founded(w, d, id, box, at(base, fwd, 1, 0, -1), true);
    }

    /** The common ending: register the camp, tell nearby players on the quest,
     *  and spawn Bertle right away when the spot is ticking. */
    private static BertleQuestData.Camp founded(ServerLevel w, BertleDungeons.Dungeon d, String id,
            BoundingBox box, BlockPos spot, boolean water) {
        BertleQuestData data = data(w.m_7654_());
        // The camp is stored in the saved data first, so discover skips this start from now on
        // even if Bertle cannot spawn yet.
        BertleQuestData.Camp camp = data.addCamp(id, d.key(), GlobalPos.m_122643_(w.m_46472_(), spot), water, box);
        w.m_8767_(ParticleTypes.f_123778_, spot.m_123341_() + 0.5, spot.m_123342_() + 1,
                spot.m_123343_() + 0.5, 12, 0.6, 0.4, 0.6, 0.02);
        for (ServerPlayer p : w.m_6907_()) {
            BertleQuestData.Quest q = data.questIfPresent(p.m_20148_());
            // Only players on the quest within 160 blocks (compared squared) are told.
            if (q == null || !q.accepted || p.m_20183_().m_123331_(spot) >= 160.0 * 160.0) continue;
            p.m_213846_(Component.m_237113_("Smoke rises by the " + d.name()
                    + ": Bertle has made camp!").m_130940_(ChatFormatting.GOLD));
        }
        // When the spot is not ticking yet, keepCamps spawns Bertle later once it is.
        if (w.m_143340_(spot)) spawnBertle(w, camp);
        return camp;
    }

    static void spawnBertle(ServerLevel w, BertleQuestData.Camp camp) {
        WanderingMerchant m = TojiContent.WANDERING_MERCHANT.get().m_20615_(w);
        // Entity creation can return null, in which case no Bertle is made and keepCamps tries
        // again on a later pass.
        if (m == null) return;
        BlockPos at = camp.pos.m_122646_();
        BlockPos center = camp.box.m_162394_();
        // Face the dungeon.
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                (float) (Mth.m_14136_(center.m_123343_() - at.m_123343_(),
                        center.m_123341_() - at.m_123341_()) * 57.2957763671875) - 90f, 0);
        // Head and body yaw are set to the same angle so the whole body faces the same way from
        // the start.
        m.m_5616_(m.m_146908_());
        m.f_20883_ = m.m_146908_();
        m.getPersistentData().m_128359_(CAMP_TAG, camp.id);
        m.setup(0L, WanderingMerchant.CAMP, at, null);
        // The UUID is recorded before the merchant is added, because join cancels any camping
        // merchant whose UUID does not match camp.bertle.
        camp.bertle = m.m_20148_();
        data(w.m_7654_()).m_77762_();
        w.m_7967_(m);
        w.m_8767_(ParticleTypes.f_123796_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(), 16, 0.5, 0.8, 0.5, 0.03);
    }

    /**
     * First tick time each camp was seen ticking; it gives a 100-tick wait before Bertle is
     * checked, and is forgotten when the camp stops ticking.
     */
    private static final Map<String, Long> READY = new HashMap<>();

    /** Bertle belongs at his camp whenever it is loaded: bring back a Bertle
     *  that wandered off and replace him if he is gone. */
    private static void keepCamps(MinecraftServer server) {
        BertleQuestData data = data(server);
        for (BertleQuestData.Camp camp : data.camps()) {
            ServerLevel w = server.m_129880_(camp.pos.m_122640_());
            BlockPos at = camp.pos.m_122646_();
            // A camp that is not ticking loses its entry, so the wait starts over the next time it
            // loads.
            if (w == null || !w.m_143340_(at)) { READY.remove(camp.id); continue; }
            long now = w.m_46467_();
            // For example, a camp that starts ticking at time 5000 is first looked after at 5100.
            if (now - READY.computeIfAbsent(camp.id, k -> now) < 100) continue;
            // Only with a player nearby.
            if (w.m_45924_(at.m_123341_(), at.m_123342_(), at.m_123343_(), 64, false) == null) continue;
            net.minecraft.world.entity.Entity bertle = camp.bertle == null ? null : w.m_8791_(camp.bertle);
            // A missing or dead Bertle is replaced; the new UUID overwrites camp.bertle, so join
            // turns away the old Bertle if it is ever loaded again.
            if (!(bertle instanceof WanderingMerchant) || !bertle.m_6084_())
                spawnBertle(w, camp);
            else if (bertle.m_20275_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5) > 144.0)
                bertle.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        }
    }

    /**
     * Runs whenever an entity joins a server level, which includes entities loaded back from
     * chunks.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel w)) return;
        if (e.getEntity() instanceof WanderingMerchant m
                && m.mode() == WanderingMerchant.CAMP) {
            // Only the Bertle recorded for his camp may join.
            BertleQuestData.Camp camp = data(w.m_7654_()).camp(m.campId());
            // Cancels any camping merchant that is not the one recorded for his camp, including
            // one whose camp no longer exists.
            if (camp == null || !m.m_20148_().equals(camp.bertle)) e.setCanceled(true);
        } else if (e.getEntity().getPersistentData().m_128471_(TOP_UP))
            TOP_UPS.computeIfAbsent(w.m_46472_(), k -> new HashSet<>()).add(e.getEntity().m_20148_());
    }

    /** True when pos is near a camp for this dungeon or inside one of its structures. */
    static boolean atDungeon(ServerLevel w, BlockPos pos, BertleDungeons.Dungeon d, BertleQuestData data) {
        // A position counts when it lies in the box of a camp for this dungeon, grown by 24
        // blocks, in the same dimension.
        for (BertleQuestData.Camp camp : data.camps()) {
            if (camp.dungeon.equals(d.key()) && camp.pos.m_122640_().equals(w.m_46472_())
                    && camp.box.m_191961_(24).m_71051_(pos)) return true;
        }
        var registry = w.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        ResourceLocation id = d.structure();
        // Otherwise a position inside a start of this dungeon's structure also counts, even where
        // no camp exists.
        return !VillageStructureLookup.availableStarts(w, pos,
                s -> id.equals(registry.m_7981_(s))).isEmpty();
    }

    /** A dungeon's monster dying at that dungeon counts for every player
     *  within range who is on its hunt. */
    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        LivingEntity victim = e.getEntity();
        // Cancelled deaths, client levels and dead players are ignored.
        if (e.isCanceled() || !(victim.m_9236_() instanceof ServerLevel w) || victim instanceof Player) return;
        // Forget a topped-up monster however it died.
        var set = TOP_UPS.get(w.m_46472_());
        if (set != null) set.remove(victim.m_20148_());
        BertleQuestData data = data(w.m_7654_());
        // Before anyone accepted the quest no kill is counted.
        if (!data.started) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        if (type == null) return;
        for (BertleDungeons.Dungeon d : BertleDungeons.ALL) {
            // A weight of zero or less means the entity type does not belong to this dungeon's
            // hunt.
            int weight = d.weight(type);
            if (weight <= 0 || !atDungeon(w, victim.m_20183_(), d, data)) continue;
            for (ServerPlayer p : w.m_6907_()) {
                // Only players within 96 blocks of the victim (compared squared) get the credit,
                // and every such player on the hunt gets the same points.
                if (p.m_5833_() || p.m_20280_(victim) > 96.0 * 96.0) continue;
                var q = data.questIfPresent(p.m_20148_());
                if (q == null || !q.accepted) continue;
                BertleQuestData.Sub s = q.subs.get(d.key());
                if (s == null || s.stage != BertleQuestData.ACTIVE || s.kills >= d.needed()) continue;
                // Points are capped at the target. For example, 28 of 30 with a kill worth 5
                // becomes 30, not 33.
                s.kills = Math.min(d.needed(), s.kills + weight);
                data.m_77762_();
                if (s.kills >= d.needed()) {
                    p.m_213846_(Component.m_237113_("Bertle's hunt at the " + d.name()
                            + " is done! Report back to Bertle.").m_130940_(ChatFormatting.GOLD));
                    p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7f, 1.4f);
                } else p.m_5661_(Component.m_237113_("Bertle's hunt \u00b7 " + d.name()
                        + ": " + s.kills + "/" + d.needed()).m_130940_(ChatFormatting.GOLD), true);
            }
            // After the first dungeon that matches the kill, the loop stops, so one kill counts
            // toward at most one dungeon.
            break;
        }
    }

    // --- Camp top-up ---------------------------------------------------------

    /** Living top-up monsters per dimension. */
    private static final Map<net.minecraft.resources.ResourceKey<Level>, Set<java.util.UUID>> TOP_UPS = new HashMap<>();
    /**
     * Monsters are topped up when fewer than this many matching ones are alive near the player.
     */
    static final int TOP_UP_BELOW = 3;

    /** Keeps a few of the dungeon's monsters around players on a hunt, and
     *  removes top-ups that no player is near any more. */
    static void topUp(MinecraftServer server) {
        BertleQuestData data = data(server);
        // Nothing runs before anyone accepted the quest.
        if (!data.started) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Spectators, creative players and dead players get no top-ups.
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            var q = data.questIfPresent(p.m_20148_());
            if (q == null || !q.accepted || q.done) continue;
            ServerLevel w = p.m_284548_();
            for (BertleQuestData.Camp camp : data.camps()) {
                // The player must stand in the camp's dungeon box grown by 16 blocks, in the same
                // dimension.
                if (!camp.pos.m_122640_().equals(w.m_46472_())
                        || !camp.box.m_191961_(16).m_71051_(p.m_20183_())) continue;
                BertleDungeons.Dungeon d = BertleDungeons.get(camp.dungeon);
                if (d == null) continue;
                var s = q.subs.get(d.key());
                // Only an ACTIVE hunt that is not finished yet is topped up.
                if (s == null || s.stage != BertleQuestData.ACTIVE || s.kills >= d.needed()) continue;
                // Counts living mobs of this dungeon's types within 40 blocks of the player's
                // bounding box.
                int near = w.m_6443_(Mob.class, p.m_20191_().m_82400_(40),
                        m -> m.m_6084_() && d.weight(ForgeRegistries.ENTITY_TYPES.getKey(
                                m.m_6095_())) > 0).size();
                if (near < TOP_UP_BELOW) {
                    // Spawns one or two monsters per pass.
                    int count = 1 + w.f_46441_.m_188503_(2);
                    for (int i = 0; i < count; i++) spawnTopUp(w, d, p, camp);
                }
                break; // one hunting camp per player
            }
        }
        // Drop top-ups that are gone, and discard those with no player within 96 blocks.
        for (var entry : TOP_UPS.entrySet()) {
            ServerLevel w = server.m_129880_(entry.getKey());
            if (w == null) continue;
            var it = entry.getValue().iterator();
            while (it.hasNext()) {
                net.minecraft.world.entity.Entity mob = w.m_8791_(it.next());
                if (mob == null) { it.remove(); continue; }
                if (w.m_45930_(mob, 96.0) == null) { mob.m_146870_(); it.remove(); }
            }
        }
    }

    private static Mob pick(ServerLevel w, BertleDungeons.Dungeon d) {
        // Only monster ids present in the entity registry are used.
        List<BertleDungeons.Mob> known = d.mobs().stream()
                .filter(m -> ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(m.id()))).toList();
        if (known.isEmpty()) return null;
        List<BertleDungeons.Mob> light = known.stream().filter(m -> m.weight() <= 2).toList();
        // When light monsters (weight 2 or less) exist, they are picked 7 times in 10; otherwise
        // any known monster is picked.
        List<BertleDungeons.Mob> pool = !light.isEmpty() && w.f_46441_.m_188503_(10) >= 3 ? light : known;
        BertleDungeons.Mob choice = pool.get(w.f_46441_.m_188503_(pool.size()));
        net.minecraft.world.entity.Entity e = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(choice.id())).m_20615_(w);
        // Null when the created entity is not a Mob, so spawnTopUp skips this pass.
        return e instanceof Mob m ? m : null;
    }

    /** Spawns one of the dungeon's monsters 14 to 28 blocks from the player,
     *  away from the camp: on open ground, or in water for water dungeons. */
    private static void spawnTopUp(ServerLevel w, BertleDungeons.Dungeon d, ServerPlayer p, BertleQuestData.Camp camp) {
        // A single monster is created and reused across all 16 tries, moving it each time.
        Mob mob = pick(w, d);
        if (mob == null) return;
        for (int tries = 0; tries < 16; tries++) {
            // A random angle and a radius from 14 to 28 blocks around the player.
            double a = w.f_46441_.m_188500_() * Math.PI * 2, r = 14 + w.f_46441_.m_188500_() * 14;
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * r);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * r);
            // Skips unloaded chunks and spots within 10 blocks of the camp (compared squared,
            // 100), so monsters do not appear inside it.
            if (!w.m_7232_(x >> 4, z >> 4)
                    || camp.pos.m_122646_().m_123331_(new BlockPos(x, camp.pos.m_122646_().m_123342_(), z)) < 100) continue;
            BlockPos at = null;
            // Scans from 6 above to 10 below the player's height; the first fitting cell is used.
            for (int dy = 6; dy >= -10 && at == null; dy--) {
                BlockPos c = new BlockPos(x, p.m_146904_() + dy, z);
                if (!(open(w, c) || d.water() && w.m_6425_(c).m_205070_(FluidTags.f_13131_))) continue;
                // A cell fits when it is open with sturdy ground below and an open cell above, or,
                // for water dungeons, when it and the cell above both hold water.
                if (w.m_8055_(c.m_7495_()).m_60783_(w, c.m_7495_(), Direction.UP) && open(w, c.m_7494_())
                        || d.water() && w.m_6425_(c).m_205070_(FluidTags.f_13131_)
                                && w.m_6425_(c.m_7494_()).m_205070_(FluidTags.f_13131_)) { at = c; break; }
            }
            if (at == null) continue;
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, w.f_46441_.m_188501_() * 360f, 0);
            // When this level check rejects the mob at its new position, the next try is used.
            if (!w.m_45786_(mob)) continue;
            mob.m_6518_(w, w.m_6436_(at), MobSpawnType.EVENT, null, null);
            // The flag is set before the monster is added, so join also registers it; the set
            // holds each UUID only once.
            mob.getPersistentData().m_128379_(TOP_UP, true);
            if (w.m_7967_(mob)) {
                TOP_UPS.computeIfAbsent(w.m_46472_(), k -> new HashSet<>()).add(mob.m_20148_());
                w.m_8767_(ParticleTypes.f_123755_, mob.m_20185_(), mob.m_20186_() + 0.6,
                        mob.m_20189_(), 10, 0.4, 0.4, 0.4, 0.01);
            }
            // After the first placed spot the method returns, even when adding the mob failed.
            return;
        }
    }

    // --- Bertle's Beetle -----------------------------------------------------

    /** While the beetle is anywhere in the inventory it grants luck and an
     *  extra looting level. */
    public static boolean carrying(Player p) {
        // True when the inventory holds the beetle item anywhere.
        return p.m_150109_().m_18949_(java.util.Set.of(TojiContent.BERTLE_BEETLE.get()));
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent e) {
        // Only the end phase on the server applies the bonus.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // The check runs once every 20 of the player's ticks.
        if (p.f_19797_ % 20 != 0) return;
        AttributeInstance luck = p.m_21051_(Attributes.f_22286_);
        if (luck == null) return;
        boolean carry = carrying(p);
        // LUCK_ADD alone marks the bonus, as both modifiers are always added and removed together.
        boolean has = luck.m_22111_(LUCK_ADD) != null;
        if (carry && !has) {
            // For example, a base luck of 0 becomes (0 + 2) × 1.5 = 3 while the beetle is carried.
            luck.m_22118_(new AttributeModifier(LUCK_ADD, "Bertle Beetle", 2, AttributeModifier.Operation.ADDITION));
            luck.m_22118_(new AttributeModifier(LUCK_MUL, "Bertle Beetle", 0.5,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!carry && has) {
            luck.m_22120_(LUCK_ADD); luck.m_22120_(LUCK_MUL);
        }
    }

    @SubscribeEvent
    public static void looting(LootingLevelEvent e) {
        // Adds one looting level when the killing entity is a player carrying the beetle.
        if (e.getDamageSource() != null && e.getDamageSource().m_7639_() instanceof Player p
                && carrying(p)) e.setLootingLevel(e.getLootingLevel() + 1);
    }

    // --- Ticking and the quest log ---------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Work is done once per tick, in the end phase.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        // Searches advance on every tick so each finishes as soon as it can.
        tickLocates(server);
        int t = server.m_129921_();
        // The offsets 37, 71 and 113 keep discovery, camp upkeep and top-ups from running on the
        // same tick.
        if (t % 100 == 37) discover(server);
        if (t % 100 == 71) keepCamps(server);
        if (t % TOP_UP_EVERY == 113) topUp(server);
    }

    /**
     * A map target and the label the quest log shows for it.
     */
    private record Target(GlobalPos pos, String label) {}
    /** The nearest camp or located dungeon in the player's dimension whose
     *  hunt is not cleared yet, or null. */
    private static Target target(ServerPlayer p, BertleQuestData.Quest q) {
        Target best = null; double distance = Double.MAX_VALUE;
        var dim = p.m_9236_().m_46472_();
        // Camps in the player's dimension whose hunt is not reported are checked first.
        for (BertleQuestData.Camp camp : data(p.f_8924_).camps()) {
            BertleDungeons.Dungeon d = BertleDungeons.get(camp.dungeon);
            if (d == null || q.stage(d.key()) == BertleQuestData.DONE || !camp.pos.m_122640_().equals(dim)) continue;
            double dd = camp.pos.m_122646_().m_123331_(p.m_20183_());
            // Compares squared distances. Located dungeons are checked after camps and must be
            // strictly nearer, so a camp wins a tie.
            if (dd < distance) { distance = dd; best = new Target(camp.pos, "Bertle's camp \u00b7 " + d.name()); }
        }
        for (var entry : q.located.entrySet()) {
            BertleDungeons.Dungeon d = BertleDungeons.get(entry.getKey());
            if (d == null || q.stage(d.key()) == BertleQuestData.DONE || !entry.getValue().m_122640_().equals(dim)) continue;
            double dd = entry.getValue().m_122646_().m_123331_(p.m_20183_());
            if (dd < distance) { distance = dd; best = new Target(entry.getValue(), d.name()); }
        }
        return best;
    }

    /** The quest log entry: a done row once complete, else the active row. */
    public static void log(ServerPlayer p, ListTag active, ListTag done) {
        BertleQuestData.Quest q = data(p.f_8924_).questIfPresent(p.m_20148_());
        // Players who have not accepted get no entry at all.
        if (q == null || !q.accepted) return;
        // A finished quest becomes a plain done row, without steps or target.
        if (q.done) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Title", "Bertle's Expedition");
            row.m_128359_("Item", "tojisurvival:bertle_beetle");
            row.m_128359_("Detail", "Completed \u00b7 all eight dungeons in Bertle's notebook");
            row.m_128359_("Category", "personal");
            done.add(row);
            return;
        }
        int cleared = q.cleared();
        QuestBoard.Row row = new QuestBoard.Row("bertle", "Bertle's Expedition", "personal", "active")
                .pin("bertle")
                .item("tojisurvival:bertle_beetle")
                .icon("tojisurvival:bertle_beetle")
                .progress(cleared, BertleDungeons.ALL.size())
                .story("On his travels Bertle passed eight terrible dungeons. He wants every one in his notebook, "
                        + "but the monsters keep chasing him off.")
                .how("Bertle camps by every big dungeon you come near: look for his smoke signal. Talk to him "
                        + "there for a hunt; kills near you count for everyone on that hunt. Report back for "
                        + "the boss's resummon item and new wares in his shop.");
        for (BertleDungeons.Dungeon d : BertleDungeons.ALL) {
            int s = q.stage(d.key());
            BertleQuestData.Sub sub = q.subs.get(d.key());
            // Each step shows the bare name when done, the clamped points while hunting, and where
            // to look otherwise.
            row.step(d.name() + (s == BertleQuestData.DONE ? "" : s == BertleQuestData.ACTIVE
                    ? " \u00b7 " + Math.min(sub.kills, d.needed()) + "/" + d.needed() + " points"
                    : " \u00b7 " + d.where()), s == BertleQuestData.DONE);
        }
        row.reward(Items.f_42791_, 1)
                .reward(TojiContent.BERTLE_BEETLE.get(), 1)
                .ready(ready(q));
        Target target = target(p, q);
        // With a target, the row points at it and the summary gives its x and z; otherwise the
        // summary counts cleared dungeons.
        if (target != null)
            row.target(target.pos.m_122640_().m_135782_().toString(), target.pos.m_122646_(),
                        target.label, false)
                   .summary(target.label + " \u00b7 " + target.pos.m_122646_().m_123341_()
                            + ", " + target.pos.m_122646_().m_123343_());
        else row.summary(cleared + " of " + BertleDungeons.ALL.size() + " dungeons");
        active.add(row.build());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Running searches are cancelled before the in-memory maps are dropped, so none carry over
        // to the next server start.
        LOCATES.values().forEach(l -> { if (l.search != null) l.search.cancel(); });
        LOCATES.clear(); ATTEMPTS.clear(); READY.clear(); TOP_UPS.clear();
    }

    /**
     * No instances: every member is static.
     */
    private BertleQuest() {}
}
