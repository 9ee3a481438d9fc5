/*
 * Builds the guild desk's quest board and handles the desk's button presses. Each quest source
 * (repair tasks, procedural and legendary quests, legacy jobs, raid defense, the shrine relic)
 * adds CompoundTag rows to one shared list, mostly through the Row builder, and rows() sorts that
 * list by status. deskView packs the rows, the page text and the button options into one tag,
 * which openDesk sends to the player in a GuildMenuPacket. action() maps a pressed button's
 * integer code to a delivery, a page change or a quest call, and usually reopens the desk with a
 * notice line. log() reuses the same rows to fill a quest log's active and done lists.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.faces.FaceExpressions;
import nl.dorranor.toji.network.GuildMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.shrine.ShrineQuest;
import nl.dorranor.toji.village.MeidenlifeAngel;
import nl.dorranor.toji.village.MeidenlifeQuest;
import nl.dorranor.toji.village.PandaQuest;
import nl.dorranor.toji.village.SorcererDialogue;
import nl.dorranor.toji.village.VillageRepairs;

/**
 * Stateless helper: every method is static and the private constructor blocks instances, so all
 * state lives in GuildData.Town and the player objects passed in.
 */
public final class QuestBoard {
    /**
     * Button action codes shared by the packet and action(). Some stand for ranges: REPAIR covers
     * 600 to 602 (one per repair task), INTRO covers 640 to 643 for the intro pages and the final
     * accept, and REBUILD covers 7400 to 7599, one per listed building.
     */
    public static final int REPAIR = 600;
    public static final int DELIVER_ALL = 610;
    public static final int RELIC_WAYPOINT = 29000;
    public static final int LEGACY_INN = 620;
    public static final int INTRO = 640;
    public static final int REPAIRS = 660;
    public static final int INVITE = 661;
    public static final int REBUILD = 7400;
    public static final int TALK = 1;

    /**
     * Fluent builder for one quest-board row. Each setter writes into the same tag and returns
     * this so calls can be chained, and build() must run last to attach the steps, the rewards and
     * the default Detail line.
     */
    public static final class Row {
        /**
         * Steps and rewards are collected in separate lists and are only put into the tag by
         * build(), so a tag read through n() before build() has neither list.
         */
        private final CompoundTag tag = new CompoundTag();
        private final ListTag steps = new ListTag();
        private final ListTag rewards = new ListTag();

        /**
         * Status drives sorting and the buttons shown; the values used here are "offer", "active",
         * "ready" and "locked".
         */
        public Row(String key, String title, String category, String status) {
            tag.m_128359_("Key", key);
            tag.m_128359_("Title", title);
            tag.m_128359_("Category", category);
            tag.m_128359_("Status", status);
        }

        /**
         * Gives direct access to the live tag, for keys that have no setter, such as the desk's
         * "AcceptLabel".
         */
        public CompoundTag n() {
            return tag;
        }

        public Row pin(String id) {
            tag.m_128359_("PinId", id);
            return this;
        }

        public Row item(Item item) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key != null) tag.m_128359_("Item", key.toString());
            return this;
        }

        public Row item(String id) {
            tag.m_128359_("Item", id);
            return this;
        }

        public Row mob(String id) {
            tag.m_128359_("Mob", id);
            return this;
        }

        public Row icon(String id) {
            tag.m_128359_("RewardIcon", id);
            return this;
        }

        /**
         * Negative counts are clamped to 0. A Needed of 0 also suppresses the "count / needed"
         * part of the default Detail.
         */
        public Row progress(int count, int needed) {
            tag.m_128405_("Count", Math.max(0, count));
            tag.m_128405_("Needed", Math.max(0, needed));
            return this;
        }

        public Row summary(String text) {
            tag.m_128359_("Summary", text);
            return this;
        }

        public Row story(String text) {
            tag.m_128359_("Story", text);
            return this;
        }

        public Row how(String text) {
            tag.m_128359_("How", text);
            return this;
        }

        public Row step(String text, boolean done) {
            CompoundTag s = new CompoundTag();
            s.m_128359_("Text", text);
            s.m_128379_("Done", done);
            steps.add(s);
            return this;
        }

        public Row target(String dimension, BlockPos at, String label, boolean exactHeight) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Dim", dimension);
            t.m_128405_("X", at.m_123341_());
            t.m_128405_("Y", at.m_123342_());
            t.m_128405_("Z", at.m_123343_());
            t.m_128359_("Label", label);
            t.m_128379_("ExactY", exactHeight);
            tag.m_128365_("Target", t);
            return this;
        }

        public Row xp(int xp) {
            tag.m_128405_("XP", xp);
            return this;
        }

        /**
         * Skips the reward silently when the item has no registry key or the count is zero or
         * negative, so callers can pass computed counts without checking them.
         */
        public Row reward(Item item, int count) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key == null || count <= 0) return this;
            CompoundTag r = new CompoundTag();
            r.m_128359_("Item", key.toString());
            r.m_128405_("Count", count);
            rewards.add(r);
            return this;
        }

        /**
         * Empty stacks add nothing. Unlike the Item overload, this one also stores the whole
         * stack's saved tag under "Stack", so enchantments or other stack data reach the client.
         */
        public Row reward(ItemStack stack) {
            if (stack.m_41619_()) return this;
            CompoundTag r = new CompoundTag();
            r.m_128359_("Item", ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
            r.m_128405_("Count", stack.m_41613_());
            r.m_128365_("Stack", stack.m_41739_(new CompoundTag()));
            rewards.add(r);
            return this;
        }

        public Row featured() {
            tag.m_128379_("Featured", true);
            return this;
        }

        public Row shared() {
            tag.m_128379_("Shared", true);
            return this;
        }

        public Row level(int level) {
            tag.m_128405_("MinLevel", level);
            return this;
        }

        public Row accept(int action) {
            tag.m_128405_("Accept", action);
            return this;
        }

        public Row deliver(int action) {
            tag.m_128405_("Deliver", action);
            return this;
        }

        public Row abandon(int action) {
            tag.m_128405_("Abandon", action);
            return this;
        }

        public Row waypoint(int action) {
            tag.m_128405_("Waypoint", action);
            return this;
        }

        /**
         * Promotes only an "active" status to "ready"; an "offer" or "locked" row keeps its
         * status. The call therefore has to come after the constructor has set the status that
         * should be promoted.
         */
        public Row ready(boolean ready) {
            tag.m_128379_("Ready", ready);
            if (ready && tag.m_128461_("Status").equals("active")) tag.m_128359_("Status", "ready");
            return this;
        }

        public Row detail(String text) {
            tag.m_128359_("Detail", text);
            return this;
        }

        public String status() {
            return tag.m_128461_("Status");
        }

        /**
         * Safe to call on a finished row: the lists are written again and an existing Detail is
         * left alone.
         */
        public CompoundTag build() {
            tag.m_128365_("Steps", steps.m_6426_());
            tag.m_128365_("Rewards", rewards.m_6426_());
            // With no explicit Detail, joins progress, summary and XP with " · ", dropping empty
            // parts. Count 3, Needed 10, Summary "Bring 10 Iron" and XP 0 give "3 / 10 · Bring 10
            // Iron"; with no Needed and no XP the Detail is the summary alone.
            if (!tag.m_128441_("Detail")) {
                int needed = tag.m_128451_("Needed");
                String progress = needed > 0 ? tag.m_128451_("Count") + " / " + needed : "";
                String xp = tag.m_128451_("XP") > 0 ? tag.m_128451_("XP") + " town XP" : "";
                tag.m_128359_("Detail", String.join(" · ", java.util.List.of(progress, tag.m_128461_("Summary"), xp)
                    .stream().filter(s -> !s.isEmpty()).toList()));
            }
            return tag;
        }
    }

    static String name(Item item) {
        return item.m_41466_().getString();
    }

    static String coordinates(BlockPos at) {
        return at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_();
    }

    /**
     * Straight-line distance: the square root of the squared block distance, truncated. A block 3
     * east and 4 north of the player gives "5 blocks away".
     */
    static String distance(ServerPlayer p, BlockPos at) {
        return (int) Math.sqrt(p.m_20183_().m_123331_(at)) + " blocks away";
    }

    /**
     * Collects every row for one player and town. With offers false, the raid and relic sources
     * skip rows the player has not yet taken on. Repair rows always come first; the other sources
     * run only once the guild is open.
     */
    public static List<CompoundTag> rows(ServerPlayer p, GuildData.Town t, boolean offers) {
        ArrayList<CompoundTag> rows = new ArrayList<>();
        GuildRepair.rows(p, t, rows);
        if (t.guildOpen()) {
            ProceduralQuests.rows(p, t, rows, offers);
            LegendaryQuests.rows(p, t, rows, offers);
            legacyJobs(p, t, rows);
            raid(p, t, rows, offers);
            relic(p, t, rows, offers);
        }
        // List.sort is stable, so rows with the same rank keep their source order: repairs,
        // procedural, legendary, legacy jobs, raid, relic.
        rows.sort(Comparator.comparingInt(QuestBoard::order));
        return rows;
    }

    // Sort key: ready, active, featured offers, offers, other, locked.
    private static int order(CompoundTag row) {
        return switch (row.m_128461_("Status")) {
            case "ready" -> 0;
            case "active" -> 1;
            case "offer" -> row.m_128471_("Featured") ? 2 : 3;
            case "locked" -> 5;
            default -> 4;
        };
    }

    /**
     * Lists only jobs the player has accepted. Each job's index in GuildService.JOBS becomes its
     * deliver code 100 + i, which deliverAll and the packet handler must read against the same
     * list order.
     */
    private static void legacyJobs(ServerPlayer p, GuildData.Town t, List<CompoundTag> rows) {
        GuildData.ResidentPlayer state = t.player(p.m_20148_());
        for (int i = 0; i < GuildService.JOBS.size(); i++) {
            GuildService.Job job = GuildService.JOBS.get(i);
            GuildData.Quest q = state.quest(job.id());
            if (!q.active) continue;
            // Supply jobs count what is in the inventory right now, capped at the amount needed,
            // while hunt jobs use the stored kill count. Holding 20 of a 16-item supply shows 16 /
            // 16 and counts as ready.
            int count = job.supply() != null ? Math.min(job.needed(), GuildService.count(p, job.supply())) : q.count;
            boolean ready = count >= job.needed();
            // The row is built as "active" and ready() turns it into "ready" when the count is
            // reached. A hunt summary uses the job id as the mob name, e.g. "Defeat 10 zombies".
            Row row = new Row("job:" + job.id(), job.title(), job.supply() != null ? "supply" : "hunt", "active")
                    .pin("job:" + job.id())
                    .progress(count, job.needed())
                    .xp(job.xp())
                    .reward(job.reward(), job.rewardCount())
                    .deliver(100 + i)
                    .ready(ready)
                    .summary(job.supply() != null ? "Bring " + job.needed() + " " + name(job.supply()) : "Defeat " + job.needed() + " " + job.id() + "s");
            // Supply jobs show the item icon, hunt jobs the mob with the minecraft namespace. Only
            // the first step ever shows as done, because the hand-in step is finished at delivery.
            if (job.supply() != null) {
                row.item(job.supply())
                        .step("Collect " + job.needed() + " " + name(job.supply()) + " (" + count + "/" + job.needed() + ")", ready)
                        .step("Hand them in at the guild desk", false)
                        .how("Items stay in your inventory until you deliver them here.");
            } else {
                row.mob("minecraft:" + job.id())
                        .step("Defeat " + job.needed() + " " + job.id() + "s (" + count + "/" + job.needed() + ")", ready)
                        .step("Report back at the guild desk", false)
                        .how("Hostile mobs spawn in darkness and at night.");
            }
            rows.add(row.build());
        }
    }

    /**
     * The raid row appears when a raid is scheduled or awaiting reward, or, when offers are
     * wanted, as an offer or a locked teaser.
     */
    private static void raid(ServerPlayer p, GuildData.Town t, List<CompoundTag> rows, boolean offers) {
        GuildData.ResidentPlayer state = t.player(p.m_20148_());
        // raidResolved marks a won raid whose reward has not been claimed; kills and totals are
        // then taken from the pending values instead of the town's live counters.
        boolean active = state.raidCycle > 0 || state.raidResolved;
        if (!active && !offers) return;
        boolean unlocked = active || PersonalQuests.raidUnlocked(p, t);
        int kills = state.raidResolved ? state.pendingRaidKills : t.raidKills.getOrDefault(p.m_20148_(), 0);
        int total = state.raidResolved ? state.pendingRaidTotal : t.raidEnemies.size();
        // Needs 15% of all raiders, rounded up, and at least 1. 30 raiders give ceil(4.5) = 5; no
        // raiders give 1.
        int needed = Math.max(1, (int) Math.ceil(total * 0.15));
        // The status is chosen in order: resolved is "ready", a scheduled raid is "active", an
        // unlocked one is "offer", and anything else is "locked".
        Row row = new Row("raid", "Raid defense", "raid", state.raidResolved ? "ready" : active ? "active" : unlocked ? "offer" : "locked")
                .mob("minecraft:pillager")
                .xp(150)
                .reward(Items.f_42416_, 12)
                .reward(Items.f_42417_, 4)
                .reward(Items.f_42403_, 6)
                .summary(GuildService.raidStatus(t, state))
                .story("The pillager warband has not forgiven the town for the curse users you defeated, their allies. Their scouts circle the walls again. Schedule a defense and we will be ready for them.")
                .how("The raid begins one world day after you schedule it; resting at the guild skips ahead. The guild bell rings half a minute before the warband arrives. The last wave follows the Arch Curse User: bring him down and the wave scatters. Win and defeat at least 15% of all raiders. Over 60% pays double.")
                .step("Schedule the defense", active)
                .step("Win the raid and defeat at least 15% of the raiders" + (total > 0 ? " (" + kills + "/" + needed + ")" : ""), state.raidResolved)
                .step("Collect your reward at the guild desk", false);
        // Accepting and delivering both use code 200. The compass target is the town center in the
        // player's current dimension.
        if (active) {
            row.pin("raid").progress(kills, needed).ready(state.raidResolved).deliver(200);
            row.target(p.m_9236_().m_46472_().m_135782_().toString(), t.center, "Town plaza", true);
        } else if (unlocked) {
            row.accept(200);
        } else {
            // Replaces the raidStatus summary, so a locked raid shows only how to unlock it.
            row.summary("Unlocks after Ayame's requests at the inn");
        }
        rows.add(row.build());
    }

    /**
     * Returns early once the relic is completed, and also when it is not accepted and offers are
     * not wanted. The town level gate is 3.
     */
    private static void relic(ServerPlayer p, GuildData.Town t, List<CompoundTag> rows, boolean offers) {
        CompoundTag relic = ShrineQuest.status(p);
        boolean accepted = relic.m_128471_("Accepted");
        int level = GuildData.level(t.player(p.m_20148_()).xp);
        if (relic.m_128471_("Completed") || !accepted && !offers) return;
        Row row = new Row("shrine", "A Cursed Relic", "relic", accepted ? "active" : level >= 3 ? "offer" : "locked")
                .icon("tojisurvival:sukuna_finger")
                .level(3)
                .reward(TojiContent.SUKUNA_FINGER.get(), 1)
                .story("Strange events spread from cursed shrines: dark arenas with a torii gate and a pagoda over the altar. Walk into one to begin its Shrine Trial.")
                .how("The guild searches up to 50,000 blocks for the nearest shrine; any cursed shrine counts. Bring armour and food: three waves of curses guard the altar, and the last one brings a cursed ravager. Remaining curses glow after two quiet minutes.");
        // The altar position is stored as a packed long, and its presence is what marks the shrine
        // as located.
        boolean known = relic.m_128441_("Altar");
        int waves = relic.m_128451_("Waves");
        row.step("Let the guild locate a shrine", known)
                .step(known ? "Travel to the shrine at " + coordinates(BlockPos.m_122022_(relic.m_128454_("Altar"))) : "Travel to the shrine", waves > 0)
                .step("Walk into the arena and survive the Shrine Trial's three curse waves (" + waves + "/3)", false)
                .step("Take the finger the shrine releases", false);
        // An accepted relic with a known altar gets a compass target and a waypoint button, and
        // its summary becomes the coordinates. Without an altar, code 202 is offered again so the
        // search can restart.
        if (accepted) {
            row.pin("shrine").progress(waves, 3);
            if (known) {
                BlockPos at = BlockPos.m_122022_(relic.m_128454_("Altar"));
                row.target(relic.m_128461_("Dimension"), at, "Shrine Trial", true)
                        .waypoint(RELIC_WAYPOINT)
                        .summary(coordinates(at));
            } else {
                row.accept(202).summary("Location pending · ask again to resume the search");
            }
        } else if (level >= 3) {
            row.accept(202).summary("Reward: a Sukuna finger");
        } else {
            row.summary("Unlocks at town level 3");
        }
        rows.add(row.build());
    }

    /**
     * Fills a quest log: active takes every current row except offers and locked ones, and done
     * takes history entries, one per finished legacy job or raid, showing how many times it was
     * completed.
     */
    public static void log(ServerPlayer p, GuildData.Town t, ListTag active, ListTag done) {
        // offers is false here, so an unaccepted raid or relic never builds a row in the first
        // place.
        for (CompoundTag row : rows(p, t, false)) {
            if (!row.m_128461_("Status").equals("offer") && !row.m_128461_("Status").equals("locked")) active.add(row);
        }
        ProceduralQuests.history(p, t, done);
        LegendaryQuests.history(p, t, done);
        GuildData.ResidentPlayer state = t.player(p.m_20148_());
        for (GuildService.Job job : GuildService.JOBS) {
            GuildData.Quest q = state.quest(job.id());
            if (q.completed > 0) {
                CompoundTag row = new CompoundTag();
                if (job.supply() != null) row.m_128359_("Item", ForgeRegistries.ITEMS.getKey(job.supply()).toString());
                else row.m_128359_("Mob", "minecraft:" + job.id());
                row.m_128359_("Title", job.title());
                row.m_128359_("Detail", "Completed " + q.completed + " time(s)");
                done.add(row);
            }
        }
        if (state.quest("raid").completed > 0) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Title", "Raid defense");
            row.m_128359_("Mob", "minecraft:pillager");
            row.m_128359_("Detail", "Completed " + state.quest("raid").completed + " time(s)");
            done.add(row);
        }
        PersonalQuests.log(p, t, active, done);
        PandaQuest.log(p, active, done);
        BertleQuest.log(p, active, done);
        MeidenlifeQuest.log(p, active, done);
        // The shared rebuild counts as done for every player once the new guild is repaired, and
        // credits how many items this player gave.
        if (t.newGuild() && t.guildRepaired) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Title", "Rebuild the Adventurers Guild");
            row.m_128359_("Item", "minecraft:oak_log");
            row.m_128359_("Detail", "Completed together with the town · " + t.guildHelpers.getOrDefault(p.m_20148_(), 0) + " items from you");
            done.add(row);
        }
    }

    private static void option(ListTag options, String label, int action, boolean enabled, String icon) {
        CompoundTag o = new CompoundTag();
        o.m_128359_("Label", label);
        o.m_128405_("Action", action);
        o.m_128379_("Enabled", enabled);
        if (icon != null) o.m_128359_("Icon", icon);
        options.add(o);
    }

    public static void openDesk(GuildClerk npc, ServerPlayer p, GuildData.Town t, int page, String notice) {
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new GuildMenuPacket(npc.m_20148_(), deskView(npc, p, t, page, notice)));
    }

    /**
     * Builds the full desk screen tag. Rows are always gathered with offers enabled, and page
     * selects the text and buttons: 0 and unknown pages show the main menu.
     */
    static CompoundTag deskView(GuildClerk npc, ServerPlayer p, GuildData.Town t, int page, String notice) {
        GuildData.ResidentPlayer state = t.player(p.m_20148_());
        int level = GuildData.level(state.xp);
        CompoundTag view = new CompoundTag();
        view.m_128379_("Desk", true);
        view.m_128359_("Town", t.name());
        view.m_128356_("TownId", t.id());
        view.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        view.m_128405_("Level", level);
        view.m_128405_("XP", state.xp);
        // LEVEL_XP is indexed by level, giving the XP bar's lower and upper bounds. At level 5
        // NextXP is 0, so index 6 is never read.
        view.m_128405_("PrevXP", GuildData.LEVEL_XP[level]);
        view.m_128405_("NextXP", level >= 5 ? 0 : GuildData.LEVEL_XP[level + 1]);
        view.m_128405_("Npc", npc.m_19879_());
        view.m_128379_("GuildOpen", t.guildOpen());
        view.m_128359_("Speaker", "Guild Receptionist");
        // A first visit to a closed guild goes to the intro unless a notice is to be shown, so a
        // notice is never swallowed by the intro.
        if (page == 0 && !t.guildOpen() && !state.guildIntro && notice.isEmpty()) page = INTRO;
        ListTag options = new ListTag();
        String text = notice;
        boolean deliverable = false;
        List<CompoundTag> rows = rows(p, t, true);
        // Deliver everything is enabled when any row is ready, or when a shared row reports
        // CanDeliver. This is checked before the REPAIRS page clears the rows.
        for (CompoundTag row : rows) {
            if (row.m_128461_("Status").equals("ready") || row.m_128471_("Shared") && row.m_128471_("CanDeliver")) deliverable = true;
        }
        switch (page) {
            // Intro pages 640 to 642 each advance by one; the last button sends 643, which
            // action() treats as accepting the rebuild.
            case INTRO, INTRO + 1, INTRO + 2 -> {
                int step = page - INTRO;
                text = intro(t, step);
                if (step < 2) option(options, "Continue", INTRO + step + 1, true, "minecraft:feather");
                else option(options, "I'll help you rebuild!", INTRO + 3, true, "minecraft:oak_log");
            }
            // On the repairs page the quest list is replaced by one row per building, and building
            // i's Rebuild button sends REBUILD + i.
            case REPAIRS -> {
                if (text.isEmpty()) text = "The repair crew can rebuild any building of the town from its original plans. Blocks inside go back to how they were built; items in chests are kept and residents are never duplicated.";
                view.m_128359_("ListTitle", "Town buildings");
                option(options, "Invite new residents", INVITE, true, "minecraft:white_bed");
                option(options, "Back", 0, true, null);
                rows.clear();
                List<VillageRepairs.Building> list = VillageRepairs.buildings(p.m_284548_(), t);
                for (int i = 0; i < list.size(); i++) {
                    VillageRepairs.Building b = list.get(i);
                    Row row = new Row("repair:" + i, b.name(), "repair", "offer")
                            .item(b.guild() ? Items.f_41837_ : Items.f_41995_)
                            .accept(REBUILD + i)
                            .summary(VillageRepairs.where(npc.m_20183_(), b.center()));
                    row.n().m_128359_("AcceptLabel", "Rebuild");
                    rows.add(row.build());
                }
            }
            case 3 -> {
                if (text.isEmpty()) text = "What would you like to know?";
                option(options, "Quests and deliveries", 301, true, "minecraft:writable_book");
                option(options, "Town levels", 302, true, "minecraft:experience_bottle");
                option(options, "Rewards and trading", 303, true, "minecraft:emerald");
                option(options, "Rest and raid defense", 304, true, "minecraft:white_bed");
                option(options, "Back", 0, true, null);
            }
            // Page 31 is a help chapter and returns to the Help menu (3); pages 32 and 4 return to
            // the main page.
            case 31, 32, 4 -> option(options, "Back", page == 31 ? 3 : 0, true, null);
            default -> {
                if (text.isEmpty()) text = !t.guildOpen() ? GuildRepair.greeting(t) : "Welcome to the Adventurers Guild! Pick a request from the list, or let me take everything you have finished.";
                option(options, "Talk", TALK, true, "minecraft:oak_sign");
                // Always shown, but only enabled when something is deliverable.
                option(options, "Deliver everything", DELIVER_ALL, deliverable, "minecraft:chest");
                if (t.guildOpen()) option(options, state.bookIssued ? "Replace quest log" : "Get a quest log", 7, true, "tojisurvival:quest_log");
                option(options, "Help", 3, true, "minecraft:knowledge_book");
                if (t.guildOpen()) option(options, "About the inn", 4, true, "minecraft:white_bed");
                if (!t.newGuild() && t.innOrigin != null && !t.innRepaired) option(options, "Restore the inn", LEGACY_INN, true, "minecraft:campfire");
                option(options, "Village repairs", REPAIRS, true, "minecraft:bricks");
                if (p.m_7500_()) option(options, "Creative: next town level", 8, level < 5, "minecraft:experience_bottle");
            }
        }
        view.m_128359_("Text", text);
        view.m_128365_("Options", options);
        ListTag list = new ListTag();
        list.addAll(rows);
        view.m_128365_("Quests", list);
        // MeidenlifeAngel clerks get one extra pass over the finished view, after all other fields
        // are set.
        if (npc instanceof MeidenlifeAngel) MeidenlifeQuest.desk(view, page, notice);
        return view;
    }

    /**
     * Picks the intro line for step 0, 1 or 2 (any higher step gives the last line). The last line
     * names the first three repair tasks' materials, so GuildRepair.tasks must return at least
     * three.
     */
    static String intro(GuildData.Town t, int step) {
        List<GuildRepair.Task> tasks = GuildRepair.tasks(t);
        String needs = tasks.get(0).material() + ", " + tasks.get(1).material() + " and " + tasks.get(2).material();
        return switch (step) {
            case 0 -> "Oh! You're an adventurer, aren't you? Welcome... to what is left of the Adventurers Guild. Please mind the rubble.";
            case 1 -> "Three nights ago a swarm of curses came out of the woods. The sorcerers drove them off, but not before they tore our hall apart. The innkeeper and the barmaid had to move out, and the adventurers left with them.";
            default -> "I'm not leaving, though! If we gather " + needs + ", the whole town can rebuild the guild together. Will you help me? Every load you bring counts.";
        };
    }

    public static String help(int chapter) {
        return switch (chapter) {
            case 301 -> "Accept a request from the list beside me. Supplies stay in your bag until you deliver them here; kills count after you accept. Pin up to three quests with the star: the top one gets a compass. Choose Deliver everything to hand in all finished work at once.";
            case 302 -> "Every request earns town XP. Level 1 unlocks trades, level 2 a discount and bigger requests, level 3 the Cursed Relic and first Legendary Quests, level 4 the Harbinger and level 5 the remaining legends and best rewards, local healing and extra hearts after a rest.";
            case 303 -> "Requests pay town XP, useful materials and carefully chosen enchanted books. Legendary Quests pay iron, diamonds and overlevel books; level 5 also pays netherite. A featured request each day pays half again as much. Residents' trades refresh at dawn after you have traded with them; other towns keep their own reputation.";
            // Also the reply for code 304 and for any chapter not listed.
            default -> "Rest with the innkeeper inside the guild: choose morning, noon, evening, night or a full day later. A raid defense starts one day after you schedule it; win and defeat at least 15% of the raiders.";
        };
    }

    /**
     * Runs one desk button. It returns true when the code was handled here or by LegendaryQuests
     * and false otherwise. Most branches reopen the desk with a notice, so the screen refreshes
     * after each action.
     */
    public static boolean action(GuildClerk npc, ServerPlayer p, GuildData.Town t, int action) {
        // Legendary quests are checked first, so any code they claim never reaches the branches
        // below.
        if (LegendaryQuests.action(npc, p, t, action)) return true;
        if (action == INTRO + 1 || action == INTRO + 2) {
            openDesk(npc, p, t, action, "");
            return true;
        }
        // Accepting the rebuild records both the player's intro and the town's acceptance, updates
        // the clerk's face, flags the guild data as changed and returns to the main page.
        if (action == INTRO + 3) {
            t.player(p.m_20148_()).guildIntro = true;
            t.guildRebuildAccepted = true;
            FaceExpressions.update(npc);
            GuildData.get(p.m_284548_()).m_77762_();
            openDesk(npc, p, t, 0, "Thank you, truly! The three requests are in the list beside me. Bring what you find; even a few logs help.");
            return true;
        }
        if (action == TALK) {
            if (npc instanceof MeidenlifeAngel) {
                openDesk(npc, p, t, 0, MeidenlifeQuest.smallTalk(p));
                return true;
            }
            List<String> lines = SorcererDialogue.lines(npc, p);
            openDesk(npc, p, t, 0, lines.isEmpty() ? "..." : String.join(" ", lines));
            return true;
        }
        // Codes 600 to 602 hand in repair task 0, 1 or 2, and the task's message becomes the
        // notice.
        if (action >= REPAIR && action < REPAIR + 3) {
            String notice = GuildRepair.deliver(p, npc, t, action - REPAIR);
            openDesk(npc, p, t, 0, notice);
            return true;
        }
        if (action == DELIVER_ALL) {
            openDesk(npc, p, t, 0, deliverAll(npc, p, t));
            return true;
        }
        if (action == REPAIRS) {
            openDesk(npc, p, t, REPAIRS, "");
            return true;
        }
        if (action == INVITE) {
            openDesk(npc, p, t, REPAIRS, VillageRepairs.invite(p.m_284548_(), t));
            return true;
        }
        // REBUILD + i rebuilds building i of the list VillageRepairs.buildings gave when the page
        // was built, so a changed list could shift indices between view and click.
        if (action >= REBUILD && action < REBUILD + 200) {
            openDesk(npc, p, t, REPAIRS, VillageRepairs.request(p, t, action - REBUILD));
            return true;
        }
        // Code 201 is a second route to the inn restoration request.
        if (action == LEGACY_INN || action == 201) {
            InnRestoration.request(p, npc, t);
            openDesk(npc, p, t, 0, "");
            return true;
        }
        // Sends a Xaero waypoint only when an altar is known, and does not reopen the desk.
        if (action == RELIC_WAYPOINT) {
            CompoundTag relic = ShrineQuest.status(p);
            if (relic.m_128441_("Altar")) XaeroWaypoints.send(p, "Shrine Trial", BlockPos.m_122022_(relic.m_128454_("Altar")), relic.m_128461_("Dimension"));
            return true;
        }
        // Help chapters open on page 31 so that Back returns to the Help menu.
        if (action >= 301 && action <= 304) {
            openDesk(npc, p, t, 31, help(action));
            return true;
        }
        // The inn text depends on the guild type: a new guild houses the inn staff once repaired,
        // while an older town depends on whether it has an inn and whether that inn is restored.
        if (action == 4) {
            String text = t.newGuild()
                    ? t.guildRepaired
                    ? "The innkeeper and the barmaid work right here in the guild hall now. Ask the innkeeper for a room to rest and choose when to wake up; the barmaid sells potions."
                    : "Once the guild is rebuilt, our innkeeper and barmaid move in. You will be able to rest here and choose when to wake up."
                    : t.innRepaired
                    ? "The Lantern Inn is open. Ask its innkeeper to rest or change your wake-up time."
                    : t.innOrigin == null ? "This older town has no inn of its own."
                    : "Our old inn is still damaged. Ask me to restore it; it costs nothing.";
            openDesk(npc, p, t, 4, text);
            return true;
        }
        return false;
    }

    /**
     * Hands in everything finished and returns the notice text. Before the guild opens, only the
     * repair tasks are tried; afterwards procedural, legendary and legacy jobs and the raid reward
     * are tried.
     */
    static String deliverAll(GuildClerk npc, ServerPlayer p, GuildData.Town t) {
        ArrayList<String> lines = new ArrayList<>();
        if (!t.guildOpen()) {
            for (int i = 0; i < GuildRepair.tasks(t).size(); i++) {
                String result = GuildRepair.deliverQuietly(p, npc, t, i);
                if (result != null) lines.add(result);
            }
        } else {
            lines.addAll(ProceduralQuests.deliverAll(p, t));
            lines.addAll(LegendaryQuests.deliverAll(p, t));
            GuildData.ResidentPlayer state = t.player(p.m_20148_());
            for (int i = 0; i < GuildService.JOBS.size(); i++) {
                GuildService.Job job = GuildService.JOBS.get(i);
                GuildData.Quest q = state.quest(job.id());
                // Uses the same readiness test as legacyJobs: current inventory for supplies,
                // stored count for hunts.
                if (q.active && (job.supply() != null ? GuildService.count(p, job.supply()) >= job.needed() : q.count >= job.needed())) {
                    GuildService.legacyJob(p, t, i);
                    lines.add(job.title());
                }
            }
            if (state.raidResolved) {
                GuildService.claimRaid(p, t);
                lines.add("Raid defense");
            }
        }
        // The sound plays only when something was handed in. A lone raid claim gives "Wonderful
        // work! Handed in: Raid defense."
        if (lines.isEmpty()) return "Nothing is ready to hand in yet. Check the steps in the list: finished requests turn green.";
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.2f);
        return "Wonderful work! Handed in: " + String.join(", ", lines) + ".";
    }

    /**
     * Sends the text to the player as a plain chat message.
     */
    static void tell(ServerPlayer p, String text) {
        p.m_213846_(Component.m_237113_(text));
    }

    private QuestBoard() {
    }
}
