/*
 * Tracks purple steam emitters on exposed floors per server level and animates them on the level
 * tick. touch scans the columns around a segment for the highest exposed floor near it, then
 * passes those floors to seed, which picks some of them to become emitters. Callers share surveyed
 * and occupiedCells across calls, so floors already surveyed are skipped and each 4x4 column cell
 * gains at most one new emitter. Emitters live in an insertion-ordered map capped at 256 per
 * level. They release particles every 6 ticks and are dropped once they expire or their floor
 * height changes or vanishes.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PurpleSteam {
    /**
     * seed treats the block below pos as the candidate floor; touch stores the floor's own state
     * here.
     */
    public record DestroyedBlock(BlockPos pos, BlockState state) {
    }

    /**
     * cell is the packed key of the 4x4 column cell containing pos.
     */
    private record Candidate(BlockPos pos, double top, float chance, long cell) {
    }

    /**
     * top is the surface height when the emitter was created; the tick drops the emitter once the
     * live height differs from it.
     */
    private record Emitter(long until, double top) {
    }

    /**
     * Levels are keyed by identity. The inner map's insertion order makes its first key the
     * oldest, which add evicts first.
     */
    private static final Map<ServerLevel, LinkedHashMap<BlockPos, Emitter>> EMITTERS = new IdentityHashMap<>();

    /** Height of the solid top face at pos with open, dry space above it, or -1 if there is none. */
    private static double surface(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || !level.isLoaded(pos.above())) {
            return -1;
        }
        var floor = level.getBlockState(pos);
        var air = level.getBlockState(pos.above());
        var shape = floor.getCollisionShape(level, pos);
        // Returns the top of the collision shape, for example 1.0 for a full block or 0.5 for a
        // bottom slab, when the floor is solid and dry and the space above is dry and has no
        // collision.
        return !shape.isEmpty() && floor.getFluidState().isEmpty()
                && air.getFluidState().isEmpty() && air.getCollisionShape(level, pos.above()).isEmpty()
                ? shape.max(Direction.Axis.Y) : -1;
    }

    static float chance(ServerLevel level, BlockPos pos, BlockState state) {
        // Flammable blocks give a 45% chance and everything else 8%.
        return state.isFlammable(level, pos, Direction.UP) ? 0.45f : 0.08f;
    }

    static int seed(ServerLevel level, List<DestroyedBlock> destroyed, Set<BlockPos> surveyed,
            Set<Long> occupiedCells, RandomSource random) {
        // Emitters last 200 ticks by default.
        return seed(level, destroyed, surveyed, occupiedCells, random, 200);
    }

    static int seed(ServerLevel level, List<DestroyedBlock> destroyed, Set<BlockPos> surveyed,
            Set<Long> occupiedCells, RandomSource random, int duration) {
        if (destroyed.isEmpty()) {
            return 0;
        }
        var spots = EMITTERS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        var byFloor = new LinkedHashMap<BlockPos, Candidate>();
        for (var broken : destroyed) {
            var floor = broken.pos.below();
            double top = surface(level, floor);
            if (top < 0 || surveyed.contains(floor)) {
                continue;
            }
            if (spots.containsKey(floor)) {
                var previous = spots.get(floor);
                // A floor that already steams is extended to at least now plus duration. It keeps
                // its recorded top and its eviction position, and it is not counted in the return
                // value.
                spots.put(floor, new Emitter(Math.max(previous.until, level.getGameTime() + duration), previous.top));
                continue;
            }
            // floorDiv rounds negative coordinates down, so x = -1 falls in cell -1 and x = 3
            // falls in cell 0.
            long cell = ChunkPos.asLong(Math.floorDiv(floor.getX(), 4), Math.floorDiv(floor.getZ(), 4));
            if (occupiedCells.contains(cell)) {
                continue;
            }
            // The chance is the higher of the broken block's and the floor's. A floor reached
            // twice keeps its best chance.
            float chance = Math.max(chance(level, broken.pos, broken.state), chance(level, floor, level.getBlockState(floor)));
            var previous = byFloor.get(floor);
            if (previous == null || chance > previous.chance) {
                byFloor.put(floor, new Candidate(floor, top, chance, cell));
            }
        }
        // Shuffle so the chosen floors vary between calls
        var candidates = new ArrayList<>(byFloor.values());
        // Fisher-Yates shuffle driven by the caller's random source.
        for (int index = candidates.size() - 1; index > 0; index--) {
            int other = random.nextInt(index + 1);
            var swap = candidates.get(index);
            candidates.set(index, candidates.get(other));
            candidates.set(other, swap);
        }
        int added = 0;
        for (var candidate : candidates) {
            // Each candidate reached is marked surveyed even if its roll fails. Candidates left
            // over after the second success stay unsurveyed.
            surveyed.add(candidate.pos);
            // The roll passes when nextFloat is below the chance, so 0.45 succeeds about 45% of
            // the time.
            if (occupiedCells.contains(candidate.cell) || random.nextFloat() >= candidate.chance) {
                continue;
            }
            add(level, spots, candidate.pos, candidate.top, duration);
            occupiedCells.add(candidate.cell);
            if (++added >= 2) {
                return added;
            }
        }
        // Guarantee at least one emitter when any candidate exists
        if (added == 0 && !candidates.isEmpty()) {
            var candidate = candidates.get(0);
            add(level, spots, candidate.pos, candidate.top, duration);
            occupiedCells.add(candidate.cell);
            return 1;
        }
        return added;
    }

    public static int touch(ServerLevel world, Vec3 start, Vec3 end, double radius, Set<BlockPos> surveyed,
            Set<Long> occupiedCells, RandomSource random, int duration) {
        var destroyed = new ArrayList<DestroyedBlock>();
        // The search box is the segment's bounds widened by the radius. It reaches 3 extra blocks
        // down so floors below the path are found. It stops two below the build limit so the space
        // above each floor stays in range.
        int minX = (int) Math.floor(Math.min(start.x, end.x) - radius);
        int maxX = (int) Math.ceil(Math.max(start.x, end.x) + radius);
        int minZ = (int) Math.floor(Math.min(start.z, end.z) - radius);
        int maxZ = (int) Math.ceil(Math.max(start.z, end.z) + radius);
        int minY = Math.max(world.getMinBuildHeight(), (int) Math.floor(Math.min(start.y, end.y) - radius - 3));
        int maxY = Math.min(world.getMaxBuildHeight() - 2, (int) Math.ceil(Math.max(start.y, end.y) + radius));
        // Radii above 8 sample every third column to bound the work.
        int stride = radius > BlueField.PULL_RADIUS ? 3 : 1;
        int used = 0;
        for (int x = minX; x <= maxX; x += stride) {
            for (int z = minZ; z <= maxZ; z += stride) {
                var cursor = new BlockPos.MutableBlockPos(x, maxY, z);
                if (!world.isLoaded(cursor)) {
                    continue;
                }
                for (int y = maxY; y >= minY; y--) {
                    cursor.setY(y);
                    // Caps the total number of blocks scanned per call
                    if (++used > 8192) {
                        break;
                    }
                    double top = surface(world, cursor);
                    // A floor counts only if the point at its surface, in the column centre, lies
                    // within radius + 3 of the segment; with radius 2 that allows a squared
                    // distance up to 25.
                    if (top < 0 || GojoTerrain.distanceSquared(new Vec3(x + 0.5, y + top, z + 0.5), start, end)
                            > (radius + 3) * (radius + 3)) {
                        continue;
                    }
                    // The highest qualifying floor ends the column's scan. The space above it is
                    // recorded along with the floor's state.
                    destroyed.add(new DestroyedBlock(cursor.above().immutable(), world.getBlockState(cursor)));
                    break;
                }
            }
        }
        var middle = start.lerp(end, 0.5);
        // 12 particles for a large radius, otherwise 2, with the spread capped at 0.8.
        world.sendParticles(TojiContent.PURPLE_STEAM.get(), middle.x, middle.y, middle.z,
                radius > BlueField.PULL_RADIUS ? 12 : 2, Math.min(radius, 0.8), 0.15, Math.min(radius, 0.8), 0.015);
        if (radius > BlueField.PULL_RADIUS) {
            // For a large radius, floors are grouped by 4x4 cell and each group is seeded
            // separately. A wide blast can then gain up to two emitters per group rather than two
            // overall.
            var areas = new LinkedHashMap<Long, List<DestroyedBlock>>();
            for (var block : destroyed) {
                long cell = ChunkPos.asLong(Math.floorDiv(block.pos.getX(), 4), Math.floorDiv(block.pos.getZ(), 4));
                areas.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(block);
            }
            return areas.values().stream()
                    .mapToInt(area -> seed(world, area, surveyed, occupiedCells, random, duration))
                    .sum();
        }
        return seed(world, destroyed, surveyed, occupiedCells, random, duration);
    }

    private static void add(ServerLevel level, LinkedHashMap<BlockPos, Emitter> spots, BlockPos pos, double top, int duration) {
        // Evict the oldest emitters once the per-level limit is reached
        while (spots.size() >= 256) {
            spots.remove(spots.keySet().iterator().next());
        }
        spots.put(pos, new Emitter(level.getGameTime() + duration, top));
    }

    public static int count(ServerLevel level) {
        // Reads without creating an entry for the level.
        return EMITTERS.getOrDefault(level, new LinkedHashMap<>()).size();
    }

    public static boolean steaming(ServerLevel level, BlockPos pos) {
        var spots = EMITTERS.get(level);
        return spots != null && spots.containsKey(pos);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        var spots = EMITTERS.get(level);
        if (spots == null) {
            return;
        }
        long now = level.getGameTime();
        var iterator = spots.entrySet().iterator();
        while (iterator.hasNext()) {
            var spot = iterator.next();
            var pos = spot.getKey();
            var emitter = spot.getValue();
            double top = surface(level, pos);
            // A 0.001 tolerance absorbs floating error; replacing a full block with a slab moves
            // top from 1.0 to 0.5 and removes the emitter.
            if (now >= emitter.until || top < 0 || Math.abs(top - emitter.top) > 0.001) {
                iterator.remove();
                continue;
            }
            // Each emitter sends two particles every 6 ticks. The second uses count 0, which makes
            // the offsets a motion vector, so a jittered puff drifts slowly upward.
            if (now % 6 == 0) {
                level.sendParticles(TojiContent.PURPLE_STEAM.get(), pos.getX() + 0.5, pos.getY() + top + 0.08,
                        pos.getZ() + 0.5, 1, 0.16, 0.03, 0.16, 0.008);
                level.sendParticles(TojiContent.PURPLE_STEAM.get(), pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.45,
                        pos.getY() + top + 0.08, pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.45,
                        0, 0, 0.045, 0, 1);
            }
        }
        if (spots.isEmpty()) {
            // Empty levels are removed so tick and count stop finding them.
            EMITTERS.remove(level);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Drops the unloading level's emitters so the level is not kept referenced.
            EMITTERS.remove(level);
        }
    }
}
