// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

/**
 * Immutable axis-aligned box whose constructor sorts each axis into min and max and fills both
 * field-name sets with the same six values; every operation returns a new box. Unlike Minecraft's
 * AABB, this stub does not override equals, so two boxes with the same bounds are unequal. Its
 * clip also returns the start point when the segment starts inside the box or on its surface,
 * where Minecraft's clip returns empty because it only counts faces crossed strictly after the
 * start.
 */
public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = this.minX = Math.min(x1, x2);
        this.f_82289_ = this.minY = Math.min(y1, y2);
        this.f_82290_ = this.minZ = Math.min(z1, z2);
        this.f_82291_ = this.maxX = Math.max(x1, x2);
        this.f_82292_ = this.maxY = Math.max(y1, y2);
        this.f_82293_ = this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public static AABB m_165882_(Vec3 center, double w, double h, double d) {
        return new AABB(center.x - w / 2, center.y - h / 2, center.z - d / 2,
                center.x + w / 2, center.y + h / 2, center.z + d / 2);
    }

    public double m_82362_() { return maxX - minX; }
    public double m_82376_() { return maxY - minY; }
    public double m_82385_() { return maxZ - minZ; }

    public Vec3 m_82399_() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    public Vec3 getCenter() { return m_82399_(); }

    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double dx, double dy, double dz) { return m_82377_(dx, dy, dz); }

    public AABB m_82400_(double d) { return m_82377_(d, d, d); }

    public AABB inflate(double d) { return m_82400_(d); }

    public AABB m_82406_(double d) { return m_82400_(-d); }

    public AABB m_82363_(double dx, double dy, double dz) {
        return new AABB(minX + Math.min(0, dx), minY + Math.min(0, dy), minZ + Math.min(0, dz),
                maxX + Math.max(0, dx), maxY + Math.max(0, dy), maxZ + Math.max(0, dz));
    }

    public AABB m_82369_(Vec3 v) { return m_82363_(v.x, v.y, v.z); }

    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB m_82383_(Vec3 v) { return m_82386_(v.x, v.y, v.z); }

    public AABB expandTowards(Vec3 v) { return m_82369_(v); }

    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean m_82381_(AABB o) {
        return m_82314_(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public boolean intersects(AABB o) { return m_82381_(o); }

    public boolean m_82393_(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean m_82390_(Vec3 v) { return m_82393_(v.x, v.y, v.z); }

    public boolean contains(Vec3 v) { return m_82390_(v); }

    /** Where the segment from a to b first enters this box, if it does. */
    public Optional<Vec3> m_82371_(Vec3 a, Vec3 b) {
        double t0 = 0, t1 = 1;
        double[] from = {a.x, a.y, a.z};
        double[] d = {b.x - a.x, b.y - a.y, b.z - a.z};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (from[i] < lo[i] || from[i] > hi[i]) return Optional.empty();
                continue;
            }
            double ta = (lo[i] - from[i]) / d[i], tb = (hi[i] - from[i]) / d[i];
            t0 = Math.max(t0, Math.min(ta, tb));
            t1 = Math.min(t1, Math.max(ta, tb));
            if (t0 > t1) return Optional.empty();
        }
        return Optional.of(a.m_165921_(b, t0));
    }

    public Optional<Vec3> clip(Vec3 a, Vec3 b) { return m_82371_(a, b); }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
