/*
 * Plans and applies the earthworks around a settlement. plan collects anchor heights from building
 * footprints and road points, samples surface and floor heights over a padded rectangle around
 * them and hands everything to grade. grade blends each column toward the height of its nearest
 * anchor, clamps it between two envelopes from SocietyRoadPiece, reshapes columns whose surface
 * stands above their floor into a sloping shore, and returns the ground positions to rebuild, or
 * null to reject the layout. gradeColumn and foundation then rewrite single columns in the level.
 * Columns are keyed throughout by longs packed from x and z with ChunkPos.
 */
package nl.dorranor.toji.village;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class SocietyTerrain {
    /**
     * Padding on each side of the sampled rectangle. It equals the distance (2 + 12) at which
     * grade's blend reaches the natural height, so blended columns near the edge still have
     * samples.
     */
    private static final int BLEND = 14;

    /**
     * Builds the anchor and sample maps for grade. samples is handed to SocietyRoadPiece.terrain
     * as given, while floor samples use a map local to this call. Returns null when the padded
     * area is too large or when grade rejects the layout.
     */
    static List<BlockPos> plan(Structure.GenerationContext context, List<BlockPos> roads,
                               List<SocietyBuildingPiece> buildings,
                               Map<Long, Integer> samples) {
        // anchors holds the target ground height per column; plots marks building footprints,
        // which are kept out of the returned list.
        Map<Long, Integer> anchors = new HashMap<>();
        Set<Long> plots = new HashSet<>();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (SocietyBuildingPiece building : buildings) {
            BoundingBox box = building.m_73547_();
            minX = Math.min(minX, box.m_162395_());
            minZ = Math.min(minZ, box.m_162398_());
            maxX = Math.max(maxX, box.m_162399_());
            maxZ = Math.max(maxZ, box.m_162401_());
            // Every column in a footprint is anchored at one height: this box coordinate plus the
            // building's groundOffset.
            int y = box.m_162396_() + building.groundOffset();
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    long key = ChunkPos.m_45589_(x, z);
                    // Where footprints overlap, the later building's height wins; road points are
                    // applied afterwards and override both.
                    anchors.put(key, y);
                    plots.add(key);
                }
            }
        }
        // Road columns anchor at their own Y and widen the bounds, but they are not plots, so they
        // stay in the result.
        for (var p : roads) {
            anchors.put(ChunkPos.m_45589_(p.m_123341_(), p.m_123343_()), p.m_123342_());
            minX = Math.min(minX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_());
            maxX = Math.max(maxX, p.m_123341_());
            maxZ = Math.max(maxZ, p.m_123343_());
        }
        minX -= BLEND;
        minZ -= BLEND;
        maxX += BLEND;
        maxZ += BLEND;
        // Caps the sampled area at 65536 columns, for example 256 by 256 after padding; the long
        // cast keeps the product from overflowing int.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 65536L) return null;
        Map<Long, Integer> surface = new HashMap<>();
        Map<Long, Integer> floor = new HashMap<>();
        Map<Long, Integer> floorSamples = new HashMap<>();
        // Every column in the rectangle gets both samples, so grade sees a complete grid.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                long key = ChunkPos.m_45589_(x, z);
                surface.put(key, SocietyRoadPiece.terrain(context, x, z, samples));
                floor.put(key, SocietyRoadPiece.floor(context, x, z, floorSamples));
            }
        }
        // The context's seed and the height accessor's two limits become grade's seed, minBuild
        // and maxBuild.
        return grade(anchors, plots, surface, floor, context.f_226627_(),
                context.f_226629_().m_141937_(), context.f_226629_().m_151558_());
    }

    /** Blends the natural surface toward the anchor heights; returns null when no valid grade exists. */
    static List<BlockPos> grade(Map<Long, Integer> anchors, Set<Long> plots, Map<Long, Integer> surface,
                                Map<Long, Integer> floor, long seed, int minBuild, int maxBuild) {
        // preferred ends up holding the graded height of every sampled column.
        Map<Long, Integer> preferred = new HashMap<>();
        Set<Long> wet = new HashSet<>();
        surface.forEach((key, top) -> {
            int bottom = floor.getOrDefault(key, top);
            // A column whose surface is at least one block above its floor sample and that carries
            // no anchor counts as wet and prefers the floor height; anchored columns keep their
            // surface height.
            if (top - bottom >= 1 && !anchors.containsKey(key)) {
                wet.add(key);
                preferred.put(key, bottom);
            } else {
                preferred.put(key, top);
            }
        });
        // Breadth-first search over the four horizontal neighbours: distance counts steps from the
        // closest anchor, and nearest carries that anchor's height.
        Map<Long, Integer> distance = new HashMap<>();
        Map<Long, Integer> nearest = new HashMap<>();
        var queue = new ArrayDeque<Long>();
        // Sorted so the search order does not depend on HashMap iteration order.
        for (long key : anchors.keySet().stream().sorted().toList()) {
            // Anchors without a sample are not seeded.
            if (!preferred.containsKey(key)) continue;
            distance.put(key, 0);
            nearest.put(key, anchors.get(key));
            queue.add(key);
        }
        while (!queue.isEmpty()) {
            long key = queue.remove();
            int d = distance.get(key);
            int x = ChunkPos.m_45592_(key);
            int z = ChunkPos.m_45602_(key);
            for (var direction : Direction.Plane.HORIZONTAL) {
                long next = ChunkPos.m_45589_(x + direction.m_122429_(), z + direction.m_122431_());
                // Only sampled, unvisited columns are entered, so the first anchor to reach a
                // column claims it; the sorted seeding makes tie winners repeatable.
                if (!preferred.containsKey(next) || distance.containsKey(next)) continue;
                distance.put(next, d + 1);
                nearest.put(next, nearest.get(key));
                queue.add(next);
            }
        }
        // Smoothstep blend by distance d with t = clamp((d - 2) / 12), so columns within two steps
        // take the anchor height and those 14 or more away keep their natural height. Example:
        // anchor 70, natural 64 and d = 8 give t = 0.5, smoothstep 0.5, result round(67.0) = 67.
        preferred.replaceAll((key, natural) -> {
            // Columns no anchor can reach keep their natural height.
            if (!distance.containsKey(key)) return natural;
            double t = Math.max(0, Math.min(1, (distance.get(key) - 2) / 12.0));
            t = t * t * (3 - 2 * t);
            return (int) Math.round(nearest.get(key) * (1 - t) + natural * t);
        });
        // lower is the envelope against the anchors as given; upper runs the same routine on
        // negated anchors and is negated back in the clamp below.
        Map<Long, Integer> lower = SocietyRoadPiece.envelope(preferred, anchors);
        Map<Long, Integer> negative = new HashMap<>();
        anchors.forEach((key, y) -> negative.put(key, -y));
        Map<Long, Integer> upper = SocietyRoadPiece.envelope(preferred, negative);
        // Clamp every sample between the lower and upper envelopes; an empty range rejects the grade.
        for (var entry : preferred.entrySet()) {
            long key = entry.getKey();
            int low = lower.get(key);
            int high = -upper.get(key);
            if (low > high) {
                // Setting the system property toji.societyTerrainDebug to true prints the failing
                // column and its empty bounds.
                if (Boolean.getBoolean("toji.societyTerrainDebug")) {
                    System.out.println("SOCIETY_GRADING_REJECTED at="
                            + ChunkPos.m_45592_(key) + "," + ChunkPos.m_45602_(key)
                            + " bounds=" + low + ".." + high);
                }
                return null;
            }
            entry.setValue(Math.max(low, Math.min(high, entry.getValue())));
        }
        // shore runs after the clamp and only when a wet column exists; it still raises each
        // column to at least its lower bound and floor sample.
        if (!wet.isEmpty()) shore(preferred, anchors, lower, floor, wet, seed);
        // smooth is the envelope of the clamped heights against themselves; its keys decide which
        // columns can be emitted.
        Map<Long, Integer> smooth = SocietyRoadPiece.envelope(preferred, preferred);
        var result = new ArrayList<BlockPos>();
        // Sorted keys give a stable output order.
        for (long key : smooth.keySet().stream().sorted().toList()) {
            if (plots.contains(key)) continue;
            int y = smooth.get(key);
            // Wet columns that end at or below their floor sample are left out, so their ground is
            // not rebuilt.
            if (wet.contains(key) && y <= floor.get(key)) continue;
            // One emitted column within four blocks of either build limit rejects the whole grade;
            // with minBuild -64 a column needs y above -60.
            if (y - 4 <= minBuild || y + 4 >= maxBuild) return null;
            result.add(new BlockPos(ChunkPos.m_45592_(key), y, ChunkPos.m_45602_(key)));
        }
        return result;
    }

    /**
     * Lowers wet columns into a sloping shore. A Dijkstra search over eight neighbours, costing 1
     * per straight step and about 1.414 per diagonal, finds each column's distance from the
     * anchors and the height of the anchor that reached it; each reachable wet column then sinks
     * by that noisy distance, but never below its lower envelope or floor sample.
     */
    private static void shore(Map<Long, Integer> preferred, Map<Long, Integer> anchors,
                              Map<Long, Integer> lower, Map<Long, Integer> floor,
                              Set<Long> wet, long seed) {
        Map<Long, Double> reach = new HashMap<>();
        Map<Long, Integer> height = new HashMap<>();
        // Queue entries are {key, distance × 1000 rounded}, so ordering works in thousandths of a
        // block.
        PriorityQueue<long[]> queue = new PriorityQueue<>(Comparator.comparingLong(a -> a[1]));
        for (long key : anchors.keySet().stream().sorted().toList()) {
            if (!preferred.containsKey(key)) continue;
            reach.put(key, 0d);
            height.put(key, anchors.get(key));
            queue.add(new long[]{key, 0});
        }
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        while (!queue.isEmpty()) {
            long[] head = queue.remove();
            long key = head[0];
            double d = reach.get(key);
            // Skips stale entries: once a column's reach has improved, the older entry's priority
            // no longer matches and a newer entry handles the column.
            if (head[1] != Math.round(d * 1000)) continue;
            int x = ChunkPos.m_45592_(key);
            int z = ChunkPos.m_45602_(key);
            for (var step : steps) {
                long next = ChunkPos.m_45589_(x + step[0], z + step[1]);
                if (!preferred.containsKey(next)) continue;
                double nd = d + (step[0] != 0 && step[1] != 0 ? 1.41421356 : 1);
                // A neighbour is updated only when the new path is shorter by more than the 1e-9
                // tolerance, so equal-length paths keep the first height found.
                if (nd >= reach.getOrDefault(next, Double.MAX_VALUE) - 1.0e-9) continue;
                reach.put(next, nd);
                height.put(next, height.get(key));
                queue.add(new long[]{next, Math.round(nd * 1000)});
            }
        }
        for (long key : wet) {
            if (!reach.containsKey(key)) continue;
            int x = ChunkPos.m_45592_(key);
            int z = ChunkPos.m_45602_(key);
            // shoreNoise stays between -3 and just under 3, so the effective distance wobbles by
            // up to three blocks along the coast.
            double d = reach.get(key) + shoreNoise(seed, x, z);
            // The shore drops one block per unit of (noisy) distance from the nearest anchor.
            int coast = height.get(key) - (int) Math.max(0, Math.round(d - 1));
            // Example: anchor height 70 and d = 4.6 give round(3.6) = 4 and coast 66, while d
            // below 1.5 gives no drop. The column takes the lower of its graded height and coast.
            int value = Math.min(preferred.get(key), coast);
            preferred.put(key, Math.max(Math.max(lower.get(key), floor.get(key)), value));
        }
    }

    /**
     * Value noise on a 9-block lattice: the four corner values around (x, z) are mixed with
     * smoothstep weights, which keeps the result within the corners' range of [-1, 1), and then
     * scaled by 3. The same seed and coordinates always give the same value.
     */
    static double shoreNoise(long seed, int x, int z) {
        double fx = x / 9.0;
        double fz = z / 9.0;
        // floor keeps cells aligned for negative coordinates, so x = -1 falls in cell -1, not 0.
        int x0 = (int) Math.floor(fx);
        int z0 = (int) Math.floor(fz);
        double tx = fx - x0;
        double tz = fz - z0;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = lattice(seed, x0, z0);
        double b = lattice(seed, x0 + 1, z0);
        double c = lattice(seed, x0, z0 + 1);
        double d = lattice(seed, x0 + 1, z0 + 1);
        return ((a * (1 - tx) + b * tx) * (1 - tz) + (c * (1 - tx) + d * tx) * tz) * 3.0;
    }

    private static double lattice(long seed, int x, int z) {
        // Multiplication binds tighter than ^, so each coordinate is scaled by its own constant
        // before being xored into the seed; the shift and multiply rounds then mix the bits.
        long h = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        h *= -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits become a double in [0, 1), then map to [-1, 1).
        return (h >>> 11) * (1.0 / (1L << 53)) * 2 - 1;
    }

    /** Clears the column above the ground and lays grass, dirt and stone below it. */
    static void gradeColumn(WorldGenLevel level, BlockPos ground) {
        // Clearing starts at the higher of the ground and the WORLD_SURFACE_WG heightmap, capped
        // one below the upper limit, so ground at or above the current surface clears nothing.
        int top = Math.min(level.m_151558_() - 1, Math.max(ground.m_123342_(),
                level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ground.m_123341_(), ground.m_123343_())));
        for (int y = top; y > ground.m_123342_(); y--) {
            level.m_7731_(new BlockPos(ground.m_123341_(), y, ground.m_123343_()), Blocks.f_50016_.m_49966_(), 2);
        }
        level.m_7731_(ground, Blocks.f_50440_.m_49966_(), 2);
        // The first three layers below become dirt and deeper ones stone. Below depth 3 the loop
        // stops at the first existing block that passes both state checks, and it never goes past
        // 32 layers or down to the lower limit.
        for (int depth = 1; depth <= 32 && ground.m_123342_() - depth > level.m_141937_(); depth++) {
            var below = ground.m_6625_(depth);
            var old = level.m_8055_(below);
            if (depth > 3 && old.m_280296_() && old.m_60819_().m_76178_()) break;
            level.m_7731_(below, depth <= 3 ? Blocks.f_50493_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
        }
    }

    /** Column grade for shore samples; columns without water fall back to the plain grade. */
    static void gradeColumn(WorldGenLevel level, BlockPos ground, boolean shore) {
        if (!shore) {
            gradeColumn(level, ground);
            return;
        }
        int x = ground.m_123341_();
        int z = ground.m_123343_();
        int sea = level.m_5736_();
        int top = Math.min(level.m_151558_() - 1, Math.max(ground.m_123342_(),
                level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z)));
        // The column counts as wet when the ground or the block above holds fluid, or when any
        // block cleared above the ground matches the water tag.
        boolean wet = !level.m_8055_(ground).m_60819_().m_76178_()
                || !level.m_8055_(ground.m_7494_()).m_60819_().m_76178_();
        for (int y = top; y > ground.m_123342_(); y--) {
            var at = new BlockPos(x, y, z);
            boolean water = level.m_8055_(at).m_60819_().m_205070_(FluidTags.f_13131_);
            wet |= water;
            // Blocks matching the water tag below sea get the first state and everything else the
            // cleared state used by the plain grade.
            level.m_7731_(at, water && y < sea ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
        }
        if (!wet) {
            gradeColumn(level, ground);
            return;
        }
        // below counts the blocks between the ground and the level just under sea. Ground above
        // sea gets the plain top block, ground up to three blocks under gets sand, and deeper
        // ground mixes sand with a second block where (31x + 17z) mod 5 is 0 or 1, two columns in
        // five. Example: sea 63 and ground 58 give below = 4, and at x = 0, z = 0 the residue 0
        // picks the second block.
        int below = sea - 1 - ground.m_123342_();
        BlockState sand = Blocks.f_49992_.m_49966_();
        BlockState top0 = ground.m_123342_() > sea ? Blocks.f_50440_.m_49966_()
                : below <= 3 ? sand
                : Math.floorMod(x * 31 + z * 17, 5) < 2 ? Blocks.f_49994_.m_49966_() : sand;
        level.m_7731_(ground, top0, 2);
        // Under a grass top the three layers are dirt as in the plain grade, otherwise sand;
        // deeper layers are stone with the same stop rule.
        for (int depth = 1; depth <= 32 && ground.m_123342_() - depth > level.m_141937_(); depth++) {
            var at = ground.m_6625_(depth);
            var old = level.m_8055_(at);
            if (depth > 3 && old.m_280296_() && old.m_60819_().m_76178_()) break;
            level.m_7731_(at, depth <= 3
                    ? (top0.m_60713_(Blocks.f_50440_) ? Blocks.f_50493_.m_49966_() : sand)
                    : Blocks.f_50069_.m_49966_(), 2);
        }
    }

    /** Places grass and two dirt blocks under the given surface position. */
    static void foundation(WorldGenLevel level, BlockPos surface) {
        // Does nothing when the third block below would reach the lower limit; the three blocks go
        // one, two and three below surface, not at it.
        if (surface.m_123342_() - 3 <= level.m_141937_()) return;
        level.m_7731_(surface.m_7495_(), Blocks.f_50440_.m_49966_(), 2);
        level.m_7731_(surface.m_6625_(2), Blocks.f_50493_.m_49966_(), 2);
        level.m_7731_(surface.m_6625_(3), Blocks.f_50493_.m_49966_(), 2);
    }

    private SocietyTerrain() {}
}
