/*
 * Generates quad geometry for a spherical domain centred on the origin: an outer shell, a textured
 * sky dome on the same sphere and an interior night sky, each pushed quad by quad into a
 * caller-supplied sink. Every drawing method first derives a fade from visibility(age, duration)
 * and a radius from shellRadius(), so the layers open, grow and close in step. Each method returns
 * early when the fade or the radius is effectively zero. Pseudo-random detail comes from
 * noise(seed, i), so one seed gives the same shell grain and star field on every call.
 */
package nl.dorranor.toji.visuals.geometry;

/** Domain barrier geometry: spherical shell, textured sky dome and interior night sky. */
public final class DomainBarrierGeometry {
    public static final int MAX_VERTICES = 12_000;
    /**
     * The drawn sphere is 1.35 times the given radius; for example, radius 10 gives 13.5.
     */
    public static final double VISUAL_RADIUS_SCALE = 1.35;
    /**
     * Fade-in and fade-out lengths in ticks for visibility(); OPEN_TICKS also sets how long the
     * shell takes to grow.
     */
    public static final double OPEN_TICKS = 6.0;
    public static final double CLOSE_TICKS = 3.0;
    private static final double TAU = Math.PI * 2.0;

    /**
     * Receives one textured quad: corners a to d, the texture rectangle u0..u1 × v0..v1 and an
     * alpha.
     */
    @FunctionalInterface
    public interface SkySink {
        void quad(SukunaGeometry.V a, SukunaGeometry.V b, SukunaGeometry.V c, SukunaGeometry.V d,
                  float u0, float v0, float u1, float v1, float alpha);
    }

    private static double clamp(double n) {
        return Math.max(0.0, Math.min(1.0, n));
    }

    /**
     * Smoothstep of the clamped input: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5 and 1 gives 1,
     * with zero slope at both ends.
     */
    private static double smooth(double n) {
        n = clamp(n);
        return n * n * (3.0 - 2.0 * n);
    }

    /** Returns the boundary fade for the given age. */
    public static double visibility(double age, double duration) {
        // Ages outside [0, duration) are fully hidden. Otherwise an opening ramp multiplies a
        // closing ramp: with duration 100, age 3 gives 0.5 × 1 = 0.5 and age 98 gives 1 ×
        // smooth(2/3) ≈ 0.74. When the duration is shorter than both ramps together, the fade
        // never reaches 1.
        if (age < 0.0 || age >= duration) {
            return 0.0;
        }
        return smooth(age / OPEN_TICKS) * smooth((duration - age) / CLOSE_TICKS);
    }

    public static double outerRadius(double radius) {
        return Math.max(0.0, radius) * VISUAL_RADIUS_SCALE;
    }

    /** Current boundary radius; the shell grows during the opening ticks only. */
    public static double shellRadius(double radius, double age) {
        // The radius starts at 28% of the outer radius and reaches it at age 6. Radius 10 gives
        // 3.78 at age 0, 8.64 at age 3 and 13.5 from age 6 on; negative ages stay at 28%.
        return outerRadius(radius) * (0.28 + 0.72 * smooth(age / OPEN_TICKS));
    }

    /**
     * The eye must be given relative to the domain centre. Comparing squared distances avoids a
     * square root, and a point exactly on the shell counts as inside.
     */
    public static boolean inside(SukunaGeometry.V eye, double radius, double age) {
        double r = shellRadius(radius, age);
        return eye.x() * eye.x() + eye.y() * eye.y() + eye.z() * eye.z() <= r * r;
    }

    /**
     * Deterministic hash of seed and index: the top 53 bits of the mixed value times 2^-53 give a
     * double in [0, 1). Using i + 1 keeps index 0 from reducing to the bare seed.
     */
    private static double noise(long seed, int i) {
        long n = seed + 0x9E3779B97F4A7C15L * (i + 1);
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        return ((n ^ (n >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Latitude −π/2 is the bottom pole and π/2 the top, and longitude turns around the y axis. For
     * example, latitude 0 and longitude 0 give (radius, 0, 0).
     */
    private static SukunaGeometry.V spherical(double latitude, double longitude, double radius) {
        double ring = Math.cos(latitude) * radius;
        return new SukunaGeometry.V(Math.cos(longitude) * ring, Math.sin(latitude) * radius, Math.sin(longitude) * ring);
    }

    private static void quad(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
                             SukunaGeometry.V c, SukunaGeometry.V d, int color, double alpha) {
        // Skips nearly invisible quads and clamps alpha into [0, 1] before narrowing it to float,
        // so callers may pass products above 1.
        if (alpha > 0.002) s.quad(a, b, c, d, color, (float) clamp(alpha));
    }

    private static void ring(SukunaGeometry.Sink s, SukunaGeometry.V center, SukunaGeometry.V side,
                             SukunaGeometry.V up, double radius, double width, int color,
                             double alpha, int segments) {
        // Draws an annulus in the plane spanned by side and up, which is circular only if these
        // are perpendicular unit vectors. Each of the segments quads runs from radius − width to
        // radius + width, so the total thickness is 2 × width.
        for (int i = 0; i < segments; i++) {
            double a = TAU * i / segments;
            double b = TAU * (i + 1) / segments;
            SukunaGeometry.V x = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            SukunaGeometry.V y = side.scale(Math.cos(b)).add(up.scale(Math.sin(b)));
            quad(s, center.add(x.scale(radius - width)), center.add(y.scale(radius - width)),
                    center.add(y.scale(radius + width)), center.add(x.scale(radius + width)), color, alpha);
        }
    }

    /** Spherical barrier shell; the interior variant is drawn in a flat near-black colour. */
    public static void shell(SukunaGeometry.Sink s, double radius, double age, double duration, long seed,
                             int detail, boolean interior) {
        double alpha = visibility(age, duration), r = shellRadius(radius, age);
        if (alpha <= 0.002 || r <= 0.001) return;
        // Detail 0 gives the coarse 24 × 10 grid of 240 quads. Any other value gives 40 × 16
        // inside, or 48 × 24 = 1152 quads (4608 vertices) outside.
        int columns = detail == 0 ? 24 : interior ? 40 : 48;
        int rows = detail == 0 ? 10 : interior ? 16 : 24;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                // Each cell spans latitudes a..b and longitudes c..d, and rows run upward from the
                // bottom pole.
                double a = -Math.PI / 2.0 + Math.PI * row / rows;
                double b = -Math.PI / 2.0 + Math.PI * (row + 1) / rows;
                double c = TAU * col / columns, d = TAU * (col + 1) / columns;
                int color = 0x01020A;
                if (!interior) {
                    // Outside, brightness rises towards the top and towards longitude 0: the
                    // clamped light term is squared, scaled by 9 and given up to 2 levels of noise
                    // grain. For example, light 0 with grain 0.5 gives shade 3 and colour
                    // 0x030407. Shade stays at or below 13, so no channel overflows, and blue
                    // always sits 4 above red.
                    double light = Math.pow(Math.max(0.0, Math.sin(a) * 0.65 + Math.cos(c) * 0.24 + 0.12), 2.0);
                    double grain = noise(seed, row * columns + col);
                    int shade = 2 + (int) (light * 9.0 + grain * 2.0);
                    color = (shade << 16) | ((shade + 1) << 8) | (shade + 4);
                }
                // Corners go (a,c), (a,d), (b,d), (b,c); this winding decides which way the sink's
                // computed normal points.
                quad(s, spherical(a, c, r), spherical(a, d, r), spherical(b, d, r),
                        spherical(b, c, r), color, alpha);
            }
        }
    }

    /** Textured sky dome on the barrier sphere. */
    public static void sky(SkySink s, double radius, double age, double duration, int detail) {
        double visibility = visibility(age, duration), r = shellRadius(radius, age);
        if (visibility <= 0.002 || r <= 0.001) return;
        // Uses the same grids as the interior shell, so sky tiles line up with the shell's cells.
        int columns = detail == 0 ? 24 : 40, rows = detail == 0 ? 10 : 16;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                double a = -Math.PI / 2.0 + Math.PI * row / rows;
                double b = -Math.PI / 2.0 + Math.PI * (row + 1) / rows;
                double c = TAU * col / columns, d = TAU * (col + 1) / columns;
                // The texture wraps once around the sphere: u runs from 0 to 1 with longitude, and
                // v runs from 1 at the bottom pole to 0 at the top. Alpha is passed unclamped and
                // without a cutoff, so the sink must apply its own.
                s.quad(spherical(a, c, r), spherical(a, d, r), spherical(b, d, r), spherical(b, c, r),
                        (float) col / columns, 1.0F - row / (float) rows,
                        (float) (col + 1) / columns, 1.0F - (row + 1) / (float) rows, (float) visibility);
            }
        }
    }

    /** A dark domain-specific night sky: stars, ground horizon and generated eclipse. */
    public static void cosmos(SukunaGeometry.Sink s, SukunaGeometry.V facing, double radius, double age,
                              double duration, long seed, int detail) {
        double visibility = visibility(age, duration);
        if (visibility <= 0.002 || radius <= 0.001) return;
        // Forward is the facing direction flattened to the horizontal. Side, the cross product of
        // forward and UP, is horizontal and perpendicular to forward.
        SukunaGeometry.V forward = new SukunaGeometry.V(facing.x(), 0.0, facing.z()).norm();
        SukunaGeometry.V side = forward.cross(SukunaGeometry.V.UP).norm();
        double r = shellRadius(radius, age);
        int segments = detail == 0 ? 32 : 64;
        // Floor disc with a rim ring at the horizon.
        SukunaGeometry.V floor = new SukunaGeometry.V(0, 0.025, 0);
        // Each slice is a triangle drawn as a quad whose first and last corners are both the
        // centre. The disc sits 0.025 above y = 0 and ends at 98% of the shell radius.
        for (int i = 0; i < segments; i++) {
            double a = TAU * i / segments, b = TAU * (i + 1) / segments;
            quad(s, floor, floor.add(new SukunaGeometry.V(Math.cos(a) * r * 0.98, 0, Math.sin(a) * r * 0.98)),
                    floor.add(new SukunaGeometry.V(Math.cos(b) * r * 0.98, 0, Math.sin(b) * r * 0.98)), floor, 0x050610, visibility * 0.93);
        }
        // The rim ring lies slightly above the disc, in the plane spanned by V.X and V.Z.
        ring(s, new SukunaGeometry.V(0, 0.038, 0), SukunaGeometry.V.X, SukunaGeometry.V.Z, r * 0.98, 0.025, 0x6B1029, visibility * 0.65, segments);
        int stars = detail == 0 ? 100 : 360;
        for (int i = 0; i < stars; i++) {
            double a = noise(seed, i * 3 + 1000) * TAU;
            // Every third star sits in a wavy band at heights 0.26–0.74, and the rest spread over
            // −0.4 to 1.0. Clamping to ±0.96 keeps each direction off the vertical, so the cross
            // product with UP below never vanishes.
            double y = (i % 3 == 0) ? Math.sin(a * 2.3 + 0.7) * 0.24 + 0.5 : noise(seed, i * 3 + 1001) * 1.4 - 0.4;
            y = Math.max(-0.96, Math.min(0.96, y));
            double h = Math.sqrt(1.0 - y * y);
            SukunaGeometry.V normal = new SukunaGeometry.V(Math.cos(a) * h, y, Math.sin(a) * h);
            // Stars sit at 96.2% of the shell radius, just inside the shell.
            SukunaGeometry.V p = normal.scale(r * 0.962);
            SukunaGeometry.V right = normal.cross(SukunaGeometry.V.UP).norm();
            SukunaGeometry.V up = right.cross(normal).norm();
            // Size scales with the raw radius, not the grown shell radius, at 0.001 to 0.0028
            // times it. Every 19th star is 2.1 times larger and also gets two thin cross spikes.
            double size = radius * (0.001 + noise(seed, i + 2700) * 0.0018) * (i % 19 == 0 ? 2.1 : 1.0);
            // The sin² twinkle keeps alpha between 52% and 100% of visibility and repeats every
            // π/0.025 ≈ 126 ticks, with a phase offset of i × 1.3 per star.
            double alpha = visibility * (0.52 + 0.48 * Math.pow(Math.sin(age * 0.025 + i * 1.3), 2.0));
            // The i % 9 test is checked before i % 4, so star 36 takes the first colour.
            int color = i % 9 == 0 ? 0xB49BE6 : i % 4 == 0 ? 0x86DCFF : 0xF3F5FF;
            // Each star is a diamond with its corners at ±size along right and along up.
            quad(s, p.add(right.scale(size)), p.add(up.scale(size)), p.sub(right.scale(size)), p.sub(up.scale(size)), color, alpha);
            if (i % 19 == 0) {
                quad(s, p.add(right.scale(size * 2.8)), p.add(up.scale(size * 0.17)), p.sub(right.scale(size * 2.8)), p.sub(up.scale(size * 0.17)), color, alpha * 0.8);
                quad(s, p.add(up.scale(size * 2.8)), p.add(right.scale(size * 0.17)), p.sub(up.scale(size * 2.8)), p.sub(right.scale(size * 0.17)), color, alpha * 0.8);
            }
        }
        // The eclipse centre sits 0.52 r opposite the facing direction and 0.53 r up, about 0.74 r
        // from the centre and so inside the shell.
        SukunaGeometry.V eye = forward.scale(-r * 0.52).add(SukunaGeometry.V.UP.scale(r * 0.53));
        double hole = r * 0.245;
        // Halo bands are drawn outermost first. Band 3 lies at hole + 0.072 r with half-width
        // 0.023 r and alpha 0.10 × visibility; band 0 lies at hole + 0.018 r with half-width 0.008
        // r and alpha 0.19 × visibility.
        for (int band = 3; band >= 0; band--) {
            double rr = hole + r * (0.018 + band * 0.018);
            ring(s, eye, side, SukunaGeometry.V.UP, rr, r * (0.008 + band * 0.005),
                    band % 2 == 0 ? 0x325A86 : 0x443356, visibility * (0.10 + 0.03 * (3 - band)), segments);
        }
        // The dark disc of radius hole lies in the vertical side–UP plane and is built as a
        // triangle fan, like the floor.
        for (int i = 0; i < segments; i++) {
            double a = TAU * i / segments, b = TAU * (i + 1) / segments;
            SukunaGeometry.V x = side.scale(Math.cos(a)).add(SukunaGeometry.V.UP.scale(Math.sin(a)));
            SukunaGeometry.V y = side.scale(Math.cos(b)).add(SukunaGeometry.V.UP.scale(Math.sin(b)));
            quad(s, eye, eye.add(x.scale(hole)), eye.add(y.scale(hole)), eye, 0x000005, visibility);
        }
        // Corona glow, then a bright eclipse edge.
        ring(s, eye.add(forward.scale(0.016)), side, SukunaGeometry.V.UP, hole, r * 0.010, 0x38668D, visibility * 0.62, segments);
        // The offsets 0.016, 0.020 and 0.024 along forward are absolute, not scaled by r. They
        // lift each ring off the disc's plane, and each later ring sits further out.
        ring(s, eye.add(forward.scale(0.020)), side, SukunaGeometry.V.UP, hole, r * 0.0035, 0xC3EFFF, visibility * 0.95, segments);
        ring(s, eye.add(forward.scale(0.024)), side, SukunaGeometry.V.UP, hole * 0.996, r * 0.0009, 0xFFFFFF, visibility, segments);
        // This loop draws a rotating elliptical streak: the up component is squashed to 0.24, the
        // radius is 1.23 × hole and the angle advances 0.003 radians per tick. Alpha rises from
        // 0.14 to 0.60 of visibility towards the side direction, and the streak sits 0.040 along
        // forward, beyond the rings.
        for (int i = 0; i < segments; i++) {
            double a = TAU * i / segments + age * 0.003, b = TAU * (i + 1) / segments + age * 0.003;
            SukunaGeometry.V u = side.scale(Math.cos(a)).add(SukunaGeometry.V.UP.scale(Math.sin(a) * 0.24));
            SukunaGeometry.V v = side.scale(Math.cos(b)).add(SukunaGeometry.V.UP.scale(Math.sin(b) * 0.24));
            double rr = hole * 1.23, w = r * 0.003;
            double alpha = visibility * (0.14 + 0.46 * Math.pow((Math.cos(a) + 1.0) * 0.5, 3.0));
            SukunaGeometry.V center = eye.add(forward.scale(0.040));
            quad(s, center.add(u.scale(rr - w)), center.add(v.scale(rr - w)),
                    center.add(v.scale(rr + w)), center.add(u.scale(rr + w)), 0xD8F6FF, alpha);
        }
    }

    private DomainBarrierGeometry() {}
}
