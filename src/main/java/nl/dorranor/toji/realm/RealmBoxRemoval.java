/*
 * Queues at most one shell-removal job per realm owner, and on the end phase of each server tick
 * advances only the job at the head of the queue. An unfinished job then goes to the back, so jobs
 * take turns. A job first adds tickets to and fetches a square of chunks, a few per tick. It then
 * walks a cursor over the shell positions from RealmBox.position and clears domain and barrier
 * blocks, stopping each tick at a limit on writes, scans or time. When the cursor reaches the end,
 * the owner's flags are set and the job's tickets are removed; server stop removes the tickets of
 * every job still queued.
 */
package nl.dorranor.toji.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/** Resumably removes a realm's shell blocks, loading a few chunks and clearing a bounded number of blocks per tick. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RealmBoxRemoval {
    /**
     * Per-tick limits: changed blocks, positions examined, and chunks ticketed during the loading
     * phase.
     */
    private static final int WRITES = 768, SCANS = 16_384, CHUNKS_PER_TICK = 6;
    /**
     * Time budget for one tick's scan: 4,000,000 ns is 4 ms.
     */
    private static final long NANOS = 4_000_000L;
    private static final TicketType<UUID> TICKET =
            TicketType.m_9465_("toji_realm_unbox", Comparator.comparing(UUID::toString), 80);
    /**
     * Insertion order makes the first entry the job that has waited longest; the owner id key
     * keeps one job per owner.
     */
    private static final Map<UUID, Removal> JOBS = new LinkedHashMap<>();

    /**
     * Skips null input, owners whose shell is already cleared and owners already queued, so
     * calling this on every entry queues nothing twice.
     */
    static void ensure(ServerLevel world, PrisonRealmData.Owner owner) {
        if (world != null && owner != null && !owner.shellCleared && !JOBS.containsKey(owner.id)) {
            JOBS.put(owner.id, new Removal(world, owner));
        }
    }

    public static boolean running(UUID owner) { return JOBS.containsKey(owner); }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        Removal job = JOBS.values().iterator().next();
        boolean done = job.tick();
        // Re-insert unfinished jobs at the end so jobs take turns.
        JOBS.remove(job.owner.id);
        if (!done) JOBS.put(job.owner.id, job);
    }

    /**
     * Finished jobs removed their own tickets in tick, so only unfinished ones remain here.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { JOBS.values().forEach(Removal::release); JOBS.clear(); }

    private static final class Removal {
        final ServerLevel world; final PrisonRealmData.Owner owner;
        /**
         * chunkCursor counts chunks already ticketed and cursor indexes shell positions; refreshed
         * starts at -1000 so the first check passes.
         */
        final List<ChunkPos> chunks = new ArrayList<>(); int chunkCursor, cursor; long refreshed = -1000;

        Removal(ServerLevel world, PrisonRealmData.Owner owner) {
            this.world = world; this.owner = owner;
            BlockPos middle = RealmBox.middle(owner);
            // Shift binds looser than subtraction, so bounds are (x - 81) >> 4 and (x + 81) >> 4:
            // for middle x 0 that is chunks -6 to 5, 12 per axis, 144 chunks in all.
            for (int x = middle.m_123341_() - 81 >> 4; x <= middle.m_123341_() + 81 >> 4; x++)
                for (int z = middle.m_123343_() - 81 >> 4; z <= middle.m_123343_() + 81 >> 4; z++)
                    chunks.add(new ChunkPos(x, z));
        }

        boolean tick() {
            long now = world.m_46467_();
            // Every 20 game ticks, re-adds tickets to the chunks already taken so they stay held
            // during a long scan.
            if (now - refreshed >= 20) {
                for (int i = 0; i < chunkCursor; i++)
                    world.m_7726_().m_8387_(TICKET, chunks.get(i), 2, owner.id);
                refreshed = now;
            }
            // The loading phase returns false, and scanning starts on a later tick; 144 chunks at
            // 6 per tick take 24 ticks.
            if (chunkCursor < chunks.size()) {
                for (int index = 0; index < CHUNKS_PER_TICK && chunkCursor < chunks.size(); index++) {
                    ChunkPos chunk = chunks.get(chunkCursor++);
                    world.m_7726_().m_8387_(TICKET, chunk, 2, owner.id);
                    world.m_6325_(chunk.f_45578_, chunk.f_45579_);
                }
                return false;
            }

            int writes = 0, scans = 0; long deadline = System.nanoTime() + NANOS;
            // Stops at whichever comes first: all 157466 positions, 768 writes, 16,384 scans or
            // the deadline. scans++ is tested before it is increased, so at most 16,384 positions
            // are examined per tick.
            while (cursor < 157466 && writes < WRITES && scans++ < SCANS && System.nanoTime() < deadline) {
                BlockPos at = RealmBox.position(owner, cursor++);
                BlockState state = world.m_8055_(at);
                // Other blocks count as scans but not writes.
                if (!state.m_60713_(TojiContent.DOMAIN_BLOCK.get()) && !state.m_60713_(TojiContent.PRISON_REALM_BARRIER.get())) continue;
                world.m_7731_(at, Blocks.f_50016_.m_49966_(), 50);
                writes++;
            }
            // Positions remain, so the job goes back into the queue.
            if (cursor < 157466) return false;
            owner.shellCleared = true;
            owner.boxBuilt = false;
            PrisonRealmData.get(world.m_7654_()).m_77762_();
            release();
            return true;
        }

        /**
         * Removes tickets for every chunk in the list, matching the owner id used when they were
         * added.
         */
        void release() { chunks.forEach(pos -> world.m_7726_().m_8438_(TICKET, pos, 2, owner.id)); }
    }

    private RealmBoxRemoval() {}
}
