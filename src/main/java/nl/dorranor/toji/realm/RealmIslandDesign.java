/*
 * Turns one island template into data for a floating island, built on a square grid of columns
 * centred on (0,0). The constructor runs the template's design routine. It first shapes the
 * terrain by writing float heights, water levels, zone codes and lock flags. finish then turns
 * these into whole-number top and bottom columns, and only after that do surfaces, structures and
 * plants get chosen, because those read top, face and wet. block answers the block at any y of a
 * land column from the per-column arrays, while placements collects extra blocks and features in
 * the order they were made. All randomness comes from a seed fixed per template: the shared Random
 * handles sequential choices and the position hash behind roll and value handles per-cell ones, so
 * the same template always gives the same design.
 */
package nl.dorranor.toji.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import nl.dorranor.toji.TojiContent;

/**
 * Designs a realm island template as data: per-column terrain plus a list of
 * block and feature placements.
 */
final class RealmIslandDesign {
    /**
     * Marks "no water" in water[] and, while waterDistance is filling it, "no water reached" in
     * wet[]; Integer.MIN_VALUE cannot clash with any real water level.
     */
    static final int NONE = Integer.MIN_VALUE;
    /**
     * The level given to every lake, stream and lagoon in the design routines, one below the
     * plaza's ground height of 0, so those surfaces sit at y = -1.
     */
    static final int LOW = -1;

    /**
     * Zone codes kept per column in zone[]. They pick surfaces, soil and plants, and decide which
     * later steps may touch a column. LAND is 0, so a freshly made byte array starts out as all
     * LAND.
     */
    static final byte LAND = 0;
    static final byte PLAZA = 1;
    static final byte PATH = 2;
    static final byte WATER = 3;
    static final byte PLATEAU = 4;
    static final byte GROVE = 5;
    static final byte RUIN = 6;
    static final byte MEADOW = 7;
    static final byte BEACH = 8;

    /**
     * Shared empty state, returned above a dry column, below a column's bottom, and used by
     * plazaLast to clear space.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * reach is the template radius plus one, giving the grid a margin around the island, and size
     * is the side length; for example, radius 30 gives reach 31 and size 63, so x and z run from
     * -31 to 31.
     */
    final RealmIslandTemplates.Template template;
    final int reach;
    final int size;

    /**
     * Per-column arrays read through index(x, z): land says the column exists, face marks cliff
     * faces, top is the y of the surface block, bottom is the lowest solid y, water is the water
     * surface level or NONE, zone holds the zone code and surface the block placed at top.
     */
    final boolean[] land;
    final boolean[] face;
    final int[] top;
    final int[] bottom;
    final int[] water;
    final byte[] zone;
    final BlockState[] surface;

    /**
     * One deferred change at a grid position. set emits SET with a state, add emits IF_AIR, tall
     * emits DOUBLE with a plant's default state, trees emits FEATURE with a key and its own seed,
     * and snowCover emits CANOPY_SNOW for each land column. Only FEATURE entries carry a feature
     * key; the others carry a state.
     */
    static final class Placement {
        static final int SET = 0;
        static final int IF_AIR = 1;
        static final int DOUBLE = 2;
        static final int FEATURE = 3;
        static final int CANOPY_SNOW = 4;

        final int x;
        final int y;
        final int z;
        final int mode;
        final BlockState state;
        final ResourceKey<ConfiguredFeature<?, ?>> feature;
        final long seed;

        private Placement(int x, int y, int z, int mode, BlockState state,
                ResourceKey<ConfiguredFeature<?, ?>> feature, long seed) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.mode = mode;
            this.state = state;
            this.feature = feature;
            this.seed = seed;
        }

        /**
         * Weight of one placement: 1 for a single block, 2 for a DOUBLE plant, and for features
         * 320, 140 or 70 by tree key. The three keys given 320 are also among the keys mega()
         * treats as needing a two-by-two base.
         */
        int cost() {
            if (mode == DOUBLE) return 2;
            if (mode != FEATURE) return 1;
            if (feature == TreeFeatures.f_195132_ || feature == TreeFeatures.f_195133_
                    || feature == TreeFeatures.f_195134_) return 320;
            if (feature == TreeFeatures.f_195130_ || feature == TreeFeatures.f_195112_
                    || feature == TreeFeatures.f_271469_ || feature == TreeFeatures.f_271485_
                    || feature == TreeFeatures.f_195124_)
                return 140;
            return 70;
        }
    }

    /**
     * Kept in the order the routines append them. plazaLast runs last in every routine, so its AIR
     * and exit-block entries are always the final ones.
     */
    final List<Placement> placements = new ArrayList<>();
    /**
     * Vertical extent worked out at the end of finish: lowest is the smallest bottom, and highest
     * is the largest of any top or water level. Both start at 0, so the range always includes y =
     * 0.
     */
    int lowest;
    int highest;

    /**
     * height is the continuous terrain height that finish rounds into top. rim is 1 at the
     * island's centre and falls to 0 at its outline; it tapers terrain, sets underside depth and
     * keeps trees off the edge. spike adds extra depth under the island for the hanging stone
     * points.
     */
    private final double[] height;
    private final double[] rim;
    private final double[] spike;
    /**
     * locked cells are skipped when finish lowers ground toward water. blocked cells are skipped
     * by trees, plants, boulders and water plants. depth is the water depth in blocks. wet holds
     * water levels during finish, then each cell's distance to water once finish ends.
     */
    private final boolean[] locked;
    private final boolean[] blocked;
    private final int[] depth;
    private final int[] wet;
    private final long seed;
    /**
     * Set only by bare(). It makes soil a single block, gives rock a two- or three-block mix, and
     * turns off spikes.
     */
    private boolean plain;
    private final Random random;
    /**
     * trees stores x, z and crown radius times ten for each placed tree, so spacing and shade
     * checks can reuse it. falls stores rim x, rim z, the x and z of the cell the water lands in,
     * and the source level.
     */
    private final List<int[]> trees = new ArrayList<>();
    private final List<int[]> falls = new ArrayList<>();

    /**
     * Everything is built here, so a design is finished as soon as it is constructed. Each entry
     * of water must start as NONE because setWater, finish and every water test compare against
     * it.
     */
    RealmIslandDesign(RealmIslandTemplates.Template template) {
        this.template = template;
        this.reach = template.radius + 1;
        this.size = reach * 2 + 1;
        int cells = size * size;
        land = new boolean[cells];
        face = new boolean[cells];
        locked = new boolean[cells];
        blocked = new boolean[cells];
        top = new int[cells];
        bottom = new int[cells];
        water = new int[cells];
        depth = new int[cells];
        wet = new int[cells];
        zone = new byte[cells];
        surface = new BlockState[cells];
        height = new double[cells];
        rim = new double[cells];
        spike = new double[cells];
        Arrays.fill(water, NONE);
        // Fixed per template: for example, ordinal 2 gives 190000 + 2 × 7919 = 205838. The same
        // number seeds the Random, roll and every noise call, so a template never varies between
        // runs.
        seed = 190_000L + template.ordinal() * 7919L;
        random = new Random(seed);
        // Runs one design routine. Each routine shapes the terrain, calls finish, dresses the
        // surface and calls plazaLast, in that order.
        switch (template) {
            case FOREST -> forest();
            case SNOWY_PINES -> snowy();
            case SAKURA -> sakura();
            case JUNGLE_LAGOON -> jungle();
            case BARE_ISLAND -> bare();
        }
    }

    /**
     * Row-major slot for x and z in [-reach, reach]; for example, with reach 31, (0,0) maps to 31
     * + 31 × 63 = 1984. Callers check in or isLand first unless the coordinate is known to be on
     * the grid.
     */
    int index(int x, int z) { return x + reach + (z + reach) * size; }

    /**
     * Bounds test on the grid square; isLand and isWater build on it, so they can take any
     * coordinate.
     */
    boolean in(int x, int z) { return Math.abs(x) <= reach && Math.abs(z) <= reach; }
    boolean isLand(int x, int z) { return in(x, z) && land[index(x, z)]; }
    boolean isWater(int x, int z) { return isLand(x, z) && water[index(x, z)] != NONE; }
    int topAt(int x, int z) { return top[index(x, z)]; }

    /**
     * Turn a slot back into x and z, for the loops that walk every slot from 0 to size × size.
     */
    private int cx(int i) { return i % size - reach; }
    private int cz(int i) { return i / size - reach; }

    /**
     * The four orthogonal neighbours, used by both flood fills, the water settling pass and the
     * edge tests.
     */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Intended for land columns. Above top it gives water up to the column's water level, then
     * AIR. Below bottom it gives AIR, and at top the chosen surface. Under the surface comes a
     * soil band, then rock down to bottom.
     */
    BlockState block(int x, int y, int z) {
        int i = index(x, z);
        int t = top[i];
        if (y > t) {
            return water[i] != NONE && y <= water[i] ? waterBlock(i, x, y, z) : AIR;
        }
        if (y < bottom[i]) return AIR;
        if (y == t) return surface[i];
        // Soil depth is 1 on cliff faces, 4 in beach zones and 3 elsewhere. For example, a plain
        // column with top 2 has soil at y -1 to 1 and rock from y -2 down.
        int soil = face[i] ? 1 : zone[i] == BEACH ? 4 : 3;
        if (t - y <= soil) return soil(i, x, y, z);
        return rock(i, x, y, z);
    }

    /**
     * On the snowy template the top water layer outside the hole becomes one of two blocks; the
     * bitmask makes (31x + 17z) & 7 equal 0 for about one cell in eight, and those cells get the
     * first one. Deeper layers and every other template get Blocks.f_49990_.
     */
    private BlockState waterBlock(int i, int x, int y, int z) {
        if (template == RealmIslandTemplates.Template.SNOWY_PINES && y == water[i] && !hole(x, z)) {
            return (x * 31 + z * 17 & 7) == 0 ? Blocks.f_50354_.m_49966_()
                    : Blocks.f_50126_.m_49966_();
        }
        return Blocks.f_49990_.m_49966_();
    }

    /** Keeps a small open hole in the frozen pond's ice. */
    private boolean hole(int x, int z) {
        // Covers the 3 by 3 cells around (19, 1), because a squared distance of at most 2 takes in
        // the diagonals but not (21, 1).
        return template == RealmIslandTemplates.Template.SNOWY_PINES
                && (x - 19) * (x - 19) + (z - 1) * (z - 1) <= 2;
    }

    /**
     * Chooses soil from the column's surface and zone; roll includes y, so each layer is rolled on
     * its own. With plain set, the single block is used everywhere.
     */
    private BlockState soil(int i, int x, int y, int z) {
        if (plain) return Blocks.f_50493_.m_49966_();
        BlockState top = surface[i];
        // Under f_49992_ surfaces or beach zones, the two layers just below top (y > top − 3)
        // match that block, and anything deeper uses f_50062_.
        if (top.m_60713_(Blocks.f_49992_) || zone[i] == BEACH) {
            return y > this.top[i] - 3 ? Blocks.f_49992_.m_49966_()
                    : Blocks.f_50062_.m_49966_();
        }
        if (top.m_60713_(Blocks.f_49994_)) {
            return roll(x, y, z, 3) == 0
                    ? Blocks.f_50129_.m_49966_()
                    : Blocks.f_49994_.m_49966_();
        }
        if (top.m_60713_(Blocks.f_50129_) || top.m_60713_(Blocks.f_220864_)) {
            return Blocks.f_50129_.m_49966_();
        }
        if (zone[i] == PLAZA || zone[i] == RUIN) {
            return Blocks.f_50652_.m_49966_();
        }
        // Percent roll for ordinary columns: under f_152544_, 30% f_152549_; elsewhere 9%
        // f_50546_, 6% f_152549_ and the rest f_50493_.
        int r = roll(x, y, z, 100);
        if (top.m_60713_(Blocks.f_152544_)) {
            return r < 30 ? Blocks.f_152549_.m_49966_()
                    : Blocks.f_50493_.m_49966_();
        }
        return r < 9 ? Blocks.f_50546_.m_49966_()
                : r < 15 ? Blocks.f_152549_.m_49966_()
                : Blocks.f_50493_.m_49966_();
    }

    /**
     * r is a per-block roll from 0 to 999, and n and m are 3D value noise at two scales, giving
     * veins and bands. The first test that matches decides the block, so their order matters.
     */
    private BlockState rock(int i, int x, int y, int z) {
        int r = roll(x, y, z, 1000);
        // Cliff faces use the template's facing palette down to min(top − 8, 1). For example, a
        // face with top 12 uses it from y 1 up, and one with top 4 from y -4 up.
        if (face[i] && y >= Math.min(top[i] - 8, 1)) return facing(r);
        double n = value3(seed + 72L, x / 6.0, y / 4.0, z / 6.0);
        double m = value3(seed + 73L, x / 9.0, y / 6.0, z / 9.0);
        // The deep layer starts around y = -17 and is moved up to three blocks either way by a
        // noise term, so its boundary is not flat.
        boolean deep = y <= -17 + (int)Math.round(3.0 * value(seed + 74L, x / 11.0, z / 11.0));
        if (plain) {
            return (deep ? Blocks.f_152550_ : n > 0.42
                    ? Blocks.f_50334_ : Blocks.f_50069_).m_49966_();
        }
        // The lowest three layers of columns with a spike deeper than 3 are 40% f_152537_;
        // underside later hangs pointed blocks below the deepest of these.
        if (spike[i] > 3.0 && y <= bottom[i] + 2 && r < 400)
            return Blocks.f_152537_.m_49966_();
        if (deep) {
            if (r < 7) return Blocks.f_152469_.m_49966_();
            if (r < 11) return Blocks.f_152468_.m_49966_();
            if (r < 13) return Blocks.f_152506_.m_49966_();
            return n > 0.38 ? Blocks.f_152496_.m_49966_()
                    : n < -0.42 ? Blocks.f_152551_.m_49966_()
                            : Blocks.f_152550_.m_49966_();
        }
        if (r < 9) return Blocks.f_49997_.m_49966_();
        if (r < 13) return Blocks.f_152505_.m_49966_();
        if (r < 16) return Blocks.f_49996_.m_49966_();
        if (n > 0.42) return Blocks.f_50334_.m_49966_();
        if (n < -0.46) {
            return template == RealmIslandTemplates.Template.SNOWY_PINES
                    ? Blocks.f_152497_.m_49966_()
                    : Blocks.f_50228_.m_49966_();
        }
        if (m > 0.5) {
            return template == RealmIslandTemplates.Template.SNOWY_PINES
                    ? Blocks.f_50334_.m_49966_()
                    : Blocks.f_50122_.m_49966_();
        }
        // Makes a thin wavy stratum where y lies within 0.8 of -11 − 2m, so it rises and falls by
        // up to two blocks with m.
        if (Math.abs(y + 11 + 2.0 * m) < 0.8) return Blocks.f_152496_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    /**
     * Splits the face roll r (0–999) into five bands per template. For example, snowy gives 48%
     * f_50069_, 26% f_50334_, 12% f_50652_, 8% f_152497_ and 6% f_50354_.
     */
    private BlockState facing(int r) {
        return switch (template) {
            case SNOWY_PINES -> r < 480 ? Blocks.f_50069_.m_49966_()
                    : r < 740 ? Blocks.f_50334_.m_49966_()
                    : r < 860 ? Blocks.f_50652_.m_49966_()
                    : r < 940 ? Blocks.f_152497_.m_49966_()
                    : Blocks.f_50354_.m_49966_();
            case SAKURA -> r < 380 ? Blocks.f_50069_.m_49966_()
                    : r < 560 ? Blocks.f_50334_.m_49966_()
                    : r < 760 ? Blocks.f_50079_.m_49966_()
                    : r < 880 ? Blocks.f_152544_.m_49966_()
                    : Blocks.f_152496_.m_49966_();
            case JUNGLE_LAGOON -> r < 330 ? Blocks.f_50079_.m_49966_()
                    : r < 600 ? Blocks.f_50069_.m_49966_()
                    : r < 800 ? Blocks.f_152544_.m_49966_()
                    : r < 920 ? Blocks.f_50334_.m_49966_()
                    : Blocks.f_50652_.m_49966_();
            default -> r < 420 ? Blocks.f_50069_.m_49966_()
                    : r < 620 ? Blocks.f_50334_.m_49966_()
                    : r < 780 ? Blocks.f_50652_.m_49966_()
                    : r < 950 ? Blocks.f_50079_.m_49966_()
                    : Blocks.f_152496_.m_49966_();
        };
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    private void forest() {
        // The order matters: outline sets land and rim, which baseTerrain needs; plateau and hill
        // raise ground; lakes and streams add and lock water; waterfall needs the plateau at
        // cliffHeight; paths and the plaza overwrite zones last; and finish(28) must run before
        // any surface is chosen.
        outline(template.radius - 4.5, 3.2);
        baseTerrain(1.6, 2.1);
        plateau(-13, -20, 11.5, template.cliffHeight);
        hill(16, -14, 9.0, 3.5);
        lake(-10, -7, 3.4, 3.6, LOW, 3, false);
        // Arguments: stream at LOW, width 1.15, depth 2, along the points (-10,-4), (-13,3),
        // (-12.5,9) and (-15,15), linking the small lake at (-10,-7) to the large one at (-13,18).
        stream(LOW, 1.15, 2, -10, -4, -13, 3, -12.5, 9, -15, 15);
        lake(-13, 18, 7.0, 5.5, LOW, 3, true);
        // Spring of radius 2.3 at (-12,-15) on the plateau, flowing to a rim at (-10,-11). The
        // fall cell is the rim cell moved one step in the given direction.
        waterfall(-10, -11, Direction.SOUTH, -12, -15, 2.3);
        path(1.15, 0, 4, -3, 10, -6, 15, -6.5, 16);
        path(1.0, -4, -1, -6.5, -4);
        meadow(15, 14, 11.0);
        plaza(5);
        finish(28);

        // Every land surface is still null here, so each one is set: path cells get f_152481_, or
        // f_50546_ one time in six; a north-east patch (x > 6, z < -4) with noise above -0.20 gets
        // f_50599_; higher noise gives f_50546_; and f_152544_ goes only within four cells of
        // water.
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || surface[i] != null) continue;
            int x = cx(i), z = cz(i);
            double n = value(seed + 81L, x / 7.0, z / 7.0);
            double m = value(seed + 82L, x / 4.0, z / 4.0);
            surface[i] = zone[i] == PATH
                    ? (roll(x, 0, z, 6) == 0 ? Blocks.f_50546_ : Blocks.f_152481_).m_49966_()
                    : x > 6 && z < -4 && n > -0.20 ? Blocks.f_50599_.m_49966_()
                    : n > 0.48 ? Blocks.f_50546_.m_49966_()
                    : m > 0.62 && wet[i] <= 4 ? Blocks.f_152544_.m_49966_()
                    : grass();
        }
        // Runs after surfaces are picked so that water beds and waterside cells overwrite them;
        // plazaForest and structuresBlocked then mark blocked cells before trees are tried.
        shores(Blocks.f_49994_, Blocks.f_49992_, Blocks.f_50129_);
        plazaForest();
        structuresBlocked();
        // r runs from 0 to 99. Meadow cells get one key 8% of the time and another 37%; otherwise
        // null, so that attempt places nothing. North-east cells take a two-by-two key 70% of the
        // time; elsewhere the split is 34/24/8/34.
        trees(78, (x, z, r) -> zone[index(x, z)] == MEADOW
                ? (r < 8 ? TreeFeatures.f_195112_ : r < 45 ? TreeFeatures.f_195125_ : null)
                : x > 5 && z < -3 && r < 70 ? TreeFeatures.f_195124_
                : r < 34 ? TreeFeatures.f_195123_
                : r < 58 ? TreeFeatures.f_195125_
                : r < 66 ? TreeFeatures.f_195135_ : TreeFeatures.f_195130_, 9.0);
        boulders(9, Blocks.f_50079_, Blocks.f_50652_, Blocks.f_50334_, Blocks.f_50069_);
        fallenLogs(5, Blocks.f_49999_, Blocks.f_50001_);
        bushes(16, Blocks.f_50050_, Blocks.f_152470_, Blocks.f_49999_);

        // Ground cover per plantable column, one block above top, with r from 0 to 999. Branches:
        // f_152544_ surfaces, f_50599_ surfaces, meadow, shade within 4 of a tree, and open
        // ground. For example, open ground gives 47% f_50034_, 12% tall f_50359_, 6% f_50035_, 7%
        // flowers, and the rest stays bare.
        for (int i = 0; i < size * size; i++) {
            if (!plantable(i)) continue;
            int x = cx(i), z = cz(i);
            int r = roll(x, 1, z, 1000), y = top[i] + 1;
            boolean shade = near(x, z, 4.0);
            boolean meadowCell = zone[i] == MEADOW;
            if (surface[i].m_60713_(Blocks.f_152544_)) {
                if (r < 600) add(x, y, z, Blocks.f_152543_.m_49966_());
            } else if (surface[i].m_60713_(Blocks.f_50599_)) {
                if (r < 70) add(x, y, z, (r < 35 ? Blocks.f_50072_
                        : Blocks.f_50073_).m_49966_());
                else if (r < 300) add(x, y, z, Blocks.f_50035_.m_49966_());
                else if (r < 360) tall(x, y, z, Blocks.f_50360_);
            } else if (meadowCell) {
                if (r < 360) add(x, y, z, flower(x, z));
                else if (r < 400) tall(x, y, z, r < 380 ? Blocks.f_50356_
                        : r < 392 ? Blocks.f_50357_ : Blocks.f_50358_);
                else if (r < 560) tall(x, y, z, Blocks.f_50359_);
                else if (r < 860) add(x, y, z, Blocks.f_50034_.m_49966_());
            } else if (shade) {
                if (r < 140) add(x, y, z, Blocks.f_50035_.m_49966_());
                else if (r < 190) tall(x, y, z, Blocks.f_50360_);
                else if (r < 560) add(x, y, z, Blocks.f_50034_.m_49966_());
                else if (r < 600) add(x, y, z, flower(x, z));
            } else {
                if (r < 470) add(x, y, z, Blocks.f_50034_.m_49966_());
                else if (r < 590) tall(x, y, z, Blocks.f_50359_);
                else if (r < 650) add(x, y, z, Blocks.f_50035_.m_49966_());
                else if (r < 720) add(x, y, z, flower(x, z));
            }
        }
        // Final dressing: lilies and reeds on LOW water, the underside with vines, water columns
        // below the falls, and plaza clearing last.
        waterPlants(true, false);
        underside(true, false);
        waterfallColumns();
        plazaLast();
    }

    /**
     * The snowy layout uses frozenFall for its single drop and has no streams, so its lake at LOW
     * is fed only by the icy column.
     */
    private void snowy() {
        outline(template.radius - 4.5, 3.0);
        baseTerrain(1.9, 2.2);
        plateau(14, -20, 11.5, template.cliffHeight);
        hill(-17, -10, 9.0, 4.0);
        hill(-12, 18, 8.0, 3.0);
        lake(16.5, -3, 7.2, 7.6, LOW, 3, true);
        // Spring at (14,-16) on the plateau at (14,-20), flowing to a rim at (16,-11); fallZ -10
        // puts the fall cell one step south of the rim.
        frozenFall(16, -11, -10, 14, -16, 1.8);
        path(1.1, 0, 4, 1, 10, -2, 17);
        plaza(5);
        finish(27);

        for (int i = 0; i < size * size; i++) {
            if (!land[i] || surface[i] != null) continue;
            int x = cx(i), z = cz(i);
            double n = value(seed + 81L, x / 6.0, z / 6.0);
            // Path cells get f_152481_, or f_50546_ one time in three. Flat plateau cells with
            // noise above 0.10 become stone (f_50334_ one in four). f_50599_ and f_50440_ both
            // have their f_61451_ property set to true.
            surface[i] = zone[i] == PATH ? (roll(x, 0, z, 3) == 0
                    ? Blocks.f_50546_ : Blocks.f_152481_).m_49966_()
                    : zone[i] == PLATEAU && n > 0.10 ? (roll(x, 0, z, 4) == 0
                    ? Blocks.f_50334_ : Blocks.f_50069_).m_49966_()
                    : n > 0.42 ? Blocks.f_50599_.m_49966_().m_61124_(BlockStateProperties.f_61451_, true)
                    : n < -0.50 ? Blocks.f_50546_.m_49966_()
                    : Blocks.f_50440_.m_49966_().m_61124_(BlockStateProperties.f_61451_, true);
        }
        shores(Blocks.f_49994_, Blocks.f_49994_, Blocks.f_50129_);
        plazaSnowy();
        structuresBlocked();
        // Split over r from 0 to 99: 44%, 30%, 16% and 10%. The last two keys are the ones mega()
        // treats as two-by-two.
        trees(84, (x, z, r) -> r < 44 ? TreeFeatures.f_195127_
                : r < 74 ? TreeFeatures.f_195128_ : r < 90 ? TreeFeatures.f_195133_ : TreeFeatures.f_195134_, 9.0);
        boulders(10, Blocks.f_50652_, Blocks.f_50069_, Blocks.f_50334_, Blocks.f_50079_);
        fallenLogs(4, Blocks.f_50000_, Blocks.f_50000_);
        bushes(10, Blocks.f_50051_, Blocks.f_50051_, Blocks.f_50000_);

        // Plants appear only where a noise patch passes 0.45 and the surface is not one of the two
        // stone blocks. Berry bushes get age 2 or 3 from r's lowest bit.
        for (int i = 0; i < size * size; i++) {
            if (!plantable(i)) continue;
            int x = cx(i), z = cz(i), r = roll(x, 1, z, 1000), y = top[i] + 1;
            double patch = value(seed + 91L, x / 5.0, z / 5.0);
            if (patch > 0.45 && !surface[i].m_60713_(Blocks.f_50069_) && !surface[i].m_60713_(Blocks.f_50334_)) {
                if (r < 300) add(x, y, z, Blocks.f_50035_.m_49966_());
                else if (r < 420) tall(x, y, z, Blocks.f_50360_);
                else if (r < 560) add(x, y, z, Blocks.f_50685_.m_49966_()
                        .m_61124_(SweetBerryBushBlock.f_57244_, 2 + (r & 1)));
                else if (r < 700) add(x, y, z, Blocks.f_50034_.m_49966_());
            }
        }
        // Runs after boulders, logs and plants, and adds snow with IF_AIR placements one block
        // above top. It also queues a CANOPY_SNOW entry for each land column.
        snowCover();
        underside(false, false);
        iceFall();
        plazaLast();
    }

    /**
     * Sakura adds a gate, a bridge and lanterns along the main path, so those must be placed
     * before structuresBlocked and trees.
     */
    private void sakura() {
        outline(template.radius - 5, 3.4);
        baseTerrain(1.5, 2.0);
        plateau(-19, -17, 13, template.cliffHeight);
        hill(17, 18, 9.0, 3.0);
        lake(-12.5, -2.5, 5.4, 5.2, LOW, 3, false);
        // Runs from the western lake toward the southern one; the last point (9.5,24) lies inside
        // the ellipse at (11,26.5) with radii 4.6 and 3.8 (e ≈ 0.74).
        stream(LOW, 1.20, 2, -10, 0, -7.5, 4, -4, 9, 1, 14, 6, 19, 9.5, 24);
        lake(11, 26.5, 4.6, 3.8, LOW, 2, false);
        waterfall(-13, -8, Direction.SOUTH, -17, -13, 2.4);
        // This point list is written out again in bridge(); both must change together or the
        // bridge slabs will not line up with the path.
        path(1.15, 0, 4, 0, 9, 0.5, 15, 3, 22, 4, 28);
        path(1.0, -4, 0, -6, 1);
        grove(20, -18, 11.0);
        plaza(5);
        finish(29);

        for (int i = 0; i < size * size; i++) {
            if (!land[i] || surface[i] != null) continue;
            int x = cx(i), z = cz(i);
            double n = value(seed + 81L, x / 6.0, z / 6.0);
            surface[i] = zone[i] == PATH ? pathStone(x, z)
                    : zone[i] == GROVE ? (n > 0.10 ? Blocks.f_50599_
                    : n > -0.35 ? Blocks.f_50546_ : Blocks.f_152544_).m_49966_()
                    : n > 0.55 ? Blocks.f_152544_.m_49966_()
                    : grass();
        }
        shores(Blocks.f_49994_, Blocks.f_49992_, Blocks.f_50129_);
        plazaSakura();
        // The gate sits across the path at z = 7, and plazaSakura paves (0,1) to (0,4) toward it.
        torii(0, 7);
        bridge();
        for (int[] p : new int[][]{{-3, 12}, {3, 17}, {-6, -5}, {6, 25}, {-2, 20}}) stoneLantern(p[0], p[1]);
        structuresBlocked();
        // No trees in the bamboo grove. Elsewhere one key is picked 14% of the time and the other
        // for the rest, with a larger clearing of 11 around the centre.
        trees(46, (x, z, r) -> zone[index(x, z)] == GROVE ? null
                : r < 14 ? TreeFeatures.f_271485_ : TreeFeatures.f_271469_, 11.0);
        boulders(8, Blocks.f_50079_, Blocks.f_50334_, Blocks.f_50069_, Blocks.f_152496_);
        fallenLogs(3, Blocks.f_271170_, Blocks.f_271170_);
        bushes(14, Blocks.f_152471_, Blocks.f_152470_, Blocks.f_271170_);

        for (int i = 0; i < size * size; i++) {
            if (!plantable(i)) continue;
            int x = cx(i), z = cz(i), r = roll(x, 1, z, 1000), y = top[i] + 1;
            // Grove cells: 52% bamboo, 5 to 13 blocks tall, 12% f_50035_ and 6% f_152543_.
            if (zone[i] == GROVE) {
                if (r < 520) bamboo(x, y, z, 5 + roll(x, 2, z, 9));
                else if (r < 640) add(x, y, z, Blocks.f_50035_.m_49966_());
                else if (r < 700) add(x, y, z, Blocks.f_152543_.m_49966_());
            } else if (surface[i].m_60713_(Blocks.f_152544_)) {
                if (r < 520) add(x, y, z, Blocks.f_152543_.m_49966_());
                else if (r < 600) add(x, y, z, Blocks.f_50035_.m_49966_());
            } else {
                boolean shade = near(x, z, 5.0);
                // Petals are likelier under trees (56% within 5 of a tree against 33% in the
                // open), with an amount of 1 to 4 and a facing from Direction.m_122407_ given a
                // roll of 0 to 3.
                if (r < (shade ? 560 : 330)) add(x, y, z, Blocks.f_271445_.m_49966_()
                        .m_61124_(PinkPetalsBlock.f_271373_, 1 + roll(x, 3, z, 4))
                        .m_61124_(PinkPetalsBlock.f_271347_, Direction.m_122407_(roll(x, 4, z, 4))));
                else if (r < 700) add(x, y, z, Blocks.f_50034_.m_49966_());
                else if (r < 760) tall(x, y, z, Blocks.f_50359_);
                else if (r < 810) add(x, y, z, sakuraFlower(x, z));
                else if (r < 825) add(x, y, z, (r < 818 ? Blocks.f_152542_
                        : Blocks.f_152541_).m_49966_());
            }
        }
        waterPlants(true, false);
        underside(true, true);
        waterfallColumns();
        plazaLast();
    }

    /**
     * The jungle routine adds a beach zone and a ruin before finish, so finish already sees their
     * heights and zones.
     */
    private void jungle() {
        outline(template.radius - 4.5, 3.4);
        baseTerrain(1.8, 2.2);
        plateau(-6, -23, 12, template.cliffHeight);
        hill(-24, -6, 7.0, 3.0);
        lake(-4, -10, 3.4, 3.6, LOW, 3, false);
        stream(LOW, 1.2, 2, -5, -8, -9, 0, -7.5, 7, -2, 12);
        lake(7, 15, 12.5, 9.5, LOW, 4, true);
        waterfall(-4, -14, Direction.SOUTH, -7, -19, 2.4);
        // Needs the lakes and streams first, since it measures distance to their water.
        beach(2.6);
        // Flattens a 9 by 9 square at height 1 around (-25,4); ruinBlocks later builds walls on it
        // once top is known.
        ruin(-25, 4);
        grove(21, -14, 8.0);
        plaza(5);
        finish(28);

        for (int i = 0; i < size * size; i++) {
            if (!land[i] || surface[i] != null) continue;
            int x = cx(i), z = cz(i);
            double v = value(seed + 81L, x / 6.0, z / 6.0);
            surface[i] = zone[i] == BEACH ? Blocks.f_49992_.m_49966_()
                    : zone[i] == GROVE ? (v > 0.0 ? Blocks.f_50599_ : Blocks.f_50546_).m_49966_()
                    : v > 0.50 ? Blocks.f_152544_.m_49966_()
                    : v < -0.56 ? Blocks.f_50599_.m_49966_() : grass();
        }
        shores(Blocks.f_49992_, Blocks.f_49992_, Blocks.f_220864_);
        plazaJungle();
        ruinBlocks(-25, 4);
        structuresBlocked();
        // Beach cells get one key 70% of the time, grove cells get no trees, and elsewhere the
        // split is 12% (a two-by-two key), 40% and 48%.
        trees(52, (x, z, r) -> zone[index(x, z)] == BEACH ? (r < 70 ? TreeFeatures.f_195131_ : null)
                : zone[index(x, z)] == GROVE ? null
                : r < 12 ? TreeFeatures.f_195132_
                : r < 52 ? TreeFeatures.f_195129_ : TreeFeatures.f_195138_, 10.0);
        boulders(7, Blocks.f_50079_, Blocks.f_50223_, Blocks.f_50069_, Blocks.f_152544_);
        fallenLogs(4, Blocks.f_50002_, Blocks.f_50002_);

        for (int i = 0; i < size * size; i++) {
            if (!plantable(i)) continue;
            int x = cx(i), z = cz(i), r = roll(x, 1, z, 1000), y = top[i] + 1;
            // Cane grows only when the neighbouring water's level equals this cell's top. Beach
            // cells next to the lagoon are capped at -1 = LOW, so they qualify.
            if (zone[i] == BEACH) {
                if (r < 40 && touchesWater(x, z, top[i])) cane(x, y, z, 2 + (r & 1));
                else if (r < 70) add(x, y, z, Blocks.f_50036_.m_49966_());
            } else if (zone[i] == GROVE) {
                if (r < 560) bamboo(x, y, z, 6 + roll(x, 2, z, 10));
                else if (r < 700) add(x, y, z, Blocks.f_50035_.m_49966_());
            } else if (surface[i].m_60713_(Blocks.f_152544_)) {
                if (r < 500) add(x, y, z, Blocks.f_152543_.m_49966_());
                else if (r < 650) add(x, y, z, Blocks.f_50035_.m_49966_());
            } else {
                if (r < 230) add(x, y, z, Blocks.f_50035_.m_49966_());
                else if (r < 360) tall(x, y, z, Blocks.f_50360_);
                else if (r < 600) add(x, y, z, Blocks.f_50034_.m_49966_());
                else if (r < 700) tall(x, y, z, Blocks.f_50359_);
                else if (r < 712) add(x, y, z, Blocks.f_50186_.m_49966_());
                else if (r < 735) add(x, y, z, jungleFlower(x, z));
            }
        }
        waterPlants(true, true);
        underside(true, true);
        waterfallColumns();
        plazaLast();
    }

    /**
     * The plain template has no water, features or spikes. A zero amplitude and offset make every
     * height 0, so it is flat ground with the plaza and the exit.
     */
    private void bare() {
        plain = true;
        outline(template.radius - 4, 2.4);
        baseTerrain(0.0, 0.0);
        plaza(4);
        finish(24);
        for (int i = 0; i < size * size; i++) if (land[i]) surface[i] = grass();
        plazaLast();
    }

    // ------------------------------------------------------------------
    // Shape operations
    // ------------------------------------------------------------------

    private void outline(double radius, double wobble) {
        // A cell is land if its distance from the centre is within the wobbly edge radius. The cap
        // of reach − 2.5 means no border cell is ever land, which gives the outside flood fill
        // below its starting cells. For example, an edge of 25.5 gives a cell at distance 20 a rim
        // of 1 − 20/25.5 ≈ 0.22.
        for (int i = 0; i < size * size; i++) {
            int x = cx(i), z = cz(i);
            double r = Math.sqrt(x * x + z * z);
            double edge = Math.min(reach - 2.5,
                    radius + wobble * fbm(seed + 11L, x / 15.0, z / 15.0, 2)
                            + wobble * 0.35 * value(seed + 12L, x / 5.0, z / 5.0));
            if (r <= edge) {
                land[i] = true;
                rim[i] = 1.0 - r / edge;
            }
        }
        // Keep only land connected to the centre so the outline stays one
        // island.
        boolean[] reached = new boolean[size * size];
        // Flood fill over the four neighbours, starting from the centre; land it never reaches is
        // removed below.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(index(0, 0));
        reached[index(0, 0)] = true;
        while (!queue.isEmpty()) {
            int i = queue.poll(), x = cx(i), z = cz(i);
            for (int[] s : SIDES) {
                if (isLand(x + s[0], z + s[1]) && !reached[index(x + s[0], z + s[1])]) {
                    reached[index(x + s[0], z + s[1])] = true;
                    queue.add(index(x + s[0], z + s[1]));
                }
            }
        }

        // Empty cells not reachable from the boundary are enclosed holes and
        // are filled with land.
        boolean[] outside = new boolean[size * size];
        // Starts a second fill from the non-land border cells. Any non-land cell it cannot reach
        // is enclosed by land.
        for (int i = 0; i < size * size; i++) {
            int x = cx(i), z = cz(i);
            if ((Math.abs(x) == reach || Math.abs(z) == reach) && !land[i]) {
                outside[i] = true;
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll(), x = cx(i), z = cz(i);
            for (int[] s : SIDES) {
                if (in(x + s[0], z + s[1]) && !land[index(x + s[0], z + s[1])]
                        && !outside[index(x + s[0], z + s[1])]) {
                    outside[index(x + s[0], z + s[1])] = true;
                    queue.add(index(x + s[0], z + s[1]));
                }
            }
        }
        // Removes disconnected land and fills enclosed holes. Filled holes get rim 0.02, so
        // baseTerrain's taper keeps them almost flat (smooth(0.125) ≈ 0.043).
        for (int i = 0; i < size * size; i++) {
            if (land[i] && !reached[i]) land[i] = false;
            else if (!land[i] && !outside[i]) {
                land[i] = true;
                rim[i] = 0.02;
            }
        }
    }

    /**
     * Height is offset + amplitude × three-octave noise + 0.45 × amplitude × finer noise, faded
     * toward the edge and never below 0.
     */
    private void baseTerrain(double amplitude, double offset) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            int x = cx(i), z = cz(i);
            double h = offset + amplitude * fbm(seed + 21L, x / 17.0, z / 17.0, 3)
                    + 0.45 * amplitude * value(seed + 22L, x / 6.0, z / 6.0);
            // smooth(rim / 0.16) is 1 once rim reaches 0.16 and drops to 0 at the outline. For
            // example, forest (1.6, 2.1) with zero noise gives 2.1 inland but 1.05 at rim 0.08.
            height[i] = Math.max(0.0, h * smooth(rim[i] / 0.16));
        }
    }

    /**
     * Skips cells within rim 0.06 of the edge. The wobbly distance d is mapped to f between 0 and
     * 1 over a 1.7-block band; cells with f of 1 become locked PLATEAU, and height only goes up.
     */
    private void plateau(double px, double pz, double radius, double tall) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || rim[i] <= 0.06) continue;
            int x = cx(i), z = cz(i);
            double d = Math.hypot(x - px, z - pz)
                    + 1.7 * fbm(seed + 31L, x / 6.0, z / 6.0, 2);
            double f = Mth.m_14008_((radius - d) / 1.7, 0.0, 1.0);
            if (f <= 0.0) continue;
            // Step the plateau's edge into two terraces.
            if (f < 1.0) f = f < 0.45 ? 0.4 : 0.78;
            // Partial f is rounded to 0.4 or 0.78 just before this. For example, with cliffHeight
            // 14, a band cell with f 0.6 is raised to about 0.78 × 14 ≈ 10.9, plus a noise term of
            // up to ±0.86.
            double h = tall * f + 1.1 * f * value(seed + 32L, x / 5.0, z / 5.0);
            if (h > height[i]) height[i] = h;
            if (f >= 1.0) {
                zone[i] = PLATEAU;
                locked[i] = true;
            }
        }
    }

    /**
     * Adds a smooth bump on top of the current height, skipping the plateau. It is tall at the
     * centre and half of tall at half the radius, because smooth(0.5) = 0.5, and it also fades
     * near the edge.
     */
    private void hill(double hx, double hz, double radius, double tall) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || zone[i] == PLATEAU) continue;
            double d = Math.hypot(cx(i) - hx, cz(i) - hz) / radius;
            if (d < 1) height[i] += tall * smooth(1 - d) * smooth(rim[i] / 0.2);
        }
    }

    /**
     * e is the elliptical distance, so e < 1 means inside the lake. With organic set, noise bends
     * the shoreline and roughens the bed.
     */
    private void lake(double lx, double lz, double rx, double rz, int level,
            int deepest, boolean organic) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            double dx = (cx(i) - lx) / rx, dz = (cz(i) - lz) / rz;
            double e = Math.sqrt(dx * dx + dz * dz)
                    + (organic ? 0.16 * fbm(seed + 41L, cx(i) / 4.0, cz(i) / 4.0, 2) : 0.0);
            // Bed depth is deepest × (1 − e²) + 0.35, with bed noise weakened near the shore by
            // min(1, 3(1 − e)). For example, with deepest 3: e 0 gives 3.35, which rounds to 3,
            // and e 0.8 gives 1.43, which rounds to 1.
            double bed = deepest * (1 - e * e) + 0.35
                    + (organic ? 0.9 * value(seed + 46L, cx(i) / 3.0, cz(i) / 3.0)
                    * Math.min(1, (1 - e) * 3) : 0.0);
            // Depth is kept between 1 and deepest + 1 so that even shoreline cells hold at least
            // one block of water.
            if (e < 1) setWater(i, level, Math.max(1, Math.min(deepest + 1, (int)Math.round(bed))));
        }
    }

    /**
     * Cells that already hold water are skipped, so a lake keeps its deeper bed. Cells within
     * width − 0.55 of the centreline get full depth and the fringe gets 1; for example, width 1.15
     * makes d < 0.6 deep 2.
     */
    private void stream(int level, double width, int deepest, double... points) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || water[i] != NONE) continue;
            double d = polyline(cx(i), cz(i), points);
            // polyline gives the distance to the nearest segment of the point list.
            if (d <= width) setWater(i, level,
                    d < width - 0.55 ? deepest : 1);
        }
    }

    /**
     * Plaza cells refuse water. On a cell already holding water at the same level, the deeper of
     * the two depths wins; a different level replaces the old depth outright.
     */
    private void setWater(int i, int level, int deep) {
        if (zone[i] == PLAZA) return;
        // For example, a stream of depth 2 crossing a lake cell of depth 3 at LOW keeps depth 3.
        depth[i] = water[i] == level ? Math.max(deep, depth[i]) : deep;
        water[i] = level;
        zone[i] = WATER;
        locked[i] = true;
    }

    /**
     * Puts a spring pool at cliffHeight on the plateau, cuts a one-deep channel to the rim, raises
     * dry rock around them, and records the fall so finish keeps both levels.
     */
    private void waterfall(int rimX, int rimZ, Direction direction,
            int springX, int springZ, double springRadius) {
        // The pool's level is the template's cliffHeight; waterfallColumns later fills from the
        // lower pool up to this level.
        int level = template.cliffHeight;
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            int x = cx(i), z = cz(i);
            double d = Math.hypot(x - springX, z - springZ);
            if (d <= springRadius) {
                water[i] = level;
                // Depth 2 inside springRadius − 1 and 1 at the fringe; for example, radius 2.3
                // makes cells closer than 1.3 deep.
                depth[i] = d < springRadius - 1 ? 2 : 1;
                zone[i] = WATER;
                locked[i] = true;
            }
        }
        // Carve a shallow channel from the spring to the rim.
        List<int[]> channel = line(springX, springZ, rimX, rimZ);
        // line gives orthogonally connected cells, so the channel has no diagonal gaps water could
        // not cross.
        for (int[] at : channel) {
            int i = index(at[0], at[1]);
            if (!land[i] || water[i] == level) continue;
            water[i] = level;
            depth[i] = 1;
            zone[i] = WATER;
            locked[i] = true;
        }

        // Without this, the pool and channel at cliffHeight could sit beside lower ground and be
        // drained by finish's settling pass.
        rock(rimX, rimZ, direction, channel, level);
        // The fall cell is one step past the rim along the direction, and finish's fallPair check
        // exempts this pair from draining.
        int fx = rimX + direction.m_122429_(), fz = rimZ + direction.m_122431_();
        falls.add(new int[]{rimX, rimZ, fx, fz, level});
    }

    /** Raises dry ground behind the rim and along the channel to the fall's
     * level so the water has rock to pour from. */
    private void rock(int rimX, int rimZ, Direction direction,
            List<int[]> channel, int level) {
        // back steps against the flow and across steps sideways, so the raised block is five cells
        // wide across the flow and four deep back from the rim, starting at the rim.
        int backX = -direction.m_122429_(), backZ = -direction.m_122431_();
        int acrossX = Math.abs(direction.m_122431_());
        int acrossZ = Math.abs(direction.m_122429_());
        // Every channel cell also raises its 3 by 3 surroundings; raise skips water cells, so the
        // channel itself stays wet.
        for (int a = -2; a <= 2; a++) {
            for (int b = 0; b <= 3; b++) {
                raise(rimX + a * acrossX + b * backX, rimZ + a * acrossZ + b * backZ, level);
            }
        }
        // The channel cells run from the spring to the rim, so this walls the whole channel.
        for (int[] at : channel) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                raise(at[0] + dx, at[1] + dz, level);
            }
        }
    }

    /**
     * Dry land only: height is lifted to at least level, then marked PLATEAU and locked so
     * finish's shore lowering leaves it alone.
     */
    private void raise(int x, int z, int level) {
        if (!isLand(x, z)) return;
        int i = index(x, z);
        if (water[i] != NONE) return;
        height[i] = Math.max(height[i], level);
        zone[i] = PLATEAU;
        locked[i] = true;
    }

    /**
     * Like waterfall, but the pool is one block deep throughout, the channel overwrites every land
     * cell on its line, the rock uses SOUTH, and the fall cell (rimX, fallZ) is passed in.
     */
    private void frozenFall(int rimX, int rimZ, int fallZ,
            int springX, int springZ, double springRadius) {
        int level = template.cliffHeight;
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            if (Math.hypot(cx(i) - springX, cz(i) - springZ) <= springRadius) {
                water[i] = level;
                depth[i] = 1;
                zone[i] = WATER;
                locked[i] = true;
            }
        }
        // The channel is cut before rock is raised, because raise skips cells that already have
        // water.
        List<int[]> channel = line(springX, springZ, rimX, rimZ);
        for (int[] at : channel) {
            int i = index(at[0], at[1]);
            if (!land[i]) continue;
            water[i] = level;
            depth[i] = 1;
            zone[i] = WATER;
            locked[i] = true;
        }
        rock(rimX, rimZ, Direction.SOUTH, channel, level);
        falls.add(new int[]{rimX, rimZ, rimX, fallZ, level});
    }

    /**
     * Marks path cells within width of the polyline, skipping plateau and water. Clearing locked
     * lets finish lower paths that run near water to shore height.
     */
    private void path(double width, double... points) {
        for (int i = 0; i < size * size; i++) {
            if (land[i] && zone[i] != PLATEAU
                    && polyline(cx(i), cz(i), points) <= width && water[i] == NONE) {
                zone[i] = PATH;
                // For example, a stream cell that is already water is skipped, so paths do not
                // fill streams and the bridge has water to span.
                locked[i] = false;
            }
        }
    }

    /**
     * Only plain LAND becomes meadow; the radius shifts by up to ±2 with noise.
     */
    private void meadow(double mx, double mz, double radius) {
        for (int i = 0; i < size * size; i++) {
            if (land[i] && zone[i] == LAND
                    && Math.hypot(cx(i) - mx, cz(i) - mz)
                    + 2.0 * value(seed + 43L, cx(i) / 5.0, cz(i) / 5.0) < radius) {
                zone[i] = MEADOW;
            }
        }
    }

    /**
     * Takes LAND and PLATEAU cells, so a grove can spread onto the raised plateau and keep its
     * lock.
     */
    private void grove(double gx, double gz, double radius) {
        for (int i = 0; i < size * size; i++) {
            if (land[i] && (zone[i] == LAND || zone[i] == PLATEAU)
                    && Math.hypot(cx(i) - gx, cz(i) - gz)
                    + 2.0 * value(seed + 44L, cx(i) / 5.0, cz(i) / 5.0) < radius) {
                zone[i] = GROVE;
            }
        }
    }

    /**
     * Dry, non-plateau cells within reachOut plus noise of water become beach, but only within 20
     * of (7,15), the lagoon's centre, so other water in the routine gets no beach.
     */
    private void beach(double reachOut) {
        // Also fills wet with water levels, which finish recomputes anyway.
        int[] dist = waterDistance(9);
        for (int i = 0; i < size * size; i++) {
            if (land[i] && water[i] == NONE && zone[i] != PLATEAU
                    && dist[i] <= reachOut + value(seed + 45L, cx(i) / 4.0, cz(i) / 4.0)) {
                int x = cx(i), z = cz(i);
                // The fixed centre ties this to the jungle lagoon's placement in jungle().
                if (Math.hypot(x - 7, z - 15) < 20) zone[i] = BEACH;
            }
        }
    }

    /**
     * Flattens the dry cells of a 9 by 9 square to height 1 and locks them so finish keeps the
     * floor level.
     */
    private void ruin(int rx, int rz) {
        for (int x = rx - 4; x <= rx + 4; x++) for (int z = rz - 4; z <= rz + 4; z++) {
            if (!isLand(x, z)) continue;
            int i = index(x, z);
            if (water[i] != NONE) continue;
            zone[i] = RUIN;
            locked[i] = true;
            height[i] = 1.0;
        }
    }

    /**
     * Flattens a disc of radius + 0.5 to height 0, clears its water and locks it. A ring out to
     * radius + 5 is capped to a gentle slope, skipping water and plateau.
     */
    private void plaza(int radius) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            double r = Math.hypot(cx(i), cz(i));
            if (r <= radius + 0.5) {
                zone[i] = PLAZA;
                locked[i] = true;
                height[i] = 0.0;
                water[i] = NONE;
            } else if (r < radius + 5 && zone[i] != WATER && zone[i] != PLATEAU) {
                // Cap is 0.55 × (r − radius − 0.5) + 0.4; for example, radius 5 at r 7 gives
                // 1.225, so ground climbs gently away from the plaza.
                height[i] = Math.min(height[i], (r - radius - 0.5) * 0.55 + 0.4);
            }
        }
    }

    // ------------------------------------------------------------------
    // Finishing
    // ------------------------------------------------------------------

    private void finish(int deepest) {
        // Drop water that lies within two cells of the island's edge.
        for (int i = 0; i < size * size; i++) {
            if (water[i] == NONE) continue;
            int x = cx(i), z = cz(i);
            // Any cell in the 5 by 5 window that is off the island or has rim below 0.015 drains
            // this water cell. Every water cell that remains therefore has four on-grid land
            // neighbours, which the settling pass relies on.
            for (int dx = -2; dx <= 2 && water[i] != NONE; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (!isLand(x + dx, z + dz) || rim[index(x + dx, z + dz)] < 0.015) {
                        water[i] = NONE;
                        zone[i] = LAND;
                        locked[i] = false;
                        break;
                    }
                }
            }
        }
        // dist holds orthogonal steps to the nearest water over land, up to 7 (8 means farther),
        // and wet takes the level of that water.
        int[] dist = waterDistance(7);
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || water[i] != NONE || locked[i]
                    || wet[i] == NONE || dist[i] > 6) continue;
            // Unlocked dry ground within 6 of water is capped to a shoreline slope: level at
            // distance 1, level + 1 at 2, then 0.9 more per step.
            int level = wet[i], d = dist[i];
            // For example, at LOW (-1): distance 1 gives -1, distance 2 gives 0, and distance 4
            // gives 1.8.
            double shore = d == 1 ? level : d == 2 ? level + 1 : level + 1 + (d - 2) * 0.9;
            height[i] = Math.min(height[i], shore);
        }
        // Beach cells sit at -1 right beside water and at 0 further in, so the sand meets the
        // lagoon flush.
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || water[i] != NONE || zone[i] != BEACH) continue;
            height[i] = Math.min(height[i], dist[i] <= 1 ? -1.0 : 0.0);
        }

        // Raise dry cells beside water to its level, and drain water that
        // sits above a lower neighbour unless the two form a waterfall.
        for (int pass = 0; pass < 6; pass++) {
            // Up to six passes. A dry neighbour lower than a water level is raised to it so water
            // cannot spill, and a water cell above a different-level water neighbour is drained to
            // land at its own level unless the pair is a registered fall. It stops early once a
            // pass changes nothing.
            boolean changed = false;
            for (int i = 0; i < size * size; i++) {
                if (water[i] == NONE) continue;
                int x = cx(i), z = cz(i);
                for (int[] s : SIDES) {
                    // No bounds check is needed here: the first loop leaves water only where all
                    // four neighbours are on the grid.
                    int n = index(x + s[0], z + s[1]);
                    if (water[n] == NONE) {
                        if (height[n] < water[i]) {
                            height[n] = water[i];
                            changed = true;
                        }
                    } else if (water[n] != water[i]
                            && !fallPair(x, z, x + s[0], z + s[1])
                            && !fallPair(x + s[0], z + s[1], x, z)
                            && water[i] > water[n]) {
                        // Draining can expose new level steps, which is why the loop repeats.
                        height[i] = water[i];
                        water[i] = NONE;
                        zone[i] = LAND;
                        changed = true;
                        break;
                    }
                }
            }
            if (!changed) break;
        }

        // A water column's top is its bed, water − max(1, depth); for example, LOW with depth 3
        // gives -4. A dry column rounds its height.
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            // The max with 1 keeps at least one block of water above the bed.
            top[i] = water[i] != NONE ? water[i] - Math.max(1, depth[i])
                    : (int)Math.round(height[i]);
        }
        // A dry cell is a cliff face when it is 3 or more above its lowest dry land neighbour;
        // water neighbours are ignored, so shores do not count.
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            int x = cx(i), z = cz(i), low = top[i];
            for (int[] s : SIDES) {
                if (isLand(x + s[0], z + s[1]) && water[index(x + s[0], z + s[1])] == NONE) {
                    low = Math.min(low, top[index(x + s[0], z + s[1])]);
                }
            }
            // face thins the soil to one block in block() and switches rock to the facing palette;
            // treeGround, boulders, logs and bushes avoid it.
            face[i] = water[i] == NONE && top[i] - low >= 3;
        }

        // 16 + radius / 4 spikes with whole-number division, for example 23 for radius 30; none on
        // the plain template.
        int spikes = plain ? 0 : 16 + template.radius / 4;
        for (int s = 0; s < spikes; s++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The square root spreads centres evenly over a disc of 0.62 × radius. Each spike is 2
            // to 4.8 wide and adds 5 to 16 blocks of depth.
            double distance = Math.sqrt(random.nextDouble()) * template.radius * 0.62;
            double sx = Math.cos(angle) * distance, sz = Math.sin(angle) * distance;
            double radius = 2.0 + random.nextDouble() * 2.8;
            double extra = 5.0 + random.nextDouble() * 11.0;
            for (int i = 0; i < size * size; i++) {
                if (land[i]) {
                    double d = Math.hypot(cx(i) - sx, cz(i) - sz) / radius;
                    // Depth profile extra × (1 − d)^1.6, keeping the largest where spikes overlap.
                    if (d < 1) spike[i] = Math.max(spike[i], extra * Math.pow(1 - d, 1.6));
                }
            }
        }

        lowest = 0;
        highest = 0;
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            int x = cx(i), z = cz(i);
            // Depth below 0 is 3 + deepest × rim^0.62 plus noise, spike and 0.45 × the positive
            // top. For example, a centre column with deepest 28, no noise or spike and top 2
            // reaches 31.9, so bottom is -32.
            double d = 3.0 + deepest * Math.pow(rim[i], 0.62)
                    + 2.4 * fbm(seed + 51L, x / 8.0, z / 8.0, 2)
                    + spike[i] + 0.45 * Math.max(0, top[i]);
            // The min with top − 3 keeps every column at least four blocks thick, even at the
            // edge.
            bottom[i] = Math.min(top[i] - 3, -(int)Math.round(d));
            lowest = Math.min(lowest, bottom[i]);
            highest = Math.max(highest, Math.max(top[i], water[i]));
            // From here on wet holds distance to water (8 meaning farther than 7), which shores,
            // treeGround, the surface loops, bushes and waterPlants read.
            wet[i] = dist[i];
        }
    }

    /**
     * True only when (x, z) is a recorded rim and (fx, fz) its fall cell, in that order; finish
     * checks both orders.
     */
    private boolean fallPair(int x, int z, int fx, int fz) {
        for (int[] f : falls) {
            if (f[0] == x && f[1] == z && f[2] == fx && f[3] == fz) return true;
        }
        return false;
    }

    /**
     * Flood fill from all water at once, so each land cell gets its steps to the nearest water
     * (max + 1 if none within max) and wet gets that water's level. Cells at distance max are not
     * expanded further.
     */
    private int[] waterDistance(int max) {
        int[] dist = new int[size * size];
        Arrays.fill(dist, max + 1);
        Arrays.fill(wet, NONE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < size * size; i++) {
            if (water[i] != NONE) {
                dist[i] = 0;
                wet[i] = water[i];
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll(), x = cx(i), z = cz(i);
            // Stops the fill at max; for example, max 7 leaves every cell farther away at 8.
            if (dist[i] >= max) continue;
            for (int[] s : SIDES) {
                if (!isLand(x + s[0], z + s[1])) continue;
                int n = index(x + s[0], z + s[1]);
                // A cell is updated only if this route is shorter, so the first water to reach it
                // decides its wet level.
                if (dist[n] > dist[i] + 1) {
                    dist[n] = dist[i] + 1;
                    wet[n] = wet[i];
                    queue.add(n);
                }
            }
        }
        return dist;
    }

    /**
     * Surfaces for water beds and for dry cells right beside water at or below y 0; plaza, path
     * and ruin keep theirs.
     */
    private void shores(Block shallowBed, Block shore, Block deepBed) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            int x = cx(i), z = cz(i);
            if (water[i] != NONE) {
                int r = roll(x, 5, z, 10);
                // roll from 0 to 9: beds at depth 3 or more use deepBed 60% of the time; other
                // beds use f_49994_ 30% and shallowBed otherwise.
                surface[i] = (depth[i] >= 3 && r < 6 ? deepBed
                        : r < 3 ? Blocks.f_49994_ : shallowBed).m_49966_();
                // On the jungle lagoon, beds two or more deep are replaced with f_49992_ 80% of
                // the time and f_50129_ otherwise.
                if (template == RealmIslandTemplates.Template.JUNGLE_LAGOON && depth[i] >= 2) {
                    surface[i] = (r < 8 ? Blocks.f_49992_
                            : Blocks.f_50129_).m_49966_();
                }
            } else if (zone[i] != PLAZA && zone[i] != PATH && zone[i] != RUIN
                    && wet[i] == 1 && top[i] <= 0) {
                // Snowy shores all become f_49994_; on other templates it is one in three, with
                // shore for the rest.
                surface[i] = template == RealmIslandTemplates.Template.SNOWY_PINES
                        ? Blocks.f_49994_.m_49966_()
                        : (roll(x, 6, z, 3) == 0 ? Blocks.f_49994_ : shore).m_49966_();
            }
        }
    }

    // ------------------------------------------------------------------
    // Structures and plants
    // ------------------------------------------------------------------

    private void plazaForest() {
        // Surface in rings: the centre cell, an outer ring beyond 4.4, and a rolled mix in
        // between.
        for (int i = 0; i < size * size; i++) {
            if (zone[i] != PLAZA) continue;
            int x = cx(i), z = cz(i), r = roll(x, 7, z, 100);
            double d = Math.hypot(x, z);
            surface[i] = (d < 0.5 ? Blocks.f_50225_ : d > 4.4 ? Blocks.f_50387_
                    : r < 22 ? Blocks.f_50223_ : r < 32 ? Blocks.f_50224_
                    : Blocks.f_50222_).m_49966_();
        }
        // Corner posts at (±3, ±3). plazaLast leaves the lowest three layers of these columns
        // uncleared, so the posts survive.
        for (int[] p : new int[][]{{3, 3}, {-3, 3}, {3, -3}, {-3, -3}})
            post(p[0], p[1], Blocks.f_50132_, Blocks.f_50681_);
    }

    /**
     * Rings by distance only, with no roll: centre, outer ring beyond 4.4, a band beyond 3.4, and
     * the inner fill.
     */
    private void plazaSnowy() {
        for (int i = 0; i < size * size; i++) {
            if (zone[i] != PLAZA) continue;
            int x = cx(i), z = cz(i);
            double d = Math.hypot(x, z);
            surface[i] = (d < 0.5 ? Blocks.f_50225_ : d > 4.4 ? Blocks.f_50222_
                    : d > 3.4 ? Blocks.f_50005_ : Blocks.f_50741_).m_49966_();
        }
        for (int[] p : new int[][]{{3, 3}, {-3, 3}, {3, -3}, {-3, -3}})
            post(p[0], p[1], Blocks.f_50479_, Blocks.f_50681_);
    }

    /**
     * Rings: centre, beyond 4.4, beyond 3.5, and the inner f_49994_ fill.
     */
    private void plazaSakura() {
        for (int i = 0; i < size * size; i++) {
            if (zone[i] != PLAZA) continue;
            int x = cx(i), z = cz(i);
            double d = Math.hypot(x, z);
            surface[i] = (d < 0.5 ? Blocks.f_50225_ : d > 4.4 ? Blocks.f_50223_
                    : d > 3.5 ? Blocks.f_50222_ : Blocks.f_49994_).m_49966_();
        }
        // Pave the walk from the centre toward the gate.
        for (int step = 1; step <= 4; step++) {
            // Overwrites the ring surface on (0,1) to (0,4) so the walk continues unbroken to the
            // gate at z = 7.
            surface[index(0, step)] = Blocks.f_50222_.m_49966_();
        }
        for (int[] p : new int[][]{{3, -3}, {-3, -3}}) stoneLantern(p[0], p[1]);
    }

    /**
     * The roll comes before the distance test here, so 60% of cells get the first two blocks
     * whatever their ring; only the rest see the outer ring.
     */
    private void plazaJungle() {
        for (int i = 0; i < size * size; i++) {
            if (zone[i] != PLAZA) continue;
            int x = cx(i), z = cz(i), r = roll(x, 7, z, 100);
            double d = Math.hypot(x, z);
            surface[i] = (d < 0.5 ? Blocks.f_50225_ : r < 45 ? Blocks.f_50223_
                    : r < 60 ? Blocks.f_50224_ : d > 4.4 ? Blocks.f_50079_
                    : Blocks.f_50222_).m_49966_();
        }
        for (int[] p : new int[][]{{3, 3}, {-3, 3}, {3, -3}, {-3, -3}})
            post(p[0], p[1], Blocks.f_50481_, Blocks.f_50681_);
        // Two free-standing pillars just outside the plaza, skipped if their cell is not dry land.
        for (int[] p : new int[][]{{7, 1}, {-7, -2}}) {
            if (!isLand(p[0], p[1]) || water[index(p[0], p[1])] != NONE) continue;
            int base = top[index(p[0], p[1])];
            // 1 to 3 blocks tall from roll(…, 3): the lowest is f_50223_ and any above are
            // f_50224_.
            for (int y = 1; y <= 1 + roll(p[0], 8, p[1], 3); y++) {
                set(p[0], base + y, p[1], (y == 1 ? Blocks.f_50223_
                        : Blocks.f_50224_).m_49966_());
            }
            blocked[index(p[0], p[1])] = true;
        }
    }

    /**
     * Stacks two fence blocks and a lantern on the column's top and blocks the cell for trees and
     * plants. It does not check land, so callers pass plaza cells.
     */
    private void post(int x, int z, Block fence, Block lantern) {
        int y = top[index(x, z)];
        set(x, y + 1, z, fence.m_49966_());
        set(x, y + 2, z, fence.m_49966_());
        set(x, y + 3, z, lantern.m_49966_());
        blocked[index(x, z)] = true;
    }

    /**
     * Three-block lantern on dry land; callers include positions that may be off the island or in
     * water, which the guard skips.
     */
    private void stoneLantern(int x, int z) {
        if (!isLand(x, z) || water[index(x, z)] != NONE) return;
        int y = top[index(x, z)];
        set(x, y + 1, z, Blocks.f_50609_.m_49966_());
        set(x, y + 2, z, Blocks.f_50681_.m_49966_());
        set(x, y + 3, z, Blocks.f_50411_.m_49966_());
        blocked[index(x, z)] = true;
    }

    /**
     * The shared height y is the highest top among the seven cells across the path (at least 0),
     * so the crossbeams stay level over uneven ground.
     */
    private void torii(int x0, int z0) {
        int y = 0;
        for (int dx = -3; dx <= 3; dx++) if (isLand(x0 + dx, z0)) y = Math.max(y, top[index(x0 + dx, z0)]);
        // Each pillar starts with a base block replacing its surface and rises to y + 5. If a
        // pillar cell is not land, the method returns.
        for (int side : new int[]{-2, 2}) {
            if (!isLand(x0 + side, z0)) return;
            set(x0 + side, top[index(x0 + side, z0)], z0, Blocks.f_50735_.m_49966_());
            for (int h = top[index(x0 + side, z0)] + 1; h <= y + 5; h++)
                set(x0 + side, h, z0, Blocks.f_50504_.m_49966_());
        }
        // Beam at y + 4 between the pillars, a single block above it at y + 5, then a seven-wide
        // bar at y + 6 and a nine-wide top at y + 7.
        for (int dx = -1; dx <= 1; dx++)
            set(x0 + dx, y + 4, z0, Blocks.f_50504_.m_49966_());
        set(x0, y + 5, z0, Blocks.f_50737_.m_49966_());
        for (int dx = -3; dx <= 3; dx++)
            set(x0 + dx, y + 6, z0, Blocks.f_50504_.m_49966_());
        for (int dx = -4; dx <= 4; dx++)
            set(x0 + dx, y + 7, z0, Blocks.f_50403_.m_49966_());
        // Blocks a 9 by 3 footprint around the gate so trees and plants stay off it.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -1; dz <= 1; dz++)
            if (in(x0 + dx, z0 + dz)) blocked[index(x0 + dx, z0 + dz)] = true;
    }

    /**
     * Lays top-half slabs at y 0, one above the LOW water surface at -1, on stream cells within
     * 1.6 of the path, and blocks them so water plants skip them.
     */
    private void bridge() {
        for (int i = 0; i < size * size; i++) {
            if (water[i] == NONE || water[i] != LOW) continue;
            int x = cx(i), z = cz(i);
            // Uses the same points as the path in sakura(); cells beyond 1.6 of it are not part of
            // the bridge.
            if (polyline(x, z, 0, 4, 0, 9, 0.5, 15, 3, 22, 4, 28) > 1.6) continue;
            set(x, 0, z, Blocks.f_50399_.m_49966_()
                    .m_61124_(SlabBlock.f_56353_, SlabType.TOP));
            blocked[i] = true;
            for (int dx : new int[]{-2, 2}) {
                // Posts go two cells out on either side, and only on water cells outside the deck,
                // as a slab with a block standing on it at y 1.
                if (!isWater(x + dx, z) || polyline(x + dx, z, 0, 4, 0, 9, 0.5, 15, 3, 22, 4, 28) <= 1.6) continue;
                set(x + dx, 0, z, Blocks.f_50399_.m_49966_()
                        .m_61124_(SlabBlock.f_56353_, SlabType.TOP));
                set(x + dx, 1, z, Blocks.f_50479_.m_49966_());
            }
        }
    }

    /**
     * Paves every ruin cell with a rolled mix and blocks it, then raises walls on the ring where
     * either offset from the centre is 3.
     */
    private void ruinBlocks(int rx, int rz) {
        for (int x = rx - 4; x <= rx + 4; x++) for (int z = rz - 4; z <= rz + 4; z++) {
            if (!isLand(x, z) || zone[index(x, z)] != RUIN) continue;
            int i = index(x, z), r = roll(x, 9, z, 100), y = top[i];
            surface[i] = (r < 40 ? Blocks.f_50223_ : r < 55 ? Blocks.f_50224_
                    : r < 70 ? Blocks.f_152544_ : Blocks.f_50222_).m_49966_();
            blocked[i] = true;
            // wall is the square ring at offset 3; corner is its four corners.
            boolean wall = Math.abs(x - rx) == 3 || Math.abs(z - rz) == 3;
            boolean corner = Math.abs(x - rx) == 3 && Math.abs(z - rz) == 3;
            // Corner pillars are 3 or 4 tall from r's lowest bit, and the topmost block is
            // f_50225_.
            if (corner) {
                for (int h = 1; h <= 3 + (r & 1); h++)
                    set(x, y + h, z, (h == 3 + (r & 1) ? Blocks.f_50225_
                            : Blocks.f_50223_).m_49966_());
            } else if (wall && (z != rz + 3 || Math.abs(x - rx) > 1)) {
                // Wall height 0, 1 or 2 (30/40/30%). The cells at z = rz + 3 with |x − rx| ≤ 1 are
                // left open as a gap on that side.
                int tall = r < 30 ? 0 : r < 70 ? 1 : 2;
                for (int h = 1; h <= tall; h++)
                    set(x, y + h, z, (roll(x, h, z, 3) == 0 ? Blocks.f_50224_
                            : Blocks.f_50223_).m_49966_());
                // Uses the same r, so a cap appears on walls of height 1 or 2 whenever r is a
                // multiple of 3.
                if (tall > 0 && r % 3 == 0) set(x, y + tall + 1, z, Blocks.f_50645_.m_49966_());
            }
        }
        set(rx, top[index(rx, rz)] + 1, rz, Blocks.f_50607_.m_49966_());
        set(rx, top[index(rx, rz)] + 2, rz, Blocks.f_50681_.m_49966_());
    }

    /**
     * Blocks the plaza, path cells within 8 of the centre, and a 9 by 9 square around each fall
     * cell.
     */
    private void structuresBlocked() {
        for (int i = 0; i < size * size; i++) {
            if (zone[i] == PLAZA || (zone[i] == PATH && Math.hypot(cx(i), cz(i)) < 8)) blocked[i] = true;
        }
        // Keeps trees, plants and boulders out of the falling water and the pool below it.
        for (int[] f : falls) for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            if (in(f[2] + dx, f[3] + dz)) blocked[index(f[2] + dx, f[3] + dz)] = true;
        }
    }

    /**
     * Fills from just above the pool's surface at the fall cell up to the source level with
     * Blocks.f_49990_, its f_54688_ property set to 8. A fall cell that is not water is skipped.
     */
    private void waterfallColumns() {
        for (int[] f : falls) {
            int fx = f[2], fz = f[3], level = f[4];
            if (!isWater(fx, fz)) continue;
            // For example, a pool at LOW with cliffHeight 14 fills y 0 to 14.
            for (int y = water[index(fx, fz)] + 1; y <= level; y++)
                set(fx, y, fz, Blocks.f_49990_.m_49966_().m_61124_(LiquidBlock.f_54688_, 8));
        }
    }

    /**
     * Like waterfallColumns but starts at the water level itself, replacing the pool's top, with
     * f_50568_ one time in three and f_50354_ otherwise.
     */
    private void iceFall() {
        for (int[] f : falls) {
            int fx = f[2], fz = f[3], level = f[4];
            if (!isWater(fx, fz)) continue;
            // The loop is inclusive at both ends, so the column joins the upper and lower water
            // levels.
            for (int y = water[index(fx, fz)]; y <= level; y++)
                set(fx, y, fz, (roll(fx, y, fz, 3) == 0 ? Blocks.f_50568_ : Blocks.f_50354_).m_49966_());
        }
    }

    /**
     * Keys that need a two-by-two base of suitable level ground; trees checks the three extra
     * cells toward +x and +z.
     */
    private static boolean mega(ResourceKey<ConfiguredFeature<?, ?>> f) {
        return f == TreeFeatures.f_195132_ || f == TreeFeatures.f_195133_
                || f == TreeFeatures.f_195134_ || f == TreeFeatures.f_195124_;
    }

    /**
     * Crown radius per key, used for spacing and for widening the central clearing of two-by-two
     * trees; any key not listed gets 3.2.
     */
    private static double crown(ResourceKey<ConfiguredFeature<?, ?>> f) {
        if (f == TreeFeatures.f_195132_) return 6.5;
        if (f == TreeFeatures.f_195133_ || f == TreeFeatures.f_195134_) return 4.5;
        if (f == TreeFeatures.f_271469_ || f == TreeFeatures.f_271485_) return 5.2;
        if (f == TreeFeatures.f_195130_ || f == TreeFeatures.f_195112_ || f == TreeFeatures.f_195124_) return 4.2;
        if (f == TreeFeatures.f_195138_) return 2.0;
        if (f == TreeFeatures.f_195128_) return 2.4;
        if (f == TreeFeatures.f_195127_) return 2.8;
        return 3.2;
    }

    /**
     * Picks a tree key for a cell from a roll of 0 to 99; returning null skips that attempt.
     */
    @FunctionalInterface
    private interface Species {
        ResourceKey<ConfiguredFeature<?, ?>> pick(int x, int z, int r);
    }

    /**
     * Tries up to target × 60 random cells until target trees are placed. Each draw comes from the
     * shared Random, so adding or removing any earlier random call reshuffles every later
     * placement.
     */
    private void trees(int target, Species species, double clearing) {
        int placed = 0;
        // For example, target 78 allows 4680 attempts; failed picks and rejected cells still use
        // one up.
        for (int attempt = 0; attempt < target * 60 && placed < target; attempt++) {
            int x = random.nextInt(size) - reach, z = random.nextInt(size) - reach;
            if (!isLand(x, z)) continue;
            int i = index(x, z), roll = random.nextInt(100);
            ResourceKey<ConfiguredFeature<?, ?>> feature = species.pick(x, z, roll);
            if (feature == null) continue;
            boolean big = mega(feature);
            double crown = crown(feature);
            // Rejected if inside the clearing (widened by the crown for two-by-two keys), if the
            // ground fails, or if a two-by-two base has an unsuitable cell or a different top.
            if (Math.hypot(x, z) < clearing + (big ? crown : 0) || !treeGround(x, z)
                    || big && (!treeGround(x + 1, z) || !treeGround(x, z + 1)
                    || !treeGround(x + 1, z + 1) || topAt(x + 1, z) != top[i]
                    || topAt(x, z + 1) != top[i] || topAt(x + 1, z + 1) != top[i])) continue;
            boolean free = true;
            for (int[] t : trees) {
                // Spacing: centres must be at least 0.72 × the sum of both crowns apart; for
                // example, two 3.2 crowns need 4.608.
                if (Math.hypot(t[0] - x, t[1] - z) < (crown + t[2] / 10.0) * 0.72) {
                    free = false;
                    break;
                }
            }
            if (!free) continue;
            trees.add(new int[]{x, z, (int)Math.round(crown * 10)});
            // The feature is planted one above top. seed × 31 + attempt gives each tree its own
            // repeatable seed.
            placements.add(new Placement(x, top[i] + 1, z, Placement.FEATURE,
                    null, feature, seed * 31L + attempt));
            placed++;
        }
    }

    /**
     * Dry, unblocked, not a face, more than two cells from water, rim of at least 0.08, not path,
     * plaza or ruin, one of six surfaces, and no orthogonal land neighbour more than one block
     * higher or lower.
     */
    private boolean treeGround(int x, int z) {
        if (!isLand(x, z)) return false;
        int i = index(x, z);
        // wet is a distance here, so wet ≤ 2 keeps trunks off the first two rings of shore.
        if (water[i] != NONE || blocked[i] || face[i] || wet[i] <= 2
                || rim[i] < 0.08 || zone[i] == PATH || zone[i] == PLAZA
                || zone[i] == RUIN) return false;
        BlockState s = surface[i];
        if (!(s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50599_)
                || s.m_60713_(Blocks.f_50546_) || s.m_60713_(Blocks.f_152544_)
                || s.m_60713_(Blocks.f_50493_) || s.m_60713_(Blocks.f_49992_))) return false;
        // Off-island neighbours are ignored, so only slopes within the island can reject a cell.
        for (int[] d : SIDES) {
            if (isLand(x + d[0], z + d[1]) && Math.abs(topAt(x + d[0], z + d[1]) - top[i]) > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only trees already in the list, so results depend on trees() having run first.
     */
    private boolean near(int x, int z, double distance) {
        for (int[] t : trees) if (Math.hypot(t[0] - x, t[1] - z) <= distance) return true;
        return false;
    }

    /**
     * Dry, unblocked, outside plaza, path and ruin, and one of six natural surfaces. Structures
     * placed earlier have already set blocked, so plants avoid them.
     */
    private boolean plantable(int i) {
        if (!land[i] || water[i] != NONE || blocked[i] || zone[i] == PLAZA
                || zone[i] == PATH || zone[i] == RUIN) return false;
        BlockState s = surface[i];
        return s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50599_) || s.m_60713_(Blocks.f_152544_)
                || s.m_60713_(Blocks.f_50546_) || s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_50493_);
    }

    /**
     * Up to 400 tries. Each boulder has radius 1 or 2 and a height of 1 to radius + 1, sits at
     * least 8 from the centre, and counts once it is placed.
     */
    private void boulders(int count, Block... palette) {
        int n = 0;
        for (int attempt = 0; n < count && attempt < 400; attempt++) {
            int x = random.nextInt(size) - reach, z = random.nextInt(size) - reach;
            if (!isLand(x, z) || !plantable(index(x, z)) || face[index(x, z)]
                    || Math.hypot(x, z) < 8) continue;
            // Both draws come from the shared Random, so the result depends on every random call
            // before this one.
            int radius = 1 + random.nextInt(2), tall = 1 + random.nextInt(radius + 1);
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (!isLand(x + dx, z + dz) || water[index(x + dx, z + dz)] != NONE) continue;
                double d = Math.hypot(dx, dz);
                if (d > radius + 0.3) continue;
                int base = topAt(x + dx, z + dz);
                // Height shrinks with distance and the middle cell gets one more. For example,
                // radius 2 and tall 3 give 5 blocks in the middle (h 4) and 2 at distance 2
                // (round(1.125) = 1).
                int h = (int)Math.round(tall * (1 - d / (radius + 1.2))) + (d < 0.5 ? 1 : 0);
                for (int y = 0; y <= h; y++) set(x + dx, base + y, z + dz,
                        palette[random.nextInt(palette.length)].m_49966_());
                // The top of each boulder cell gets a snow layer of 1 or 2 on snowy, and elsewhere
                // f_152543_ one time in three.
                if (template == RealmIslandTemplates.Template.SNOWY_PINES)
                    add(x + dx, base + h + 1, z + dz, Blocks.f_50125_.m_49966_()
                            .m_61124_(SnowLayerBlock.f_56581_, 1 + random.nextInt(2)));
                else if (random.nextInt(3) == 0)
                    add(x + dx, base + h + 1, z + dz, Blocks.f_152543_.m_49966_());
                blocked[index(x + dx, z + dz)] = true;
            }
            n++;
        }
    }

    /**
     * Up to 400 tries for a straight log 3 to 5 long along x or z. Every cell must be plantable,
     * not a face, level with the start and more than 7 from the centre.
     */
    private void fallenLogs(int count, Block log, Block other) {
        int n = 0;
        for (int attempt = 0; n < count && attempt < 400; attempt++) {
            int x = random.nextInt(size) - reach, z = random.nextInt(size) - reach;
            int length = 3 + random.nextInt(3);
            boolean alongX = random.nextBoolean();
            boolean ok = true;
            for (int k = 0; k < length && ok; k++) {
                int px = x + (alongX ? k : 0), pz = z + (alongX ? 0 : k);
                // The loop stops at the first failing cell, so ok is false if any cell fails.
                ok = isLand(px, pz) && plantable(index(px, pz)) && !face[index(px, pz)]
                        && topAt(px, pz) == topAt(x, z) && Math.hypot(px, pz) > 7;
            }
            if (!ok) continue;
            // One state for the whole log: other one time in three, with f_61365_ set to the log's
            // axis.
            BlockState state = (random.nextInt(3) == 0 ? other : log).m_49966_()
                    .m_61124_(BlockStateProperties.f_61365_,
                            alongX ? Direction.Axis.X : Direction.Axis.Z);
            for (int k = 0; k < length; k++) {
                int px = x + (alongX ? k : 0), pz = z + (alongX ? 0 : k);
                int y = topAt(x, z) + 1;
                add(px, y, pz, state);
                if (template == RealmIslandTemplates.Template.SNOWY_PINES)
                    add(px, y + 1, pz, Blocks.f_50125_.m_49966_());
                else if (random.nextInt(3) == 0)
                    add(px, y + 1, pz, Blocks.f_152543_.m_49966_());
                blocked[index(px, pz)] = true;
            }
            n++;
        }
    }

    /**
     * Up to 500 tries: a log block with leaves in the 3 by 3 around it and a plus-shaped layer
     * above. The centre must be more than one cell from water.
     */
    private void bushes(int count, Block leaves, Block second, Block log) {
        int n = 0;
        for (int attempt = 0; n < count && attempt < 500; attempt++) {
            int x = random.nextInt(size) - reach, z = random.nextInt(size) - reach;
            if (!isLand(x, z) || !plantable(index(x, z)) || face[index(x, z)]
                    || Math.hypot(x, z) < 8 || wet[index(x, z)] <= 1) continue;
            int y = topAt(x, z) + 1;
            add(x, y, z, log.m_49966_());
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    // Skips the corners of the upper layer, the log's own cell, off-island cells,
                    // and any cell whose ground is higher than the block under that leaf, so
                    // leaves never sit inside terrain.
                    if (dy == 1 && Math.abs(dx) + Math.abs(dz) > 1
                            || dx == 0 && dz == 0 && dy == 0
                            || !isLand(x + dx, z + dz)
                            || topAt(x + dx, z + dz) > y - 1 + dy) continue;
                    add(x + dx, y + dy, z + dz, (random.nextInt(3) == 0 ? second : leaves)
                            .m_49966_().m_61124_(LeavesBlock.f_54419_, true));
                }
            }
            blocked[index(x, z)] = true;
            n++;
        }
    }

    /**
     * Each segment gets f_61405_ 1. The top two get LARGE, the third from the top SMALL, and the
     * rest NONE.
     */
    private void bamboo(int x, int y, int z, int tall) {
        for (int k = 0; k < tall; k++) {
            add(x, y + k, z, Blocks.f_50571_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61405_, 1)
                    .m_61124_(BlockStateProperties.f_61400_,
                            k >= tall - 2 ? BambooLeaves.LARGE
                            : k == tall - 3 ? BambooLeaves.SMALL : BambooLeaves.NONE));
        }
    }

    /**
     * A plain stack of tall blocks above a cell; callers pick 2 or 3.
     */
    private void cane(int x, int y, int z, int tall) {
        for (int k = 0; k < tall; k++) add(x, y + k, z, Blocks.f_50130_.m_49966_());
    }

    /**
     * True if an orthogonal neighbour holds water at exactly this level.
     */
    private boolean touchesWater(int x, int z, int level) {
        for (int[] s : SIDES) if (isWater(x + s[0], z + s[1])
                && water[index(x + s[0], z + s[1])] == level) return true;
        return false;
    }

    /**
     * Two passes. The first decorates LOW water cells by depth. The second adds cane on shore
     * cells at y -1 beside LOW water.
     */
    private void waterPlants(boolean lilies, boolean lagoon) {
        for (int i = 0; i < size * size; i++) {
            if (water[i] != LOW) continue;
            int x = cx(i), z = cz(i), r = roll(x, 11, z, 1000);
            if (blocked[i]) continue;
            // Lilies sit at y 0, just above the LOW surface, on water at most two deep, 7% of the
            // time.
            if (lilies && depth[i] <= 2 && r < 70)
                add(x, 0, z, Blocks.f_50196_.m_49966_());
            // Everything below needs at least two blocks of water.
            if (depth[i] < 2) continue;
            // On the lagoon only, r above 930 gives a bed block with f_61425_ from 1 to 4 and
            // f_61362_ true. Otherwise 24% f_50037_, and 6% a two-block f_50038_ where depth is 3
            // or more.
            if (lagoon && r > 930) set(x, top[i] + 1, z, Blocks.f_50567_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61425_, 1 + r % 4)
                    .m_61124_(BlockStateProperties.f_61362_, true));
            else if (r > 560 && r < 800) set(x, top[i] + 1, z, Blocks.f_50037_.m_49966_());
            else if (r >= 800 && r < 860 && depth[i] >= 3) {
                set(x, top[i] + 1, z, Blocks.f_50038_.m_49966_().m_61124_(
                        BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
                set(x, top[i] + 2, z, Blocks.f_50038_.m_49966_().m_61124_(
                        BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
            }
        }
        // Cane goes on shore cells at top -1 that are one step from water, not beach and not
        // blocked, with one of three surfaces, 22% of the time and 2 or 3 tall.
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || water[i] != NONE || wet[i] != 1 || top[i] != -1
                    || blocked[i] || zone[i] == BEACH) continue;
            int x = cx(i), z = cz(i), r = roll(x, 12, z, 100);
            if ((surface[i].m_60713_(Blocks.f_49992_) || surface[i].m_60713_(Blocks.f_50440_)
                    || surface[i].m_60713_(Blocks.f_50493_)) && r < 22 && touchesWater(x, z, LOW)) {
                cane(x, top[i] + 1, z, 2 + r % 2);
            }
        }
    }

    /**
     * Snow layers above every dry non-plaza column: noise above 0.55 gives 3, above 0.20 gives 2,
     * otherwise 1.
     */
    private void snowCover() {
        for (int i = 0; i < size * size; i++) {
            if (!land[i] || water[i] != NONE || zone[i] == PLAZA) continue;
            int x = cx(i), z = cz(i);
            double drift = value(seed + 93L, x / 4.0, z / 4.0);
            int layers = drift > 0.55 ? 3 : drift > 0.20 ? 2 : 1;
            add(x, top[i] + 1, z, Blocks.f_50125_.m_49966_()
                    .m_61124_(SnowLayerBlock.f_56581_, layers));
        }
        for (int i = 0; i < size * size; i++) {
            // One CANOPY_SNOW entry per land column at its top, holding the snow layer state with
            // no feature.
            if (land[i]) placements.add(new Placement(cx(i), top[i], cz(i),
                    Placement.CANOPY_SNOW, Blocks.f_50125_.m_49966_(), null, 0L));
        }
    }

    /**
     * Decorates the bottom and the outer edge of each land column. vines turns on edge vines and
     * blossoms adds the sakura hanging block.
     */
    private void underside(boolean vines, boolean blossoms) {
        for (int i = 0; i < size * size; i++) {
            if (!land[i]) continue;
            int x = cx(i), z = cz(i), y = bottom[i], r = roll(x, 13, z, 1000);
            // lowest is true only when no land neighbour reaches as deep or deeper, so spike
            // points hang from local low points.
            boolean lowest = true;
            for (int[] s : SIDES) {
                if (isLand(x + s[0], z + s[1]) && bottom[index(x + s[0], z + s[1])] <= y) {
                    lowest = false;
                    break;
                }
            }
            // For spikes deeper than 4, a point block goes at the bottom with a 1 to 4 block
            // column of pointed blocks facing down below it.
            if (spike[i] > 4 && lowest) {
                int length = 1 + roll(x, 14, z, 4);
                set(x, y, z, Blocks.f_152537_.m_49966_());
                for (int k = 1; k <= length; k++) {
                    int fromTip = length - k;
                    // Counting from the tip: TIP at the end, FRUSTUM next, BASE beside the stone,
                    // MIDDLE between. For example, length 4 gives BASE, MIDDLE, FRUSTUM, TIP, and
                    // length 1 gives just TIP.
                    DripstoneThickness thickness = fromTip == 0 ? DripstoneThickness.TIP
                            : fromTip == 1 ? DripstoneThickness.FRUSTUM
                            : k == 1 ? DripstoneThickness.BASE : DripstoneThickness.MIDDLE;
                    set(x, y - k, z, Blocks.f_152588_.m_49966_()
                            .m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN)
                            .m_61124_(PointedDripstoneBlock.f_154010_, thickness));
                }
            } else if (rim[i] < 0.22 && r < 260 && !surface[i].m_60713_(Blocks.f_49992_)) {
                set(x, y - 1, z, Blocks.f_152548_.m_49966_());
            } else if (r < 380 && rim[i] < 0.50 && roll(x, 23, z, 3) == 0) {
                // Under columns with rim below 0.5, about one in three of the low rolls: the
                // bottom block becomes f_152544_ with 2 to 5 vine blocks below it. 40% carry
                // f_152949_, and the end block gets f_61411_ 25.
                int length = 2 + roll(x, 15, z, 4);
                set(x, y, z, Blocks.f_152544_.m_49966_());
                for (int k = 1; k <= length; k++) {
                    boolean berries = roll(x, 16 + k, z, 5) < 2;
                    set(x, y - k, z, k == length
                            ? Blocks.f_152538_.m_49966_().m_61124_(CaveVines.f_152949_, berries)
                            .m_61124_(BlockStateProperties.f_61411_, 25)
                            : Blocks.f_152539_.m_49966_().m_61124_(CaveVines.f_152949_, berries));
                }
            } else if (r < 380 && roll(x, 24, z, 2) == 0) {
                set(x, y - 1, z, Blocks.f_152475_.m_49966_()
                        .m_61124_(MultifaceBlock.m_153933_(Direction.UP), true));
            } else if (blossoms && r < 392) {
                set(x, y - 1, z, Blocks.f_152540_.m_49966_());
            }
            // For each missing neighbour, decorates the cliff on the outside face of this column.
            for (int[] s : SIDES) {
                if (isLand(x + s[0], z + s[1])) continue;
                int roll = roll(x + s[0], 17, z + s[1], 100);
                // attached faces back toward the island, so the block hangs on this column's side.
                Direction attached = Direction.m_122378_(-s[0], 0, -s[1]);
                if (vines && roll < 16 && water[i] == NONE) {
                    // Vines 2 to 8 long hang from top − 1 and stop before bottom, on 16% of edges
                    // of dry columns. Otherwise 10% get one f_152475_ two to six below top.
                    int length = 2 + roll % 7;
                    for (int k = 1; k <= length && top[i] - k > bottom[i]; k++)
                        set(x + s[0], top[i] - k, z + s[1], Blocks.f_50191_.m_49966_()
                                .m_61124_(VineBlock.m_57883_(attached), true));
                } else if (roll >= 90 && top[i] - 2 - roll % 5 > bottom[i]) {
                    set(x + s[0], top[i] - 2 - roll % 5, z + s[1], Blocks.f_152475_.m_49966_()
                            .m_61124_(MultifaceBlock.m_153933_(attached), true));
                }
            }
        }
    }

    /**
     * For each plaza cell, appends AIR placements at y 1 to 5 after everything else, then adds the
     * exit block at (0,1,0).
     */
    private void plazaLast() {
        for (int i = 0; i < size * size; i++) {
            if (zone[i] != PLAZA) continue;
            int x = cx(i), z = cz(i);
            for (int y = 1; y <= 5; y++) {
                // Leaves the lowest three layers at (±3, ±3), where the posts and lanterns stand.
                if (Math.abs(x) == 3 && Math.abs(z) == 3 && y <= 3) continue;
                // Skips the centre's first layer, which the exit block fills next.
                if (x == 0 && z == 0 && y == 1) continue;
                placements.add(new Placement(x, y, z, Placement.SET, AIR, null, 0L));
            }
        }
        set(0, 1, 0, TojiContent.PRISON_REALM_EXIT.get().m_49966_());
    }

    /**
     * Emits a SET placement.
     */
    private void set(int x, int y, int z, BlockState state) {
        placements.add(new Placement(x, y, z, Placement.SET, state, null, 0L));
    }

    /**
     * Emits an IF_AIR placement.
     */
    private void add(int x, int y, int z, BlockState state) {
        placements.add(new Placement(x, y, z, Placement.IF_AIR, state, null, 0L));
    }

    /**
     * Emits a DOUBLE placement holding the plant's default state.
     */
    private void tall(int x, int y, int z, Block plant) {
        placements.add(new Placement(x, y, z, Placement.DOUBLE, plant.m_49966_(),
                null, 0L));
    }

    private BlockState grass() { return Blocks.f_50440_.m_49966_(); }

    /**
     * Path surface from roll 0 to 9: 40% f_49994_, 30% f_50222_, 20% f_50223_, 10% f_50334_.
     */
    private BlockState pathStone(int x, int z) {
        int r = roll(x, 18, z, 10);
        return (r < 4 ? Blocks.f_49994_ : r < 7 ? Blocks.f_50222_
                : r < 9 ? Blocks.f_50223_ : Blocks.f_50334_).m_49966_();
    }

    /**
     * Flowers come in noise patches: three cells in four take the patch's kind, and the fourth
     * picks a random kind.
     */
    private BlockState flower(int x, int z) {
        Block[] kinds = {Blocks.f_50112_, Blocks.f_50111_, Blocks.f_50115_,
                Blocks.f_50120_, Blocks.f_50121_, Blocks.f_50071_,
                Blocks.f_50116_, Blocks.f_50118_,
                Blocks.f_50117_, Blocks.f_50114_};
        // The noise is scaled by 40 and wrapped into the ten kinds, so a small change in noise
        // moves to the next kind and patches stay small.
        int patch = Math.floorMod((int)Math.floor(
                value(seed + 95L, x / 4.0, z / 4.0) * 40), kinds.length);
        // For example, roll(…, 4) == 0 picks any kind by roll; otherwise the patch's kind is used.
        return kinds[roll(x, 19, z, 4) == 0 ? roll(x, 20, z, kinds.length) : patch]
                .m_49966_();
    }

    private BlockState sakuraFlower(int x, int z) {
        Block[] kinds = {Blocks.f_50119_, Blocks.f_50114_, Blocks.f_50071_, Blocks.f_50120_, Blocks.f_50118_};
        return kinds[roll(x, 21, z, kinds.length)].m_49966_();
    }

    private BlockState jungleFlower(int x, int z) {
        Block[] kinds = {Blocks.f_50113_, Blocks.f_50117_, Blocks.f_50112_, Blocks.f_50114_};
        return kinds[roll(x, 22, z, kinds.length)].m_49966_();
    }

    // ------------------------------------------------------------------
    // Noise
    // ------------------------------------------------------------------

    private static List<int[]> line(int x0, int z0, int x1, int z1) {
        // Steps one cell at a time toward the end, along the axis with the larger gap (x on ties),
        // so the cells are orthogonally connected and include both ends. For example, (0,0) to
        // (2,1) gives (0,0), (1,0), (2,0), (2,1).
        ArrayList<int[]> cells = new ArrayList<>();
        int x = x0, z = z0;
        cells.add(new int[]{x, z});
        while (x != x1 || z != z1) {
            // Ties go to x, which keeps the steps orthogonal and stops once both gaps reach 0.
            if (Math.abs(x1 - x) >= Math.abs(z1 - z)) x += Integer.signum(x1 - x);
            else z += Integer.signum(z1 - z);
            cells.add(new int[]{x, z});
        }
        return cells;
    }

    /**
     * Distance from (x, z) to the nearest segment between consecutive point pairs. With fewer than
     * two points it returns Double.MAX_VALUE, which places no path or stream.
     */
    private static double polyline(double x, double z, double... p) {
        double best = Double.MAX_VALUE;
        // k steps two numbers per point, so each segment uses p[k..k+3].
        for (int k = 0; k + 3 < p.length; k += 2) {
            double ax = p[k], az = p[k + 1], bx = p[k + 2], bz = p[k + 3];
            double dx = bx - ax, dz = bz - az;
            // t is the projection onto the segment; the bounds 0 and 1 hold it to the segment's
            // ends.
            double t = Mth.m_14008_(((x - ax) * dx + (z - az) * dz)
                    / (dx * dx + dz * dz), 0.0, 1.0);
            best = Math.min(best, Math.hypot(x - ax - t * dx, z - az - t * dz));
        }
        return best;
    }
    /**
     * t²(3 − 2t) after bounding t to 0 and 1: flat at both ends, with 0.5 giving 0.5 and 0.25
     * giving 0.156.
     */
    private static double smooth(double t) {
        t = Mth.m_14008_(t, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /**
     * Repeatable roll from 0 to bound − 1 per column and layer. y is mixed in with a large odd
     * multiplier so each layer gives separate results, and floorMod keeps negative hashes in
     * range.
     */
    private int roll(int x, int y, int z, int bound) {
        return Math.floorMod(hash(seed + y * 7146057691288625177L, x, z), bound);
    }
    /**
     * Mixes the seed and both coordinates by multiplying and xor-shifting, so nearby cells get
     * unrelated values for the same seed.
     */
    private static int hash(long s, int x, int z) {
        long h = s ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h = (h ^ h >>> 31) * -4658895280553007687L;
        h = (h ^ h >>> 29) * -7723592293110705685L;
        return (int)(h ^ h >>> 32);
    }
    /**
     * Uses the hash's top 24 bits (0 to 16777215) divided by 8388608, minus 1, giving a value from
     * -1 up to just under 1 at each lattice point.
     */
    private static double lattice(long s, int x, int z) {
        return (hash(s, x, z) >>> 8) / 8388608.0 - 1.0;
    }
    /**
     * 2D value noise: blends the four lattice values around the point with smoothed weights, so
     * the result changes smoothly between points and equals the lattice value at each one.
     */
    static double value(long s, double x, double z) {
        int x0 = Mth.m_14107_(x), z0 = Mth.m_14107_(z);
        double fx = smooth(x - x0), fz = smooth(z - z0);
        return Mth.m_14139_(fz,
                Mth.m_14139_(fx, lattice(s, x0, z0), lattice(s, x0 + 1, z0)),
                Mth.m_14139_(fx, lattice(s, x0, z0 + 1), lattice(s, x0 + 1, z0 + 1)));
    }
    /**
     * 3D noise from two 2D layers at the floor of y and the one above, each seeded with the layer
     * times 101, blended by the smoothed fraction of y.
     */
    private static double value3(long s, double x, double y, double z) {
        int y0 = Mth.m_14107_(y);
        return Mth.m_14139_(smooth(y - y0), value(s + y0 * 101L, x, z),
                value(s + (y0 + 1) * 101L, x, z));
    }
    /**
     * Adds octaves at half the weight and 2.03 times the frequency each step, with a seed shifted
     * per octave so layers differ.
     */
    static double fbm(long s, double x, double z, int octaves) {
        double sum = 0, amplitude = 1, norm = 0;
        for (int o = 0; o < octaves; o++) {
            sum += amplitude * value(s + o * 1013L, x, z);
            norm += amplitude;
            amplitude *= 0.5;
            x *= 2.03;
            z *= 2.03;
        }
        // Divides by the total weight so the result keeps one octave's range; for example, with 2
        // octaves it divides by 1.5.
        return sum / norm;
    }
}
