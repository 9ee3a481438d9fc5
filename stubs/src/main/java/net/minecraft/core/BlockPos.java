// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public static final BlockPos ZERO = f_121853_;

    // asLong packing: 26 bits x, 26 bits z, 12 bits y
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** containing(double...) */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(double x, double y, double z) { return m_274561_(x, y, z); }

    /** containing(Vec3) */
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }

    public static BlockPos containing(Vec3 v) { return m_274446_(v); }

    /** asLong */
    public static long m_121882_(int x, int y, int z) {
        long mask = (1L << XZ_BITS) - 1;
        return (x & mask) << (XZ_BITS + Y_BITS) | (z & mask) << Y_BITS | (y & ((1L << Y_BITS) - 1));
    }

    public long m_121878_() { return m_121882_(x, y, z); }

    public long asLong() { return m_121878_(); }

    /** of(long) */
    public static BlockPos m_122022_(long packed) {
        int px = (int) (packed << (64 - XZ_BITS - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int py = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int pz = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        return new BlockPos(px, py, pz);
    }

    public static BlockPos of(long packed) { return m_122022_(packed); }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? m_7949_() : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(int dx, int dy, int dz) { return m_7918_(dx, dy, dz); }

    /** offset(Vec3i) */
    public BlockPos m_121955_(Vec3i v) { return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** subtract */
    public BlockPos m_121996_(Vec3i v) { return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_()); }

    /** relative(Direction, n) */
    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    /** relative(Direction) */
    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }

    /** above */
    public BlockPos m_7494_() { return m_6630_(1); }
    /** above(n) */
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    /** below */
    public BlockPos m_7495_() { return m_6625_(1); }
    /** below(n) */
    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
    /** north */
    public BlockPos m_122012_() { return m_7918_(0, 0, -1); }
    /** south */
    public BlockPos m_122019_() { return m_7918_(0, 0, 1); }
    /** west */
    public BlockPos m_122024_() { return m_7918_(-1, 0, 0); }
    /** east */
    public BlockPos m_122029_() { return m_7918_(1, 0, 0); }

    public BlockPos above() { return m_7494_(); }
    public BlockPos below() { return m_7495_(); }

    /** atY */
    public BlockPos m_175288_(int ny) { return new BlockPos(x, ny, z); }

    /** immutable */
    public BlockPos m_7949_() { return this; }

    public BlockPos immutable() { return m_7949_(); }

    public BlockPos relative(Direction d) { return m_121945_(d); }

    /** distToCenterSqr(Vec3) */
    public double m_203193_(Vec3 v) { return m_203198_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** rotate: a quarter turn is clockwise seen from above */
    public BlockPos m_7954_(Rotation r) {
        return switch (r) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> this;
        };
    }

    /** betweenClosed: every position in the box spanned by two corners, x fastest */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    /** betweenClosed(coordinates) */
    public static Iterable<BlockPos> m_121976_(int ax, int ay, int az, int bx, int by, int bz) {
        int x0 = Math.min(ax, bx), y0 = Math.min(ay, by), z0 = Math.min(az, bz);
        int x1 = Math.max(ax, bx), y1 = Math.max(ay, by), z1 = Math.max(az, bz);
        return () -> new Iterator<>() {
            private int x = x0, y = y0, z = z0;
            private boolean done = false;

            @Override
            public boolean hasNext() { return !done; }

            @Override
            public BlockPos next() {
                if (done) throw new NoSuchElementException();
                // Minecraft returns one shared mutable position that each step overwrites, so
                // callers there must call immutable() to keep one, but this stub makes a new
                // BlockPos for every step.
                BlockPos p = new BlockPos(x, y, z);
                if (++x > x1) {
                    x = x0;
                    if (++y > y1) {
                        y = y0;
                        if (++z > z1) done = true;
                    }
                }
                return p;
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }

        /** set */
        public MutableBlockPos m_122178_(int nx, int ny, int nz) {
            x = nx;
            y = ny;
            z = nz;
            return this;
        }

        /** move(dx, dy, dz) */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(x + dx, y + dy, z + dz); }

        /** setY */
        public MutableBlockPos m_142448_(int ny) { y = ny; return this; }

        public MutableBlockPos setY(int ny) { return m_142448_(ny); }
    }
}
