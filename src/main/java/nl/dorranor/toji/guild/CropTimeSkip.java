/*
 * Queues one sweep per time skip for each server level, and the END phase of every server tick
 * moves the queued sweeps forward. A sweep walks a snapshot of the chunk positions that were
 * loaded when it was scheduled, going section by section and then block by block. For each block
 * that grows() accepts, it draws a number of replays and spends them before it scans on. Only the
 * head of each level's queue advances, and the level counts as pending until that queue drains.
 */
package nl.dorranor.toji.guild;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.kit.mixin.KitChunkAccessor;

/**
 * Replays random growth ticks on plants in loaded chunks after a time skip.
 * Each growing block gets a number of random ticks matching the skipped time
 * and the random tick speed. Blocks whose random tick fails are skipped,
 * saplings stay untouched, and work is spread across server ticks.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CropTimeSkip {
    /**
     * grows() accepts these blocks even without a matching class or age property, but EXCLUDED is
     * tested first and wins.
     */
    public static final TagKey<Block> EXTRA = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("tojisurvival", "time_skip_crops"));
    public static final TagKey<Block> EXCLUDED = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("tojisurvival", "time_skip_growth_blacklist"));

    /**
     * Keyed by identity, with one FIFO of sweeps per level; an entry exists only while its queue
     * is non-empty, which is what pending() reports.
     */
    private static final Map<ServerLevel, ArrayDeque<Sweep>> WORK = new IdentityHashMap<>();

    /**
     * One time skip's progress through one level; it can resume between any two step() calls.
     */
    private static final class Sweep {
        final long from;
        final long to;
        /**
         * The tick speed is read once here, so changing the rule in the middle of a sweep does not
         * alter its replay counts.
         */
        final int speed;
        final ArrayDeque<ChunkPos> chunks = new ArrayDeque<>();
        /**
         * The current chunk, its section index and the 0 to 4095 block index inside that section;
         * a null chunk means step() polls the next position.
         */
        ChunkPos chunk;
        int section;
        int cursor;
        /**
         * The last growing block found and the random ticks it still owes; step() spends these
         * before it scans any further.
         */
        BlockPos plant;
        int attempts;
        int seenPlants;
        int replayed;
        /**
         * Blocks whose random tick threw during this sweep; later blocks of the same type are not
         * ticked again.
         */
        final Set<Block> failed = new HashSet<>();

        Sweep(ServerLevel level, long from, long to) {
            this.from = from;
            this.to = to;
            this.speed = level.m_46469_().m_46215_(GameRules.f_46143_);
            for (ChunkHolder holder : ((KitChunkAccessor) level.m_7726_().f_8325_).kit$chunks()) {
                LevelChunk loaded = holder.m_212234_();
                if (loaded != null) chunks.add(loaded.m_7697_());
            }
        }
    }

    /**
     * The rejections run first, so fire, saplings and blacklisted blocks never pass; the last
     * fallback accepts any integer property whose name contains "age" in any case.
     */
    public static boolean grows(BlockState state) {
        if (!state.m_60823_() || state.m_204336_(EXCLUDED) || state.m_60734_() instanceof BaseFireBlock
                || state.m_60734_() instanceof SaplingBlock) {
            return false;
        }
        if (state.m_204336_(EXTRA) || state.m_204336_(BlockTags.f_13073_)
                || state.m_60734_() instanceof CropBlock
                || (state.m_60734_() instanceof BushBlock && state.m_60734_() instanceof BonemealableBlock)) {
            return true;
        }
        return state.m_61147_().stream().anyMatch(property -> property instanceof IntegerProperty
                && property.m_61708_().toLowerCase(Locale.ROOT).contains("age"));
    }

    public static void schedule(ServerLevel level, long from, long to) {
        // A zero or backwards span, or a speed of zero or less, would give no expected ticks, so
        // no sweep is queued.
        if (to <= from || level.m_46469_().m_46215_(GameRules.f_46143_) <= 0) return;
        Sweep job = new Sweep(level, from, to);
        WORK.computeIfAbsent(level, ignored -> new ArrayDeque<>()).add(job);
        if (Boolean.getBoolean("toji.societyTerrainDebug")) {
            LogUtils.getLogger().info("INN_GROWTH scheduled loaded_chunks={} skipped_ticks={} speed={}",
                    job.chunks.size(), to - from, job.speed);
        }
    }

    public static boolean pending(ServerLevel level) {
        return WORK.containsKey(level);
    }

    /**
     * Does one unit of work and returns true, or returns false once the chunk queue is empty; a
     * unit is one replayed tick, one scanned block, or skipping a section or chunk.
     */
    private static boolean step(ServerLevel level, Sweep job) {
        if (job.plant != null && job.attempts > 0) {
            LevelChunk chunk = level.m_7726_().m_7131_(job.plant.m_123341_() >> 4, job.plant.m_123343_() >> 4);
            if (chunk == null) {
                job.attempts = 0;
                return true;
            }
            BlockState state = chunk.m_8055_(job.plant);
            // The block is read again each time because an earlier tick may have turned it into
            // something that no longer grows.
            if (grows(state) && !job.failed.contains(state.m_60734_())) {
                long actual = level.m_46468_();
                try {
                    // Each replay gets its own instant inside the span, from plus a random
                    // fraction of to minus from, and the time read into actual is written back in
                    // the finally block.
                    long instant = job.from + (long) (level.f_46441_.m_188500_() * (job.to - job.from));
                    level.m_8615_(instant);
                    level.m_46465_();
                    state.m_222972_(level, job.plant, level.f_46441_);
                    job.replayed++;
                } catch (RuntimeException unsupported) {
                    // Warns only the first time a block type fails in this sweep; attempts is
                    // zeroed, so the decrement below leaves it at 0.
                    if (job.failed.add(state.m_60734_())) {
                        LogUtils.getLogger().warn("Time-skip growth skipped a crop whose randomTick failed: {}",
                                state.m_60734_(), unsupported);
                    }
                    job.attempts = 0;
                } finally {
                    level.m_8615_(actual);
                    level.m_46465_();
                }
                job.attempts = Math.max(0, job.attempts - 1);
                return true;
            }
            job.attempts = 0;
            return true;
        }
        if (job.chunk == null) {
            job.chunk = job.chunks.poll();
            job.section = 0;
            job.cursor = 0;
            if (job.chunk == null) return false;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(job.chunk.f_45578_, job.chunk.f_45579_);
        if (chunk == null) {
            job.chunk = null;
            return true;
        }
        LevelChunkSection[] sections = chunk.m_7103_();
        if (job.section >= sections.length) {
            job.chunk = null;
            return true;
        }
        LevelChunkSection section = sections[job.section];
        // The m_63002_ test runs only at cursor 0, so a section with no growing block is skipped
        // in one step instead of 4096.
        if (job.cursor == 0 && !section.m_63002_(CropTimeSkip::grows)) {
            job.section++;
            return true;
        }
        // x sits in the low four bits, z in the next four and y above them; index 291 (0x123)
        // gives x 3, z 2, y 1.
        int index = job.cursor++;
        BlockPos pos = new BlockPos(job.chunk.m_45604_() + (index & 0xf),
                level.m_141937_() + job.section * 16 + (index >> 8),
                job.chunk.m_45605_() + ((index >> 4) & 0xf));
        BlockState state = section.m_62982_(index & 0xf, index >> 8, (index >> 4) & 0xf);
        if (grows(state)) {
            job.seenPlants++;
            // Span times speed over 4096; for example, 12000 skipped ticks at speed 3 gives 8.79,
            // so 8 attempts plus a 79% chance of a ninth.
            double mean = (job.to - job.from) * job.speed / 4096.0;
            job.attempts = (int) Math.min((double) Integer.MAX_VALUE, Math.floor(mean));
            if (level.f_46441_.m_188500_() < mean - Math.floor(mean) && job.attempts < Integer.MAX_VALUE) {
                job.attempts++;
            }
            // A block counts in seenPlants even with zero attempts; step() then skips the replay
            // branch for it.
            job.plant = pos;
        }
        if (job.cursor == 4096) {
            job.cursor = 0;
            job.section++;
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Iterator<Map.Entry<ServerLevel, ArrayDeque<Sweep>>> it = WORK.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerLevel, ArrayDeque<Sweep>> entry = it.next();
            ArrayDeque<Sweep> jobs = entry.getValue();
            // Each level has its own limit of 2048 steps and about 1.5 ms per tick, whichever runs
            // out first.
            long end = System.nanoTime() + 1_500_000L;
            int budget = 2048;
            while (!jobs.isEmpty() && budget-- > 0 && System.nanoTime() < end) {
                if (!step(entry.getKey(), jobs.peek())) {
                    Sweep done = jobs.remove();
                    if (Boolean.getBoolean("toji.societyTerrainDebug")) {
                        LogUtils.getLogger().info("INN_GROWTH finished crops={} replayed={}",
                                done.seenPlants, done.replayed);
                    }
                }
            }
            // Removing the emptied queue is what turns pending() false for this level.
            if (jobs.isEmpty()) it.remove();
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        WORK.clear();
    }

    private CropTimeSkip() {}
}
