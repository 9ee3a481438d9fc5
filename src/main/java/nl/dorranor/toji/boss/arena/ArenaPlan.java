package nl.dorranor.toji.boss.arena;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.boss.SukunaTuning;

/**
 * Everything the encounter needs to know about where it is standing, as plain data.
 * The {@link CityLayout} is persisted with the plan, so the city stays the same across a reload.
 */
public final class ArenaPlan {

    /** Block centre of the city, on its floor plane. */
    public final int cx;
    public final int floorY;
    public final int cz;

    /** Radius of the arena disc, in blocks. */
    public final int radius;

    public final long seed;

    public final CityLayout layout;

    // One entry per column of the square, indexed by centre-relative x / z.
    final CityGrid grid;

    // Depth of each column's foundation below the floor plane; negative means the default of three.
    final byte[] foundation;

    // Height of each border column's wall above the floor plane: -1 while unset, 0 for an open column.
    final int[] edgeTop;

    // Whether the altar has been placed at the centre.
    boolean altar;

    private boolean dirty;

    /** Empty ground kept clear between the altar and the standing spot. */
    static final int ALTAR_GAP = 3;

    private ArenaPlan(int cx, int floorY, int cz, int radius, long seed, CityLayout layout) {
        this.cx = cx;
        this.floorY = floorY;
        this.cz = cz;
        this.radius = radius;
        this.seed = seed;
        this.layout = layout;
        this.grid = new CityGrid(layout, radius);
        this.foundation = new byte[grid.size * grid.size];
        this.edgeTop = new int[grid.size * grid.size];
        // Every column starts at the default foundation depth; load overwrites this only when the
        // saved array has the same length.
        Arrays.fill(foundation, (byte) -1);
        // Border columns start out unset.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only border columns get -1; every other column keeps 0, which save() never
                // writes.
                if (edge(dx, dz)) edgeTop[grid.index(dx, dz)] = -1;
            }
        }
    }

    /** Plans a fresh city. {@link #save()}/{@link #load(CompoundTag)} keep it across restarts. */
    public static ArenaPlan create(long seed, BlockPos center, int maxHeight) {
        // A new plan always has radius 125; the centre block's y is the floor plane.
        return new ArenaPlan(center.m_123341_(), center.m_123342_(), center.m_123343_(),
                SukunaTuning.ARENA_RADIUS, seed, CityLayout.generate(seed, maxHeight));
    }

    public BlockPos center() {
        return new BlockPos(cx, floorY, cz);
    }

    /** Where the contender stands: the centre, moved past the altar when there is one. */
    public Vec3 standingCentre() {
        // Half a block centres the point on the column, and one block up stands on the floor. With
        // cx 10, cz 20 and an altar, this gives (10.5, floorY + 1, 23.5).
        return new Vec3(cx + 0.5, floorY + 1, cz + (altar ? ALTAR_GAP : 0) + 0.5);
    }

    /** The altar block itself, one above the floor at the centre. */
    public BlockPos altarPos() {
        return new BlockPos(cx, floorY + 1, cz);
    }

    public boolean hasAltar() {
        return altar;
    }

    /** Marks the altar as placed. */
    public void placeAltar() {
        altar = true;
        dirty = true;
    }

    public int size() {
        return grid.size;
    }

    public int index(int dx, int dz) {
        return grid.index(dx, dz);
    }

    public int dx(int index) {
        // Inverse of index(): rows are dx, columns dz. With radius 125 the grid is 251 wide, so
        // index 31500 gives dx 0, dz 0.
        return index / grid.size - radius;
    }

    public int dz(int index) {
        return index % grid.size - radius;
    }

    /** Within the arena, relative to the centre. The grid is a square, but the arena is its disc. */
    public boolean insideRelative(int dx, int dz) {
        // The square bound keeps index() inside the arrays; the disc test then trims the corners.
        if (dx < -radius || dx > radius || dz < -radius || dz > radius) return false;
        return grid.inside(dx, dz);
    }

    public boolean inside(int x, int z) {
        return insideRelative(x - cx, z - cz);
    }

    public boolean inside(Vec3 at) {
        // A point test measured from the middle of the centre block against radius squared, not
        // the column disc.
        return horizontalDistanceSqr(at) <= (double) radius * radius;
    }

    /** Horizontal distance of a point from the centre, in blocks squared. */
    public double horizontalDistanceSqr(Vec3 at) {
        double x = at.f_82479_ - (cx + 0.5);
        double z = at.f_82481_ - (cz + 0.5);
        return x * x + z * z;
    }

    /** True for blocks at or below the floor plane inside the arena. */
    public boolean protectedFloor(BlockPos pos) {
        // The floor plane itself counts, as does everything below it.
        return pos.m_123342_() <= floorY && inside(pos.m_123341_(), pos.m_123343_());
    }

    /** True for the outermost ring of the disc. */
    boolean edge(int dx, int dz) {
        // With radius 125 the border is squared distance above 15129 (123 squared) out to the disc
        // limit, so (124, 0) is border and (123, 0) is not.
        if (!grid.inside(dx, dz)) return false;
        // The frame of the disc: the last two blocks of the radius.
        return dx * dx + dz * dz > (radius - 2) * (radius - 2);
    }

    /** Height of this border column's wall, 0 where none is recorded. */
    int edgeTop(int index) {
        return Math.max(0, edgeTop[index]);
    }

    int foundationDepth(int index) {
        // Unset columns, -1 from the constructor, report the default depth of three.
        return foundation[index] < 0 ? 3 : foundation[index];
    }

    /** Top of the finished column: what stands on it, the altar, or the border wall. */
    int expectedTop(int index) {
        // At the centre, a placed altar counts as height 1 in place of the grid; a higher border
        // wall still wins.
        return Math.max(altar && index == index(0, 0) ? 1 : grid.top[index], edgeTop(index));
    }

    /** True for the single column the altar stands on. */
    boolean altarColumn(int dx, int dz) {
        return altar && dx == 0 && dz == 0;
    }

    /** Open ground inside the arena: no building, furniture or altar on the column. */
    public boolean openColumn(int x, int z) {
        int dx = x - cx;
        int dz = z - cz;
        return insideRelative(dx, dz) && grid.open(index(dx, dz)) && !altarColumn(dx, dz);
    }

    void markDirty() {
        dirty = true;
    }

    /** Whether the plan changed since this was last asked; clears the flag. */
    public boolean consumeDirty() {
        // Reading clears the flag, so each change is reported to one caller only.
        boolean was = dirty;
        dirty = false;
        return was;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128405_("CX", cx);
        tag.m_128405_("FY", floorY);
        tag.m_128405_("CZ", cz);
        tag.m_128405_("Radius", radius);
        tag.m_128356_("Seed", seed);
        tag.m_128365_("Layout", layout.save());
        // Stored raw, including the -1 entries of columns on the default depth.
        tag.m_128382_("Foundation", foundation);
        // Only positive wall heights are stored, as parallel index and height arrays; this first
        // pass sizes them.
        int count = 0;
        for (int i = 0; i < edgeTop.length; i++) if (edgeTop[i] > 0) count++;
        int[] at = new int[count];
        int[] top = new int[count];
        count = 0;
        for (int i = 0; i < edgeTop.length; i++) {
            if (edgeTop[i] > 0) {
                at[count] = i;
                top[count++] = edgeTop[i];
            }
        }
        tag.m_128385_("EdgeIndex", at);
        tag.m_128385_("EdgeTop", top);
        // Border columns recorded as open.
        int flat = 0;
        for (int i = 0; i < edgeTop.length; i++) {
            if (edgeTop[i] == 0 && edge(dx(i), dz(i))) flat++;
        }
        int[] open = new int[flat];
        flat = 0;
        for (int i = 0; i < edgeTop.length; i++) {
            if (edgeTop[i] == 0 && edge(dx(i), dz(i))) open[flat++] = i;
        }
        tag.m_128385_("EdgeOpen", open);
        // Written only once placed; a missing key loads as false.
        if (altar) tag.m_128379_("Altar", true);
        return tag;
    }

    public static ArenaPlan load(CompoundTag tag) {
        // A missing radius falls back to 125. The layout is read back rather than regenerated from
        // the seed, so the city matches what was saved.
        ArenaPlan plan = new ArenaPlan(tag.m_128451_("CX"), tag.m_128451_("FY"),
                tag.m_128451_("CZ"),
                tag.m_128441_("Radius") ? tag.m_128451_("Radius") : SukunaTuning.ARENA_RADIUS,
                tag.m_128454_("Seed"), CityLayout.load(tag.m_128469_("Layout")));
        byte[] saved = tag.m_128463_("Foundation");
        // A foundation array of any other length is ignored, leaving every column at the default
        // depth.
        if (saved.length == plan.foundation.length) {
            System.arraycopy(saved, 0, plan.foundation, 0, saved.length);
        }
        int[] at = tag.m_128465_("EdgeIndex");
        int[] top = tag.m_128465_("EdgeTop");
        // Entries past the end of the shorter array, and indices outside the grid, are skipped.
        for (int i = 0; i < Math.min(at.length, top.length); i++) {
            if (at[i] >= 0 && at[i] < plan.edgeTop.length) plan.edgeTop[at[i]] = top[i];
        }
        // Applied after the heights, so a column listed in both ends up open.
        for (int i : tag.m_128465_("EdgeOpen")) {
            if (i >= 0 && i < plan.edgeTop.length) {
                plan.edgeTop[i] = 0;
            }
        }
        plan.altar = tag.m_128471_("Altar");
        return plan;
    }

    /** Plans the city again from its centre and seed. */
    public static ArenaPlan regenerate(int cx, int floorY, int cz, long seed, int maxHeight) {
        // A fresh plan: wall heights, foundation depths and the altar flag start from their
        // defaults again.
        return create(seed, new BlockPos(cx, floorY, cz), maxHeight);
    }
}
