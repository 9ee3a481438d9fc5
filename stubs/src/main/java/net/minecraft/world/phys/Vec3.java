// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/**
 * Immutable vector of doubles in which both field-name sets hold the same x, y and z, and every
 * operation returns a new vector. Unlike Minecraft's Vec3, whose equals uses Double.compare, this
 * stub's equals compares with ==, so 0.0 equals -0.0 and a NaN component is never equal.
 * directionFromRotation here uses exact double trigonometry rather than Minecraft's float Mth sine
 * table, so its results differ in the low digits.
 */
public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    public static final Vec3 ZERO = f_82478_;

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = this.x = x;
        this.f_82480_ = this.y = y;
        this.f_82481_ = this.z = z;
    }

    /** The middle of the block's floor (the mod's callers stand feet there). */
    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    public static Vec3 atCenterOf(Vec3i pos) {
        return m_82512_(pos);
    }

    /** The block's centre (the mod's callers take it for the centre of a block). */
    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    public static Vec3 m_82528_(Vec3i pos) {
        return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** Look direction for a pitch (xRot) and yaw (yRot), in degrees. */
    public static Vec3 m_82498_(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        double flat = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    public static Vec3 directionFromRotation(float xRot, float yRot) {
        return m_82498_(xRot, yRot);
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(double dx, double dy, double dz) { return m_82520_(dx, dy, dz); }

    public Vec3 m_82549_(Vec3 o) { return m_82520_(o.x, o.y, o.z); }

    public Vec3 add(Vec3 o) { return m_82549_(o); }

    public Vec3 m_82492_(double dx, double dy, double dz) { return m_82520_(-dx, -dy, -dz); }

    public Vec3 m_82546_(Vec3 o) { return m_82520_(-o.x, -o.y, -o.z); }

    public Vec3 subtract(Vec3 o) { return m_82546_(o); }

    public Vec3 m_82490_(double f) { return new Vec3(x * f, y * f, z * f); }

    public Vec3 scale(double f) { return m_82490_(f); }

    public Vec3 m_82542_(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }

    public Vec3 m_82548_() { return m_82490_(-1); }

    public double m_82556_() { return x * x + y * y + z * z; }

    public double m_82553_() { return Math.sqrt(m_82556_()); }

    public double m_165925_() { return x * x + z * z; }

    public double m_165924_() { return Math.sqrt(m_165925_()); }

    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? f_82478_ : new Vec3(x / len, y / len, z / len);
    }

    public Vec3 normalize() { return m_82541_(); }

    public double m_82526_(Vec3 o) { return x * o.x + y * o.y + z * o.z; }

    public double dot(Vec3 o) { return m_82526_(o); }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public Vec3 cross(Vec3 o) { return m_82537_(o); }

    public double m_82531_(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double ox, double oy, double oz) { return m_82531_(ox, oy, oz); }

    public double m_82557_(Vec3 o) { return m_82531_(o.x, o.y, o.z); }

    public double distanceToSqr(Vec3 o) { return m_82557_(o); }

    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }

    public double distanceTo(Vec3 o) { return m_82554_(o); }

    public Vec3 m_165921_(Vec3 to, double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    public Vec3 lerp(Vec3 to, double t) { return m_165921_(to, t); }

    /** Rotated about the y axis by the angle in radians. */
    public Vec3 m_82524_(float angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
