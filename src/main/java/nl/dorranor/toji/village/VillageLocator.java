/*
 * Searches outward from an origin block for the nearest acceptable start of one structure type,
 * splitting planning work onto a background thread and spreading chunk loading across server
 * ticks. Search builds a Probe, which seeds a distance-ordered queue with placement-grid regions,
 * ring positions and cached chunk positions. A single worker thread drains Probe.next in batches
 * of up to 64 candidates, nearest first. Each tick, Search tests up to 12 of those candidates
 * against indexes and loaded chunks, and otherwise requests one chunk and waits for it over later
 * ticks. Accepted chunk positions go into a saved per-level Cache, keyed by structure id, which
 * later probes read back.
 */
package nl.dorranor.toji.village;

import com.mojang.datafixers.util.Either;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.SavedData;

import nl.dorranor.toji.shrine.CursedShrineStructure;
import nl.dorranor.toji.shrine.ShrinePiece;

public final class VillageLocator {
    /**
     * Default radius in blocks for constructors that take no range; Probe compares squared
     * distances against its square, so 50_000 allows up to 2.5e9.
     */
    public static final int MAX_BLOCK_RANGE = 50_000;
    /**
     * Created lazily by workers() and dropped by clear(), both under the class lock.
     */
    private static ExecutorService workers;
    /**
     * Weak keys let an unloaded level's entry be collected; each value is a synchronized,
     * insertion-ordered set.
     */
    private static final Map<ServerLevel, Set<String>> NEGATIVE = new WeakHashMap<>();

    /**
     * Builds a new one-thread pool when none exists or the previous one was shut down; the thread
     * is a daemon, so it does not hold the JVM open on exit.
     */
    private static synchronized ExecutorService workers() {
        if (workers == null || workers.isShutdown()) {
            workers = Executors.newFixedThreadPool(1, r -> {
                Thread t = new Thread(r, "toji-village-planner");
                t.setDaemon(true);
                return t;
            });
        }
        return workers;
    }

    /**
     * Synchronized because WeakHashMap itself is not safe for concurrent access.
     */
    private static synchronized Set<String> negatives(ServerLevel level) {
        return NEGATIVE.computeIfAbsent(level, $ -> Collections.synchronizedSet(new java.util.LinkedHashSet<>()));
    }

    /**
     * Cancels queued tasks without interrupting them and forgets every per-level set; the next
     * workers() call starts a fresh pool.
     */
    public static synchronized void clear() {
        if (workers != null) {
            for (Runnable dropped : workers.shutdownNow()) if (dropped instanceof Future<?> future) future.cancel(false);
            workers = null;
        }
        NEGATIVE.clear();
    }

    private VillageLocator() {}

    /**
     * Maps a structure id string to packed chunk positions in insertion order, so eviction removes
     * the oldest position first.
     */
    public static final class Cache extends SavedData {
        private final Map<String, LinkedHashSet<Long>> found = new HashMap<>();

        /**
         * Fetches the level's instance stored under toji_village_locations, creating it through
         * load or the no-argument constructor.
         */
        static Cache get(ServerLevel world) {
            return world.m_8895_().m_164861_(Cache::load, Cache::new, "toji_village_locations");
        }

        /**
         * Each tag key is a structure id whose value is a long array of packed chunk positions;
         * array order is kept as insertion order.
         */
        static Cache load(CompoundTag tag) {
            Cache cache = new Cache();
            for (String key : tag.m_128431_()) {
                LinkedHashSet<Long> positions = new LinkedHashSet<>();
                for (long position : tag.m_128467_(key)) positions.add(position);
                cache.found.put(key, positions);
            }
            return cache;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            found.forEach((key, positions) -> tag.m_128388_(key, positions.stream().mapToLong(Long::longValue).toArray()));
            return tag;
        }

        /**
         * A duplicate position changes nothing and skips m_77762_; with 2048 entries already
         * present, adding a new one removes the first-inserted entry, so the size stays at 2048.
         */
        void add(String id, long position) {
            LinkedHashSet<Long> positions = found.computeIfAbsent(id, $ -> new LinkedHashSet<>());
            if (positions.add(position)) {
                // Evict the oldest entry once the per-structure cache is full.
                if (positions.size() > 2048) positions.remove(positions.iterator().next());
                m_77762_();
            }
        }
    }

    /**
     * Queue entries are ordered by squared distance from the origin: an Area is a rectangle of
     * placement-grid cells, and a Point is one candidate chunk; cached marks points taken from
     * stored or referenced positions.
     */
    private sealed interface Entry permits Area, Point { double distance(); }
    private record Area(RandomSpreadStructurePlacement placement, int x0, int z0, int x1, int z1, double distance) implements Entry {}
    private record Point(ChunkPos chunk, double distance, boolean cached) implements Entry {}

    /**
     * next() runs only on the worker thread, while the counters and the cancelled flag are also
     * read or set from the server thread, hence the atomics and volatile.
     */
    private static final class Probe {
        final int range;
        final RegistryAccess registry;
        final ChunkGenerator generator;
        final RandomState random;
        final BiomeSource biomes;
        final StructureTemplateManager templates;
        final LevelHeightAccessor height;
        final Structure type;
        final ChunkGeneratorStructureState placementState;
        final long seed;
        final BlockPos origin;
        final String id;
        final Set<String> negative;
        final PriorityQueue<Entry> queue = new PriorityQueue<>(Comparator.comparingDouble(Entry::distance));
        /**
         * Packed chunk positions already handed out, so a chunk queued both from the grid and from
         * the cache is checked only once.
         */
        final Set<Long> seen = new HashSet<>();
        final AtomicInteger checked = new AtomicInteger();
        final AtomicInteger biomeSkipped = new AtomicInteger();
        final AtomicInteger terrainSkipped = new AtomicInteger();
        volatile boolean cancelled;

        /**
         * Seeds the queue with one Area covering the range for each spread placement, each
         * in-range ring position for ring placements, and then every in-range cached position.
         */
        Probe(ServerLevel world, BlockPos origin, Holder<Structure> type, String id, Set<String> negative, int range) {
            this.range = range;
            registry = world.m_9598_();
            generator = world.m_7726_().m_8481_();
            random = world.m_7726_().m_214994_();
            biomes = generator.m_62218_();
            templates = world.m_215082_();
            height = LevelHeightAccessor.m_186487_(world.m_141937_(), world.m_141928_());
            this.type = type.m_203334_();
            placementState = world.m_7726_().m_255415_();
            seed = placementState.m_254887_();
            this.origin = origin;
            this.id = id;
            this.negative = negative;

            for (StructurePlacement placement : placementState.m_255260_(type)) {
                if (placement instanceof RandomSpreadStructurePlacement random) {
                    // Grid cell size in blocks: for example, a spacing of 32 gives step 512, and
                    // an origin x of -100 falls in cell floorDiv(-100, 512) = -1.
                    int step = random.m_205003_() * 16;
                    int x = Math.floorDiv(origin.m_123341_(), step), z = Math.floorDiv(origin.m_123343_(), step);
                    // Ceiling division so the cells reach at least range blocks: with range 50_000
                    // and step 512, the radius is 98, giving a 197 by 197 cell square.
                    int radius = (range + step - 1) / step;
                    area(random, x - radius, z - radius, x + radius, z + radius);
                } else if (placement instanceof ConcentricRingsStructurePlacement rings) {
                    List<ChunkPos> positions = placementState.m_255182_(rings);
                    if (positions != null) for (ChunkPos pos : positions) {
                        // The double cast keeps range*range from overflowing int before the
                        // comparison.
                        if (distance(pos.m_151394_(0)) <= (double) range * range)
                            queue.add(new Point(pos, distance(pos.m_151394_(0)), false));
                    }
                }
            }
            // The empty default leaves the cache untouched when the id has no entries yet.
            for (long position : Cache.get(world).found.getOrDefault(id, new LinkedHashSet<>())) {
                ChunkPos pos = new ChunkPos(position);
                if (distance(pos.m_151394_(0)) <= (double) range * range)
                    queue.add(new Point(pos, distance(pos.m_151394_(0)), true));
            }
        }

        /**
         * Squared horizontal distance in doubles; y is ignored, and no square root is needed for
         * ordering.
         */
        double distance(BlockPos p) { double x = (double) p.m_123341_() - origin.m_123341_(), z = (double) p.m_123343_() - origin.m_123343_(); return x * x + z * z; }

        // Queues a grid region keyed by the squared distance from the origin to its nearest edge.
        void area(RandomSpreadStructurePlacement p, int x0, int z0, int x1, int z1) {
            int step = p.m_205003_() * 16;
            BlockPos offset = p.m_227039_(new ChunkPos(0, 0));
            double minX = (double) x0 * step + offset.m_123341_(), maxX = (double) (x1 + 1) * step + offset.m_123341_();
            double minZ = (double) z0 * step + offset.m_123343_(), maxZ = (double) (z1 + 1) * step + offset.m_123343_();
            double x = Math.max(0, Math.max(minX - origin.m_123341_(), origin.m_123341_() - maxX));
            double z = Math.max(0, Math.max(minZ - origin.m_123343_(), origin.m_123343_() - maxZ));
            queue.add(new Area(p, x0, z0, x1, z1, x * x + z * z));
        }

        // Splits regions nearest-first until single grid cells remain, then yields their candidate chunks.
        Point next() {
            // Stops on an empty queue, on cancellation or on interrupt, returning null so the
            // batch loop ends.
            while (!queue.isEmpty() && !cancelled && !Thread.currentThread().isInterrupted()) {
                Entry entry = queue.remove();
                // The queue is ordered by distance, so once one entry lies beyond the range, every
                // remaining entry does too.
                if (entry.distance() > (double) range * range) return null;
                if (entry instanceof Area area) {
                    // A single cell yields its candidate chunk from the seed and the scaled cell
                    // coordinates; the chunk is queued only if m_255071_ accepts it.
                    if (area.x0 == area.x1 && area.z0 == area.z1) {
                        ChunkPos pos = area.placement.m_227008_(seed,
                                area.x0 * area.placement.m_205003_(), area.z0 * area.placement.m_205003_());
                        if (area.placement.m_255071_(placementState, pos.f_45578_, pos.f_45579_))
                            queue.add(new Point(pos, distance(pos.m_151394_(0)), false));
                    } else if (area.x1 - area.x0 >= area.z1 - area.z0) {
                        int middle = area.x0 + (area.x1 - area.x0) / 2;
                        area(area.placement, area.x0, area.z0, middle, area.z1);
                        area(area.placement, middle + 1, area.z0, area.x1, area.z1);
                    } else {
                        int middle = area.z0 + (area.z1 - area.z0) / 2;
                        area(area.placement, area.x0, area.z0, area.x1, middle);
                        area(area.placement, area.x0, middle + 1, area.x1, area.z1);
                    }
                } else {
                    Point point = (Point) entry;
                    // Repeated chunks are skipped without being counted in checked.
                    if (seen.add(point.chunk.m_45588_())) {
                        checked.incrementAndGet();
                        return point;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Driven from the server thread: tick() must be called repeatedly until done() is true, after
     * which result() holds the accepted start, or null if none was found or the search was
     * cancelled.
     */
    public static final class Search {
        private Set<Long> excluded = Set.of();
        private final ServerLevel world;
        private final Holder<Structure> type;
        private final String id;
        private final Probe probe;
        private boolean generic;
        private Future<List<Point>> planning;
        private final ArrayDeque<Point> ready = new ArrayDeque<>();
        private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> loading;
        private Point candidate;
        private boolean done;
        private StructureStart result;

        public Search(ServerLevel world, BlockPos origin, VillageTheme theme) { this(world, origin, theme, null); }
        public Search(ServerLevel world, BlockPos origin, VillageTheme theme, ChunkPos home) {
            this(world, origin, theme.structureId(), home);
        }
        public Search(ServerLevel world, BlockPos origin, ResourceLocation structure) { this(world, origin, structure, null); }
        public Search(ServerLevel world, BlockPos origin, ResourceLocation structure, int range, boolean generic) {
            this(world, origin, structure, null, range, generic);
        }
        private Search(ServerLevel world, BlockPos origin, ResourceLocation structure, ChunkPos home) {
            this(world, origin, structure, home, MAX_BLOCK_RANGE, false);
        }
        /**
         * Throws when the structure id is not registered. A non-generic search finishes at once if
         * a known gated start sits at home, or, without a home, its box contains the origin
         * column. Otherwise it builds a Probe, adds the origin chunk's references if that chunk is
         * loaded, and starts planning.
         */
        private Search(ServerLevel world, BlockPos origin, ResourceLocation structure, ChunkPos home, int range, boolean generic) {
            this.world = world; this.generic = generic;
            id = structure.toString();
            type = world.m_9598_().m_175515_(Registries.f_256944_)
                .m_203636_(ResourceKey.m_135785_(Registries.f_256944_, structure)).orElseThrow();
            ArrayList<StructureStart> known = new ArrayList<>(VillageStartIndex.starts(world, type.m_203334_()));
            for (StructureStart existing : VillageStructureLookup.availableStarts(world, origin, s -> s == type.m_203334_()))
                if (!known.contains(existing)) known.add(existing);
            // Every start already known is recorded in the cache, so later probes seed from it.
            for (StructureStart start : known) Cache.get(world).add(id, start.m_163625_().m_45588_());
            StructureStart local = generic ? null : known.stream()
                .filter(start -> SocietyGateArrival.gate(start) != null
                    && (home != null
                        ? start.m_163625_().equals(home)
                        : start.m_73601_().m_71051_(new BlockPos(origin.m_123341_(), start.m_73601_().m_162396_(),
                            origin.m_123343_()))))
                .findFirst().orElse(null);
            if (local != null) { probe = null; result = local; done = true; return; }
            probe = new Probe(world, origin, type, id, negatives(world), range);
            LevelChunk localChunk = world.m_7726_().m_7131_(origin.m_123341_() >> 4, origin.m_123343_() >> 4);
            if (localChunk != null) for (long reference : localChunk.m_213649_(type.m_203334_())) {
                ChunkPos current = new ChunkPos(reference);
                probe.queue.add(new Point(current, probe.distance(current.m_151394_(0)), true));
            }
            if (home != null) {
                // With a home chunk, only that chunk is searched; the grid, ring and cache seeds
                // are discarded.
                probe.queue.clear();
                probe.queue.add(new Point(home, probe.distance(home.m_151394_(0)), true));
            }
            schedule();
        }

        /**
         * Zero when the constructor finished without building a probe.
         */
        public int checked() { return probe == null ? 0 : probe.checked.get(); }
        public int biomeSkipped() { return probe == null ? 0 : probe.biomeSkipped.get(); }
        public int terrainSkipped() { return probe == null ? 0 : probe.terrainSkipped.get(); }
        public boolean done() { return done; }
        public StructureStart result() { return result; }

        /**
         * The flag stops the worker loop, the planning task is interrupted, and any pending chunk
         * request is abandoned; result keeps whatever it already held.
         */
        public void cancel() {
            if (probe != null) probe.cancelled = true;
            done = true;
            if (planning != null) planning.cancel(true);
            loading = null;
        }

        /**
         * Takes a copy, so later changes to the argument are not seen; candidates already tested
         * are not revisited.
         */
        public Search excluding(Set<Long> chunks) { excluded = Set.copyOf(chunks); return this; }
        /**
         * A start needs to be non-null, not excluded and to pass m_73603_. A generic search also
         * rejects a start whose box contains the origin column. A non-generic search additionally
         * needs a shrine piece for CursedShrineStructure, or a gate otherwise. Acceptance caches
         * the chunk and ends the search.
         */
        private boolean accept(StructureStart start) {
            if (start != null && excluded.contains(start.m_163625_().m_45588_())) return false;
            if (generic && start != null && start.m_73603_() && start.m_73601_().m_71051_(new BlockPos(
                probe.origin.m_123341_(), start.m_73601_().m_162396_(), probe.origin.m_123343_()))) return false;
            if (start != null && start.m_73603_() && (generic || (type.m_203334_() instanceof CursedShrineStructure
                ? !start.m_73602_().stream().noneMatch(ShrinePiece.class::isInstance)
                : SocietyGateArrival.gate(start) != null))) {
                Cache.get(world).add(id, start.m_163625_().m_45588_());
                result = start; done = true; return true;
            }
            return false;
        }

        /**
         * Keeps at most one planning task outstanding; when done is true, it returns before probe
         * is read, which covers the case with no probe.
         */
        private void schedule() {
            if (planning != null || done || probe.cancelled) return;
            planning = workers().submit(() -> {
                ArrayList<Point> batch = new ArrayList<>();
                for (int i = 0; i < 64 && !probe.cancelled; i++) {
                    Point point = probe.next();
                    if (point == null) break;
                    batch.add(point);
                }
                return batch;
            });
        }

        /**
         * Each call first settles a pending chunk load, then collects a finished batch, then tests
         * queued candidates; a loaded candidate that is not accepted is removed from the cache.
         */
        public void tick() {
            if (done) return;
            try {
                if (loading != null) {
                    if (!loading.isDone()) return;
                    // A failed load gives a null chunk, which accept rejects.
                    ChunkAccess chunk = loading.join().left().orElse(null);
                    StructureStart start = chunk == null ? null : chunk.m_213652_(type.m_203334_());
                    loading = null;
                    if (accept(start)) return;
                    Cache.get(world).found.getOrDefault(id, new LinkedHashSet<>()).remove(candidate.chunk.m_45588_());
                    Cache.get(world).m_77762_();
                }
                if (planning != null && planning.isDone()) {
                    // A task cancelled by clear() is replaced with a new one on the fresh pool.
                    if (planning.isCancelled()) { planning = null; schedule(); return; }
                    List<Point> batch = planning.get();
                    planning = null;
                    // The search ends only when a batch comes back empty and no candidates are
                    // left to test.
                    if (batch.isEmpty() && ready.isEmpty()) { done = true; return; }
                    ready.addAll(batch);
                }
                if (ready.isEmpty()) { schedule(); return; }
                // Bound the work done per tick by count and by time.
                long deadline = System.nanoTime() + 3_000_000;
                // At most 12 candidates or about 3 ms per tick, whichever ends first.
                for (int checked = 0; checked < 12 && !ready.isEmpty() && System.nanoTime() < deadline; checked++) {
                    candidate = ready.removeFirst();
                    if (excluded.contains(candidate.chunk.m_45588_())) continue;
                    if (accept(VillageStartIndex.get(world, type.m_203334_(), candidate.chunk.m_45588_()))) return;
                    LevelChunk existing = world.m_7726_().m_7131_(candidate.chunk.f_45578_, candidate.chunk.f_45579_);
                    if (existing != null && accept(existing.m_213652_(type.m_203334_()))) return;
                    StructureCheckResult presence = world.m_215010_()
                        .m_220473_(candidate.chunk, type.m_203334_(), false);
                    // START_NOT_PRESENT rules the chunk out without loading it; any other result
                    // falls through to a load.
                    if (presence == StructureCheckResult.START_NOT_PRESENT) { probe.biomeSkipped.incrementAndGet(); continue; }
                    // Only one load is in flight at a time; the loop stops here, and a later tick
                    // reads the result.
                    loading = world.m_7726_().m_8431_(candidate.chunk.f_45578_, candidate.chunk.f_45579_, ChunkStatus.f_62315_, true);
                    break;
                }
                // Requests the next batch while fewer than 16 candidates remain, so planning stays
                // ahead of testing.
                if (ready.size() < 16) schedule();
            } catch (InterruptedException error) {
                // Restores the interrupt status before rethrowing on the server thread.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Village planner interrupted", error);
            } catch (ExecutionException error) {
                // Rethrows the worker's failure with its original cause.
                throw new IllegalStateException("Village planner failed", error.getCause());
            }
        }
    }
}
