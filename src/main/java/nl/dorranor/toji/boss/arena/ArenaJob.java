/*
 * Rewrites an arena plan's columns toward the palette's expected block states, visiting them in a
 * precomputed centre-out order until step() reports the pass finished. Each step() call first
 * serves columns near players, tickets chunks ahead of the cursor, and advances the cursor under a
 * Budget. It then retries deferred columns, moves entities stuck in edited chunks and lands
 * hovering players. The cursor, resumeY, done bits, deferred queue, per-chunk remaining counts and
 * ticket set persist between calls. This lets a column resume part-way and lets a chunk's ticket
 * be dropped when its last column finishes. save() and load() keep pass position and done bits but
 * not resumeY, timers, slow chunks or held tickets.
 */
package nl.dorranor.toji.boss.arena;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.boss.SukunaTuning;

/**
 * Reconciles the arena volume column by column against {@link CityPalette} in budgeted server-tick slices,
 * spiralling out from the centre.
 *
 * <p>Chunks ahead of the cursor are ticketed. A chunk that does not load within a bounded wait has its columns
 * deferred. Writes go through {@link ArenaWrites}; columns whose writes are refused are deferred and retried a
 * bounded number of times per pass.
 */
public final class ArenaJob {
    /**
     * Ticket type for keeping arena chunks loaded; every ticket added with it is also recorded in
     * tickets so it can later be removed once.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("tojisurvival_sukuna_arena", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * DONE and BLOCKED share process()'s return value with real resume heights; they sit at the
     * top of the int range, which no clamped column top reaches.
     */
    private static final int DONE = Integer.MAX_VALUE;
    private static final int BLOCKED = Integer.MAX_VALUE - 1;
    /**
     * Number of retryDeferred runs counted after the cursor reaches the end before leftover
     * deferred columns are dropped with a warning.
     */
    private static final int MAX_RETRIES = 30;
    /**
     * Cap on entities teleported by one rescue() call, counted across all touched chunks.
     */
    private static final int RESCUES = 16;
    private static final int LOOKAHEAD = 2048;
    /**
     * Ceiling checked only by ticketAhead; step() and retryDeferred can still add tickets beyond
     * it.
     */
    private static final int MAX_TICKETS = 160;
    /**
     * Ticks the cursor waits on one unloaded chunk before its columns are deferred.
     */
    private static final int CHUNK_WAIT = 200;

    private final ArenaPlan plan;
    /** Spiral order: by squared distance from the centre, then by angle. */
    private final int[] order;
    /**
     * Indexed by plan.index; a bit is set once a column fully matches during the current pass.
     */
    private final BitSet done;
    /**
     * Column indexes whose writes were refused or whose chunk was unavailable, retried in FIFO
     * order.
     */
    private final ArrayDeque<Integer> deferred = new ArrayDeque<>();
    private final Set<Long> tickets = new HashSet<>();
    /**
     * Chunk keys written during the current step, consumed by rescue().
     */
    private final Set<Long> touched = new HashSet<>();
    /**
     * Chunks that exceeded CHUNK_WAIT this pass; their columns are deferred without another wait
     * until restart() clears the set.
     */
    private final Set<Long> slow = new HashSet<>();
    /** Chunk → unfinished columns; the chunk's ticket is released once the count reaches zero. */
    private final Map<Long, Integer> remaining = new HashMap<>();
    /**
     * Position in order, not a column index.
     */
    private int cursor;
    /**
     * Height at which the column at order[cursor] continues; Integer.MIN_VALUE means start from
     * its bottom.
     */
    private int resumeY = Integer.MIN_VALUE;
    private int retries;
    private int pass;
    private boolean again;
    private boolean complete;
    /**
     * First tick at which the cursor stalled on an unloaded chunk; -1 means not waiting.
     */
    private long waitingSince = -1;
    /**
     * Tick before which retryDeferred is skipped; moved 100 ticks ahead after each run.
     */
    private long retryAt;
    // Transient per-step state, reset at the top of every step() call; never persisted.
    private int writes;
    private int writeLimit;
    private long deadline;

    public ArenaJob(ArenaPlan plan) {
        this.plan = plan;
        // Sized for the full square grid, although only columns inside the plan are ever set.
        done = new BitSet(plan.size() * plan.size());
        long[] keys = new long[plan.size() * plan.size()];
        int count = 0;
        double start = Math.PI;
        double full = Math.PI * 2;
        for (int dx = -plan.radius; dx <= plan.radius; dx++) {
            for (int dz = -plan.radius; dz <= plan.radius; dz++) {
                if (!plan.insideRelative(dx, dz)) continue;
                // atan2 gives -π..π; adding π and dividing by 2π maps it to 0..1, then scaled to
                // 16 bits. Example: (1,0) gives 0.5·65535 = 32767; (0,1) gives 0.75·65535 ≈ 49151.
                long angle = (long) (((Math.atan2(dz, dx) + start) / full) * 65535) & 0xFFFF;
                // Packs squared distance above bit 40, angle in bits 24–39 and the index in the
                // low 24 bits, so one numeric sort orders by distance then angle. Example: (1,0)
                // sorts before (1,1) because 1<<40 is less than 2<<40. The index must fit in 24
                // bits.
                keys[count++] = ((long) (dx * dx + dz * dz) << 40) | (angle << 24) | plan.index(dx, dz);
            }
        }
        // Trims the unused tail left by columns outside the plan.
        keys = Arrays.copyOf(keys, count);
        Arrays.sort(keys);
        order = new int[count];
        for (int i = 0; i < count; i++) order[i] = (int) (keys[i] & 0xFFFFFF);
        recount();
    }

    public boolean complete() { return complete; }
    public int pass() { return pass; }
    /** Starts a new pass right away if the job is complete, otherwise queues one after the current pass. */
    public void requestAnotherPass() { if (complete) restart(); else again = true; }
    /** Cancels a queued extra pass. */
    public void keepDamage() { again = false; }

    /**
     * Plan measurements, held tickets and retryAt are kept; only pass progress is reset.
     */
    private void restart() {
        done.clear(); deferred.clear(); slow.clear();
        cursor = 0; resumeY = Integer.MIN_VALUE; retries = 0; again = false; complete = false; waitingSince = -1;
        pass++;
        recount();
    }

    /**
     * Arithmetic shift floors negative coordinates, so block x = -1 falls in chunk -1, not 0.
     */
    private static long chunkOf(int x, int z) { return ChunkPos.m_45589_(x >> 4, z >> 4); }
    private long chunkOf(int index) { return chunkOf(plan.cx + plan.dx(index), plan.cz + plan.dz(index)); }

    private void recount() {
        remaining.clear();
        // Counts only unfinished columns, so a job loaded part-way releases tickets at the right
        // moment.
        for (int index : order) if (!done.get(index)) remaining.merge(chunkOf(index), 1, Integer::sum);
    }

    /**
     * Repeat calls for the same column are ignored, so a column never decrements its chunk's count
     * twice.
     */
    private void finish(ServerLevel level, int index) {
        if (done.get(index)) return;
        done.set(index);
        long key = chunkOf(index);
        Integer left = remaining.get(key);
        // Example: a count of 1 removes the entry and releases the ticket; a count of 3 becomes 2.
        if (left != null && left <= 1) { remaining.remove(key); ticket(level, key, false); }
        else if (left != null) remaining.put(key, left - 1);
    }

    /**
     * Tracks the cursor, not done bits, so deferred columns count as progressed and this can read
     * 1 before the job completes.
     */
    public double progress() { return order.length == 0 ? 1 : Math.min(1, cursor / (double) order.length); }

    /** Has every column within the given radius of the centre been reconciled this pass? */
    public boolean coreReady(int radius) {
        // Tests a disc in relative coordinates against this pass's done bits, so it turns false
        // again after restart(); radius 0 checks only the centre column.
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            if (dx * dx + dz * dz <= radius * radius && plan.insideRelative(dx, dz) && !done.get(plan.index(dx, dz))) return false;
        return true;
    }

    /**
     * The step ends when either the write ceiling or the wall-clock deadline is reached.
     */
    private boolean exhausted() { return writes >= writeLimit || System.nanoTime() >= deadline; }

    /** One budgeted slice; returns true once the job is complete. */
    public boolean step(ServerLevel level, Budget budget, List<? extends LivingEntity> players) {
        if (complete) return true;
        writes = 0;
        writeLimit = budget.writes();
        deadline = System.nanoTime() + budget.nanos();
        // Cleared so rescue() only considers chunks written during this step.
        touched.clear();
        // Columns around players inside the arena are reconciled first.
        List<LivingEntity> landed = urgent(level, players);
        ticketAhead(level);
        while (cursor < order.length && !exhausted()) {
            int index = order[cursor];
            // Columns already finished by urgent() or an earlier retry are skipped without any
            // work.
            if (done.get(index)) { cursor++; resumeY = Integer.MIN_VALUE; continue; }
            int x = plan.cx + plan.dx(index), z = plan.cz + plan.dz(index);
            long key = chunkOf(x, z);
            LevelChunk access = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (access == null) {
                // A chunk already marked slow is deferred at once rather than waited on again.
                if (!slow.contains(key)) {
                    ticket(level, key, true);
                    // Example: stalled at tick 1000, the loop breaks each step until tick 1200,
                    // then marks the chunk slow.
                    if (waitingSince < 0) waitingSince = level.m_46467_();
                    // Wait a bounded number of ticks for the chunk to load before deferring its columns.
                    if (level.m_46467_() - waitingSince < CHUNK_WAIT) break;
                    LogUtils.getLogger().warn("Sukuna arena chunk {} did not load; its columns are retried later", new ChunkPos(key));
                    slow.add(key);
                }
                waitingSince = -1;
                deferred.add(index); cursor++; resumeY = Integer.MIN_VALUE; continue;
            }
            waitingSince = -1;
            // Resumable, so the column may stop part-way and return the height to continue from.
            int result = process(level, access, index, resumeY, true);
            if (result == DONE || result == BLOCKED) {
                resumeY = Integer.MIN_VALUE;
                if (result == BLOCKED) deferred.add(index);
                else finish(level, index);
                cursor++;
            } else {
                resumeY = result; // budget ran out mid-column
                break;
            }
        }
        // Deferred columns are retried only when the timer has elapsed and this step still has
        // budget.
        if (!deferred.isEmpty() && level.m_46467_() >= retryAt && !exhausted()) retryDeferred(level);
        // Runs after every write of this step, so entities are checked against the final blocks.
        rescue(level);
        for (LivingEntity p : landed) land(level, p);
        // Completion needs the cursor at the end and the deferred queue empty, either by success
        // or by the retry cap clearing it.
        if (cursor >= order.length && deferred.isEmpty()) {
            releaseTickets(level);
            // Tickets are released before restart(), so the next pass re-tickets from the centre.
            if (again) restart(); else complete = true;
        }
        return complete;
    }

    private void ticketAhead(ServerLevel level) {
        // ticket() ignores keys already held, so rescanning each step only adds chunks that are
        // newly ahead.
        for (int i = cursor; i < Math.min(order.length, cursor + LOOKAHEAD) && tickets.size() < MAX_TICKETS; i++) {
            int index = order[i];
            if (!done.get(index)) ticket(level, chunkOf(index), true);
        }
    }

    /** Reconciles the columns around each player inside the arena; returns those whose nearby columns changed. */
    private List<LivingEntity> urgent(ServerLevel level, List<? extends LivingEntity> players) {
        List<LivingEntity> landed = new ArrayList<>();
        for (LivingEntity p : players) {
            if (p.m_9236_() != level || !plan.inside(p.m_20182_())) continue;
            // Player offset from the centre in blocks, the same frame plan.index uses.
            int px = p.m_146903_() - plan.cx, pz = p.m_146907_() - plan.cz;
            boolean changed = false;
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                // Keeps offsets with dx²+dz² ≤ 20: (4,2) at 20 and (3,3) at 18 are kept, (4,3) at
                // 25 is not.
                if (dx * dx + dz * dz > 20 || !plan.insideRelative(px + dx, pz + dz)) continue;
                int index = plan.index(px + dx, pz + dz);
                // Once the budget is spent, only the column the player stands in is still written.
                if (done.get(index) || (exhausted() && !(dx == 0 && dz == 0))) continue;
                int x = plan.cx + px + dx, z = plan.cz + pz + dz;
                LevelChunk access = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (access == null) continue;
                int before = writes;
                // Not resumable: the whole column is written regardless of the budget, so writes
                // can exceed writeLimit.
                int result = process(level, access, index, Integer.MIN_VALUE, false);
                if (result == BLOCKED) { if (!deferred.contains(index)) deferred.add(index); } else finish(level, index);
                // Only writes in the 3×3 columns around the player mark them for landing.
                if (writes > before && Math.abs(dx) <= 1 && Math.abs(dz) <= 1) changed = true;
            }
            if (changed) landed.add(p);
        }
        return landed;
    }

    private void retryDeferred(ServerLevel level) {
        // Only entries present on entry are visited, so re-appended columns are not tried twice in
        // one call.
        int count = deferred.size();
        for (int i = 0; i < count && !exhausted(); i++) {
            int index = deferred.removeFirst();
            if (done.get(index)) continue;
            int x = plan.cx + plan.dx(index), z = plan.cz + plan.dz(index);
            long key = chunkOf(x, z);
            LevelChunk access = level.m_7726_().m_7131_(x >> 4, z >> 4);
            // An unloaded chunk is re-ticketed and its column goes back to the tail.
            if (access == null) { ticket(level, key, true); deferred.addLast(index); continue; }
            int result = process(level, access, index, Integer.MIN_VALUE, false);
            if (result == BLOCKED) deferred.addLast(index); else finish(level, index);
        }
        // Retries count only after the cursor has reached the end; the 31st counted run clears the
        // queue.
        if (!deferred.isEmpty() && cursor >= order.length && ++retries > MAX_RETRIES) {
            LogUtils.getLogger().warn("Sukuna arena pass {} left {} protected columns unchanged after {} retries", pass, deferred.size(), MAX_RETRIES);
            deferred.clear();
        }
        retryAt = level.m_46467_() + 100;
    }

    /** Reconcile one column from its foundation depth through its top. Returns resume y, DONE, or BLOCKED. */
    private int process(ServerLevel level, LevelChunk access, int index, int from, boolean resumable) {
        int dx = plan.dx(index), dz = plan.dz(index);
        int x = plan.cx + dx, z = plan.cz + dz;
        int fy = plan.floorY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // A negative foundation or edge value means unmeasured; each is measured on the first
        // visit and stored in the plan, which is then marked dirty.
        if (plan.foundation[index] < 0) { plan.foundation[index] = (byte) measureFoundation(level, access, pos, x, z); plan.markDirty(); }
        if (plan.edgeTop[index] < 0) { plan.edgeTop[index] = measureEdge(access, pos, x, z); plan.markDirty(); }
        // The bottom never goes below one above the level's minimum height.
        int bottom = Math.max(level.m_141937_() + 1, fy - plan.foundationDepth(index));
        int surface = access.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        // The top reaches up to the current surface where that lies above the expected top, capped at 150 above the floor.
        int top = Math.min(level.m_151558_() - 1, Math.min(fy + SukunaTuning.ARENA_CEILING, Math.max(fy + plan.expectedTop(index), surface)));
        for (int y = from == Integer.MIN_VALUE ? bottom : from; y <= top; y++) {
            // The budget is checked before each block, so the returned height is the first one not
            // yet examined.
            if (resumable && exhausted()) return y;
            pos.m_122178_(x, y, z);
            BlockState want = CityPalette.expected(plan, index, dx, dz, y - fy);
            // States are compared by identity; a block already matching costs no write.
            if (access.m_8055_(pos) == want) continue;
            // A refused write defers the whole column; blocks already written stay, and a retry
            // restarts from the bottom.
            if (!ArenaWrites.set(level, pos, want)) return BLOCKED;
            writes++;
            touched.add(ChunkPos.m_45589_(x >> 4, z >> 4));
        }
        return DONE;
    }

    /**
     * Scans down from one below the floor for the first block passing m_280555_ that is in neither
     * tag; the depth above it is returned, never less than FOUNDATION_MIN. Example: a hit at d = 3
     * gives max(FOUNDATION_MIN, 2).
     */
    private int measureFoundation(ServerLevel level, LevelChunk access, BlockPos.MutableBlockPos pos, int x, int z) {
        for (int d = 1; d <= SukunaTuning.FOUNDATION_MAX; d++) {
            int y = plan.floorY - d;
            if (y <= level.m_141937_()) return Math.max(SukunaTuning.FOUNDATION_MIN, d - 1);
            BlockState state = access.m_8055_(pos.m_122178_(x, y, z));
            if (state.m_280555_() && !state.m_204336_(BlockTags.f_13035_) && !state.m_204336_(BlockTags.f_13106_)) return Math.max(SukunaTuning.FOUNDATION_MIN, d - 1);
        }
        return SukunaTuning.FOUNDATION_MAX;
    }

    /**
     * Scans from the surface, capped 48 above the floor, down to just above the floor. Air and
     * tagged blocks are skipped; it returns the height above the floor of the first block with a
     * non-empty fluid state or passing m_280555_, or 0 when none does.
     */
    private int measureEdge(LevelChunk access, BlockPos.MutableBlockPos pos, int x, int z) {
        int surface = access.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        for (int y = Math.min(surface, plan.floorY + 48); y > plan.floorY; y--) {
            BlockState state = access.m_8055_(pos.m_122178_(x, y, z));
            if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_)) continue;
            if (!state.m_60819_().m_76178_() || state.m_280555_()) return y - plan.floorY;
        }
        return 0;
    }

    /** Removes hanging entities on edited chunks and moves entities left inside blocks to a safe spot. */
    private void rescue(ServerLevel level) {
        if (touched.isEmpty()) return;
        int moved = 0;
        for (long key : touched) {
            // The chunk's minimum block corner.
            int x = ChunkPos.m_45592_(key) << 4, z = ChunkPos.m_45602_(key) << 4;
            // Vertically spans the deepest foundation to the ceiling above the floor.
            AABB box = new AABB(x, plan.floorY - SukunaTuning.FOUNDATION_MAX, z, x + 16, plan.floorY + SukunaTuning.ARENA_CEILING, z + 16);
            for (HangingEntity hanging : level.m_6443_(HangingEntity.class, box,
                    entity -> plan.inside(entity.m_146903_(), entity.m_146907_()))) hanging.m_146870_();
            for (LivingEntity e : level.m_6443_(LivingEntity.class, box, entity ->
                    entity.m_6084_() && !entity.m_5833_() && !entity.f_19794_)) {
                // Returning here ends the whole scan once the cap is reached, not just this chunk.
                if (moved >= RESCUES) return;
                // Entities whose slightly shrunk box passes the check are left where they are.
                if (level.m_45756_(e, e.m_20191_().m_82406_(1.0E-3))) continue;
                Vec3 safe = safeSpot(level, e);
                if (safe == null) continue;
                teleport(e, safe);
                moved++;
            }
        }
    }

    /** First open column in growing rings around the entity where its hitbox fits on the floor. */
    public Vec3 safeSpot(ServerLevel level, LivingEntity e) {
        int ox = e.m_146903_(), oz = e.m_146907_();
        // Chebyshev rings out to radius 32; ring r has 8r cells, so up to 4225 candidates are
        // tried.
        for (int r = 0; r <= 32; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            int x = ox + dx, z = oz + dz;
            if (!plan.openColumn(x, z)) continue;
            // Unloaded columns are skipped rather than loaded.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
            // Block centre, one above the floor.
            Vec3 target = new Vec3(x + 0.5, plan.floorY + 1, z + 0.5);
            // Shifts the entity's box by the offset to the candidate and tests it there.
            if (level.m_45756_(e, e.m_20191_().m_82383_(target.m_82546_(e.m_20182_())))) return target;
        }
        return null;
    }

    /**
     * Players and other entities are moved through different calls; fall distance is cleared after
     * the move.
     */
    private static void teleport(LivingEntity e, Vec3 at) {
        if (e instanceof ServerPlayer p) p.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        else e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, e.m_146908_(), e.m_146909_());
        if (e instanceof Mob mob) mob.m_21573_().m_26573_();
        e.m_20256_(Vec3.f_82478_);
        e.f_19789_ = 0;
    }

    /** Puts an entity hovering above the floor down onto it when the way is clear; otherwise resets its fall distance. */
    private void land(ServerLevel level, LivingEntity p) {
        // Dead entities and players with the checked ability flag set are left alone.
        if (!p.m_6084_() || (p instanceof Player player && player.m_150110_().f_35935_)) return;
        // Height above standing level; example: one at floorY + 3 has a drop of 2 and is ignored.
        double drop = p.m_20186_() - (plan.floorY + 1);
        if (drop < 2.5) return;
        Vec3 target = new Vec3(p.m_20185_(), plan.floorY + 1, p.m_20189_());
        // Requires both the box at the landing spot and a box swept from there up to the entity,
        // widened by half its width, to pass.
        if (!level.m_45756_(p, p.m_20191_().m_82386_(0, -drop, 0))
                || !level.m_45756_(p, new AABB(target, p.m_20182_()).m_82377_(p.m_20205_() / 2, 0, p.m_20205_() / 2).m_82406_(1.0E-2))) {
            p.f_19789_ = 0;
            return;
        }
        teleport(p, target);
    }

    private void ticket(ServerLevel level, long key, boolean add) {
        // The set's add or remove result guards the chunk call, so each ticket is added or removed
        // once.
        if (!(add ? tickets.add(key) : tickets.remove(key))) return;
        ChunkPos pos = new ChunkPos(key);
        if (add) level.m_7726_().m_8387_(TICKET, pos, 1, pos);
        else level.m_7726_().m_8438_(TICKET, pos, 1, pos);
    }

    public void releaseTickets(ServerLevel level) {
        // Iterates a copy because ticket() removes from the set.
        for (long key : List.copyOf(tickets)) ticket(level, key, false);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Pass", pass);
        tag.m_128405_("Cursor", cursor);
        tag.m_128379_("Again", again);
        tag.m_128379_("Complete", complete);
        tag.m_128405_("Retries", retries);
        tag.m_128388_("Done", done.toLongArray());
        tag.m_128385_("Deferred", deferred.stream().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    public static ArenaJob load(ArenaPlan plan, CompoundTag tag) {
        ArenaJob job = new ArenaJob(plan);
        job.pass = tag.m_128451_("Pass");
        job.again = tag.m_128471_("Again");
        job.complete = tag.m_128471_("Complete");
        job.retries = tag.m_128451_("Retries");
        // Clamped so a stored cursor beyond the current order cannot index past it.
        job.cursor = Math.max(0, Math.min(job.order.length, tag.m_128451_("Cursor")));
        BitSet bits = BitSet.valueOf(tag.m_128467_("Done"));
        job.done.or(bits);
        // Indexes outside the plan grid are dropped.
        for (int i : tag.m_128465_("Deferred")) if (i >= 0 && i < plan.size() * plan.size()) job.deferred.add(i);
        // Rebuilt after the done bits are restored so counts cover only unfinished columns.
        job.recount();
        return job;
    }

    /** Per-step budget; {@code nanos} is the wall-clock ceiling, {@code writes} the block-write ceiling. */
    public record Budget(long nanos, int writes) {}
}
