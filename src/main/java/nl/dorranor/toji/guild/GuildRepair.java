/*
 * Tracks themed material deliveries for a town's guild hall and, once every task is full, rebuilds
 * the hall over a series of server ticks. Players deliver through deliver or deliverQuietly, which
 * pull matching items from the inventory, record counts and helpers on the town, and call begin
 * when materialsComplete turns true. begin queues a Job keyed by level and town id in the shared
 * WORK map. tick then advances each job: it loads the hall's chunks one at a time under a ticket,
 * places the template at PLACE_AT, and tidies and celebrates at CELEBRATE_AT before releasing the
 * tickets. The static quiet flag links place to noDrops, so block replacement spawns no items or
 * orbs.
 */
package nl.dorranor.toji.guild;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.faces.FaceExpressions;
import nl.dorranor.toji.network.GuildCutscenePacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.village.VillageTheme;

/**
 * Material deliveries for rebuilding a town's guild hall, followed by the
 * placement of the finished hall and a celebration.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GuildRepair {
    /**
     * Town XP paid per delivered item; rows also shows needed × this as the task's total, so 32
     * logs are worth 64.
     */
    public static final int XP_PER_ITEM = 2;
    /**
     * Town XP that celebrate adds once to every recorded helper, with the helper's total capped at
     * 1,000,000.
     */
    public static final int COMPLETION_XP = 100;

    /** One material task, matched either by tag or, without a tag, by its icon item. */
    public record Task(String id, String title, TagKey<Item> tag, Item icon, int needed,
                       String story, String how) {
        /**
         * Empty stacks never count; with a tag the stack must carry it, otherwise it must be the
         * icon item itself.
         */
        boolean accepts(ItemStack s) {
            return !s.m_41619_() && (tag != null ? s.m_204117_(tag) : s.m_150930_(icon));
        }

        /**
         * Known tags map to fixed words by identity comparison; anything else, such as the tagless
         * torches task, uses the icon item's name in lower case.
         */
        String material() {
            return tag == ItemTags.f_13182_ ? "logs"
                    : tag == ItemTags.f_13166_ ? "cobblestone"
                    : tag == Tags.Items.GLASS ? "glass"
                    : tag == ItemTags.f_13167_ ? "wool"
                    : icon.m_41466_().getString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Default task set, used for every theme other than MEIDENLIFE; ids are the keys in
     * guildDelivered, and list order is the index that deliveries use.
     */
    private static final List<Task> SOCIETY = List.of(
            new Task("timber", "Timber for the frame", ItemTags.f_13182_, Items.f_41837_, 32,
                    "When the curses came through, they tore the walls right out from under our roof. Before anything else we need beams that can carry it again.",
                    "Chop trees with an axe. Every kind of log counts: oak, spruce, birch, cherry and the rest. Stripped logs count too."),
            new Task("stone", "Stone for the foundation", ItemTags.f_13166_,
                    Items.f_42594_, 48,
                    "The foundation cracked when the hall came down. Fresh stone will keep the new walls standing for a long time.",
                    "Mine stone with any pickaxe; it drops cobblestone. Cobbled deepslate and blackstone count as well."),
            new Task("glass", "Glass for the windows", Tags.Items.GLASS, Items.f_41904_, 16,
                    "A guild hall without windows feels like a dungeon. Let's give the adventurers their light back!",
                    "Smelt sand in a furnace to make glass. Stained and tinted glass count too."));

    /**
     * Task set for MEIDENLIFE towns; the torches task has no tag, so only the icon item itself is
     * accepted and its material word comes from that item's name.
     */
    private static final List<Task> MEIDENLIFE = List.of(
            new Task("timber", "Beams for the hall", ItemTags.f_13182_, Items.f_271090_, 32,
                    "The horserers can rebuild the walls in a day, but not without proper beams. The old cherry frame was splintered by the curses.",
                    "Chop trees with an axe. Every kind of log counts; cherry looks lovely, but oak works just as well."),
            new Task("wool", "Cushions for the tavern", ItemTags.f_13167_, Items.f_41876_, 16,
                    "Every horserer I know falls asleep on the benches after a ride. Soft cushions, please, before the tavern opens again!",
                    "Shear sheep with shears, or defeat them, for wool. Any colour counts."),
            new Task("torches", "Lights for the long nights", null, Items.f_42000_, 24,
                    "The evenings are the best part of a guild: stories, drinks and warm light. We need plenty of torches for the hall.",
                    "Craft torches from sticks and coal or charcoal. Charcoal comes from smelting logs in a furnace."));

    /**
     * Chunk ticket for the hall's chunks, keyed by town id; release must remove it with the same
     * level 1 and id that tick uses when adding it.
     */
    private static final TicketType<Long> TICKET =
            TicketType.m_9465_("toji_guild_repair", Long::compare, 600);
    /**
     * Running jobs per level, then per town id; tick drops a level's entry once it has no jobs
     * left, and stop clears everything.
     */
    private static final Map<ServerLevel, Map<Long, Job>> WORK = new IdentityHashMap<>();

    /**
     * Sent as the length in every cutscene packet that begin sends.
     */
    private static final int CUTSCENE = 96;
    /**
     * Game ticks after a job's start before placement may happen; placement also waits until every
     * queued chunk has finished loading.
     */
    private static final int PLACE_AT = 26;
    /**
     * Ticks after start when a placed hall is tidied and celebrated; it has to stay below the
     * 1,200-tick expiry, because tick checks expiry before the placed branch.
     */
    private static final int CELEBRATE_AT = 76;
    /**
     * True only inside place's try block; noDrops reads it to cancel item and orb spawns.
     */
    private static boolean quiet;

    /**
     * State of one rebuild: pending chunks are consumed one per tick, each ticketed chunk is
     * recorded in tickets for release, loading holds the chunk load in flight, and placed marks
     * the hall as built while it waits for the celebration.
     */
    private static final class Job {
        final UUID player;
        final GuildData.Town town;
        final long expires;
        final long start;
        final ArrayDeque<ChunkPos> pending = new ArrayDeque<>();
        final List<ChunkPos> tickets = new ArrayList<>();
        final List<UUID> viewers = new ArrayList<>();
        CompletableFuture<?> loading;
        boolean placed;

        Job(UUID player, GuildData.Town town, long start, long expires) {
            this.player = player;
            this.town = town;
            this.start = start;
            this.expires = expires;
        }
    }

    /** Cancels item and experience drops while the finished hall is being placed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noDrops(EntityJoinLevelEvent e) {
        // Other entity types still join, so rockets and mobs are not affected.
        if (quiet && (e.getEntity() instanceof ItemEntity || e.getEntity() instanceof ExperienceOrb)) {
            e.setCanceled(true);
        }
    }

    /**
     * Any theme other than MEIDENLIFE falls back to the default set.
     */
    public static List<Task> tasks(GuildData.Town t) {
        return t.theme == VillageTheme.MEIDENLIFE ? MEIDENLIFE : SOCIETY;
    }

    public static int delivered(GuildData.Town t, Task task) {
        // Clamped to needed, so a stored count above the target reads as full; a missing entry
        // counts as 0.
        return Math.min(task.needed(), t.guildDelivered.getOrDefault(task.id(), 0));
    }

    /**
     * Stops at the first task short of its target; an empty list would count as complete.
     */
    public static boolean materialsComplete(GuildData.Town t) {
        for (Task task : tasks(t)) {
            if (delivered(t, task) < task.needed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the sizes of every accepted stack across all inventory slots; the board uses the total
     * for the "you carry" figure and for readiness.
     */
    static int count(ServerPlayer p, Task task) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (task.accepts(s)) {
                n += s.m_41613_();
            }
        }
        return n;
    }

    /**
     * Removes up to amount items, emptying earlier slots first. For example, amount 12 with slots
     * holding 5 and 20 logs takes 5, then 7. Returns how many were actually removed, which may be
     * less than amount.
     */
    private static int take(ServerPlayer p, Task task, int amount) {
        int taken = 0;
        for (int i = 0; i < p.m_150109_().m_6643_() && taken < amount; i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (task.accepts(s)) {
                int n = Math.min(amount - taken, s.m_41613_());
                s.m_41774_(n);
                taken += n;
            }
        }
        // The inventory is flagged as changed only when something was removed.
        if (taken > 0) {
            p.m_150109_().m_6596_();
        }
        return taken;
    }

    /**
     * Picks one of three lines by how many tasks are full: none, some or all.
     */
    public static String greeting(GuildData.Town t) {
        int done = 0;
        for (Task task : tasks(t)) {
            if (delivered(t, task) >= task.needed()) {
                done++;
            }
        }
        return done == 0 ? "Oh! An adventurer! Welcome to... well, what is left of the Adventurers Guild. Curses wrecked the hall and only the roof survived. If we gather "
                + tasks(t).size() + " loads of materials together, the whole town can rebuild it. Will you help?"
                : done < tasks(t).size() ? "You're back! " + done + " of " + tasks(t).size()
                + " materials are already here. Just a little more and the guild opens its doors again."
                : "Everything is here! The builders are getting started right now.";
    }

    /**
     * Adds one board row per task in list order, and none when the town isn't on the new guild or
     * is already repaired.
     */
    static void rows(ServerPlayer p, GuildData.Town t, List<CompoundTag> rows) {
        if (!t.newGuild() || t.guildRepaired) {
            return;
        }
        List<Task> list = tasks(t);
        // The index i becomes the delivery action REPAIR + i, which deliverQuietly resolves back
        // through tasks(t), so the order here must match.
        for (int i = 0; i < list.size(); i++) {
            Task task = list.get(i);
            int done = delivered(t, task);
            int have = count(p, task);
            boolean finished = done >= task.needed();
            // Example: with needed 32, done 20 and 15 carried, the gather step shows 32/32 and is
            // ticked, the deliver step stays unticked, and the row is marked ready.
            QuestBoard.Row row = new QuestBoard.Row("repair:" + task.id(), task.title(), "repair",
                    finished ? "done" : "active").shared().item(task.icon())
                    .progress(done, task.needed()).pin("repair:" + task.id())
                    .summary(finished ? "Delivered" : "The town has " + done + " / " + task.needed()
                            + " · you carry " + have)
                    .story(task.story())
                    .how(task.how() + " Partial deliveries count; every item you bring earns "
                            + XP_PER_ITEM + " town XP.")
                    .xp(task.needed() * XP_PER_ITEM)
                    .step("Gather " + task.material() + " (" + Math.min(task.needed(), done + have)
                            + "/" + task.needed() + " with what you carry)", done + have >= task.needed())
                    .step("Deliver them at the guild desk", finished)
                    .step("Rebuild the guild hall together (" + completed(t) + "/" + list.size()
                            + " materials complete)", false);
            // A deliver action appears only when the task is open and the player holds at least
            // one matching item.
            if (!finished && have > 0) {
                row.deliver(QuestBoard.REPAIR + i);
                row.n().m_128379_("CanDeliver", true);
            }
            BlockPos desk = GuildHall.desk(t);
            // The desk waypoint is offered only once the items the player carries would finish the
            // task.
            if (desk != null && !finished && done + have >= task.needed()) {
                row.target(p.m_9236_().m_46472_().m_135782_().toString(), desk, "Guild desk", true);
            }
            rows.add(row.ready(!finished && done + have >= task.needed()).build());
        }
    }

    /**
     * Same count as greeting makes; it feeds the shared rebuild step and greetingProgress.
     */
    private static int completed(GuildData.Town t) {
        int n = 0;
        for (Task task : tasks(t)) {
            if (delivered(t, task) >= task.needed()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Wraps deliverQuietly for dialogue. A null result becomes the task's how-to hint. Success
     * gets thanks plus either a builders line, when the town is repaired or a job for it sits in
     * WORK, or the progress line. Because deliverQuietly may call begin, the final delivery
     * already finds its job.
     */
    static String deliver(ServerPlayer p, GuildClerk npc, GuildData.Town t, int index) {
        String result = deliverQuietly(p, npc, t, index);
        return result == null ? "You don't have anything for that request yet. " + tasks(t).get(index).how()
                : "Thank you! " + result + (t.guildRepaired || WORK.getOrDefault(
                p.m_284548_(), Map.of()).containsKey(t.id())
                ? " The builders are already at work!" : " " + greetingProgress(t));
    }

    private static String greetingProgress(GuildData.Town t) {
        int done = completed(t);
        return done < tasks(t).size() ? done + " of " + tasks(t).size() + " materials complete."
                : "That was the last of it!";
    }

    /**
     * Returns null whenever nothing was taken: wrong guild state, an out-of-range index, a full
     * task or no matching items.
     */
    static String deliverQuietly(ServerPlayer p, GuildClerk npc, GuildData.Town t, int index) {
        if (!t.newGuild() || t.guildRepaired || index < 0 || index >= tasks(t).size()) {
            return null;
        }
        Task task = tasks(t).get(index);
        // Only the missing amount is taken. Example: needed 32, delivered 20 and 15 logs carried
        // takes 12, stores 32, grants 24 town XP and returns "12 logs for timber for the frame".
        int missing = task.needed() - delivered(t, task);
        if (missing <= 0) {
            return null;
        }
        int given = take(p, task, missing);
        if (given <= 0) {
            return null;
        }
        // Counts are merged, so partial deliveries add up; guildHelpers keeps per-player totals,
        // and celebrate later rewards each of those players.
        t.guildDelivered.merge(task.id(), given, Integer::sum);
        t.guildHelpers.merge(p.m_20148_(), given, Integer::sum);
        t.guildRebuildAccepted = true;
        FaceExpressions.update(npc);
        // Marks the saved guild data as changed so the new counts persist.
        GuildData.get(p.m_284548_()).m_77762_();
        GuildService.xp(p, t, given * XP_PER_ITEM);
        p.m_284548_().m_5594_(null, npc.m_20183_(), SoundEvents.f_12572_,
                SoundSource.NEUTRAL, 0.8f, 1.1f);
        // Checked after recording, so the delivery that fills the last task starts the rebuild
        // immediately.
        if (materialsComplete(t)) {
            begin(p, t);
        }
        return given + " " + task.material() + " for " + task.title().toLowerCase(Locale.ROOT);
    }

    /**
     * Creates at most one job per town per level and skips towns already repaired, so repeated
     * calls from deliveries or resume don't queue a second job.
     */
    static void begin(ServerPlayer p, GuildData.Town t) {
        Map<Long, Job> jobs = WORK.computeIfAbsent(p.m_284548_(), k -> new HashMap<>());
        if (jobs.containsKey(t.id()) || t.guildRepaired) {
            return;
        }
        long now = p.m_284548_().m_46467_();
        // The job expires 1,200 ticks (20 × 60) after start, a limit that tick applies to chunk
        // loading and to the whole sequence.
        Job job = new Job(p.m_20148_(), t, now, now + 20L * 60);
        BoundingBox b = GuildHall.bounds(t);
        // Block bounds become chunk coordinates by shifting right 4, which floors negatives: minX
        // -5 to maxX 40 gives chunk columns -1 through 2.
        for (int x = b.m_162395_() >> 4; x <= b.m_162399_() >> 4; x++) {
            for (int z = b.m_162398_() >> 4; z <= b.m_162401_() >> 4; z++) {
                job.pending.add(new ChunkPos(x, z));
            }
        }
        jobs.put(t.id(), job);
        Vec3 centre = Vec3.m_82512_(GuildHall.local(t, new BlockPos(16, 2, 13)));
        // Viewers are fixed here: living, non-spectating players inside the town or within 64
        // blocks of the hall centre (squared distance under 4096). Only they get the chat line,
        // the cutscene and, later, the lineup in present.
        for (ServerPlayer other : p.m_284548_().m_6907_()) {
            if (other.m_6084_() && !other.m_5833_()
                    && (t.contains(other.m_20183_()) || other.m_20238_(centre) < 4096)) {
                job.viewers.add(other.m_20148_());
                other.m_213846_(Component.m_237113_("Guild Receptionist: That's everything! "
                        + "Builders, to work! The Adventurers Guild rises again!").m_130940_(ChatFormatting.GOLD));
                TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> other),
                        new GuildCutscenePacket("A few days later",
                                "The whole town worked together to rebuild the Adventurers Guild",
                                CUTSCENE));
            }
        }
    }

    /**
     * Returns false when the template is absent or placement reports failure, and tick then logs
     * and drops the job. On success it records the repair, moves stuck entities out and lines up
     * the viewers.
     */
    private static boolean place(ServerLevel w, GuildData.Town t, Job job) {
        Optional<StructureTemplate> template = w.m_215082_().m_230407_(GuildHall.template(t, true));
        if (template.isEmpty()) {
            return false;
        }
        // The level's own restoringBlockSnapshots value is saved, and it is put back together with
        // quiet in finally, even if placement throws.
        boolean restoring = w.restoringBlockSnapshots;
        quiet = true;
        w.restoringBlockSnapshots = true;
        boolean ok;
        try {
            BoundingBox b = GuildHall.bounds(t);
            for (BlockPos pos : BlockPos.m_121976_(b.m_162395_(), b.m_162396_(), b.m_162398_(),
                    b.m_162399_(), b.m_162400_(), b.m_162401_())) {
                // Containers inside the bounds are emptied before the template overwrites them, so
                // their old contents are discarded.
                if (w.m_7702_(pos) instanceof Container container) {
                    container.m_6211_();
                }
            }
            ok = template.get().m_230328_(w, t.guildOrigin, t.guildOrigin,
                    GuildHall.settings(t), w.f_46441_, 18);
        } finally {
            quiet = false;
            w.restoringBlockSnapshots = restoring;
        }
        if (!ok) {
            return false;
        }
        // Set only after a successful placement, stamped with the level's game time.
        t.guildRepaired = true;
        t.guildRepairedAt = w.m_46467_();
        GuildData.get(w).m_77762_();
        rescue(w, t);
        present(w, t, job);
        return true;
    }

    /** Lines the viewers up beside the hall, alternating sides, facing the entrance. */
    private static void present(ServerLevel w, GuildData.Town t, Job job) {
        Vec3 door = Vec3.m_82539_(GuildHall.entrance(t));
        int i = 0;
        for (UUID id : job.viewers) {
            ServerPlayer p = w.m_7654_().m_6846_().m_11259_(id);
            if (p == null || p.m_9236_() != w || !p.m_6084_()) {
                continue;
            }
            // Offsets 0, -1, 1, -2, 2 for i = 0 to 4, each doubled, place viewers at local z 12,
            // 10, 14, 8 and 16 along one line.
            int side = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2);
            i++;
            BlockPos at = GuildHall.local(t, new BlockPos(-11, 2, 12 + side * 2));
            // The standing height is taken from the motion-blocking heightmap that ignores leaves,
            // at that column.
            int y = w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_());
            double dx = door.f_82479_ - (at.m_123341_() + 0.5);
            double dz = door.f_82481_ - (at.m_123343_() + 0.5);
            // atan2 gives the angle from +x, and subtracting 90 converts it to Minecraft yaw,
            // where 0 faces +z; a door straight along +z gives 90 − 90 = 0.
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f;
            p.m_8999_(w, at.m_123341_() + 0.5, y, at.m_123343_() + 0.5, yaw, -8f);
            // Cleared so that no fall distance from before the teleport carries over.
            p.f_19789_ = 0f;
        }
    }

    /**
     * Discards item entities younger than 400 ticks within the hall's bounds grown by 3 on the low
     * side and 4 on the high side, just before the celebration.
     */
    private static void tidy(ServerLevel w, GuildData.Town t) {
        BoundingBox b = GuildHall.bounds(t);
        for (ItemEntity item : w.m_6443_(ItemEntity.class, new AABB(
                b.m_162395_() - 3, b.m_162396_() - 3, b.m_162398_() - 3,
                b.m_162399_() + 4, b.m_162400_() + 4, b.m_162401_() + 4), e -> e.m_32059_() < 400)) {
            item.m_146870_();
        }
    }

    /**
     * Moves every living entity except the clerk whose box is stuck in blocks after placement to
     * the entrance. The box is shrunk by 0.001 so that merely touching a block does not count.
     */
    private static void rescue(ServerLevel w, GuildData.Town t) {
        BoundingBox b = GuildHall.bounds(t);
        Vec3 entrance = Vec3.m_82539_(GuildHall.entrance(t));
        for (LivingEntity e : w.m_6443_(LivingEntity.class, new AABB(
                b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_() + 1, b.m_162400_() + 1, b.m_162401_() + 1),
                candidate -> candidate.m_6084_() && !(candidate instanceof GuildClerk))) {
            if (w.m_45756_(e, e.m_20191_().m_82406_(1.0e-3))) {
                continue;
            }
            if (e instanceof ServerPlayer sp) {
                sp.m_6021_(entrance.f_82479_, entrance.f_82480_, entrance.f_82481_);
            } else {
                e.m_7678_(entrance.f_82479_, entrance.f_82480_, entrance.f_82481_, e.m_146908_(), e.m_146909_());
            }
            e.f_19789_ = 0f;
        }
    }

    /**
     * Launches six rockets in a ring of radius 4 around the entrance, spawns particles and a
     * sound, and tells players in the town; it then rewards helpers.
     */
    private static void celebrate(ServerLevel w, GuildData.Town t) {
        Vec3 entrance = Vec3.m_82539_(GuildHall.entrance(t));
        Vec3 hall = Vec3.m_82512_(GuildHall.local(t, new BlockPos(16, 14, 13)));
        for (int i = 0; i < 6; i++) {
            ItemStack star = new ItemStack(Items.f_42688_);
            CompoundTag fireworks = star.m_41698_("Fireworks");
            // Flight alternates between 1 and 2, explosion type cycles 1, 4, 0, colours alternate,
            // and odd-numbered rockets flicker.
            fireworks.m_128344_("Flight", (byte) (1 + i % 2));
            ListTag explosions = new ListTag();
            CompoundTag burst = new CompoundTag();
            burst.m_128344_("Type", (byte) (i % 3 == 0 ? 1 : i % 3 == 1 ? 4 : 0));
            burst.m_128385_("Colors", new int[]{i % 2 == 0 ? 0xe8c25a : 0xd0405a, 0xffffff});
            burst.m_128385_("FadeColors", new int[]{0x5ac2a8});
            burst.m_128379_("Trail", true);
            burst.m_128379_("Flicker", i % 2 == 1);
            explosions.add(burst);
            fireworks.m_128365_("Explosions", explosions);
            // Angle i × 60°: i = 1 puts a rocket about 2 blocks along x and 3.46 along z from the
            // entrance.
            double a = i * Math.PI / 3.0;
            w.m_7967_(new FireworkRocketEntity(w, entrance.f_82479_ + Math.cos(a) * 4,
                    entrance.f_82480_ + 0.5, entrance.f_82481_ + Math.sin(a) * 4, star));
        }
        w.m_8767_(ParticleTypes.f_123748_, hall.f_82479_, hall.f_82480_, hall.f_82481_, 80, 9, 5, 7, 0.1);
        w.m_8767_(ParticleTypes.f_123767_, entrance.f_82479_, entrance.f_82480_ + 2, entrance.f_82481_, 60,
                2, 2, 2, 0.3);
        w.m_6263_(null, entrance.f_82479_, entrance.f_82480_, entrance.f_82481_, SoundEvents.f_12496_,
                SoundSource.NEUTRAL, 1.2f, 1f);
        for (ServerPlayer p : w.m_6907_()) {
            if (t.contains(p.m_20183_())) {
                p.m_213846_(Component.m_237113_("Guild Receptionist: The Adventurers Guild "
                        + "is open again! Thank you, everyone. The innkeeper and the barmaid have "
                        + "moved in, and tonight the first round is on the house!")
                        .m_130940_(ChatFormatting.GOLD));
                p.m_5661_(Component.m_237113_("The Adventurers Guild has been rebuilt!")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
            }
        }
        // Every helper's town record gets the bonus even while that helper is offline; only online
        // helpers are messaged, with a level-up note when their level rose.
        for (UUID helper : t.guildHelpers.keySet()) {
            ServerPlayer p = w.m_7654_().m_6846_().m_11259_(helper);
            GuildData.ResidentPlayer state = t.player(helper);
            int old = GuildData.level(state.xp);
            state.xp = Math.min(1000000, state.xp + COMPLETION_XP);
            if (p != null) {
                p.m_213846_(Component.m_237113_("+" + COMPLETION_XP
                        + " town XP for rebuilding the guild"
                        + (GuildData.level(state.xp) > old ? " · Town level "
                        + GuildData.level(state.xp) + "!" : "")));
            }
        }
        // One save mark covers all the helper XP changes.
        GuildData.get(w).m_77762_();
    }

    /**
     * Removes each ticket that tick added; chunks still pending were never ticketed, so they need
     * no release.
     */
    private static void release(ServerLevel w, Job job) {
        for (ChunkPos chunk : job.tickets) {
            w.m_7726_().m_8438_(TICKET, chunk, 1, job.town.id());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Work runs once per server tick, in the end phase only.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // Explicit iterators allow finished jobs and empty level entries to be removed during the
        // walk.
        Iterator<Map.Entry<ServerLevel, Map<Long, Job>>> worlds = WORK.entrySet().iterator();
        while (worlds.hasNext()) {
            Map.Entry<ServerLevel, Map<Long, Job>> entry = worlds.next();
            ServerLevel w = entry.getKey();
            Iterator<Job> it = entry.getValue().values().iterator();
            while (it.hasNext()) {
                Job job = it.next();
                boolean done = false;
                try {
                    // Branch order matters: the town repaired without this job placing it; expiry;
                    // a placed hall waiting for the celebration; a chunk load in flight; queuing
                    // the next chunk; placement once every chunk has loaded and PLACE_AT is
                    // reached. At most one chunk load starts per job per tick.
                    if (job.town.guildRepaired && !job.placed) {
                        done = true;
                    } else if (w.m_46467_() > job.expires) {
                        done = true;
                        LogUtils.getLogger().warn("Guild repair at {} timed out while loading chunks; it retries when someone visits the desk",
                                job.town.guildOrigin);
                    } else if (job.placed) {
                        if (w.m_46467_() >= job.start + CELEBRATE_AT) {
                            tidy(w, job.town);
                            celebrate(w, job.town);
                            done = true;
                        }
                    } else if (job.loading != null) {
                        if (job.loading.isDone()) {
                            job.loading = null;
                        }
                    } else if (!job.pending.isEmpty()) {
                        ChunkPos cp = job.pending.removeFirst();
                        // The ticket keeps the chunk loaded, and the chunk is recorded in tickets
                        // so that release removes the same ticket.
                        w.m_7726_().m_8387_(TICKET, cp, 1, job.town.id());
                        job.tickets.add(cp);
                        job.loading = w.m_7726_().m_8431_(cp.f_45578_, cp.f_45579_, ChunkStatus.f_62326_, true);
                    } else if (w.m_46467_() >= job.start + PLACE_AT) {
                        if (place(w, job.town, job)) {
                            job.placed = true;
                        } else {
                            LogUtils.getLogger().error("The finished guild hall could not be placed at {}", job.town.guildOrigin);
                            done = true;
                        }
                    }
                } catch (RuntimeException problem) {
                    LogUtils.getLogger().error("Guild repair failed at {}", job.town.guildOrigin, problem);
                    done = true;
                }
                if (done) {
                    release(w, job);
                    it.remove();
                }
            }
            if (entry.getValue().isEmpty()) {
                worlds.remove();
            }
        }
    }

    /**
     * Starts a job again for a town whose materials are complete but whose hall is unrepaired,
     * such as one whose job timed out; begin ignores the call while a job is running.
     */
    static void resume(ServerPlayer p, GuildData.Town t) {
        if (t.newGuild() && !t.guildRepaired && materialsComplete(t)) {
            begin(p, t);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Drops all jobs and level references when the server stops; tickets are not released
        // here.
        WORK.clear();
    }

    private GuildRepair() {}
}
