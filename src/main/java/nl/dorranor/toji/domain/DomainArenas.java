/*
 * Replaces a box of world blocks with a template arena and later puts the original blocks back.
 * open() reserves an arena once reject() has checked height room, the world border, the MAX_ARENAS
 * cap and clearance from other arenas and domains. The server tick then drives each Arena through
 * a DomainWork worker, which calls back into the Arena to capture, build, restore and verify
 * single cells. The arenas live in one static map tied to the current server by ensure(), which
 * loads them from a SavedData registry and adopts backup files that have no record. Backups are
 * NBT files written on a single io thread before any block changes, and they are deleted only
 * after the restore commits.
 */
package nl.dorranor.toji.domain;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Temporary arenas built from templates: the original world is backed up,
 * the arena is raised, and the original blocks are restored when it closes.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class DomainArenas {
    /** Floor layers of an arena layout. */
    public static final int FLOOR_LAYERS = 2;

    /** Hard cap on simultaneously existing arenas. */
    public static final int MAX_ARENAS = 8;

    /** Minimum clearance between an arena and other arenas or active domains. */
    public static final int MARGIN = 4;

    /**
     * Written into every backup as ArenaFormat. readJournal rejects any backup whose number
     * differs, so a changed journal layout needs a new value here.
     */
    private static final int JOURNAL_FORMAT = 1;

    /**
     * The persisted lifecycle of an arena: CAPTURING until the backup is written, BUILDING while
     * the template rises, STANDING once complete, and RESTORING while the original blocks go back.
     * Records store the constant's name and read it with valueOf, so renaming a constant makes
     * existing records unreadable.
     */
    public enum State {
        CAPTURING,
        BUILDING,
        STANDING,
        RESTORING
    }

    /**
     * Template interior, read per cell in local coordinates relative to the arena origin. build()
     * reads state and block entity data for each layout cell, and rescue() scans it for floors.
     * blockEntity gives null for cells without block entity data.
     */
    public interface Blueprint {
        int sizeX();
        int sizeY();
        int sizeZ();
        BlockState state(int x, int y, int z);
        @Nullable CompoundTag blockEntity(int x, int y, int z);
    }

    /** Keeps arena chunks loaded while their blocks change. */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_(
        "tojisurvival_arena", Comparator.comparing(UUID::toString));

    /**
     * The registry that Data saves. Iteration follows insertion order, so find() answers with the
     * earliest reserved arena when several cover a point.
     */
    private static final Map<UUID, Arena> ARENAS = new LinkedHashMap<>();
    /**
     * The server the map belongs to. find() and changing() ignore levels of any other server, and
     * path() resolves backup files against it.
     */
    @Nullable
    private static MinecraftServer server;
    /**
     * Single thread for backup reads and writes, so journal IO never runs in parallel. It is shut
     * down on stopping, and ensure() creates a new one when it is missing or shut down.
     */
    private static ExecutorService io;
    /** Rotates which arena may do terrain work each tick. */
    private static int rotation;

    private DomainArenas() {}

    // --- allocation --------------------------------------------------------

    /**
     * Why an arena from {@code template} cannot be placed at {@code origin},
     * or null when it can.
     */
    @Nullable
    public static String reject(ServerLevel level, BlockPos origin,
            ResourceLocation template) {
        // ensure() runs first so that a new or switched server has its arenas loaded before the
        // cap and overlap checks read ARENAS.
        ensure(level.m_7654_());
        Blueprint blueprint;
        // A template that cannot be loaded becomes a refusal message instead of an exception, so
        // callers always get either a reason string or null.
        try {
            blueprint = ArenaBlueprints.get(level.m_7654_(), template);
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Arena template {} cannot be read", template, error);
            return "The arena template is missing.";
        }
        // The box runs from the origin to origin plus size on each axis. For example, origin (10,
        // 64, 10) with size 9x7x9 gives 10..19, 64..71, 10..19, which covers blocks 10 to 18 on x.
        net.minecraft.world.phys.AABB box = box(origin, blueprint.sizeX(),
            blueprint.sizeY(), blueprint.sizeZ());
        // The origin must lie above the level's lower limit and the box top below its upper limit.
        // For example, with an upper limit of 320 and sizeY 12, an origin at y 308 is refused
        // because 308 + 12 reaches 320.
        if (origin.m_123342_() <= level.m_141937_()
                || origin.m_123342_() + blueprint.sizeY() >= level.m_151558_()) {
            return "There is not enough room above or below for the arena here.";
        }
        if (!level.m_6857_().m_61935_(box)) {
            return "The arena would cross the world border.";
        }
        // The cap is tested after the geometric checks, so a spot that is both badly placed and
        // over the cap reports the placement reason.
        if (ARENAS.size() >= MAX_ARENAS) {
            return "Too many arenas stand in this world already.";
        }
        // Each existing arena in the same dimension is grown by MARGIN before the overlap test,
        // which keeps MARGIN blocks of clearance between arenas. Arenas in other dimensions never
        // conflict.
        for (Arena other : ARENAS.values()) {
            if (other.dimension == level.m_46472_()
                    && other.bounds().m_82400_(MARGIN).m_82381_(box)) {
                return "Another arena already stands here.";
            }
        }
        // Active domains are tested against the new box grown by MARGIN, which gives domains the
        // same clearance.
        if (DomainManager.busy(level, box.m_82400_(MARGIN))) {
            return "A domain is active here.";
        }
        return null;
    }

    /**
     * Reserves an arena; it is backed up and built on later ticks.
     *
     * @param origin the minimum corner of the arena
     * @param template interior blueprint resource
     * @param keep entities that are not moved out when the arena rises
     * @throws IllegalStateException when {@link #reject} refuses the spot
     */
    public static UUID open(ServerLevel level, BlockPos origin, ResourceLocation template,
            Collection<UUID> keep, CompoundTag data) {
        // The full check runs again here rather than trusting an earlier reject() call by the
        // caller, since another arena or domain may have appeared in between.
        String reason = reject(level, origin, template);
        if (reason != null) {
            throw new IllegalStateException(reason);
        }
        // The template is loaded again for its sizes; reject() has just loaded it without error.
        Blueprint blueprint = ArenaBlueprints.get(level.m_7654_(), template);
        // The keep set and the custom data are copied, so later changes by the caller do not reach
        // the arena. Nothing is captured yet; the backup starts on a later tick, once prepare()
        // finds the chunks loaded.
        Arena arena = new Arena(UUID.randomUUID(), level.m_46472_(), origin.m_7949_(),
            template, blueprint.sizeX(), blueprint.sizeY(), blueprint.sizeZ(),
            State.CAPTURING, new LinkedHashSet<>(keep), data.m_6426_());
        ARENAS.put(arena.id, arena);
        // Marking the registry dirty saves the new CAPTURING record with the next world save.
        data(level.m_7654_()).m_77762_();
        LogUtils.getLogger().info("Arena {} ({}) reserved at {} in {}",
            arena.id, template, origin, level.m_46472_().m_135782_());
        return arena.id;
    }

    // --- queries -----------------------------------------------------------

    @Nullable
    public static State state(MinecraftServer server, UUID id) {
        // Null means the id is unknown: it was never opened, its restore completed, or a failed
        // capture dropped it.
        ensure(server);
        Arena arena = ARENAS.get(id);
        return arena == null ? null : arena.state;
    }

    public static boolean exists(MinecraftServer server, UUID id) {
        return state(server, id) != null;
    }

    /**
     * True only while the arena is still registered with its failed flag set. retryFailed clears
     * that flag.
     */
    public static boolean failed(MinecraftServer server, UUID id) {
        ensure(server);
        Arena arena = ARENAS.get(id);
        return arena != null && arena.failed;
    }

    /**
     * Only sets the closing flag; tick() later cancels or drops the worker and restores the
     * original blocks. Returns false for an unknown id. Closing twice is harmless and still
     * returns true.
     */
    public static boolean close(MinecraftServer server, UUID id) {
        ensure(server);
        Arena arena = ARENAS.get(id);
        if (arena == null) {
            return false;
        }
        arena.closing = true;
        data(server).m_77762_();
        return true;
    }

    @Nullable
    public static net.minecraft.world.phys.AABB bounds(MinecraftServer server, UUID id) {
        ensure(server);
        Arena arena = ARENAS.get(id);
        return arena == null ? null : arena.bounds();
    }

    @Nullable
    public static BlockPos origin(MinecraftServer server, UUID id) {
        ensure(server);
        Arena arena = ARENAS.get(id);
        return arena == null ? null : arena.origin;
    }

    /** A copy of the arena's custom data. */
    @Nullable
    public static CompoundTag data(MinecraftServer server, UUID id) {
        // The caller gets a copy, so editing it has no effect unless it is passed back through
        // updateData.
        ensure(server);
        Arena arena = ARENAS.get(id);
        return arena == null ? null : arena.data.m_6426_();
    }

    /**
     * Returns the id of the first arena in insertion order whose box, grown by inflate, contains
     * pos. Levels of another server give null, and no ensure() runs here.
     */
    @Nullable
    public static UUID at(ServerLevel level, BlockPos pos, int inflate) {
        Arena arena = find(level, pos, inflate);
        return arena == null ? null : arena.id;
    }

    /** Snapshot of every arena's state, for diagnostics. */
    public static Map<UUID, State> all(MinecraftServer server) {
        ensure(server);
        // A fresh map, so callers can keep or change it without touching ARENAS.
        LinkedHashMap<UUID, State> map = new LinkedHashMap<>();
        ARENAS.forEach((id, a) -> map.put(id, a.state));
        return map;
    }

    /** One line describing an arena's position and condition, for diagnostics. */
    public static String describe(MinecraftServer server, UUID id) {
        ensure(server);
        Arena a = ARENAS.get(id);
        if (a == null) {
            return id + ": gone";
        }
        // For example, a closing arena that failed while building reads "<id>: BUILDING (closing)
        // FAILED <template> at <origin> in <dimension>".
        return id + ": " + a.state + (a.closing ? " (closing)" : "")
            + (a.failed ? " FAILED" : "") + " " + a.template + " at " + a.origin.m_123344_()
            + " in " + a.dimension.m_135782_();
    }

    /**
     * Sends every failed arena back into restoring from its backup, which stays
     * on disk after a failure. Returns how many arenas were retried.
     */
    public static int retryFailed(MinecraftServer server) {
        // An arena with no backup file fails again in prepare(), and one in a missing dimension
        // fails again in tick(), so the returned count says how many were sent back, not how many
        // will succeed.
        ensure(server);
        int count = 0;
        for (Arena a : ARENAS.values()) {
            if (!a.failed) {
                continue;
            }
            // Clearing work and snapshot makes prepare() read the backup again. closing together
            // with RESTORING makes it resume at RESTORING_BLOCKS, whatever stage the arena failed
            // in.
            a.failed = false;
            a.work = null;
            a.snapshot = null;
            a.closing = true;
            a.state = State.RESTORING;
            count++;
        }
        // The registry is marked dirty only when at least one arena changed.
        if (count > 0) {
            data(server).m_77762_();
        }
        return count;
    }

    @Nullable
    private static Arena find(ServerLevel level, BlockPos pos, int inflate) {
        // Levels of another server are ignored, so stale static state from an earlier server never
        // answers for a new world.
        if (ARENAS.isEmpty() || level.m_7654_() != server) {
            return null;
        }
        for (Arena a : ARENAS.values()) {
            if (a.dimension == level.m_46472_() && a.contains(pos, inflate)) {
                return a;
            }
        }
        return null;
    }

    // --- resolver and occupancy integration --------------------------------

    /** Whether any arena, grown by {@code inflate}, covers {@code pos} in {@code level}. */
    static boolean covers(ServerLevel level, BlockPos pos, int inflate) {
        // Shares find(), so it also answers false for levels of a server other than the bound one.
        return find(level, pos, inflate) != null;
    }

    /** Whether an arena is being built or restored at {@code pos}. */
    static boolean shifting(ServerLevel level, BlockPos pos) {
        // The position is tested against each arena's box grown by two blocks, so the cells just
        // outside the box count as shifting too.
        Arena a = find(level, pos, 2);
        return a != null && (a.state == State.BUILDING || a.state == State.RESTORING);
    }

    /** Whether an arena overlapping {@code box} is not simply standing. */
    static boolean changing(ServerLevel level, net.minecraft.world.phys.AABB box) {
        // Counts arenas that are capturing, building, restoring, or standing but closing. Only a
        // standing arena that is not closing is skipped.
        if (ARENAS.isEmpty() || level.m_7654_() != server) {
            return false;
        }
        for (Arena a : ARENAS.values()) {
            // && binds tighter than ||, so an arena is skipped when it is in another dimension, or
            // when it is standing and not closing.
            if (a.dimension != level.m_46472_()
                    || a.state == State.STANDING && !a.closing) {
                continue;
            }
            if (a.bounds().m_82381_(box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Denies natural spawning inside any arena box so that mobs do not appear while the template
     * stands or changes.
     */
    @SubscribeEvent
    public static void spawns(MobSpawnEvent.SpawnPlacementCheck event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        MobSpawnType type = event.getSpawnType();
        // Only the NATURAL, CHUNK_GENERATION, PATROL and REINFORCEMENT spawn types are denied. Any
        // other spawn type is left alone.
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.PATROL && type != MobSpawnType.REINFORCEMENT) {
            return;
        }
        // Inflate 0 tests only the arena box itself, with no surrounding margin.
        if (find(level, event.getPos(), 0) != null) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Shared by reject() and Arena.bounds(), so placement checks and runtime queries use the same
     * box.
     */
    private static net.minecraft.world.phys.AABB box(BlockPos origin,
            int sizeX, int sizeY, int sizeZ) {
        return new net.minecraft.world.phys.AABB(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
            origin.m_123341_() + sizeX, origin.m_123342_() + sizeY, origin.m_123343_() + sizeZ);
    }

    // --- persistence -------------------------------------------------------

    private static Path folder(MinecraftServer server) {
        // One backup file per arena, named "<id>.nbt", sits in this folder under the world save.
        // load() scans it for backups whose record is gone.
        return server.m_129843_(LevelResource.f_78182_).resolve("tojisurvival-arenas");
    }

    /**
     * Uses the static server, so it is only valid after ensure() has bound one.
     */
    private static Path path(UUID id) {
        return folder(server).resolve(id + ".nbt");
    }

    // --- arena -------------------------------------------------------------

    private static final class Arena implements DomainWork.Backend {
        /**
         * Arena holds one arena's saved record plus the transient state of its worker, and acts as
         * the DomainWork backend whose callbacks change the world cell by cell. Only the final
         * fields and state, closing, failed, keep and data are saved; prepare() rebuilds the rest
         * from the backup file or the sizes.
         */
        final UUID id;
        final ResourceKey<Level> dimension;
        final BlockPos origin;
        final ResourceLocation template;
        /**
         * Arena size in blocks along x, y and z, measured from the origin corner.
         */
        final int sx;
        final int sy;
        final int sz;
        /**
         * Ids that evacuate() leaves inside when the arena rises.
         */
        final Set<UUID> keep;

        /**
         * Custom data for the arena's users; updateData replaces it with a copy.
         */
        CompoundTag data;
        State state;
        boolean closing;
        boolean failed;

        /**
         * Resolved from the dimension on the first tick, and null until then.
         */
        @Nullable
        ServerLevel level;
        /** Interior blueprint, held while building. */
        @Nullable
        Blueprint blueprint;
        /**
         * Cell list of the arena box. prepare() sets it from the sizes or from the decoded
         * snapshot.
         */
        DomainLayout layout;
        @Nullable
        DomainSnapshot snapshot;
        @Nullable
        DomainWork work;
        /**
         * Backup write started by beginJournal. journalReady() polls it, and
         * abortedBeforeMutation() deletes the file only when the write succeeded.
         */
        @Nullable
        CompletableFuture<Void> persisting;
        /**
         * Pending backup read. prepare() starts it on one tick and picks up the result on a later
         * one.
         */
        @Nullable
        CompletableFuture<CompoundTag> reading;
        /**
         * Saved decoration and vehicle entities. They are removed while the arena stands and
         * spawned back on commit.
         */
        ListTag stash = new ListTag();
        /**
         * Guards ticket() so that tickets are added once and removed only after they were added.
         */
        boolean ticketed;
        /**
         * Keeps a repeated commit() from restoring ticks, moving entities or spawning the stash a
         * second time when the backup delete failed.
         */
        boolean restoredStash;
        /**
         * The first tick on which terrain work found the chunks unloaded, or -1 while not waiting.
         */
        long waitingSince = -1L;
        @Nullable
        List<ChunkPos> chunks;
        /** Candidate standing floors, found from the blueprint at the first rescue. */
        final List<BlockPos> standing = new ArrayList<>();

        /**
         * A fresh arena starts without a level, worker or snapshot; tick() and prepare() fill them
         * in.
         */
        Arena(UUID id, ResourceKey<Level> dimension, BlockPos origin,
                ResourceLocation template, int sx, int sy, int sz, State state,
                Set<UUID> keep, CompoundTag data) {
            this.id = id;
            this.dimension = dimension;
            this.origin = origin;
            this.template = template;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.state = state;
            this.keep = keep;
            this.data = data;
        }

        net.minecraft.world.phys.AABB bounds() {
            return DomainArenas.box(origin, sx, sy, sz);
        }

        /**
         * Works in local coordinates. For example, with origin x 10, sx 9 and inflate 2, local x
         * must lie in -2..10, which accepts world x 8 to 20.
         */
        boolean contains(BlockPos pos, int inflate) {
            int x = pos.m_123341_() - origin.m_123341_();
            int y = pos.m_123342_() - origin.m_123342_();
            int z = pos.m_123343_() - origin.m_123343_();
            return x >= -inflate && y >= -inflate && z >= -inflate
                && x < sx + inflate && y < sy + inflate && z < sz + inflate;
        }

        /**
         * Computed once and cached, because the origin and sizes never change.
         */
        List<ChunkPos> chunks() {
            if (chunks == null) {
                chunks = new ArrayList<>();
                // Chunk coordinates are block coordinates shifted right by 4, which rounds down
                // for negative values too. For example, blocks 30..38 give chunks 1 and 2, and
                // block -1 gives chunk -1.
                for (int x = origin.m_123341_() >> 4; x <= (origin.m_123341_() + sx - 1) >> 4; x++) {
                    for (int z = origin.m_123343_() >> 4; z <= (origin.m_123343_() + sz - 1) >> 4; z++) {
                        chunks.add(new ChunkPos(x, z));
                    }
                }
            }
            return chunks;
        }

        /**
         * Returns early when the tickets already match the request, so repeated calls add at most
         * one ticket per chunk. It does nothing before level is resolved, and the arena id
         * identifies the tickets so that removal takes back exactly this arena's tickets.
         */
        void ticket(boolean add) {
            if (level == null || ticketed == add) {
                return;
            }
            ticketed = add;
            for (ChunkPos chunk : chunks()) {
                if (add) {
                    level.m_7726_().m_8387_(TICKET, chunk, 2, id);
                } else {
                    level.m_7726_().m_8438_(TICKET, chunk, 2, id);
                }
            }
        }

        /**
         * A null chunk lookup means that chunk is not ready yet. The call itself does not load
         * anything; the ticket brings the chunks in.
         */
        boolean loaded() {
            for (ChunkPos c : chunks()) {
                if (level.m_7726_().m_7131_(c.f_45578_, c.f_45579_) == null) {
                    return false;
                }
            }
            return true;
        }

        boolean entitiesLoaded() {
            // Work waits until the entities of every arena chunk are loaded.
            for (ChunkPos c : chunks()) {
                // Each chunk is checked at the origin's height, so only entity data around the
                // arena's base level is required.
                if (!level.m_143340_(
                        c.m_151394_(origin.m_123342_()))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sizes go in one int array and the keep ids go in a list of UUID tags. load() reads both
         * back in the same shape.
         */
        CompoundTag save() {
            CompoundTag n = new CompoundTag();
            n.m_128362_("Id", id);
            n.m_128359_("Dimension", dimension.m_135782_().toString());
            n.m_128356_("Origin", origin.m_121878_());
            n.m_128359_("Template", template.toString());
            n.m_128385_("Size", new int[] {sx, sy, sz});
            n.m_128359_("State", state.name());
            n.m_128379_("Closing", closing);
            n.m_128379_("Failed", failed);
            ListTag k = new ListTag();
            for (UUID u : keep) {
                k.add(NbtUtils.m_129226_(u));
            }
            n.m_128365_("Keep", k);
            n.m_128365_("Data", data.m_6426_());
            return n;
        }

        /**
         * Unknown state names and malformed ids throw here. The outer load() catches them, logs
         * them and skips the record.
         */
        static Arena load(CompoundTag n) {
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(n.m_128461_("Dimension")));
            int[] s = n.m_128465_("Size");
            LinkedHashSet<UUID> keep = new LinkedHashSet<>();
            // Read as int arrays, matching how save() stored each UUID.
            for (Tag t : n.m_128437_("Keep", Tag.TAG_INT_ARRAY)) {
                keep.add(NbtUtils.m_129233_(t));
            }
            Arena a = new Arena(n.m_128342_("Id"), dim,
                BlockPos.m_122022_(n.m_128454_("Origin")),
                new ResourceLocation(n.m_128461_("Template")),
                s[0], s[1], s[2], State.valueOf(n.m_128461_("State")),
                keep, n.m_128469_("Data"));
            a.closing = n.m_128471_("Closing");
            a.failed = n.m_128471_("Failed");
            return a;
        }

        /**
         * Advances the arena once per server tick and returns true only when the tick handler
         * should remove it: after the work completes, or when a failed capture is dropped.
         * terrainTurn is true for at most one arena per tick. Phases that change blocks wait for
         * that turn, while the ACTIVE phase runs every tick.
         */
        boolean tick(long now, boolean terrainTurn) {
            // A failed arena stays registered but idle until retryFailed clears the flag.
            if (failed) {
                return false;
            }
            // The level is looked up lazily so that arenas loaded before their dimension exists
            // still get a record. A missing dimension marks the arena failed instead of dropping
            // it.
            if (level == null) {
                level = DomainArenas.server.m_129880_(dimension);
                if (level == null) {
                    LogUtils.getLogger().error(
                        "Arena {} lies in missing dimension {}; kept for later",
                        id, dimension.m_135782_());
                    failed = true;
                    return false;
                }
            }
            try {
                // Closing a standing arena waits until no domain is busy inside its bounds.
                // Without a snapshot the worker is dropped so the backup is read; with one it is
                // cancelled.
                if (work != null && closing && work.phase() == DomainWork.Phase.ACTIVE) {
                    if (DomainManager.busy(level, bounds())) {
                        return false;
                    }
                    if (snapshot == null) {
                        // Standing without a snapshot: drop the worker so prepare()
                        // reads the backup before restoring.
                        work = null;
                    } else {
                        work.cancel();
                    }
                } else if (work != null && closing && !work.restoring()
                        && !work.terminal()) {
                    work.cancel();
                }
                // Once prepare() returns true, work is set, so the calls below can use it.
                if (work == null && !prepare(now)) {
                    return false;
                }
                // Every phase other than ACTIVE changes terrain, so it needs the chunk tickets and
                // all chunks loaded.
                boolean terrain = work.phase() != DomainWork.Phase.ACTIVE;
                if (terrain) {
                    ticket(true);
                    if (!loaded()) {
                        if (waitingSince < 0L) {
                            waitingSince = now;
                        }
                        return false;
                    }
                    waitingSince = -1L;
                }
                // Tickets are placed before the turn check, so the chunks load while the arena
                // waits for its turn.
                if (terrain && !terrainTurn) {
                    return false;
                }
                // The commit spawns stashed entities and moves buried ones, so it also waits for
                // the entities of every chunk.
                if (work.phase() == DomainWork.Phase.COMMITTING && !entitiesLoaded()) {
                    return false;
                }
                // For example, a BUILDING step gets up to 1280 reads, 512 writes and 4 ms.
                Budget budget = budget(work.phase());
                work.step(this, now, budget.reads(), budget.writes(), budget.nanos());
                // && binds tighter than ||, so rescue runs after every BUILDING step, and after an
                // ACTIVE step while the record still says BUILDING.
                if (work.phase() == DomainWork.Phase.BUILDING
                        || work.phase() == DomainWork.Phase.ACTIVE
                            && state == State.BUILDING) {
                    rescue();
                }
                // A failure while still CAPTURING changed no block, so the reservation is dropped.
                // Any later failure keeps the backup, marks the arena failed and waits for a
                // retry.
                if (work.failure() != null && work.phase() == DomainWork.Phase.FAILED) {
                    if (state == State.CAPTURING) {
                        return dropUnchanged(work.failure());
                    }
                    failed = true;
                    data(server).m_77762_();
                    ticket(false);
                    LogUtils.getLogger().error(
                        "Arena {} failed; its world backup {} is kept. Use /toji_arena retry",
                        id, path(id), work.failure());
                    return false;
                }
                // The arena stays registered until the worker reaches COMPLETE.
                if (work.phase() != DomainWork.Phase.COMPLETE) {
                    return false;
                }
                ticket(false);
                return true;
            } catch (RuntimeException error) {
                if (state == State.CAPTURING) {
                    return dropUnchanged(error);
                }
                LogUtils.getLogger().error(
                    "Arena {} stopped with an error; kept for /toji_arena retry", id, error);
                failed = true;
                ticket(false);
                data(server).m_77762_();
                return false;
            }
        }

        /** Backup failed before the first world mutation, so the reservation can vanish. */
        private boolean dropUnchanged(Exception error) {
            // Returns true so that the tick handler removes the arena. A failed cleanup is only
            // logged, because the world is unchanged either way.
            LogUtils.getLogger().warn(
                "Arena {} could not be backed up and was dropped; the world was not changed",
                id, error);
            try {
                abortedBeforeMutation();
            } catch (IOException cleanup) {
                LogUtils.getLogger().warn(
                    "Arena {}: unused backup {} not removed", id, path(id), cleanup);
            }
            ticket(false);
            return true;
        }

        // --- preparation -------------------------------------------------------

        private boolean prepare(long now) {
            // Creates the worker for the current state and returns whether work is now set. False
            // means it will try again next tick, or that failed was set. Whether a backup file
            // exists decides between a fresh capture and a resume from disk.
            boolean journal = Files.isRegularFile(path(id));
            // A fresh capture needs every chunk and its entities loaded before the snapshot is
            // taken.
            if (state == State.CAPTURING && !journal) {
                ticket(true);
                if (!loaded() || !entitiesLoaded()) {
                    return false;
                }
                blueprint = ArenaBlueprints.get(server, template);
                layout = DomainLayout.box(sx, sy, sz, FLOOR_LAYERS);
                snapshot = new DomainSnapshot(id, level, origin, layout);
                snapshot.captureTicks(level, chunks());
                // The test compares a squared distance from the box centre with a squared radius.
                // For example, sx 9 gives 25 blocks, which is 625 squared.
                for (ServerPlayer p : level.m_6907_()) {
                    if (p.m_20238_(bounds().m_82399_())
                            < (sx + 16.0) * (sx + 16.0)) {
                        p.m_6915_();
                    }
                }
                // The worker is created for as many cells as the layout has.
                work = new DomainWork(layout.cells().size(), Integer.MAX_VALUE, false);
                return true;
            }
            if (state == State.CAPTURING) {
                // The backup was written but the record still says CAPTURING;
                // continue as a build from that backup.
                state = State.BUILDING;
            }
            if (state == State.STANDING && !closing) {
                // A standing arena resumes active without reading its backup.
                if (!journal) {
                    LogUtils.getLogger().error("Arena {} stands without its backup {}",
                        id, path(id));
                }
                // The layout comes from the sizes alone and the snapshot stays null. This is why
                // closing such an arena drops the worker in tick(), so that the backup is read
                // before restoring.
                layout = DomainLayout.box(sx, sy, sz, FLOOR_LAYERS);
                work = DomainWork.resume(layout.cells().size(), Integer.MAX_VALUE,
                    DomainWork.Phase.ACTIVE);
                return true;
            }
            // Any other state needs the backup. Without it the arena is marked failed, and a retry
            // fails the same way.
            if (!journal) {
                LogUtils.getLogger().error(
                    "Arena {} ({}) has no backup {}; its blocks cannot be restored",
                    id, state, path(id));
                failed = true;
                return false;
            }
            ticket(true);
            if (!loaded() || !entitiesLoaded()) {
                return false;
            }
            // The read starts on one tick and returns false. Later ticks poll it, so the server
            // thread never waits on disk. An IO error comes back from join() as a
            // CompletionException, which tick() catches.
            if (reading == null) {
                Path file = path(id);
                reading = CompletableFuture.supplyAsync(() -> {
                    try {
                        return NbtIo.m_128937_(file.toFile());
                    } catch (IOException error) {
                        throw new CompletionException(error);
                    }
                }, io);
                return false;
            }
            if (!reading.isDone()) {
                return false;
            }
            CompletableFuture<CompoundTag> done = reading;
            reading = null;
            CompoundTag tag = done.join();
            readJournal(tag);
            // By this point CAPTURING has already been turned into BUILDING, and STANDING reaches
            // this switch only when closing. A closing build therefore restores, an open build
            // continues, a closing standing arena starts ACTIVE and is cancelled by the next tick,
            // and RESTORING resumes at RESTORING_BLOCKS.
            final DomainWork.Phase resumePhase = switch (state) {
                case BUILDING -> closing ? DomainWork.Phase.RESTORING_BLOCKS
                    : DomainWork.Phase.BUILDING;
                case STANDING -> DomainWork.Phase.ACTIVE;
                default -> DomainWork.Phase.RESTORING_BLOCKS;
            };
            if (resumePhase == DomainWork.Phase.BUILDING) {
                blueprint = ArenaBlueprints.get(server, template);
            }
            if (resumePhase == DomainWork.Phase.RESTORING_BLOCKS
                    && state != State.RESTORING) {
                // A build that is closing goes straight to restoring.
                state = State.RESTORING;
                data(server).m_77762_();
            }
            work = DomainWork.resume(layout.cells().size(), Integer.MAX_VALUE, resumePhase);
            if (resumePhase == DomainWork.Phase.BUILDING) {
                // Stashed entities that are back in the world are removed again.
                discardStashed();
            }
            return true;
        }

        /**
         * Rejects a backup of another format, or one whose id, origin or dimension disagree with
         * the record, so a misplaced file cannot restore blocks somewhere else. The layout is
         * taken from the snapshot rather than rebuilt from the sizes.
         */
        void readJournal(CompoundTag tag) {
            if (tag.m_128451_("ArenaFormat") != JOURNAL_FORMAT) {
                throw new IllegalStateException("Unsupported arena journal " + path(id));
            }
            snapshot = DomainSnapshot.decode(tag.m_128469_("Snapshot"));
            layout = snapshot.layout;
            if (!snapshot.id.equals(id) || !snapshot.origin.equals(origin)
                    || !snapshot.dimension.equals(dimension.m_135782_())) {
                throw new IllegalStateException("Arena journal " + path(id)
                    + " belongs elsewhere");
            }
            // The stash read from disk replaces the in-memory one, so entities are put back as
            // they were at capture time.
            stash = tag.m_128437_("Entities", Tag.TAG_COMPOUND);
        }

        private record Budget(int reads, int writes, long nanos) {}

        /**
         * Per-step limits on reads, writes and nanoseconds for each phase. For example, 3_000_000
         * nanoseconds is 3 ms. Phases without their own case get 8192 reads, 768 writes and 4 ms.
         */
        private static Budget budget(DomainWork.Phase phase) {
            return switch (phase) {
                case CAPTURING, RESTORING_DATA, BOUNDARY_DATA, VERIFYING -> new Budget(8192, 512, 3_000_000L);
                case BUILDING -> new Budget(1280, 512, 4_000_000L);
                case RESTORING_BLOCKS, RESTORING_BOUNDARY -> new Budget(2048, 768, 4_000_000L);
                default -> new Budget(8192, 768, 4_000_000L);
            };
        }

        /**
         * Needs snapshot to be set; the snapshot maps cell indices to world positions.
         */
        private BlockPos at(int index) {
            return snapshot.position(index);
        }

        /**
         * Local coordinates of a layout cell, which build() uses to index the blueprint.
         */
        private int[] local(int index) {
            DomainLayout.Cell c = layout.cells().get(index);
            return new int[] {c.x(), c.y(), c.z()};
        }

        // --- DomainWork.Backend ------------------------------------------------

        @Override
        public void capture(int index) {
            snapshot.capture(level, index);
        }

        /**
         * Collects stashable entities inside the bounds. An entity whose save call returns false
         * is not stashed, and so it stays in the world when the others are removed.
         */
        @Override
        public void beginJournal() {
            stash = new ListTag();
            for (Entity e : level.m_6249_((Entity) null, bounds(), DomainArenas::stashable)) {
                CompoundTag t = new CompoundTag();
                if (e.m_20086_(t)) {
                    stash.add(t);
                }
            }
            // The journal holds the format number, the encoded snapshot, a copy of the stash and
            // the template. The orphan path in load() reads the snapshot and the template back
            // from it.
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("ArenaFormat", JOURNAL_FORMAT);
            tag.m_128365_("Snapshot", snapshot.encode());
            tag.m_128365_("Entities", stash.m_6426_());
            tag.m_128359_("Template", template.toString());
            Path target = path(id);
            // Everything read from level state is now in plain data; the write
            // runs on the io thread without touching the server again.
            persisting = CompletableFuture.runAsync(() -> {
                try {
                    AtomicDomainJournal.write(target,
                        out -> NbtIo.m_128947_(tag, out));
                } catch (IOException error) {
                    throw new CompletionException(error);
                }
            }, io);
        }

        @Override
        public boolean journalReady() {
            // The backup file must be fully written before any original block changes.
            if (!persisting.isDone()) {
                return false;
            }
            // join() rethrows a failed write. The state is still CAPTURING at that point, so
            // tick() drops the reservation without touching the world.
            persisting.join();
            // The backup is written before this record is saved, so a crash in
            // between finds a backup with a CAPTURING record, which prepare()
            // resumes as a build.
            state = State.BUILDING;
            data(server).m_77762_();
            // Once the backup is safe, the blueprint is loaded for building, stashed entities are
            // removed and living entities are moved out.
            blueprint = ArenaBlueprints.get(server, template);
            discardStashed();
            evacuate();
            LogUtils.getLogger().info(
                "Arena {} backed up ({} cells, {} block entities, {} entities); rising",
                id, layout.cells().size(), snapshot.blockEntities.size(), stash.size());
            return true;
        }

        /** Stashed entities are removed from the world; they are put back on restore. */
        private void discardStashed() {
            // Stash entries without a UUID cannot be matched and are not removed. The search
            // covers the bounds grown by one block.
            HashSet<UUID> ids = new HashSet<>();
            for (Tag t : stash) {
                if (((CompoundTag) t).m_128403_("UUID")) {
                    ids.add(((CompoundTag) t).m_128342_("UUID"));
                }
            }
            for (Entity e : level.m_6249_((Entity) null, bounds().m_82400_(1.0),
                    candidate -> ids.contains(candidate.m_20148_()))) {
                e.m_146870_();
            }
        }

        /** Living entities inside are moved outside before the arena rises. */
        private void evacuate() {
            // Players, armor stands and kept ids stay inside, as do entities that fail the ride
            // checks in the filter. An entity for which outside() finds no spot also stays where
            // it is.
            for (LivingEntity e : level.m_6443_(LivingEntity.class, bounds().m_82400_(1.0),
                    candidate -> candidate.m_6084_()
                        && !(candidate instanceof Player)
                        && !(candidate instanceof ArmorStand)
                        && !keep.contains(candidate.m_20148_())
                        && candidate.m_20201_() == candidate
                        && !candidate.m_146862_(passenger ->
                            passenger instanceof Player))) {
                Vec3 spot = outside(e);
                if (spot != null) {
                    e.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, e.m_146908_(), e.m_146909_());
                    if (e instanceof Mob mob) {
                        mob.m_21573_().m_26573_();
                    }
                    e.m_20256_(Vec3.f_82478_);
                    e.f_19789_ = 0.0f;
                }
            }
        }

        /** A free point just past the wall, or null when none is found. */
        @Nullable
        private Vec3 outside(Entity e) {
            // Tries up to 16 directions on a ring around the box centre, starting from the
            // entity's own direction. The radius is half the larger side times the square root of
            // 2, plus 3; for example, sx 9 and sz 7 give about 4.5 * 1.414 + 3 = 9.36 blocks.
            Vec3 c = bounds().m_82399_();
            double angle = Math.atan2(e.m_20189_() - c.f_82481_, e.m_20185_() - c.f_82479_);
            double distance = Math.max(sx, sz) / 2.0 * Math.sqrt(2.0) + 3.0;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < 16; i++) {
                    // The angle alternates sides: i 0 gives +0, i 1 gives -π/8, i 2 gives +π/8, i
                    // 3 gives -2π/8, and so on up to i 15, which gives -π. Together they cover the
                    // whole circle.
                    double a = angle + ((i % 2 == 0) ? 1 : -1)
                        * ((i + 1) / 2) * Math.PI / 8.0;
                    int x = (int) Math.floor(c.f_82479_ + Math.cos(a) * distance);
                    int z = (int) Math.floor(c.f_82481_ + Math.sin(a) * distance);
                    // Columns in chunks that are not loaded are skipped, never loaded.
                    if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                        continue;
                    }
                    // The two passes read different heightmap types. The second pass drops the
                    // ground test, so a spot is still found over water or thin ground.
                    int y = level.m_6924_(pass == 0
                        ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                        : Heightmap.Types.WORLD_SURFACE, x, z);
                    BlockPos support = new BlockPos(x, y - 1, z);
                    BlockState below = level.m_8055_(support);
                    Vec3 target = new Vec3(x + 0.5, y, z + 0.5);
                    // The first pass only accepts solid ground without fluid.
                    if (pass == 0 && (!below.m_60819_().m_76178_()
                            || below.m_60812_(level, support).m_83281_())) {
                        continue;
                    }
                    // A target is accepted only when the entity's box, moved to it, passes the
                    // level's space check.
                    if (level.m_45756_(e, e.m_20191_()
                            .m_82383_(target.m_82546_(e.m_20182_())))) {
                        return target;
                    }
                }
            }
            return null;
        }

        /**
         * Returns true only when the cell was written, and false when it already matched.
         */
        @Override
        public boolean build(int index) {
            int[] l = local(index);
            BlockPos pos = at(index);
            BlockState target = blueprint.state(l[0], l[1], l[2]);
            CompoundTag nbt = blueprint.blockEntity(l[0], l[1], l[2]);
            // Cells that already hold the target are skipped, so a resumed build
            // does not redo them.
            if (level.m_8055_(pos) != target
                    || nbt != null && level.m_7702_(pos) == null) {
                DomainManager.write(level, pos, target);
                if (nbt != null) {
                    // The block entity is created from the blueprint's stored data.
                    BlockEntity be = BlockEntity.m_155241_(pos, target, nbt.m_6426_());
                    // When no block entity can be made from the data, the block stays without one
                    // and no error is raised.
                    if (be != null) {
                        level.m_46747_(pos);
                        level.m_151523_(be);
                        be.m_6596_();
                    }
                }
                return true;
            }
            return false;
        }

        /** Moves entities stuck inside the arena's blocks onto the nearest free floor. */
        private void rescue() {
            // Standing spots are computed once, while the blueprint is held. Each interior column
            // (x 1 to sx-2, z 1 to sz-2) adds its lowest y from 2 where the blueprint has a
            // non-empty, fluid-free block below and empty cells at y and y+1. For example, sx 9
            // gives columns x 1 to 7.
            if (standing.isEmpty() && blueprint != null) {
                for (int x = 1; x < sx - 1; x++) {
                    for (int z = 1; z < sz - 1; z++) {
                        for (int y = 2; y < sy - 2; y++) {
                            BlockState below = blueprint.state(x, y - 1, z);
                            if (!below.m_60795_() && below.m_60819_().m_76178_()
                                    && blueprint.state(x, y, z).m_60795_()
                                    && blueprint.state(x, y + 1, z).m_60795_()) {
                                standing.add(origin.m_7918_(x, y, z));
                                break;
                            }
                        }
                    }
                }
            }
            for (LivingEntity e : level.m_6443_(LivingEntity.class, bounds(),
                    candidate -> candidate.m_6084_() && !candidate.m_5833_()
                        && !candidate.f_19794_ && !(candidate instanceof ArmorStand))) {
                // An entity whose slightly shrunk box is already free is left alone.
                if (level.m_45756_(e, e.m_20191_().m_82406_(0.001))) {
                    continue;
                }
                BlockPos best = null;
                double distance = Double.MAX_VALUE;
                // Picks the spot nearest by squared distance that is still open in the world, with
                // two free cells and a non-empty collision shape below.
                for (BlockPos spot : standing) {
                    double d = spot.m_203193_(e.m_20182_());
                    if (d < distance
                            && level.m_8055_(spot).m_60795_()
                            && level.m_8055_(spot.m_7494_()).m_60795_()
                            && !level.m_8055_(spot.m_7495_())
                                .m_60812_(level, spot.m_7495_()).m_83281_()) {
                        distance = d;
                        best = spot;
                    }
                }
                if (best == null) {
                    continue;
                }
                // Players are moved with the player teleport call so the client follows. Other
                // entities get a plain position change.
                if (e instanceof ServerPlayer p) {
                    p.m_8999_(level, best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5,
                        p.m_146908_(), p.m_146909_());
                } else {
                    e.m_7678_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5,
                        e.m_146908_(), e.m_146909_());
                }
                e.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                e.f_19789_ = 0.0f;
            }
        }

        /**
         * Cells of material DOMAIN_BLOCK count as boundary. restoreBlock and restoreData act only
         * when this equals their boundary argument, so boundary and other cells are restored in
         * separate passes.
         */
        private boolean floor(int index) {
            return layout.cells().get(index).material() == DomainLayout.Material.DOMAIN_BLOCK;
        }

        @Override
        public boolean restoreBlock(int index, boolean boundary) {
            if (floor(index) != boundary) {
                return false;
            }
            BlockPos pos = at(index);
            BlockState state = snapshot.state(index);
            // Unchanged cells are skipped and report false, so a resumed restore does not write
            // them again.
            if (level.m_8055_(pos) == state) {
                return false;
            }
            DomainManager.write(level, pos, state);
            return true;
        }

        @Override
        public void restoreData(int index, boolean boundary) {
            if (floor(index) != boundary) {
                return;
            }
            CompoundTag data = snapshot.blockEntities.get(index);
            if (data == null) {
                return;
            }
            BlockPos pos = at(index);
            BlockState state = snapshot.state(index);
            // Block entities are rebuilt from the snapshot NBT. A null result throws, so the arena
            // fails and keeps its backup instead of going on without the data.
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
         * Throws on the first mismatch. tick() catches it and marks the arena failed, and the
         * backup stays on disk.
         */
        @Override
        public void verify(int index) {
            BlockPos pos = at(index);
            if (level.m_8055_(pos) != snapshot.state(index)) {
                throw new IllegalStateException("Arena restore state mismatch at " + pos);
            }
            if (snapshot.blockEntities.containsKey(index)
                    && level.m_7702_(pos) == null) {
                throw new IllegalStateException("Missing restored block entity at " + pos);
            }
        }

        /**
         * The tickets are released because a standing arena needs no terrain work. The rescue runs
         * first so that nobody is left inside the finished blocks.
         */
        @Override
        public void activated(long now) {
            rescue();
            state = State.STANDING;
            ticket(false);
            data(server).m_77762_();
            LogUtils.getLogger().info("Arena {} stands", id);
        }

        @Override
        public void activeTick(long age) {}

        /**
         * The state is saved as RESTORING before any block goes back, so a restart resumes the
         * restore.
         */
        @Override
        public void deactivated() {
            state = State.RESTORING;
            ticket(true);
            data(server).m_77762_();
            LogUtils.getLogger().info("Arena {} restoring the original world", id);
        }

        /**
         * The backup is deleted last. A crash before the delete leaves the file, and the next load
         * restores from it again.
         */
        @Override
        public void commit() throws IOException {
            if (!restoredStash) {
                snapshot.restoreTicks(level, chunks());
                unbury();
                putBackStash();
                level.m_7726_().m_8419_(true);
                restoredStash = true;
            }
            Files.deleteIfExists(path(id));
            LogUtils.getLogger().info("Arena {} restored; backup removed", id);
        }

        @Override
        public void abortedBeforeMutation() throws IOException {
            // Removes a backup that was fully written before any block changed.
            if (persisting != null && persisting.isDone() && !persisting.isCompletedExceptionally()) {
                Files.deleteIfExists(path(id));
            }
        }

        private void putBackStash() {
            // Entities whose UUID already exists in the level are skipped, so a repeated restore
            // does not duplicate them. Failures are logged and do not stop the commit.
            for (Tag raw : stash) {
                CompoundTag tag = (CompoundTag) raw;
                if (tag.m_128403_("UUID") && level.m_8791_(tag.m_128342_("UUID")) != null) {
                    continue;
                }
                Entity entity = EntityType.m_20645_(tag.m_6426_(), level, e -> e);
                if (entity == null || !level.m_8860_(entity)) {
                    LogUtils.getLogger().warn("Arena {} could not put back {}",
                        id, tag.m_128461_("id"));
                }
            }
        }

        /** Lifts entities stuck in blocks to the nearest free space above. */
        private void unbury() {
            // Covers the bounds grown by two blocks. Each buried entity is tried 1, 2, and up to
            // sy + 4 blocks higher, stopping below the level's upper limit; for example, sy 7
            // tries up to 11 blocks.
            for (Entity e : level.m_45933_((Entity) null, bounds().m_82400_(2.0))) {
                if (e.f_19794_ || level.m_45786_(e)) {
                    continue;
                }
                Vec3 safe = null;
                for (int y = 1; y <= sy + 4
                        && e.m_20186_() + y + e.m_20206_() < level.m_151558_(); y++) {
                    if (level.m_45756_(e, e.m_20191_().m_82386_(0.0, y, 0.0))) {
                        safe = e.m_20182_().m_82520_(0.0, y, 0.0);
                        break;
                    }
                }
                if (safe != null) {
                    if (e instanceof ServerPlayer p) {
                        p.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_, p.m_146908_(), p.m_146909_());
                    } else {
                        e.m_7678_(safe.f_82479_, safe.f_82480_, safe.f_82481_, e.m_146908_(), e.m_146909_());
                    }
                    e.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                    e.f_19789_ = 0.0f;
                }
            }
        }
    }

    /** Decorations and vehicles saved with the backup and put back on restore. */
    private static boolean stashable(Entity e) {
        // Keeps only live hanging entities, armor stands, minecarts and boats that pass the same
        // riding check evacuate() uses and have no player on them.
        return e.m_6084_() && (e instanceof HangingEntity || e instanceof ArmorStand
            || e instanceof AbstractMinecart || e instanceof Boat)
            && e.m_20201_() == e && !(e.m_146895_() instanceof Player);
    }

    /**
     * Rebinds all static state when the server changes or io is gone: it clears the arenas, starts
     * a new daemon io thread and loads the saved records. Most public entry points call it first,
     * so the first query after startup also loads the arenas.
     */
    private static void ensure(MinecraftServer current) {
        if (server == current && io != null && !io.isShutdown()) {
            return;
        }
        ARENAS.clear();
        server = current;
        io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "toji-arena-journal");
            t.setDaemon(true);
            return t;
        });
        load(current, data(current).records);
    }

    /** Releases every arena's tickets and reloads the arenas from their saved records. */
    public static void reload(MinecraftServer current) {
        ensure(current);
        // The live arenas are saved into a tag first, so the reload keeps their current records.
        // All transient worker state is dropped, and prepare() runs again for every arena.
        CompoundTag saved = data(current).m_7176_(new CompoundTag());
        for (Arena a : ARENAS.values()) {
            a.ticket(false);
        }
        ARENAS.clear();
        load(current, Data.load(saved).records);
    }

    /**
     * Records that fail to parse are logged and skipped. Backup files without a record are then
     * adopted, so no backup is ignored.
     */
    private static void load(MinecraftServer current, List<CompoundTag> records) {
        Data data = data(current);
        for (CompoundTag tag : records) {
            try {
                Arena a = Arena.load(tag);
                ARENAS.put(a.id, a);
            } catch (RuntimeException error) {
                LogUtils.getLogger().error("Cannot read arena record {}", tag, error);
            }
        }
        // Backups without a record are adopted as closing arenas, so the
        // original world at their place is restored.
        Path dir = folder(current);
        if (Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                // Only names that parse as a UUID plus .nbt are considered. Other files are left
                // untouched.
                for (Path file : files.filter(p ->
                        p.getFileName().toString().endsWith(".nbt")).toList()) {
                    UUID id;
                    try {
                        id = UUID.fromString(file.getFileName().toString()
                            .replace(".nbt", ""));
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                    if (ARENAS.containsKey(id)) {
                        continue;
                    }
                    try {
                        CompoundTag tag = NbtIo.m_128937_(file.toFile());
                        CompoundTag snap = tag.m_128469_("Snapshot");
                        int[] box = snap.m_128465_("Box");
                        // The size comes from the snapshot's Box array. The arena starts RESTORING
                        // and closing with no kept ids and empty data, so the original blocks go
                        // back. A file that cannot be read is kept for a later try.
                        Arena a = new Arena(id,
                            ResourceKey.m_135785_(Registries.f_256858_,
                                new ResourceLocation(snap.m_128461_("Dimension"))),
                            BlockPos.m_122022_(snap.m_128454_("Origin")),
                            new ResourceLocation(tag.m_128461_("Template")),
                            box[0], box[1], box[2], State.RESTORING,
                            new LinkedHashSet<>(), new CompoundTag());
                        a.closing = true;
                        ARENAS.put(id, a);
                        LogUtils.getLogger().warn(
                            "Arena backup {} has no record; restoring the original world there", file);
                    } catch (IOException | RuntimeException error) {
                        LogUtils.getLogger().error(
                            "Cannot read orphan arena backup {}; file kept", file, error);
                    }
                }
            } catch (IOException error) {
                LogUtils.getLogger().error("Cannot list arena backups", error);
            }
        }
        // Marking the registry dirty saves the adopted arenas and leaves the skipped records out
        // of the next save.
        data.m_77762_();
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        ensure(event.getServer());
    }

    /**
     * Runs at the end of each tick, only for the bound server.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || server != event.getServer()
                || ARENAS.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // The loop iterates over a copy, so arenas can be removed from ARENAS during it.
        ArrayList<Arena> list = new ArrayList<>(ARENAS.values());
        // Only arenas with terrain work compete for the turn, so standing arenas never take it.
        // For example, with three candidates and rotation 7, floorMod(7, 3) = 1 picks the second.
        // floorMod keeps the index non-negative even after rotation overflows.
        List<Arena> terrain = list.stream()
            .filter(live -> !live.failed && (live.state != State.STANDING || live.closing))
            .toList();
        Arena turn = terrain.isEmpty() ? null
            : terrain.get(Math.floorMod(rotation++, terrain.size()));
        for (Arena a : list) {
            if (a.tick(now, a == turn)) {
                ARENAS.remove(a.id);
                data(server).m_77762_();
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Only the server these arenas belong to shuts them down.
        if (server != event.getServer()) {
            return;
        }
        // Every arena's tickets are released and the registry is marked dirty before the io thread
        // stops.
        for (Arena a : ARENAS.values()) {
            a.ticket(false);
        }
        data(server).m_77762_();
        // Waits up to 5 seconds for pending backup writes before forcing a shutdown.
        if (io != null) {
            io.shutdown();
            try {
                if (!io.awaitTermination(5, TimeUnit.SECONDS)) {
                    io.shutdownNow();
                }
            } catch (InterruptedException error) {
                io.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Dropping the server and io makes the next ensure() rebuild everything for the next
        // server.
        ARENAS.clear();
        server = null;
        io = null;
        ArenaBlueprints.clear();
    }

    // --- persisted registry ------------------------------------------------

    private static final class Data extends SavedData {
        /**
         * Holds only the raw tags read at load time. Saving always writes the live ARENAS map, so
         * these records are not kept up to date afterwards.
         */
        final List<CompoundTag> records = new ArrayList<>();

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Arena a : ARENAS.values()) {
                list.add(a.save());
            }
            tag.m_128365_("Arenas", list);
            return tag;
        }

        static Data load(CompoundTag tag) {
            Data d = new Data();
            for (Tag t : tag.m_128437_("Arenas", Tag.TAG_COMPOUND)) {
                d.records.add((CompoundTag) t);
            }
            return d;
        }
    }

    /**
     * The registry is kept in the main level's data storage under "tojisurvival_arenas". It is
     * created empty when absent, and otherwise parsed by Data.load.
     */
    private static Data data(MinecraftServer s) {
        return s.m_129783_().m_8895_()
            .m_164861_(Data::load, Data::new, "tojisurvival_arenas");
    }

    /** Replaces an arena's custom data. */
    public static void updateData(MinecraftServer server, UUID id, CompoundTag value) {
        // An unknown id is ignored. A copy is stored, so the caller keeps ownership of the value
        // it passed in.
        ensure(server);
        Arena arena = ARENAS.get(id);
        if (arena != null) {
            arena.data = value.m_6426_();
            data(server).m_77762_();
        }
    }
}
