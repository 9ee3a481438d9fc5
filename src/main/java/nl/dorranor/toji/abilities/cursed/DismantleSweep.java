/*
 * Minimises the squared distance from a point to s·S + t·A, over s in [0,1] and t in [-length,
 * length]. It tries the interior solution of the normal equations first, then each of the four
 * border edges, and keeps the smallest.
 */
package nl.dorranor.toji.abilities.cursed;

/**
 * Squared distance from a point to the area swept by a blade segment (axis,
 * half-length) moved along a displacement, shared by the player and boss
 * Dismantle projectiles.
 */
public final class DismantleSweep {
    /**
     * The point is relative to the blade centre at the step start; length is measured in multiples
     * of the axis vector's length.
     */
    public static double distanceSquared(double px, double py, double pz, double sx, double sy, double sz, double ax, double ay, double az, double length) {
        double bb = sx * sx + sy * sy + sz * sz, aa = ax * ax + ay * ay + az * az, ba = sx * ax + sy * ay + sz * az;
        double bp = px * sx + py * sy + pz * sz, ap = px * ax + py * ay + pz * az;
        double best = Double.POSITIVE_INFINITY, denominator = bb * aa - ba * ba;
        // A near-zero denominator means displacement and axis are parallel, so only the edges are
        // tried. Example: S (3,0,0), A (0,1,0), P (1,1,5) and length 2 give s 1/3, t 1 and result
        // 25.
        if (denominator > 1.0e-10D) {
            double s = (bp * aa - ap * ba) / denominator, t = (ap * bb - bp * ba) / denominator;
            if (s >= 0.0D && s <= 1.0D && t >= -length && t <= length) {
                best = residual(px, py, pz, sx * s + ax * t, sy * s + ay * t, sz * s + az * t);
            }
        }
        for (double s : new double[] {0.0D, 1.0D}) {
            // A zero axis or zero displacement collapses that direction to 0.
            double t = aa > 0.0D ? clamp((ap - s * ba) / aa, -length, length) : 0.0D;
            best = Math.min(best, residual(px, py, pz, sx * s + ax * t, sy * s + ay * t, sz * s + az * t));
        }
        for (double t : new double[] {-length, length}) {
            double s = bb > 0.0D ? clamp((bp - t * ba) / bb, 0.0D, 1.0D) : 0.0D;
            best = Math.min(best, residual(px, py, pz, sx * s + ax * t, sy * s + ay * t, sz * s + az * t));
        }
        return best;
    }

    private static double residual(double px, double py, double pz, double x, double y, double z) {
        return (px - x) * (px - x) + (py - y) * (py - y) + (pz - z) * (pz - z);
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    private DismantleSweep() { }
}
