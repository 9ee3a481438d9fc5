/*
 * Runs "domain" sessions on a Forge server. A session validates a cast, holds chunk tickets and
 * plans its layout on a background thread. On server ticks it drives a DomainWork through capture,
 * journaling, building, the active effect and restoration, and it moves entities out of the way of
 * new blocks. All state is static: JOBS holds the sessions, one single-thread executor does file
 * and planning work, and the recovery fields turn journals left in the world folder into
 * restore-only sessions when the server starts. Block writes go through changed, which sets a
 * thread-local marker so the public protection checks let the manager's own writes through.
 */
package nl.dorranor.toji.domain;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.progression.GuideFlags;

/**
 * Static-only holder registered on the Forge event bus, so started, tick, stopping and stopped run
 * from server lifecycle events without any instance.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class DomainManager {
    /**
     * Values handed to an Effect. They are built in Session.activated: center is the origin
     * block's center raised by 0.05, and seed is the least significant bits of the session id.
     */
    public record Context(UUID id, ServerPlayer caster, ServerLevel level,
                          Vec3 center, Vec3 facing, double radius, int duration,
                          long started, long seed) {
    }

    /**
     * Domain behaviour callbacks. started runs once from activated, tick from activeTick with the
     * age narrowed to int, and stopped from deactivated, but only when a Context was created.
     */
    public interface Effect {
        void started(Context context);

        void tick(Context context, int elapsed);

        void stopped(Context context);
    }

    /**
     * The one position that changed is currently writing on this thread, used to exempt that write
     * from protection.
     */
    private record Mutation(ServerLevel level, BlockPos pos) {
    }

    /**
     * Thread-local so that a nested changed call can put back the outer marker; it is set only
     * inside changed and cleared when no outer marker exists.
     */
    private static final ThreadLocal<Mutation> MUTATION = new ThreadLocal<>();
    /**
     * Sessions keyed by id, including restore-only recovery sessions. Insertion order fixes the
     * order of ticking, overlap checks and first-match lookups, and rejection and recover both cap
     * the map at 4 entries.
     */
    private static final Map<UUID, Session> JOBS = new LinkedHashMap<>();
    /**
     * Chunk ticket type keyed by session id, so each session's tickets can be removed without
     * touching another session's tickets on the same chunk.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_(
            "tojisurvival_domain", Comparator.comparing(UUID::toString));

    /**
     * Server the static state belongs to; ensureExecutor resets everything when a different server
     * shows up.
     */
    private static MinecraftServer server;
    /**
     * Single-thread daemon executor that runs layout planning, journal writes, journal listing and
     * journal reads in submission order.
     */
    private static ExecutorService io;
    /**
     * Pending listing of journal files, set at server start and consumed by recover.
     */
    private static CompletableFuture<List<Path>> discovery;
    /**
     * Pending read of one journal; recover keeps at most one read in flight.
     */
    private static CompletableFuture<CompoundTag> reading;
    /**
     * Journal paths waiting to be read, in sorted file-name order.
     */
    private static final Deque<Path> recoveries = new ArrayDeque<>();
    /**
     * Path of the journal being read, kept only so a decode failure can be logged with its file.
     */
    private static Path readingPath;
    /**
     * Round-robin counter that picks which terrain session gets its turn in each tick.
     */
    private static int rotation;

    private DomainManager() {
    }

    /**
     * Journals live in a "tojisurvival-domains" subfolder of the world directory resolved through
     * the server.
     */
    private static Path folder(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("tojisurvival-domains");
    }

    /**
     * Each session's journal is "<session uuid>.nbt" in that folder, so a journal's name and the
     * id inside it match.
     */
    private static Path path(UUID id) {
        return folder(server).resolve(id + ".nbt");
    }

    /**
     * Does nothing while the same server still has a live executor. Otherwise it discards every
     * session, queued recovery and pending read from the earlier state before it creates a fresh
     * executor, so sessions never carry across servers.
     */
    private static void ensureExecutor(MinecraftServer current) {
        if (server == current && io != null && !io.isShutdown()) {
            return;
        }
        JOBS.clear();
        recoveries.clear();
        reading = null;
        discovery = null;
        server = current;
        io = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "toji-domain-journal");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Returns the first reason the cast is refused, or null when it may start. No new domain may
     * start while any journal is still being listed, read or queued, so saved terrain is restored
     * before new terrain is captured. Example for the height check: a caster at y=64 with physical
     * radius 10 passes only if 63 is above the lower limit and 74 is below the upper limit minus
     * one.
     */
    private static String rejection(ServerPlayer p, ResourceLocation technique, double radius) {
        if (!DomainTypes.registered(technique)) {
            return "This technique is not tagged as a domain expansion.";
        }
        if (discovery != null || reading != null || !recoveries.isEmpty()) {
            return "An earlier domain is being restored. Please wait.";
        }
        if (!p.m_6084_() || p.m_5833_() || p.m_20159_()) {
            return "You cannot form a domain right now.";
        }
        if (JOBS.size() >= 4) {
            return "Too many domains are forming or restoring. Please wait.";
        }
        int r;
        try {
            // The tuned radius is turned into the block radius here; an IllegalArgumentException
            // from either call becomes the refusal text shown to the player.
            r = DomainLayout.physicalRadius(DomainTuning.radius(radius));
        } catch (IllegalArgumentException error) {
            return error.getMessage();
        }
        BlockPos at = p.m_20183_();
        ServerLevel level = p.m_284548_();
        if (at.m_123342_() - 1 <= level.m_141937_() || at.m_123342_() + r >= level.m_151558_() - 1) {
            return "There is not enough world height for this domain.";
        }
        if (!level.m_6857_().m_61937_(at.m_7918_(-r, 0, -r))
                || !level.m_6857_().m_61937_(at.m_7918_(r, 0, r))) {
            return "The domain would cross the world border.";
        }
        // The candidate box grows by 2 blocks, so domains need a small gap between them, and a
        // player may never run two sessions in one level at once.
        AABB box = box(at, r).m_82400_(2);
        for (Session job : JOBS.values()) {
            if (job.level == level
                    && (job.owner.equals(p.m_20148_()) || box.m_82381_(box(job.origin, job.physical)))) {
                return "A domain is already forming, active or restoring here.";
            }
        }
        if (DomainArenas.changing(level, box)) {
            return "An arena is rising or sinking here. Please wait.";
        }
        return null;
    }

    /**
     * True when the area overlaps any session in that level that is still planning (no work yet)
     * or not yet terminal. Recovery sessions count as well.
     */
    public static boolean busy(ServerLevel level, AABB area) {
        for (Session job : JOBS.values()) {
            if (job.level == level
                    && (job.work == null || !job.work.terminal())
                    && area.m_82381_(box(job.origin, job.physical))) {
                return true;
            }
        }
        return false;
    }

    public static boolean canStart(ServerPlayer caster, ResourceLocation technique, double radius) {
        // Resets the static state first if the caster belongs to a new server, so the checks below
        // never see sessions from an earlier one.
        ensureExecutor(caster.f_8924_);
        final String message = rejection(caster, technique, radius);
        if (message == null) {
            return true;
        }
        // The refusal goes only to the caster, and the method returns false instead of throwing.
        caster.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    /**
     * The duration check runs after canStart, so an invalid duration throws an
     * IllegalArgumentException even though the other checks have passed. The new session's
     * constructor starts layout planning on the executor, and its chunk tickets are added at once
     * so the chunks load while planning runs.
     */
    public static boolean start(ServerPlayer caster, ResourceLocation technique,
                                double radius, int duration, Effect effect) {
        if (!canStart(caster, technique, radius)) {
            return false;
        }
        if (duration < 1 || duration > 900) {
            throw new IllegalArgumentException("Domain duration must be 1..900 ticks (max 45 seconds)");
        }
        Session job = new Session(caster, technique, radius, duration, effect);
        JOBS.put(job.id, job);
        job.ticket(true);
        GuideFlags.grant(caster, "domain_expansion");
        return true;
    }

    /**
     * Finds the caster's first session in insertion order that has an effect (recovery sessions
     * have none), sits in the caster's current level and is in the ACTIVE phase.
     */
    private static Session activeOwnerDomain(ServerPlayer caster) {
        for (Session job : JOBS.values()) {
            if (job.owner.equals(caster.m_20148_()) && job.level == caster.m_284548_()
                    && job.effect != null && job.work != null
                    && job.work.phase() == DomainWork.Phase.ACTIVE) {
                return job;
            }
        }
        return null;
    }

    public static boolean hasActiveOwnerDomain(ServerPlayer caster) {
        return activeOwnerDomain(caster) != null;
    }

    /**
     * Only asks DomainWork to cancel; deactivation and restoration then happen in later ticks
     * through advance.
     */
    public static boolean endOwnerDomain(ServerPlayer caster) {
        Session job = activeOwnerDomain(caster);
        if (job == null) {
            return false;
        }
        job.work.cancel();
        return true;
    }

    /**
     * Box over every cell of a session: x and z from -radius to +radius inclusive (hence the +1 on
     * the upper corner), and y from one block under the origin (the floor row) up to +radius.
     * Example: origin (0,64,0) with radius 3 gives (-3,63,-3) to (4,68,4).
     */
    private static AABB box(BlockPos at, int radius) {
        return new AABB(
                at.m_123341_() - radius, at.m_123342_() - 1, at.m_123343_() - radius,
                at.m_123341_() + radius + 1, at.m_123342_() + radius + 1, at.m_123343_() + radius + 1);
    }

    /**
     * Tests a position against the session's shape, widened by margin. Offsets below the floor but
     * within the margin are clamped to y=-1, so the band under the floor reuses the floor row's
     * footprint. Example with margin 1: y=-2 is tested as -1 against radius physical+1, while y=-3
     * is rejected.
     */
    private static boolean contains(Session job, BlockPos at, int margin) {
        int x = at.m_123341_() - job.origin.m_123341_();
        int y = at.m_123342_() - job.origin.m_123342_();
        int z = at.m_123343_() - job.origin.m_123343_();
        return y >= -1 - margin && DomainLayout.contains(job.physical + margin, x, Math.max(-1, y), z);
    }

    /**
     * First session in insertion order whose shape (plus margin) holds the position. Sessions
     * still planning (no work) and COMPLETE sessions are skipped, so protection begins only once
     * prepare has run.
     */
    private static Session at(ServerLevel level, BlockPos pos, int margin) {
        for (Session job : JOBS.values()) {
            if (job.level == level && job.work != null
                    && job.work.phase() != DomainWork.Phase.COMPLETE
                    && contains(job, pos, margin)) {
                return job;
            }
        }
        return null;
    }

    /**
     * Since && binds tighter than ||, arenas are checked even when JOBS is empty. Margin 0 covers
     * the shape itself.
     */
    public static boolean protects(ServerLevel level, BlockPos pos) {
        return !JOBS.isEmpty() && at(level, pos, 0) != null
                || DomainArenas.covers(level, pos, 0);
    }

    /**
     * Same test as protects with a one-block margin, so the ring around a domain or arena also
     * counts.
     */
    public static boolean pauses(ServerLevel level, BlockPos pos) {
        return !JOBS.isEmpty() && at(level, pos, 1) != null
                || DomainArenas.covers(level, pos, 1);
    }

    /**
     * True only while this thread is inside changed for exactly this level and position.
     */
    public static boolean writingSnapshot(ServerLevel level, BlockPos pos) {
        Mutation allowed = MUTATION.get();
        return allowed != null && allowed.level == level && allowed.pos.equals(pos);
    }

    /**
     * True during any manager write on this thread, whatever the position.
     */
    public static boolean suppressingDrops() {
        return MUTATION.get() != null;
    }

    /**
     * Blocks every change inside a session or arena except the one write changed is making on this
     * thread at that exact position.
     */
    public static boolean blocksMutation(ServerLevel level, BlockPos pos) {
        if ((!JOBS.isEmpty() && at(level, pos, 0) != null)
                || DomainArenas.covers(level, pos, 0)) {
            Mutation allowed = MUTATION.get();
            return allowed == null || allowed.level != level || !allowed.pos.equals(pos);
        }
        return false;
    }

    /**
     * at only returns sessions with work set, so job.work is never null here; the arena check is
     * reached through || when no session restores the position.
     */
    public static boolean restoring(ServerLevel level, BlockPos pos) {
        Session job = at(level, pos, 0);
        return job != null && job.work.restoring() || DomainArenas.shifting(level, pos);
    }

    /**
     * Package entry point so other domain classes can write blocks under the same exemption
     * marker.
     */
    static void write(ServerLevel level, BlockPos pos, BlockState target) {
        changed(level, pos, target);
    }

    /**
     * The entity is reduced to its root the same way nearbyBodies reduces it, because
     * surfaceRescues is keyed by root UUID.
     */
    public static boolean relocating(ServerLevel level, Entity entity) {
        UUID root = entity.m_20201_().m_20148_();
        for (Session job : JOBS.values()) {
            if (job.level == level && job.surfaceRescues.containsKey(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the write when the state is already in place; block states are shared instances, so
     * reference comparison suffices. The previous marker and the level's restoringBlockSnapshots
     * flag are saved before both are overridden. The finally block puts them back even when the
     * write throws, so a failed write cannot leave protection switched off.
     */
    private static void changed(ServerLevel level, BlockPos pos, BlockState target) {
        BlockState old = level.m_8055_(pos);
        if (old == target) {
            return;
        }
        Mutation previous = MUTATION.get();
        boolean restoring = level.restoringBlockSnapshots;
        MUTATION.set(new Mutation(level, pos.m_7949_()));
        level.restoringBlockSnapshots = true;
        try {
            level.m_46747_(pos);
            // 50: update clients, known shape, suppress drops
            if (!level.m_7731_(pos, target, 50)
                    && level.m_8055_(pos) != target) {
                // A refused write counts as failure only if the block still differs afterwards.
                // The exception reaches DomainWork or the catch in advance.
                throw new IllegalStateException("Cannot change domain block at " + pos);
            }
        } finally {
            level.restoringBlockSnapshots = restoring;
            if (previous == null) {
                MUTATION.remove();
            } else {
                MUTATION.set(previous);
            }
        }
    }

    /**
     * Arithmetic binds tighter than >>, so each bound is (coordinate ± radius) >> 4, and the
     * arithmetic shift floors negative values. Example: x=100 and radius 20 give chunk columns
     * 80>>4=5 through 120>>4=7.
     */
    private static List<ChunkPos> chunks(BlockPos at, int radius) {
        ArrayList<ChunkPos> list = new ArrayList<>();
        for (int x = at.m_123341_() - radius >> 4; x <= (at.m_123341_() + radius) >> 4; x++) {
            for (int z = at.m_123343_() - radius >> 4; z <= (at.m_123343_() + radius) >> 4; z++) {
                list.add(new ChunkPos(x, z));
            }
        }
        return list;
    }

    /**
     * One domain or one recovery. DomainWork.step receives the session as its Backend and calls
     * back into it to capture, journal, build, activate and restore blocks, while advance owns the
     * per-tick flow and entity rescue.
     */
    private static final class Session implements DomainWork.Backend {
        final UUID id;
        final UUID owner;
        final ResourceLocation technique;
        final ServerLevel level;
        final BlockPos origin;
        final int physical;
        final int duration;
        final double radius;
        final double relativeWork;
        final Vec3 facing;
        final Effect effect;
        final List<ChunkPos> chunks;
        /**
         * Entity positions recorded when the snapshot is taken, used by unbury as the first place
         * to return an entity to.
         */
        final Map<UUID, Vec3> anchors = new HashMap<>();
        /**
         * Root entities whose bodies overlap a cell that is about to turn solid, keyed by root
         * UUID and waiting for rescueMobs to move them.
         */
        final Map<UUID, Entity> surfaceRescues = new LinkedHashMap<>();
        /**
         * Body list cached for one step so build scans for entities at most once per step; advance
         * clears it before and after each step.
         */
        List<Body> buildingBodies;
        /**
         * Game time when the session was made; advance fails the session if its chunks or plan are
         * still not ready 600 ticks later.
         */
        final long requested;

        CompletableFuture<DomainLayout> planning;
        CompletableFuture<Void> persisting;
        DomainSnapshot snapshot;
        DomainWork work;
        Context context;
        boolean failureReported;
        boolean finished;
        boolean committed;
        boolean rescuedThisStep;

        /**
         * The radius is tuned once and stored; physical, the chunk list and the planned layout all
         * derive from it. Planning starts right away on the executor, and prepare picks up the
         * result.
         */
        Session(ServerPlayer caster, ResourceLocation technique, double radius,
                int duration, Effect effect) {
            this.id = UUID.randomUUID();
            this.owner = caster.m_20148_();
            this.level = caster.m_284548_();
            this.origin = caster.m_20183_().m_7949_();
            this.radius = DomainTuning.radius(radius);
            this.relativeWork = DomainTuning.relativeWork(radius);
            this.physical = DomainLayout.physicalRadius(this.radius);
            this.technique = technique;
            this.duration = duration;
            this.effect = effect;
            this.facing = caster.m_20154_();
            this.chunks = DomainManager.chunks(origin, physical);
            this.requested = server.m_129783_().m_46467_();
            this.planning = CompletableFuture.supplyAsync(
                    () -> DomainLayout.create(physical), io);
        }

        /**
         * Restore-only session rebuilt from a journal. Its owner is the snapshot id, so no player
         * matches it. With no effect, casterPresent is always true and activeOwnerDomain and
         * cancelAll ignore it. Its duration of 1 is never used for an active phase because prepare
         * creates its work in restore mode.
         */
        Session(ServerLevel level, DomainSnapshot snapshot) {
            this.level = level;
            this.snapshot = snapshot;
            this.id = snapshot.id;
            this.owner = snapshot.id;
            this.origin = snapshot.origin;
            this.physical = snapshot.layout.radius();
            this.relativeWork = 1.0D;
            this.technique = new ResourceLocation("tojisurvival", "recovery");
            this.radius = 1.0D;
            this.duration = 1;
            this.effect = null;
            this.facing = Vec3.f_82478_;
            this.chunks = DomainManager.chunks(origin, physical);
            this.requested = server.m_129783_().m_46467_();
        }

        /**
         * Adds or removes a level-2 ticket on every chunk in the list with the session id, so
         * removal matches the earlier addition exactly.
         */
        void ticket(boolean add) {
            for (ChunkPos chunk : chunks) {
                if (add) {
                    level.m_7726_().m_8387_(TICKET, chunk, 2, id);
                } else {
                    level.m_7726_().m_8438_(TICKET, chunk, 2, id);
                }
            }
        }

        /**
         * Ready only when the chunk lookup returns non-null for every chunk the domain spans.
         */
        boolean ready() {
            for (ChunkPos pos : chunks) {
                if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Recovery sessions always pass. A caster session passes only while the caster is online,
         * alive, in the same level and within two blocks of the domain's shape.
         */
        boolean casterPresent() {
            ServerPlayer caster = server.m_6846_().m_11259_(owner);
            return effect == null || caster != null && caster.m_6084_()
                    && caster.m_284548_() == level
                    && DomainManager.contains(this, caster.m_20183_(), 2);
        }

        /**
         * Creates work at most once, after every chunk is loaded and, for a new domain, after
         * planning is done. A new domain builds its snapshot and non-restore DomainWork, saves
         * chunk tick data, records anchors for entities within one block of the box, and calls
         * m_6915_ on players within physical+8 blocks of the origin's center (compared squared). A
         * recovery session starts restore-mode work straight from its saved snapshot.
         */
        void prepare() {
            if (work != null) {
                return;
            }
            if (!ready()) {
                return;
            }
            if (snapshot == null) {
                if (!planning.isDone()) {
                    return;
                }
                DomainLayout layout = planning.join();
                snapshot = new DomainSnapshot(id, level, origin, layout);
                work = new DomainWork(layout.cells().size(), duration, false);
                snapshot.captureTicks(level, chunks);
                for (Entity entity : level.m_45933_(null, box(origin, physical).m_82400_(1))) {
                    anchors.put(entity.m_20148_(), entity.m_20182_());
                }
                for (ServerPlayer player : level.m_6907_()) {
                    if (player.m_20238_(Vec3.m_82512_(origin)) < (physical + 8.0D) * (physical + 8.0D)) {
                        player.m_6915_();
                    }
                }
            } else {
                work = new DomainWork(snapshot.layout.cells().size(), duration, true);
            }
        }

        /**
         * Before work exists, the session is dropped quietly if its caster is gone, and fails
         * after 600 ticks of waiting. Once work exists, a missing caster cancels it rather than
         * dropping it, so placed blocks still get restored. Terrain steps run only on this
         * session's round-robin turn, but ACTIVE sessions step every tick. A FAILED phase never
         * sets finished, so the session keeps its tickets and JOBS entry, which is what
         * retryFailed looks for.
         */
        void advance(long now, boolean terrainTurn) {
            if (finished) {
                return;
            }
            try {
                if (work == null) {
                    if (effect != null && !casterPresent()) {
                        finished = true;
                        return;
                    }
                    prepare();
                    if (work == null) {
                        if (now - requested > 600L) {
                            throw new IllegalStateException("Domain chunks did not load in time");
                        }
                        return;
                    }
                }
                if (!casterPresent()) {
                    work.cancel();
                }
                if (terrainTurn || work.phase() == DomainWork.Phase.ACTIVE) {
                    // Read, write and time limits for this step come from the phase and from how
                    // much work this radius needs relative to the reference.
                    DomainTuning.Budget budget = DomainTuning.budget(work.phase(), relativeWork);
                    buildingBodies = null;
                    rescuedThisStep = false;
                    work.step(this, now, budget.reads(), budget.writes(), budget.nanos());
                    // New solid cells appear in BUILDING, and in ACTIVE the outward search becomes
                    // allowed, so queued rescues are handled in those two phases; terminal
                    // sessions drop the queue.
                    if (work.phase() == DomainWork.Phase.BUILDING
                            || work.phase() == DomainWork.Phase.ACTIVE) {
                        rescueMobs();
                    } else if (work.terminal()) {
                        surfaceRescues.clear();
                    }
                    buildingBodies = null;
                }
                // Logged and told to the caster only once per failure; retryFailed resets the flag
                // so a repeat failure is reported again.
                if (work.failure() != null && !failureReported) {
                    failureReported = true;
                    LogUtils.getLogger().error(
                            "Domain {} failed in {}. Keep its recovery journal; no automatic retry.",
                            id, work.phase(), work.failure());
                    ServerPlayer caster = server.m_6846_().m_11259_(owner);
                    if (caster != null) {
                        caster.m_213846_(Component.m_237113_(
                                "Domain operation failed. Its world backup has been retained for recovery."));
                    }
                }
                if (work.phase() == DomainWork.Phase.COMPLETE) {
                    finished = true;
                }
                // Progress hint shown to the caster once every 20 game ticks while blocks are
                // being captured.
                if (work.phase() == DomainWork.Phase.CAPTURING && now % 20L == 0L) {
                    ServerPlayer caster = server.m_6846_().m_11259_(owner);
                    if (caster != null) {
                        caster.m_5661_(Component.m_237113_("Preparing domain..."), true);
                    }
                }
            } catch (RuntimeException error) {
                // An exception from prepare, DomainWork or the backend ends an unprepared session
                // at once. Prepared work is cancelled instead, unless it is already terminal, so
                // restoration can still run.
                if (!failureReported) {
                    failureReported = true;
                    LogUtils.getLogger().error("Unable to prepare domain {}", id, error);
                }
                if (work == null) {
                    finished = true;
                } else if (!work.terminal()) {
                    work.cancel();
                }
            }
        }

        @Override
        public void capture(int index) {
            snapshot.capture(level, index);
        }

        /**
         * The snapshot is encoded on the server thread, and only the file write runs on the
         * executor. An IOException is wrapped so the future completes exceptionally.
         */
        @Override
        public void beginJournal() {
            CompoundTag data = snapshot.encode();
            Path target = path(id);
            persisting = CompletableFuture.runAsync(() -> {
                try {
                    AtomicDomainJournal.write(target, out -> NbtIo.m_128947_(data, out));
                } catch (IOException error) {
                    throw new CompletionException(error);
                }
            }, io);
        }

        /**
         * Polls without blocking; join rethrows a failed write as a CompletionException to the
         * caller.
         */
        @Override
        public boolean journalReady() {
            if (!persisting.isDone()) {
                return false;
            }
            persisting.join();
            return true;
        }

        /**
         * Boundary cells get the domain block's default state and all other cells get
         * Blocks.f_50016_'s default state. A cell already in its target state is left alone and
         * reported as false.
         */
        @Override
        public boolean build(int index) {
            BlockPos pos = snapshot.position(index);
            boolean solid = boundary(index);
            BlockState state = solid
                    ? TojiContent.DOMAIN_BLOCK.get().m_49966_()
                    : Blocks.f_50016_.m_49966_();
            if (level.m_8055_(pos) == state) {
                return false;
            }
            // Before a cell turns solid, every body whose combined bounds touch that cell is
            // queued for rescue by root UUID. putIfAbsent keeps one entry per body across many
            // cells.
            if (solid) {
                if (buildingBodies == null) {
                    buildingBodies = nearbyBodies();
                }
                AABB block = new AABB(pos);
                for (Body body : buildingBodies) {
                    if (body.bounds.m_82381_(block)) {
                        surfaceRescues.putIfAbsent(body.root.m_20148_(), body.root);
                    }
                }
            }
            changed(level, pos, state);
            return true;
        }

        /**
         * A root entity, that root plus all of its passengers found recursively, and the union of
         * their bounding boxes.
         */
        private record Body(Entity root, List<Entity> members, AABB bounds) {
        }

        private static void passengers(Entity entity, List<Entity> result) {
            result.add(entity);
            for (Entity passenger : entity.m_20197_()) {
                passengers(passenger, result);
            }
        }

        private static Body body(Entity root) {
            ArrayList<Entity> members = new ArrayList<>();
            passengers(root, members);
            AABB bounds = root.m_20191_();
            for (Entity member : members) {
                bounds = bounds.m_82367_(member.m_20191_());
            }
            return new Body(root, members, bounds);
        }

        /**
         * Collects living entities within two blocks of the box that pass the alive, f_19794_ and
         * m_5833_ checks, reduced to unique roots in first-seen order.
         */
        private List<Body> nearbyBodies() {
            LinkedHashMap<UUID, Entity> roots = new LinkedHashMap<>();
            for (Entity entity : level.m_45933_(null, box(origin, physical).m_82400_(2))) {
                if (entity instanceof LivingEntity
                        && entity.m_6084_()
                        && !entity.f_19794_
                        && !entity.m_5833_()) {
                    Entity root = entity.m_20201_();
                    roots.putIfAbsent(root.m_20148_(), root);
                }
            }
            return roots.values().stream().map(Session::body).toList();
        }

        /**
         * A target is clear when the moved body stays within the level's height range and the
         * m_61935_ border check, when every chunk the moved box touches is loaded, and when each
         * member's moved box passes m_45756_ and fails m_46855_.
         */
        private boolean clear(Body body, Vec3 target) {
            Vec3 delta = target.m_82546_(body.root.m_20182_());
            AABB destination = body.bounds.m_82383_(delta);
            if (destination.f_82289_ < level.m_141937_()
                    || destination.f_82292_ >= level.m_151558_()
                    || !level.m_6857_().m_61935_(destination)) {
                return false;
            }
            // The 1.0E-6 stops a box that ends exactly on a chunk edge from counting the next
            // chunk. Example: maxX 32.0 gives floor(31.999999)>>4 = 1, not 2.
            for (int x = (int) Math.floor(destination.f_82288_) >> 4;
                 x <= (int) Math.floor(destination.f_82291_ - 1.0E-6D) >> 4; x++) {
                for (int z = (int) Math.floor(destination.f_82290_) >> 4;
                     z <= (int) Math.floor(destination.f_82293_ - 1.0E-6D) >> 4; z++) {
                    if (level.m_7726_().m_7131_(x, z) == null) {
                        return false;
                    }
                }
            }
            for (Entity member : body.members) {
                AABB bounds = member.m_20191_().m_82383_(delta);
                if (!level.m_45756_(member, bounds) || level.m_46855_(bounds)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Searches inside the domain. The body's bounds are made relative to its own position, and
         * DomainSurfacePlacement.find proposes points relative to the origin. A point is accepted
         * only if the block under it at floor level is a domain block and clear passes, and every
         * check fails once the deadline has passed.
         */
        private Vec3 floorDestination(Body body, long deadline) {
            Vec3 at = body.root.m_20182_();
            AABB b = body.bounds.m_82383_(at.m_82490_(-1.0D));
            DomainSurfacePlacement.Bounds relative = new DomainSurfacePlacement.Bounds(
                    b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
            DomainSurfacePlacement.Point found = DomainSurfacePlacement.find(
                    physical, at.f_82479_ - origin.m_123341_(), at.f_82481_ - origin.m_123343_(),
                    relative, p -> {
                        if (System.nanoTime() >= deadline) {
                            return false;
                        }
                        Vec3 target = new Vec3(origin.m_123341_() + p.x(),
                                origin.m_123342_() + p.y(), origin.m_123343_() + p.z());
                        BlockPos support = BlockPos.m_274561_(target.f_82479_, origin.m_123342_() - 1, target.f_82481_);
                        return level.m_8055_(support).m_60713_(TojiContent.DOMAIN_BLOCK.get())
                                && clear(body, target);
                    });
            return found == null ? null : new Vec3(origin.m_123341_() + found.x(),
                    origin.m_123342_() + found.y(), origin.m_123343_() + found.z());
        }

        /**
         * Tries eight points, 45 degrees apart, on a ring just outside the domain, starting from
         * the body's own bearing from the origin. Example: physical 10 and a body 0.6 wide give a
         * ring distance of 13.6 blocks.
         */
        private Vec3 outsideDestination(Body body, long deadline) {
            double distance = physical + Math.max(body.bounds.m_82362_(), body.bounds.m_82385_()) + 3.0D;
            double angle = Math.atan2(body.root.m_20189_() - origin.m_123343_(),
                    body.root.m_20185_() - origin.m_123341_());
            for (int i = 0; i < 8; i++) {
                if (System.nanoTime() >= deadline) {
                    return null;
                }
                double a = angle + i * Math.PI / 4.0D;
                int x = origin.m_123341_() + (int) Math.round(Math.cos(a) * distance);
                int z = origin.m_123343_() + (int) Math.round(Math.sin(a) * distance);
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                    continue;
                }
                // The target stands on the heightmap surface at the block center, 0.001 above it.
                // Points in unloaded chunks, points too high for the body, and supports that fail
                // the fluid or shape checks are skipped.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (y + body.bounds.m_82376_() >= level.m_151558_()) {
                    continue;
                }
                BlockPos support = new BlockPos(x, y - 1, z);
                BlockState state = level.m_8055_(support);
                Vec3 target = new Vec3(x + 0.5D, y + 0.001D, z + 0.5D);
                if (state.m_60819_().m_76178_()
                        && !state.m_60812_(level, support).m_83281_()
                        && clear(body, target)) {
                    return target;
                }
            }
            return null;
        }

        /**
         * Runs at most once per step (activated may call it again in the same step) and spends at
         * most 2 ms on at most 8 queue entries. Entries that are dead or in another level are
         * dropped. Bodies with no destination go to the back of the queue, so the next step tries
         * other entries first.
         */
        private void rescueMobs() {
            if (rescuedThisStep) {
                return;
            }
            rescuedThisStep = true;
            long deadline = System.nanoTime() + 2_000_000L;
            int checked = 0;
            ArrayList<Entity> deferred = new ArrayList<>();
            Iterator<Map.Entry<UUID, Entity>> entry =
                    surfaceRescues.entrySet().iterator();
            while (entry.hasNext() && checked++ < 8 && System.nanoTime() < deadline) {
                Entity entity = entry.next().getValue();
                if (!entity.m_6084_() || entity.m_9236_() != level) {
                    entry.remove();
                    continue;
                }
                Body body = body(entity);
                Vec3 safe = floorDestination(body, deadline);
                // Moving a body outside the domain is allowed only once it is ACTIVE; while
                // building, only the inner floor is tried.
                if (safe == null && work.phase() == DomainWork.Phase.ACTIVE) {
                    safe = outsideDestination(body, deadline);
                }
                if (safe == null) {
                    entry.remove();
                    deferred.add(entity);
                    continue;
                }
                // Every member moves by the root's offset, so riders keep their places relative to
                // the mount. Players move through their connection, while other entities are moved
                // directly and have their navigation stopped.
                Vec3 delta = safe.m_82546_(entity.m_20182_());
                List<Vec3> positions = body.members.stream()
                        .map(Entity::m_20182_).toList();
                for (int i = 0; i < body.members.size(); i++) {
                    Entity member = body.members.get(i);
                    Vec3 target = positions.get(i).m_82549_(delta);
                    if (member instanceof ServerPlayer player) {
                        player.f_8906_.m_9774_(target.f_82479_, target.f_82480_, target.f_82481_,
                                player.m_146908_(), player.m_146909_());
                    } else {
                        member.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_,
                                member.m_146908_(), member.m_146909_());
                    }
                    if (member instanceof Mob mob) {
                        mob.m_21573_().m_26573_();
                    }
                    member.m_20256_(Vec3.f_82478_);
                    member.f_19789_ = 0.0F;
                }
                entry.remove();
            }
            for (Entity entity : deferred) {
                surfaceRescues.putIfAbsent(entity.m_20148_(), entity);
            }
        }

        /**
         * A cell counts as boundary when its planned material is DOMAIN_BLOCK; build, restoreBlock
         * and restoreData all use this to split cells.
         */
        private boolean boundary(int index) {
            return snapshot.layout.cells().get(index).material()
                    == DomainLayout.Material.DOMAIN_BLOCK;
        }

        /**
         * Handles only cells whose boundary status matches the flag, so the caller can restore
         * shell cells and interior cells in separate passes. Returns true only when a write
         * happened.
         */
        @Override
        public boolean restoreBlock(int index, boolean boundary) {
            if (boundary(index) != boundary) {
                return false;
            }
            BlockPos pos = snapshot.position(index);
            BlockState state = snapshot.state(index);
            if (level.m_8055_(pos) == state) {
                return false;
            }
            changed(level, pos, state);
            return true;
        }

        /**
         * Rebuilds the saved block entity for the cell, if one was saved, under the same boundary
         * filter. A null result throws and stops restoration at that cell.
         */
        @Override
        public void restoreData(int index, boolean boundary) {
            if (boundary(index) != boundary) {
                return;
            }
            CompoundTag data = snapshot.blockEntities.get(index);
            if (data == null) {
                return;
            }
            BlockPos pos = snapshot.position(index);
            BlockState state = snapshot.state(index);
            BlockEntity restored = BlockEntity.m_155241_(pos, state, data.m_6426_());
            if (restored == null) {
                throw new IllegalStateException("Cannot restore block-entity NBT at " + pos);
            }
            level.m_46747_(pos);
            level.m_151523_(restored);
            restored.m_6596_();
            level.m_7260_(pos, state, state, 2);
        }

        /**
         * Final check per cell: the state must equal the saved one, and a cell that had saved
         * block-entity data must have a block entity again.
         */
        @Override
        public void verify(int index) {
            BlockPos pos = snapshot.position(index);
            if (level.m_8055_(pos) != snapshot.state(index)) {
                throw new IllegalStateException("Domain restore state mismatch at " + pos);
            }
            if (snapshot.blockEntities.containsKey(index) && level.m_7702_(pos) == null) {
                throw new IllegalStateException("Missing restored block entity at " + pos);
            }
        }

        /**
         * Bodies are rescued once more before the effect starts. The caster must still be online;
         * otherwise the exception reaches advance and cancels the work.
         */
        @Override
        public void activated(long now) {
            rescueMobs();
            ServerPlayer caster = server.m_6846_().m_11259_(owner);
            if (caster == null) {
                throw new IllegalStateException("Domain caster left during formation");
            }
            context = new Context(id, caster, level,
                    Vec3.m_82539_(origin).m_82520_(0.0D, 0.05D, 0.0D),
                    facing, radius, duration, now, id.getLeastSignificantBits());
            effect.started(context);
        }

        /**
         * Recovery sessions have no effect and no context, so these hooks do nothing for them.
         */
        @Override
        public void activeTick(long age) {
            if (effect != null && context != null) {
                effect.tick(context, (int) age);
            }
        }

        @Override
        public void deactivated() {
            if (effect != null && context != null) {
                effect.stopped(context);
            }
        }

        /**
         * For each entity near the domain that passes the f_19794_ and m_45786_ checks, the anchor
         * from capture time is tried first. Otherwise it looks upward one block at a time, up to
         * physical*2+4 blocks (24 when physical is 10), stopping before the top of the level.
         * Entities with no free spot are left where they are.
         */
        private void unbury() {
            for (Entity entity : level.m_45933_(null, box(origin, physical).m_82400_(2))) {
                if (entity.f_19794_ || level.m_45786_(entity)) {
                    continue;
                }
                Vec3 anchor = anchors.get(entity.m_20148_());
                Vec3 safe = null;
                if (anchor != null
                        && level.m_45756_(entity, entity.m_20191_().m_82383_(anchor.m_82546_(entity.m_20182_())))) {
                    safe = anchor;
                }
                if (safe == null) {
                    Vec3 feet = entity.m_20182_();
                    for (int y = 1; y <= physical * 2 + 4; y++) {
                        Vec3 candidate = feet.m_82520_(0.0D, y, 0.0D);
                        if (candidate.f_82480_ + entity.m_20206_() >= level.m_151558_()) {
                            break;
                        }
                        if (level.m_45756_(entity, entity.m_20191_().m_82386_(0.0D, y, 0.0D))) {
                            safe = candidate;
                            break;
                        }
                    }
                }
                if (safe != null) {
                    if (entity instanceof ServerPlayer player) {
                        player.m_8999_(level, safe.f_82479_, safe.f_82480_,
                                safe.f_82481_, player.m_146908_(), player.m_146909_());
                    } else {
                        entity.m_7678_(safe.f_82479_, safe.f_82480_, safe.f_82481_,
                                entity.m_146908_(), entity.m_146909_());
                    }
                    entity.m_20256_(Vec3.f_82478_);
                    entity.f_19789_ = 0.0F;
                }
            }
        }

        /**
         * Chunk tick data is put back and entities are unburied only once, guarded by committed,
         * but the journal delete runs on every call. An IOException from the delete can therefore
         * be retried later without repeating the world changes.
         */
        @Override
        public void commit() throws IOException {
            if (!committed) {
                snapshot.restoreTicks(level, chunks);
                unbury();
                level.m_7726_().m_8419_(true);
                committed = true;
            }
            Files.deleteIfExists(path(id));
        }

        /**
         * Deletes the journal only if its write finished without error, and always finishes the
         * session.
         */
        @Override
        public void abortedBeforeMutation() throws IOException {
            if (persisting != null && persisting.isDone() && !persisting.isCompletedExceptionally()) {
                Files.deleteIfExists(path(id));
            }
            finished = true;
        }
    }

    /**
     * Three stages per tick. It first moves a finished listing into the queue, then turns a
     * finished read into a recovery session, then starts the next read. Only one read is in flight
     * at a time, and a new one starts only while fewer than 4 sessions exist. A journal that fails
     * to decode or names a missing dimension is logged and its file stays on disk.
     */
    private static void recover() {
        if (discovery != null) {
            if (!discovery.isDone()) {
                return;
            }
            try {
                recoveries.addAll(discovery.join());
            } catch (CompletionException error) {
                LogUtils.getLogger().error("Cannot list domain recovery journals", error);
            }
            discovery = null;
        }
        if (reading != null) {
            if (!reading.isDone()) {
                return;
            }
            try {
                DomainSnapshot snapshot = DomainSnapshot.decode(reading.join());
                ServerLevel level = server.m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, snapshot.dimension));
                if (level == null) {
                    throw new IllegalStateException("Missing recovery dimension " + snapshot.dimension);
                }
                // A journal whose id already has a session is not added twice.
                if (!JOBS.containsKey(snapshot.id)) {
                    Session job = new Session(level, snapshot);
                    JOBS.put(job.id, job);
                    job.ticket(true);
                    LogUtils.getLogger().warn(
                            "Recovering interrupted domain {} from its saved blocks/NBT", snapshot.id);
                }
            } catch (RuntimeException error) {
                LogUtils.getLogger().error(
                        "Cannot restore domain journal {}; file retained, no retry loop",
                        readingPath, error);
            }
            reading = null;
            readingPath = null;
        }
        if (reading == null && !recoveries.isEmpty() && JOBS.size() < 4) {
            readingPath = recoveries.removeFirst();
            Path file = readingPath;
            reading = CompletableFuture.supplyAsync(() -> {
                try {
                    return NbtIo.m_128937_(file.toFile());
                } catch (IOException error) {
                    throw new CompletionException(error);
                }
            }, io);
        }
    }

    /**
     * Lists journal files on the executor; sorting by name makes recovery run in session-id order.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        ensureExecutor(event.getServer());
        Path dir = folder(server);
        discovery = CompletableFuture.supplyAsync(() -> {
            if (!Files.isDirectory(dir)) {
                return List.<Path>of();
            }
            try (Stream<Path> stream = Files.list(dir)) {
                return stream.filter(p -> p.getFileName().toString().endsWith(".nbt")).sorted().toList();
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }, io);
    }

    /**
     * Only the END phase for the current server counts. The sessions are copied to a list so
     * finished ones can be removed from JOBS inside the loop.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || server != event.getServer()) {
            return;
        }
        recover();
        if (JOBS.isEmpty()) {
            return;
        }
        ArrayList<Session> jobs = new ArrayList<>(JOBS.values());
        // Terrain sessions are those still unprepared, plus prepared ones that are neither
        // terminal nor ACTIVE; only one of them steps per tick.
        List<Session> terrain = jobs.stream()
                .filter(j -> j.work == null || !j.work.terminal() && j.work.phase() != DomainWork.Phase.ACTIVE)
                .toList();
        // floorMod keeps the index valid even after rotation overflows to negative. Example: three
        // terrain sessions and rotation 7 select index 1.
        Session selected = terrain.isEmpty() ? null
                : terrain.get(Math.floorMod(rotation++, terrain.size()));
        long now = server.m_129783_().m_46467_();
        for (Session job : jobs) {
            job.advance(now, job == selected);
            if (job.finished) {
                job.ticket(false);
                JOBS.remove(job.id);
            }
        }
    }

    /**
     * Restarts FAILED sessions whose journal file still exists as restore-mode work with duration
     * 1, and returns how many were restarted. Any session with work also has a snapshot, because
     * prepare sets the snapshot first and recovery sessions start with one.
     */
    public static int retryFailed() {
        int count = 0;
        for (Session job : JOBS.values()) {
            if (job.work != null && job.work.phase() == DomainWork.Phase.FAILED
                    && Files.isRegularFile(path(job.id))) {
                job.work = new DomainWork(job.snapshot.layout.cells().size(), 1, true);
                job.failureReported = false;
                count++;
            }
        }
        return count;
    }

    /**
     * Counts every session, including recovery and failed ones.
     */
    public static int count() {
        return JOBS.size();
    }

    /**
     * Ends only caster sessions: prepared ones are cancelled so they restore, and unprepared ones
     * finish at once. Recovery sessions continue.
     */
    public static void cancelAll() {
        for (Session job : JOBS.values()) {
            if (job.effect != null) {
                if (job.work != null) {
                    job.work.cancel();
                } else {
                    job.finished = true;
                }
            }
        }
    }

    /**
     * Cancels all work and releases every chunk ticket, then waits up to 2 seconds for queued
     * executor tasks before interrupting them. The interrupt flag is set again if the wait itself
     * is interrupted.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Session job : JOBS.values()) {
            if (job.work != null) {
                job.work.cancel();
            }
            job.ticket(false);
        }
        if (io != null) {
            io.shutdown();
            try {
                if (!io.awaitTermination(2, TimeUnit.SECONDS)) {
                    io.shutdownNow();
                }
            } catch (InterruptedException error) {
                io.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Drops all static state; with io null, the next server's first ensureExecutor builds a fresh
     * executor.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        JOBS.clear();
        recoveries.clear();
        MUTATION.remove();
        server = null;
        io = null;
        reading = null;
        discovery = null;
    }
}
