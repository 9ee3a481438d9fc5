/*
 * Builds and rebuilds a player's Prison Realm island from a template, as a job that does a limited
 * amount of work on each server tick. create queues a fresh build and start queues a rebuild after
 * its checks. Both write flags on the owner record, so the server tick can recreate a missing job,
 * and queued jobs take turns one per tick in map order. A rebuild builds a sealed waiting room
 * beside the island, holds every entity of the island area there, clears the area, lays the ground
 * and places decorations, then returns and releases the entities and removes the room. Held
 * entities carry the owner id and their saved flags in persistent data; the event handlers cancel
 * damage to them, refuse block edits in a rebuild area, and release any marked entity found
 * outside an active rebuild.
 */
package nl.dorranor.toji.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/**
 * Registered on the event bus so the static handlers below receive tick, entity, player and block
 * events; all state lives in static fields and the private Job objects.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RealmIslandTemplates {

    /**
     * Each template gives the radius used to size the reset area, a biome and weather applied on
     * rebuild, and display text; its lower-case name is the id stored on the owner record.
     */
    public enum Template {
        FOREST(40, 10, "forest", "Forest", "minecraft:oak_sapling",
                "Mixed woodland of oaks, birches and a dark oak stand, a mossy cliff with a waterfall into a plunge pool, a stream to a reed-fringed lake and a flower meadow with bees."),
        SNOWY_PINES(40, 9, "snowy_taiga", "Snowy pines", "minecraft:spruce_sapling",
                "Deep snow under spruces and giant pines, a rocky ridge with a frozen ice fall, a frozen lake with a breathing hole, berry bushes and ferns. Snowfall starts switched on."),
        SAKURA(44, 14, "cherry_grove", "Sakura", "minecraft:cherry_sapling",
                "Cherry trees over carpets of pink petals, a tall mossy cliff whose waterfall feeds a koi pond, a torii gate, stone lanterns, a plank bridge and a bamboo grove."),
        JUNGLE_LAGOON(42, 12, "jungle", "Jungle lagoon", "minecraft:jungle_sapling",
                "Giant jungle trees with vines and cocoa, a lagoon with sandy beaches, seagrass and glowing sea pickles, a waterfall from an overgrown cliff, bamboo and a mossy ruin."),
        BARE_ISLAND(38, 0, "plains", "Bare island", "minecraft:grass_block",
                "A plain, empty grass island to build on as you like: no trees, water, rocks or decorations, only the exit in the middle.");

        public final int radius;
        public final int cliffHeight;
        public final String biome;
        public final String label;
        public final String icon;
        public final String description;

        Template(int radius, int cliffHeight, String biome, String label, String icon, String description) {
            this.radius = radius;
            this.cliffHeight = cliffHeight;
            this.biome = biome;
            this.label = label;
            this.icon = icon;
            this.description = description;
        }

        /**
         * For example SNOWY_PINES gives snowy_pines; known and byId compare against exactly this
         * form.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Only SNOWY_PINES gives snow; every other template gives clear, which is written to the
         * owner's weather on rebuild.
         */
        public String weather() { return this == SNOWY_PINES ? "snow" : "clear"; }

        /**
         * Lets callers test an id before acting, since byId never fails.
         */
        public static boolean known(String id) {
            for (Template value : values()) if (value.id().equals(id)) return true;
            return false;
        }

        /**
         * Unknown ids fall back to FOREST, so a resumed job with a bad stored id still builds an
         * island instead of failing.
         */
        public static Template byId(String id) {
            for (Template value : values()) if (value.id().equals(id)) return value;
            return FOREST;
        }
    }

    /**
     * CREATE builds where no island stands yet and skips the waiting room and the clearing;
     * REBUILD goes through every phase.
     */
    private enum Mode { CREATE, REBUILD }

    /**
     * WRITES caps actual block changes per tick, and SCANS caps loop passes per tick, including
     * passes that change nothing; NANOS is a 4 ms time budget checked alongside both.
     */
    private static final int WRITES = 768;
    private static final int SCANS = 16384;
    /**
     * PAD_HALF 8 gives a 17 by 17 waiting room and ROOM gives it 7 layers, so the room has 17 * 17
     * * 7 = 2023 cells.
     */
    private static final int PAD_HALF = 8;
    private static final int ROOM = 7;
    /**
     * Chunk loading is spread out, with at most six chunks requested each tick.
     */
    private static final int CHUNKS_PER_TICK = 6;
    private static final long NANOS = 4_000_000L;
    /**
     * Keys in each held entity's persistent data: the owner id, the packed pad position, and the
     * gravity and invulnerability flags to restore later.
     */
    private static final String HELD = "TojiRealmRebuildOwner";
    private static final String HELD_PAD = "TojiRealmRebuildPad";
    private static final String GRAVITY = "TojiRealmRebuildGravity";
    private static final String INVULNERABLE = "TojiRealmRebuildInvulnerable";

    /**
     * Kept in insertion order so tick can take the first job and re-add it at the end, which
     * rotates the turns between owners.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Each template's design is built on first use and then shared.
     */
    private static final Map<Template, RealmIslandDesign> DESIGNS = new EnumMap<>(Template.class);
    /**
     * Chunk tickets keyed by owner id; the 80 is the timeout, which tick refreshes every 20 game
     * ticks.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("toji_realm_rebuild", Comparator.comparing(UUID::toString), 80);
    /**
     * Set only while a job writes a block or places a feature; noReplacementDrops uses it to
     * cancel item entities that appear in that job's world.
     */
    private static Job replacing;

    /**
     * True for a queued job of either mode, which blocks a second create or start for the same
     * owner.
     */
    public static boolean rebuilding(UUID owner) { return JOBS.containsKey(owner); }

    /**
     * True once a rebuild reaches RETURN, REMOVE_PAD or DONE, that is, once entities are being
     * sent back.
     */
    public static boolean finishing(UUID owner) {
        Job job = JOBS.get(owner);
        return job != null && job.mode == Mode.REBUILD && job.phase >= Job.RETURN;
    }

    /**
     * staged becomes true only when the waiting room is fully built, and that is also what lets
     * protectOccupants hold anyone.
     */
    public static boolean stagingReady(UUID owner) {
        Job job = JOBS.get(owner);
        return job != null && job.staged;
    }

    /**
     * -1 means no job; otherwise a percentage from 0 to 99 as computed by Job.progress.
     */
    public static int progress(UUID owner) {
        Job job = JOBS.get(owner);
        return job == null ? -1 : job.progress();
    }

    static RealmIslandDesign design(Template template) {
        return DESIGNS.computeIfAbsent(template, RealmIslandDesign::new);
    }

    /**
     * Refuses unless the caller's own owner record is the one given, the island is not built yet,
     * and neither the flag nor a queued job shows a rebuild.
     */
    public static boolean create(ServerPlayer player, PrisonRealmData.Owner owner, Template template) {
        PrisonRealmData data = PrisonRealmData.get(player.f_8924_);
        if (owner == null || template == null || data.owner(player.m_20148_()) != owner
                || owner.built || owner.rebuilding || rebuilding(owner.id)) return false;
        // If the owner has no realm level, nothing is changed.
        ServerLevel world = PrisonRealm.level(player.f_8924_, owner.id);
        if (world == null) return false;
        // These fields are written before the job is queued, so the tick loop can recreate the job
        // from saved data if the server stops partway.
        owner.pendingTemplate = template.id();
        // A null pad is what marks a resumed job as a creation rather than a rebuild.
        owner.rebuildPad = null;
        owner.rebuilding = true;
        data.m_77762_();
        player.f_8924_.m_129783_().m_8895_().m_78151_();
        JOBS.put(owner.id, new Job(world, owner, template, Mode.CREATE));
        return true;
    }

    /**
     * Requires the player to own the record and to stand in their own island area in the current
     * dimension; visitors, a running rebuild or no room for the waiting pad make it refuse with a
     * message.
     */
    public static boolean start(ServerPlayer player, PrisonRealmData.Owner owner, Template template) {
        PrisonRealmData data = PrisonRealmData.get(player.f_8924_);
        if (owner == null || template == null || data.owner(player.m_20148_()) != owner
                || !player.m_20148_().equals(owner.id) || data.ownerAt(player.m_9236_().m_46472_(), player.m_20185_(), player.m_20189_()) != owner)
            return false;
        if (owner.rebuilding || rebuilding(owner.id)) {
            tell(player, "Your island is already rebuilding.");
            return false;
        }
        ServerLevel world = player.m_284548_();
        // Any other player standing in this owner's area stops the rebuild before anything has
        // been changed.
        for (ServerPlayer visitor : world.m_6907_()) {
            if (!visitor.m_20148_().equals(owner.id) && data.ownerAt(world.m_46472_(), visitor.m_20185_(), visitor.m_20189_()) == owner) {
                tell(player, "Visitors must leave your island before it can be rebuilt.");
                return false;
            }
        }
        // The pad is placed beyond the reset radius, so the radius has to be known first.
        int radius = resetRadius(owner, template);
        BlockPos pad = findHoldingPad(world, owner, radius);
        if (pad == null) {
            tell(player, "There is no empty space for a safe waiting room. Clear some space beside your island first.");
            return false;
        }
        owner.pendingTemplate = template.id();
        owner.rebuildPad = pad;
        owner.rebuilding = true;
        data.m_77762_();
        player.f_8924_.m_129783_().m_8895_().m_78151_();
        JOBS.put(owner.id, new Job(world, owner, template, Mode.REBUILD));
        // Apply the new template's biome and weather right away.
        owner.biome = template.biome;
        owner.weather = template.weather();
        RealmEnvironment.apply(player.f_8924_, owner);
        tell(player, "Your island is rebuilding. You and its residents wait in a sealed room of Domain Blocks until it is ready.");
        return true;
    }

    /** The cleared area covers both the old island and the new template, with a margin. */
    public static int resetRadius(PrisonRealmData.Owner owner, Template template) {
        // Example: an island of radius 40 turning into SAKURA gives max(max(24, 40), 44) + 5 = 49;
        // a radius below 24 counts as 24, so a small island turning into BARE_ISLAND gives max(24,
        // 38) + 5 = 43.
        return Math.max(Math.max(24, owner.islandRadius), template.radius) + 5;
    }

    /**
     * Searches upward, at a point east of the island, for the first height where a 17 by 17 by 7
     * box is entirely empty, and returns the centre of that box's floor, or null.
     */
    private static BlockPos findHoldingPad(ServerLevel world, PrisonRealmData.Owner owner, int radius) {
        BlockPos center = owner.center();
        // x is 12 blocks plus the half-width past the reset edge, so the pad's near side lies
        // radius + 4 from the centre, outside the reset box; with radius 49 the pad spans centre +
        // 53 to centre + 69.
        int x = center.m_123341_() + radius + PAD_HALF + 4;
        int z = center.m_123343_();
        // Starts 32 above the island centre and steps up 8 at a time while the whole box still
        // fits below the build limit.
        for (int y = center.m_123342_() + 32; y < world.m_151558_() - PAD_HALF; y += PAD_HALF) {
            BlockPos at = new BlockPos(x, y, z);
            boolean empty = true;
            for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-PAD_HALF, 0, -PAD_HALF), at.m_7918_(PAD_HALF, 6, PAD_HALF))) {
                if (!world.m_8055_(pos).m_60795_()) { empty = false; break; }
            }
            if (empty) return at;
        }
        return null;
    }

    /**
     * All player messages use this one colour.
     */
    private static void tell(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Runs once per server tick, at END: it first recreates jobs from the saved owner flags, then
     * advances exactly one job.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Resume unfinished jobs, e.g. after a server restart.
        for (PrisonRealmData.Owner owner : PrisonRealmData.get(server).owners()) {
            // Only owners flagged as rebuilding that have no live job are resumed.
            if (!owner.rebuilding || JOBS.containsKey(owner.id)) continue;
            ServerLevel world = PrisonRealm.level(server, owner.id);
            if (world == null) continue;
            // A stored pad means a rebuild was underway, and no pad with no island means a
            // creation; a built island without a pad has nothing to resume, so only the flag is
            // cleared.
            if (owner.rebuildPad != null) JOBS.put(owner.id, new Job(world, owner, Template.byId(owner.pendingTemplate), Mode.REBUILD));
            else if (!owner.built) JOBS.put(owner.id, new Job(world, owner, Template.byId(owner.pendingTemplate), Mode.CREATE));
            else { owner.rebuilding = false; PrisonRealmData.get(server).m_77762_(); }
        }
        if (JOBS.isEmpty()) return;
        Job job = JOBS.values().iterator().next();
        // Called before the job's tick, so entities in the area are pinned to the room on every
        // tick while the job runs.
        job.protectOccupants();
        boolean done = job.tick();
        // Removing and re-adding moves an unfinished job to the end of the map, so with two owners
        // queued their jobs alternate tick by tick; a finished job stays removed.
        JOBS.remove(job.owner.id);
        if (!done) JOBS.put(job.owner.id, job);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Release chunk tickets; unfinished jobs are resumed from saved data on the next tick.
        for (Job job : JOBS.values()) job.releaseTickets();
        // A resumed job starts again from its first phase, and put skips blocks that are already
        // in place.
        JOBS.clear();
        replacing = null;
    }

    @SubscribeEvent
    public static void noReplacementDrops(EntityJoinLevelEvent event) {
        // While a job is writing, any item entity that joins that job's world is cancelled, so
        // replaced blocks leave no drops; other worlds are unaffected.
        if (replacing != null && event.getLevel() == replacing.world && event.getEntity() instanceof ItemEntity) event.setCanceled(true);
        // Marked entities joining a level are checked on the next server task.
        if (event.getLevel() instanceof ServerLevel world && event.getEntity().getPersistentData().m_128403_(HELD)) {
            Entity entity = event.getEntity();
            world.m_7654_().execute(() -> releaseOutsideRebuild(entity));
        }
    }

    @SubscribeEvent
    public static void leaving(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A held entity that changes dimension is released there, because the check keeps the mark
        // only in the owner's dimension during a rebuild.
        releaseOutsideRebuild(event.getEntity());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // On login a marked player is released unless the owner's rebuild is still active in the
        // player's current dimension.
        releaseOutsideRebuild(event.getEntity());
    }

    @SubscribeEvent
    public static void restoreStragglers(LivingEvent.LivingTickEvent event) {
        // The tag is checked first, so entities without the mark return without any owner lookup.
        if (!event.getEntity().getPersistentData().m_128403_(HELD)) return;
        releaseOutsideRebuild(event.getEntity());
    }

    /**
     * Keeps the mark while the owner's rebuild is active in this dimension; in every other case,
     * including an owner record that no longer exists, the entity is released and its saved flags
     * are restored.
     */
    private static void releaseOutsideRebuild(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel world)) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_(HELD)) return;
        PrisonRealmData.Owner owner = PrisonRealmData.get(world.m_7654_()).owner(data.m_128342_(HELD));
        if (owner != null && owner.rebuilding && world.m_46472_().equals(owner.dimension())) return;
        // Outside an active rebuild, entities still on the holding pad are moved
        // to a safe spot before their protection is removed.
        if (owner != null && world.m_46472_().equals(owner.dimension())) {
            // The pad stored on the entity takes precedence over the owner's pad, which is cleared
            // when the rebuild ends.
            BlockPos holding = data.m_128441_(HELD_PAD) ? BlockPos.m_122022_(data.m_128454_(HELD_PAD)) : owner.rebuildPad;
            // The entity counts as on the pad when it is within 9 blocks horizontally and 7
            // vertically of the pad floor centre, or when no pad is known at all; for example,
            // with the pad at x 100, an entity at x 108.5 is inside.
            boolean onRemovedPad = holding == null || Math.abs(entity.m_20185_() - holding.m_123341_()) <= PAD_HALF + 1
                    && Math.abs(entity.m_20189_() - holding.m_123343_()) <= PAD_HALF + 1 && Math.abs(entity.m_20186_() - holding.m_123342_()) <= 7;
            if (onRemovedPad) {
                Vec3 at;
                // Water animals are sent to the template's water spot, trying the spot search
                // within 8 blocks first and falling back to the spot itself only if its fluid
                // passes the tag test.
                if (entity instanceof WaterAnimal) {
                    BlockPos near = owner.center().m_121955_(waterSpot(Template.byId(owner.template)));
                    at = RealmMobSealing.safeSpot(world, near, (WaterAnimal) entity, 8);
                    if (at == null && world.m_6425_(near).m_205070_(FluidTags.f_13131_)) at = Vec3.m_82539_(near);
                } else {
                    at = PrisonRealm.safeArrival(world, owner);
                }
                // If no spot is found, the entity stays where it is but is still released.
                if (at != null) {
                    entity.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                    entity.f_19789_ = 0.0F;
                }
            }
        }
        release(entity);
    }

    /**
     * Restores the flags captured by protectOccupants and removes all four keys, so no handler
     * treats the entity as held any more.
     */
    private static void release(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        entity.m_20242_(data.m_128471_(GRAVITY));
        entity.m_20331_(data.m_128471_(INVULNERABLE));
        data.m_128473_(HELD);
        data.m_128473_(HELD_PAD);
        data.m_128473_(GRAVITY);
        data.m_128473_(INVULNERABLE);
    }

    /** Water spot of the template closest to just south of the centre, relative to the centre. */
    static BlockPos waterSpot(Template template) {
        // Scans every cell of the design grid and keeps the qualifying water cell nearest to (0,
        // 3); the test is strict, so among equal distances the first one scanned, with the lowest
        // x and then the lowest z, wins.
        RealmIslandDesign design = design(template);
        double best = Double.MAX_VALUE;
        int[] spot = null;
        for (int x = -design.reach; x <= design.reach; x++) for (int z = -design.reach; z <= design.reach; z++) {
            if (!design.isWater(x, z) || design.water[design.index(x, z)] != -1) continue;
            int deep = design.water[design.index(x, z)] - design.top[design.index(x, z)];
            // A cell is rejected when the block one below the centre level is either of the two
            // listed blocks.
            boolean open = !design.block(x, -1, z).m_60713_(Blocks.f_50126_) && !design.block(x, -1, z).m_60713_(Blocks.f_50354_);
            if (deep < 2 || !open) continue;
            // Example: a cell at (2, 5) scores hypot(2, 2), about 2.83.
            double d = Math.hypot(x, z - 3);
            if (d < best) { best = d; spot = new int[]{x, z}; }
        }
        // With no qualifying cell the result is 3 south of the centre and 1 up; a found cell is
        // returned 2 below the centre level.
        return spot == null ? new BlockPos(0, 1, 3) : new BlockPos(spot[0], -2, spot[1]);
    }

    @SubscribeEvent
    public static void protectWaiting(LivingAttackEvent event) {
        // Every marked entity ignores attacks, whichever owner's rebuild is holding it.
        if (event.getEntity().getPersistentData().m_128403_(HELD)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void preventBreak(BlockEvent.BreakEvent event) {
        // Breaking and placing are both refused inside the reset area or waiting room of any
        // active rebuild in the same level; creation jobs protect nothing.
        if (event.getLevel() instanceof ServerLevel world && protectedAt(world, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void preventPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel world && protectedAt(world, event.getPos())) event.setCanceled(true);
    }

    /**
     * Tests block centres against the boxes, so a position just past a box edge does not match.
     */
    private static boolean protectedAt(ServerLevel world, BlockPos pos) {
        for (Job job : JOBS.values()) if (job.world == world && job.mode == Mode.REBUILD && (job.resetContains(pos) || job.padContains(pos))) return true;
        return false;
    }

    /**
     * One island build or rebuild: it holds a cursor for each phase and advances them within the
     * per-tick budgets.
     */
    private static final class Job {
        /**
         * Phases run in this order; CREATE starts at LOAD and skips CLEAR, RETURN and REMOVE_PAD,
         * while REBUILD goes through all of them.
         */
        static final int PAD = 0, LOAD = 1, CLEAR = 2, GROUND = 3, DECOR = 4, RETURN = 5, REMOVE_PAD = 6, DONE = 7;
        final ServerLevel world;
        final PrisonRealmData.Owner owner;
        final Template template;
        final Mode mode;
        final BlockPos center, pad;
        final int radius, minY, maxY;
        final AABB resetBox, padBox;
        /**
         * tickets holds every chunk this job has a ticket for; chunks lists the island chunks to
         * request during LOAD.
         */
        final List<ChunkPos> tickets = new ArrayList<>();
        final List<ChunkPos> chunks = new ArrayList<>();
        RealmIslandDesign design;
        int phase;
        int padCursor;
        int chunkCursor;
        /**
         * The clear cursor walks x outermost, then z, then y from bottom to top.
         */
        int clearX, clearZ, clearY;
        /**
         * A groundY of Integer.MIN_VALUE marks a column that has not been started, so the next
         * step begins at that column's bottom.
         */
        int groundX, groundZ, groundY = Integer.MIN_VALUE;
        int decorationCursor;
        int writes;
        int scans;
        long deadline;
        /**
         * Starting far in the past forces a ticket refresh on the first tick.
         */
        long lastTicketRefresh = -1000L;
        boolean staged;

        Job(ServerLevel world, PrisonRealmData.Owner owner, Template template, Mode mode) {
            this.world = world;
            this.owner = owner;
            this.template = template;
            this.mode = mode;
            this.center = owner.center();
            // Only rebuilds have a pad; CREATE jobs leave pad and padBox null.
            this.pad = mode == Mode.REBUILD ? owner.rebuildPad : null;
            this.radius = RealmIslandTemplates.resetRadius(owner, template);
            this.minY = world.m_141937_();
            this.maxY = world.m_151558_() - 1;
            // The box covers the full world height, and the +1 on the upper corner makes it
            // include the last block column and layer.
            this.resetBox = new AABB(center.m_123341_() - radius, minY, center.m_123343_() - radius,
                    center.m_123341_() + radius + 1, maxY + 1, center.m_123343_() + radius + 1);
            // The box is 17 blocks wide and ROOM layers tall, matching the cells that PAD writes.
            this.padBox = pad == null ? null : new AABB(pad.m_7918_(-PAD_HALF, 0, -PAD_HALF), pad.m_7918_(PAD_HALF + 1, ROOM, PAD_HALF + 1));
            this.clearX = clearZ = -radius; this.clearY = minY;
            this.design = design(template); this.groundX = groundZ = -design.reach;
            // Chunks cover the larger of the reset radius and the design plus two blocks; for
            // example, centre x 1000 with reach 49 gives chunk x from 951 >> 4 = 59 to 1049 >> 4 =
            // 65.
            int reach = Math.max(radius, design.reach + 2);
            for (int x = (center.m_123341_() - reach) >> 4; x <= (center.m_123341_() + reach) >> 4; x++)
                for (int z = (center.m_123343_() - reach) >> 4; z <= (center.m_123343_() + reach) >> 4; z++)
                    chunks.add(new ChunkPos(x, z));
            // A rebuild builds the waiting room before it loads anything.
            this.phase = mode == Mode.REBUILD ? PAD : LOAD;
        }

        boolean resetContains(BlockPos pos) { return resetBox != null && resetBox.m_82390_(Vec3.m_82512_(pos)); }

        boolean padContains(BlockPos pos) { return padBox != null && padBox.m_82390_(Vec3.m_82512_(pos)); }

        /**
         * Each phase fills a fixed band of the bar from its own cursor; for example, a rebuild in
         * CLEAR with radius 49 and clearX 0 gives 0.05 + 49 / 99 * 0.25 ≈ 0.174, which is reported
         * as 17.
         */
        int progress() {
            double load = (double) chunkCursor / Math.max(1, chunks.size());
            double ground = (double) (groundZ + design.reach) / design.size;
            double decor = (double) decorationCursor / Math.max(1, design.placements.size());
            double clear = (double) (clearX + radius) / (2 * radius + 1);
            double value = switch (mode) {
                case CREATE -> switch (phase) { case LOAD -> load * .05; case GROUND -> .05 + ground * .55; case DECOR -> .60 + decor * .38; default -> .99; };
                case REBUILD -> switch (phase) { case PAD -> 0; case LOAD -> load * .05; case CLEAR -> .05 + clear * .25; case GROUND -> .30 + ground * .40; case DECOR -> .70 + decor * .25; default -> .97; };
            };
            // Capped at 99, so a running job never shows 100; after DONE the job is gone and
            // progress returns -1.
            return (int) Math.max(0, Math.min(99, Math.round(value * 100)));
        }

        /**
         * Does one tick's share of work and returns true only from DONE; false means the job
         * should be called again next tick.
         */
        boolean tick() {
            scans = 0;
            writes = 0;
            deadline = System.nanoTime() + NANOS;
            // The pad's chunks get tickets on the first tick, before any waiting-room block is
            // written.
            if (pad != null && tickets.isEmpty()) {
                for (int x = (pad.m_123341_() - PAD_HALF) >> 4; x <= (pad.m_123341_() + PAD_HALF) >> 4; x++)
                    for (int z = (pad.m_123343_() - PAD_HALF) >> 4; z <= (pad.m_123343_() + PAD_HALF) >> 4; z++) holdChunk(new ChunkPos(x, z));
            }
            long now = world.m_46467_();
            if (now - lastTicketRefresh >= 20) {
                // Refresh the tickets well before their timeout runs out.
                for (ChunkPos chunk : tickets) world.m_7726_().m_8387_(TICKET, chunk, 2, owner.id);
                lastTicketRefresh = now;
            }

            // scans goes up on every pass, even one that writes nothing, so long stretches of air
            // or empty design cells still end the tick.
            while (writes < WRITES && scans++ < SCANS && System.nanoTime() < deadline) {
                switch (phase) {
                    case PAD -> {
                        int size = PAD_HALF * 2 + 1;
                        // After the last of the 2023 cells the room is sealed, and
                        // protectOccupants runs at once so entities are held before loading
                        // starts.
                        if (padCursor >= size * size * ROOM) { phase = LOAD; staged = true; protectOccupants(); continue; }
                        // Cell n maps to layer n / 289, then to x and z across the 17 by 17 floor;
                        // for example, n = 300 gives y 1, x 3, z -8. Layers are filled from the
                        // bottom up.
                        int n = padCursor++;
                        int y = n / (size * size);
                        int x = n % size - PAD_HALF;
                        int z = n / size % size - PAD_HALF;
                        put(pad.m_7918_(x, y, z), waitingRoom(x, y, z));
                    }
                    case LOAD -> {
                        if (chunkCursor >= chunks.size()) {
                            // A rebuild waits here, returning false each tick, until every
                            // ticketed chunk within radius + 16 of the centre passes the world
                            // check at centre height; clearing starts only after that.
                            if (mode == Mode.REBUILD) {
                                for (ChunkPos chunk : tickets) {
                                    BlockPos at = chunk.m_151394_(center.m_123342_());
                                    if (Math.abs(at.m_123341_() - center.m_123341_()) <= radius + 16
                                            && Math.abs(at.m_123343_() - center.m_123343_()) <= radius + 16 && !world.m_143340_(at)) return false;
                                }
                            }
                            phase = mode == Mode.REBUILD ? CLEAR : GROUND;
                            continue;
                        }
                        // Each batch ends the tick, so 49 chunks, for example, take 9 ticks to
                        // request.
                        for (int k = 0; k < CHUNKS_PER_TICK && chunkCursor < chunks.size(); k++) {
                            ChunkPos chunk = chunks.get(chunkCursor++);
                            holdChunk(chunk);
                            world.m_6325_(chunk.f_45578_, chunk.f_45579_);
                        }
                        return false;
                    }
                    case CLEAR -> {
                        // Each of the (2 * radius + 1)^2 columns, 9801 for radius 49, is walked
                        // over the full height before this test passes.
                        if (clearX > radius) { phase = GROUND; continue; }
                        // The position is taken before the cursor moves on, so the top layer of
                        // each column is still visited.
                        BlockPos at = new BlockPos(center.m_123341_() + clearX, clearY, center.m_123343_() + clearZ);
                        if (++clearY > maxY) {
                            clearY = minY;
                            if (++clearZ > radius) { clearZ = -radius; clearX++; }
                        }
                        // Blocks that already pass the emptiness check cost a scan but no write.
                        if (!world.m_8055_(at).m_60795_()) put(at, Blocks.f_50016_.m_49966_());
                    }
                    case GROUND -> {
                        if (groundZ > design.reach) { phase = DECOR; continue; }
                        // Cells outside the design's land cost one scan and move on to the next
                        // cell.
                        if (!design.isLand(groundX, groundZ)) { advanceGround(); continue; }
                        int i = design.index(groundX, groundZ);
                        // A column is filled from its bottom up to the higher of its top and its
                        // water level, inclusive.
                        int high = Math.max(design.top[i], design.water[i]);
                        if (groundY == Integer.MIN_VALUE) groundY = design.bottom[i];
                        int y = groundY++;
                        put(center.m_7918_(groundX, y, groundZ), design.block(groundX, y, groundZ));
                        if (groundY > high) advanceGround();
                    }
                    case DECOR -> {
                        if (decorationCursor >= design.placements.size()) {
                            // A creation has no room to empty, so it finishes the island and goes
                            // straight to DONE.
                            if (mode == Mode.CREATE) { finishIsland(); phase = DONE; }
                            else phase = RETURN;
                            continue;
                        }
                        RealmIslandDesign.Placement next = design.placements.get(decorationCursor);
                        // A placement that would overrun the write cap waits for the next tick,
                        // unless nothing has been written this tick yet, so a placement larger
                        // than WRITES still runs.
                        if (writes > 0 && writes + next.cost() > WRITES) return false;
                        decorationCursor++;
                        decorate(next);
                    }
                    case RETURN -> {
                        // Entities are returned and released before the room around them is taken
                        // down.
                        finishIsland();
                        phase = REMOVE_PAD;
                        // Remove the waiting room from the top layer down.
                        padCursor = (PAD_HALF * 2 + 1) * (PAD_HALF * 2 + 1) * ROOM;
                    }
                    case REMOVE_PAD -> {
                        int size = PAD_HALF * 2 + 1;
                        if (padCursor <= 0) { phase = DONE; continue; }
                        int n = --padCursor;
                        int y = n / (size * size);
                        int x = n % size - PAD_HALF;
                        int z = n / size % size - PAD_HALF;
                        BlockPos at = pad.m_7918_(x, y, z);
                        BlockState block = world.m_8055_(at);
                        // Only the block types the room is built from, plus two more, are removed;
                        // anything else found there stays.
                        if (block.m_60713_(TojiContent.DOMAIN_BLOCK.get()) || block.m_60713_(Blocks.f_152480_)
                                || block.m_60713_(TojiContent.PRISON_REALM_EXIT.get()) || block.m_60713_(Blocks.f_50080_)
                                || block.m_60713_(Blocks.f_50183_)) put(at, Blocks.f_50016_.m_49966_());
                    }
                    case DONE -> {
                        world.m_8643_(null, true, false);
                        // Clearing these fields means a later restart will not resume this job.
                        owner.rebuilding = false;
                        owner.pendingTemplate = "";
                        owner.rebuildPad = null;
                        PrisonRealmData.get(world.m_7654_()).m_77762_();
                        world.m_7654_().m_129783_().m_8895_().m_78151_();
                        // Tickets are released before the caller drops the job from the map.
                        releaseTickets();
                        announce();
                        return true;
                    }
                    default -> throw new IllegalStateException("Invalid island job phase " + phase);
                }
            }
            return false;
        }

        /**
         * Steps x first and moves to the next z row after the far edge, so the ground walk ends
         * once groundZ passes reach.
         */
        void advanceGround() { groundY = Integer.MIN_VALUE; if (++groundX > design.reach) { groundX = -design.reach; groundZ++; } }

        /**
         * Floor (layer 0), ceiling (layer 6) and all four walls are Domain Blocks; the exit sits
         * on layer 1 in the (7, 7) corner, and layer 5 holds a block at every x and z divisible by
         * 4, such as (-4, 0).
         */
        static BlockState waitingRoom(int x, int y, int z) {
            if (y == 0 || y == 6 || Math.abs(x) == PAD_HALF || Math.abs(z) == PAD_HALF)
                return TojiContent.DOMAIN_BLOCK.get().m_49966_();
            if (y == 1 && x == PAD_HALF - 1 && z == PAD_HALF - 1) return TojiContent.PRISON_REALM_EXIT.get().m_49966_();
            return y == 5 && x % 4 == 0 && z % 4 == 0 ? Blocks.f_152480_.m_49966_() : Blocks.f_50016_.m_49966_();
        }

        /**
         * The list never holds duplicates, but the ticket call is made again on every call.
         */
        void holdChunk(ChunkPos chunk) {
            if (!tickets.contains(chunk)) tickets.add(chunk);
            world.m_7726_().m_8387_(TICKET, chunk, 2, owner.id);
        }

        /**
         * Releases each ticket with the same level and owner id it was added with, then forgets
         * them all.
         */
        void releaseTickets() {
            for (ChunkPos chunk : tickets) world.m_7726_().m_8438_(TICKET, chunk, 2, owner.id);
            tickets.clear();
        }

        /**
         * Unchanged blocks are skipped and not counted, which keeps a phase that is repeated after
         * a restart cheap; replacing is reset in finally, even if the write throws.
         */
        void put(BlockPos at, BlockState state) {
            if (world.m_8055_(at).equals(state)) return;
            replacing = this;
            try {
                // A block entity at the spot is dealt with before the new state is written.
                if (world.m_7702_(at) != null) world.m_46747_(at);
                world.m_7731_(at, state, 2 | 16 | 32);
                writes++;
            } finally { replacing = null; }
        }

        /**
         * Mode 0 writes unconditionally; 1 writes only into an empty spot where the state passes
         * its placement check; 2 places lower and upper halves when both spots are empty; 3 grows
         * a registered feature; 4 puts a block on top of a tree below.
         */
        void decorate(RealmIslandDesign.Placement p) {
            BlockPos at = center.m_7918_(p.x, p.y, p.z);
            switch (p.mode) {
                case 0 -> put(at, p.state);
                case 1 -> { if (world.m_8055_(at).m_60795_() && p.state.m_60710_(world, at)) put(at, p.state); }
                case 2 -> {
                    if (world.m_8055_(at).m_60795_() && world.m_8055_(at.m_7494_()).m_60795_() && p.state.m_60710_(world, at)) {
                        put(at, p.state.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
                        put(at.m_7494_(), p.state.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
                    }
                }
                case 3 -> {
                    // A feature grows only into an empty spot above a block in the tag or the one
                    // listed block.
                    BlockState below = world.m_8055_(at.m_7495_());
                    if (!world.m_8055_(at).m_60795_() || !(below.m_204336_(BlockTags.f_144274_) || below.m_60713_(Blocks.f_49992_))) return;
                    replacing = this;
                    try {
                        // The feature is looked up by key and run with a random source seeded from
                        // the placement, so the same design grows the same shape; a missing key
                        // places nothing.
                        world.m_9598_().m_175515_(Registries.f_256911_).m_203636_(p.feature)
                                .ifPresent(feature -> feature.m_203334_().m_224953_(world, world.m_7726_().m_8481_(), RandomSource.m_216335_(p.seed), at));
                    } finally { replacing = null; }
                    // Feature writes bypass put, so the placement's cost is charged whether or not
                    // anything was placed.
                    writes += p.cost();
                }
                case 4 -> {
                    // Looks down from 42 above the placement to 1 above it; at the first non-empty
                    // block it places the state on top only if that block is leaves with air
                    // above, then stops.
                    for (int y = p.y + 42; y > p.y; y--) {
                        BlockPos pos = center.m_7918_(p.x, y, p.z);
                        BlockState state = world.m_8055_(pos);
                        scans++;
                        if (state.m_60795_()) continue;
                        if (state.m_60734_() instanceof LeavesBlock && world.m_8055_(pos.m_7494_()).m_60795_()) put(pos.m_7494_(), p.state);
                        break;
                    }
                }
            }
        }

        /**
         * Called every tick before the job's work, and once right after the room is sealed; it
         * holds nothing for creations, before the room exists, or once entities are being
         * returned.
         */
        void protectOccupants() {
            if (mode != Mode.REBUILD || !staged || phase >= RETURN) return;
            List<Entity> entities = new ArrayList<>(world.m_45933_(null, resetBox));
            entities.addAll(world.m_45933_(null, padBox));
            for (Entity entity : entities) {
                if (entity.m_213877_()) continue;
                CompoundTag data = entity.getPersistentData();
                // The first contact saves the entity's own flags so release can restore them;
                // entities already held for another owner are skipped.
                if (!data.m_128403_(HELD)) {
                    data.m_128362_(HELD, owner.id);
                    data.m_128356_(HELD_PAD, pad.m_121878_());
                    data.m_128379_(GRAVITY, entity.m_20068_());
                    data.m_128379_(INVULNERABLE, entity.m_20147_());
                    entity.m_8127_();
                    entity.m_20153_();
                } else if (!owner.id.equals(data.m_128342_(HELD))) continue;
                // Flags, fall distance, velocity and mob navigation are reset on every call, so
                // held entities cannot drift or fall out of the room.
                entity.m_20242_(true);
                entity.m_20331_(true);
                entity.f_19789_ = 0.0F;
                entity.m_20256_(Vec3.f_82478_);
                if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
                // The cell comes from the UUID hash, so an entity lands on the same cell every
                // tick; the 49 cells form a 7 by 7 grid on even offsets from -6 to 6, and spot 23,
                // for example, gives x -2, z 0. Every player stands at (5, 5), near the exit at
                // (7, 7).
                int spot = Math.floorMod(entity.m_20148_().hashCode(), 49);
                int x = spot % 7 * 2 - 6;
                int z = spot / 7 * 2 - 6;
                if (entity instanceof ServerPlayer) { x = PAD_HALF - 3; z = PAD_HALF - 3; }
                Vec3 at = new Vec3(pad.m_123341_() + x + 0.5, pad.m_123342_() + 1, pad.m_123343_() + z + 0.5);
                if (entity instanceof ServerPlayer player) player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                else entity.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            }
        }

        /**
         * The vertical range runs from 6 below the design's lowest block to 34 above its highest;
         * for example, centre y 64 with lowest -20 and highest 30 gives 38 to 128.
         */
        void finishIsland() {
            owner.template = template.id();
            owner.islandRadius = template.radius;
            owner.islandMinY = center.m_123342_() + design.lowest - 6;
            owner.islandMaxY = center.m_123342_() + design.highest + 34;
            owner.built = true;
            if (mode == Mode.REBUILD) { owner.biome = template.biome; owner.weather = template.weather(); }
            PrisonRealmData.get(world.m_7654_()).m_77762_();
            // Only entities marked for this owner are returned, whether they are in the room or
            // still in the island area, and each is released right after it is moved.
            if (mode == Mode.REBUILD) {
                List<Entity> held = new ArrayList<>(world.m_45933_(null, padBox));
                held.addAll(world.m_45933_(null, resetBox));
                for (Entity entity : held) {
                    CompoundTag data = entity.getPersistentData();
                    if (!data.m_128403_(HELD) || !owner.id.equals(data.m_128342_(HELD))) continue;
                    Vec3 at = returnSpot(entity);
                    entity.m_20256_(Vec3.f_82478_);
                    entity.f_19789_ = 0.0F;
                    if (entity instanceof ServerPlayer player) player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                    else entity.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                    release(entity);
                }
            }
            // The environment is applied for creations too, using whatever biome and weather the
            // owner already holds.
            RealmEnvironment.apply(world.m_7654_(), owner);
        }

        void announce() {
            ServerPlayer player = world.m_7654_().m_6846_().m_11259_(owner.id);
            // Nothing is sent if the owner is offline; the island is finished either way.
            if (player == null) return;
            if (mode == Mode.CREATE) {
                tell(player, "Your Prison Realm has taken shape: a " + template.label.toLowerCase(Locale.ROOT) + ". Right-click your realm to step inside.");
                player.m_6330_(SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, 0.7F);
                RealmMenu.refreshSetup(player);
            } else tell(player, "Your " + template.label.toLowerCase(Locale.ROOT) + " island is ready. Its exit is in the middle.");
        }

        Vec3 returnSpot(Entity entity) {
            // Players go to the realm's arrival point; water animals go to the template's water
            // spot even when the spot search finds nothing.
            if (entity instanceof ServerPlayer) return PrisonRealm.safeArrival(world, owner);
            if (entity instanceof WaterAnimal animal) {
                BlockPos spot = center.m_121955_(waterSpot(template));
                Vec3 water = RealmMobSealing.safeSpot(world, spot, animal, 8);
                return water != null ? water : Vec3.m_82539_(spot);
            }
            // Other entities try 60 cells in a 10 by 6 grid, x -5 to 4 and z 6 to 11 south of the
            // centre, starting at a UUID-based offset and wrapping around; offset 37, for example,
            // tries x 2, z 9 first.
            int offset = Math.floorMod(entity.m_20148_().hashCode(), 60);
            for (int i = 0; i < 60; i++) {
                int n = (offset + i) % 60;
                int x = n % 10 - 5;
                int z = n / 10 + 6;
                if (!design.isLand(x, z) || design.isWater(x, z)) continue;
                Vec3 at = Vec3.m_82539_(center.m_7918_(x, design.topAt(x, z) + 1, z));
                AABB moved = entity.m_20191_().m_82383_(at.m_82546_(entity.m_20182_()));
                // A cell is taken only if the entity's box fits there without collision and there
                // is no fluid at the spot; if no cell qualifies, the realm's arrival point is
                // used.
                if (world.m_45756_(entity, moved) && world.m_6425_(BlockPos.m_274446_(at)).m_76178_()) return at;
            }
            return PrisonRealm.safeArrival(world, owner);
        }
    }

    /**
     * Holds only static members and cannot be instantiated.
     */
    private RealmIslandTemplates() {}
}
