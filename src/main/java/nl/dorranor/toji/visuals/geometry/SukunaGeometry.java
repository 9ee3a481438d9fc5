/*
 * Builds procedural 3D effect meshes and hands every surface to a caller-supplied Sink as
 * coloured, semi-transparent quads; the class keeps no state between calls. Small builders
 * (ribbon, taperedRibbon, solidRing, bodyTube, box, star, triOut) turn points and frames into
 * quads, and the effects compose them: cleave, cutHit, charge and the domain methods all call
 * slash, and charge calls arrow. Variation comes from noise(seed, k), so the same seed, age and
 * detail give the same geometry on every frame. Several methods wrap the sink in a lambda that
 * reshapes corners or rescales alpha before forwarding. A detail of 0 picks the smaller segment
 * and blade counts; any other value picks the larger ones.
 */
package nl.dorranor.toji.visuals.geometry;

/**
 * Sukuna technique geometry: slashes, cleaves, webs, the flame arrow, its blast and the shrine domain,
 * all emitted as quads into a {@link Sink}.
 */
public final class SukunaGeometry {
    /**
     * Colours are packed 0xRRGGBB ints with no alpha byte, because the Sink takes alpha as a
     * separate float.
     */
    private static final int WHITE = 0xFFFBF4, INK = 0x07080F, RED = 0xD20A2F, CYAN = 0x86DCFF, BONE = 0xD9D9D5;
    private static final double TAU = Math.PI * 2;

    /**
     * Immutable vector; every operation returns a new V and leaves both operands unchanged.
     */
    public record V(double x, double y, double z) {
        public static final V ZERO = new V(0, 0, 0);
        public static final V UP = new V(0, 1, 0);
        public static final V X = new V(1, 0, 0);
        public static final V Z = new V(0, 0, 1);
        public V add(V b) {
            return new V(x + b.x, y + b.y, z + b.z);
        }
        public V sub(V b) {
            return new V(x - b.x, y - b.y, z - b.z);
        }
        public V scale(double k) {
            return new V(x * k, y * k, z * k);
        }
        public double length() {
            return Math.sqrt(x * x + y * y + z * z);
        }
        public V norm() {
            double L = length();
            // Near-zero vectors normalise to Z instead of dividing by almost zero, so callers
            // always get a unit vector; for example ZERO.norm() returns (0,0,1).
            return L < 1.0e-8 ? Z : scale(1 / L);
        }
        public V cross(V b) {
            // Right-handed cross product; for example X.cross(UP) gives (0,0,1).
            return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x);
        }
    }
    /** Quad sink: near edge p0→p1, far edge p3→p2, RGB colour, 0..1 alpha. */
    @FunctionalInterface public interface Sink {
        void quad(V p0, V p1, V p2, V p3, int rgb, float alpha);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
    private static float alpha(double v) {
        return (float) clamp(v);
    }
    /**
     * Mixes the seed and index with two multiply/xor-shift rounds, so neighbouring k values give
     * unrelated results for the same seed.
     */
    private static double noise(long seed, int k) {
        long n = seed + 0x9E3779B97F4A7C15L * (k + 1);
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        // Keeping the top 53 bits and multiplying by 2^-53 yields a double in [0, 1).
        return ((n ^ (n >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /**
     * forward × UP is horizontal and perpendicular to forward; for example forward (0,0,1) gives
     * (-1,0,0). When forward is nearly vertical the cross product is shorter than 1e-3, so X is
     * used instead.
     */
    private static V rightOf(V forward) {
        V right = forward.cross(V.UP);
        return right.length() < 1.0e-3 ? V.X : right.norm();
    }
    /**
     * Point at angle ang on the circle spanned by u and v; it is a unit circle only when u and v
     * are orthonormal.
     */
    private static V around(V u, V v, double ang) {
        return u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
    }

    /** One triangle, emitted as a quad with its last corner repeated. */
    private static void triOut(Sink s, V a, V b, V c, int rgb, double alpha) {
        // Alphas of 0.002 or below are dropped so invisible triangles are never sent to the sink.
        if (alpha > 0.002) s.quad(a, b, c, c, rgb, alpha(alpha));
    }

    /** A quad RIBBON between two points, widened PERPENDICULAR to the flight direction. */
    private static void ribbon(Sink s, V a, V b, V refUp, double width, int rgb, double alpha) {
        // Invisible or zero-width ribbons emit nothing.
        if (alpha <= 0.002 || width <= 0) return;
        V dir = b.sub(a);
        // A zero-length segment would make the cross product zero, and norm would then fall back
        // to Z and widen the ribbon in an unrelated direction, so such segments are skipped.
        if (dir.length() < 1.0e-6) return;
        // The offset is perpendicular to both refUp and the segment; the corners run a+, b+, b-,
        // a-, so the near edge follows the flight direction.
        V perp = refUp.cross(dir).norm().scale(width);
        s.quad(a.add(perp), b.add(perp), b.sub(perp), a.sub(perp), rgb, alpha(alpha));
    }

    /**
     * Same as ribbon but with a separate half-width at each end; a widthB of 0 closes the far end
     * to a point, which the streaks and sparks use.
     */
    private static void taperedRibbon(Sink s, V a, V b, V refUp, double widthA, double widthB,
                                      int rgb, double alpha) {
        if (alpha <= 0.002) return;
        V perp = refUp.cross(b.sub(a)).norm();
        s.quad(a.add(perp.scale(widthA)), b.add(perp.scale(widthB)), b.sub(perp.scale(widthB)),
              a.sub(perp.scale(widthA)), rgb, alpha(alpha));
    }

    private static void solidRing(Sink s, V center, V u, V v, double radius, double width,
                                  int rgb, double alpha, int segments, double phase) {
        // Builds an annulus of `segments` trapezoids between radius-width and radius+width, so
        // width is half the band thickness; rings smaller than 0.015 are skipped. With 24
        // segments, each one spans 15°, and phase rotates where the first segment starts.
        if (radius < 0.015) return;
        for (int i = 0; i < segments; i++) {
            double aa = phase + TAU * i / segments;
            double bb = phase + TAU * (i + 1) / segments;
            V ra = around(u, v, aa), rb = around(u, v, bb);
            s.quad(center.add(ra.scale(radius - width)), center.add(rb.scale(radius - width)),
                   center.add(rb.scale(radius + width)), center.add(ra.scale(radius + width)), rgb, alpha(alpha));
        }
    }

    private static void bodyTube(Sink s, V a, V b, double widthA, double widthB,
                                 int rgb, double alpha) {
        // Builds a four-sided prism from a to b around a frame made from rightOf(axis) and right ×
        // axis; a widthB of 0 turns it into a pyramid ending at b.
        V axis = b.sub(a).norm();
        V right = rightOf(axis);
        V up = right.cross(axis).norm();
        for (int i = 0; i < 4; i++) {
            V ra = around(right, up, Math.PI * i / 2.0);
            V rb = around(right, up, Math.PI * (i + 1) / 2.0);
            // Odd faces are drawn at 75% alpha, so adjacent faces differ without any lighting.
            s.quad(a.add(ra.scale(widthA)), b.add(ra.scale(widthB)), b.add(rb.scale(widthB)),
                   a.add(rb.scale(widthA)), rgb, alpha(alpha * (i % 2 == 0 ? 1.0 : 0.75)));
        }
    }

    private static int shade(int rgb, double amount) {
        // Multiplies each 8-bit channel by amount and truncates; for example a channel of 200 at
        // 0.72 becomes 144.
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        return ((int) (r * amount) << 16) | ((int) (g * amount) << 8) | (int) (b * amount);
    }

    private static void box(Sink s, V center, V side, V facing, double width, double height,
                            double depth, int rgb, double alpha) {
        // width, height and depth are half-extents along side, world UP and facing. Height always
        // follows world UP, so the box stands upright whatever side and facing are.
        V w = side.scale(width), h = V.UP.scale(height), f = facing.scale(depth);
        V b0 = center.sub(w).sub(h).sub(f), b1 = center.add(w).sub(h).sub(f);
        V b2 = center.add(w).add(h).sub(f), b3 = center.sub(w).add(h).sub(f);
        V t0 = center.sub(w).sub(h).add(f), t1 = center.add(w).sub(h).add(f);
        V t2 = center.add(w).add(h).add(f), t3 = center.sub(w).add(h).add(f);
        // The b* corners form the face at -facing and the t* corners the face at +facing; each of
        // the six faces gets its own shade factor so the sides of the box can be told apart.
        s.quad(b0, b1, b2, b3, rgb, alpha(alpha));
        s.quad(t1, t0, t3, t2, shade(rgb, 0.72), alpha(alpha));
        s.quad(t0, b0, b3, t3, shade(rgb, 0.65), alpha(alpha));
        s.quad(b1, t1, t2, b2, shade(rgb, 0.82), alpha(alpha));
        s.quad(b3, b2, t2, t3, shade(rgb, 0.95), alpha(alpha));
        s.quad(t0, t1, b1, b0, shade(rgb, 0.60), alpha(alpha));
    }

    private static void star(Sink s, V c, double size, int rgb, double alpha) {
        // Three crossed diamonds, one per world axis, each `size` long along its axis and
        // 0.35·size across; for the UP axis, rightOf falls back to X.
        for (V axis : new V[]{V.X, V.UP, V.Z}) {
            V side = rightOf(axis).scale(size * 0.35);
            s.quad(c.add(axis.scale(size)), c.add(side), c.sub(axis.scale(size)),
                   c.sub(side), rgb, alpha(alpha));
        }
    }

    /** A straight layered cut along {@code axis}: haze, ink body, accent and white core, tapering at both tips. */
    public static void slash(Sink s, V center, V forward, V axis, double half, double age,
                             boolean red, double opacity, int detail) {
        // Builds an orthonormal frame (axis, edge, forward). If axis is parallel to forward, a
        // sideways axis from rightOf replaces it; axis is then rebuilt from edge × forward so all
        // three are perpendicular even when the caller's axis was tilted.
        forward = forward.norm();
        axis = axis.norm();
        if (forward.cross(axis).length() < 1e-3) axis = rightOf(forward);
        V edge = forward.cross(axis).norm();
        axis = edge.cross(forward).norm();
        // The cut is split into 4 or 6 segments along its length.
        int count = detail == 0 ? 4 : 6;
        int accent = red ? RED : INK;
        // Thickness follows half but is clamped to [0.28, 1]; for example half 1 gives 0.5, half 9
        // gives 1.0 and half 0.3 gives 0.28.
        double thickness = Math.max(0.28, Math.min(1.0, half * 0.5));
        // Four layers are emitted from widest to narrowest (haze, ink, accent, white core), so
        // each later, narrower layer lands on top of the earlier ones.
        for (int layer = 0; layer < 4; layer++) {
            double w = (layer == 0 ? 0.23 : layer == 1 ? 0.135 : layer == 2 ? 0.072 : 0.026) * thickness;
            int color = layer == 0 ? (red ? 7079975 : 8885151) : layer == 1 ? INK : layer == 2 ? accent : WHITE;
            double a = opacity * (layer == 0 ? 0.13 : layer == 1 ? 0.96 : layer == 2 ? 0.98 : 1.0);
            for (int i = 0; i < count; i++) {
                // t and u are the segment ends mapped onto [-1, 1]; with 4 segments they are
                // [-1,-0.5], [-0.5,0], [0,0.5] and [0.5,1].
                double t = i * 2.0 / count - 1.0;
                double u = (i + 1) * 2.0 / count - 1.0;
                V p = center.add(axis.scale(t * half));
                V q = center.add(axis.scale(u * half));
                // width ramps to zero over the last fifth of each end
                double wa = w * Math.min(1.0, Math.max(0.0, 1.0 - Math.abs(t)) * 5.0);
                // With 4 segments only the tips at t = ±1 reach zero width; at ±0.5 the factor is
                // min(1, 0.5·5) = 1, so interior points are already full width.
                double wb = w * Math.min(1.0, Math.max(0.0, 1.0 - Math.abs(u)) * 5.0);
                s.quad(p.add(edge.scale(wa)), q.add(edge.scale(wb)), q.sub(edge.scale(wb)), p.sub(edge.scale(wa)),
                       color, alpha(a));
            }
        }
        // trailing streaks behind the cut
        for (int i = 0; i < 2; i++) {
            // One streak on each side of the edge; the second sits further back (0.56 instead of
            // 0.32 behind the centre) and both taper to a point at the leading end.
            double k = i == 0 ? -1.0 : 1.0;
            V offset = edge.scale(k * 0.2 * thickness).sub(forward.scale(0.32 + i * 0.24));
            V a = center.add(axis.scale(-half * 0.72)).add(offset);
            V b = center.add(axis.scale(half * 0.85)).add(offset);
            taperedRibbon(s, a, b, forward, 0.018 * thickness, 0.0, red ? 16729696 : WHITE, opacity * 0.38);
        }
        // A thin white line over most of the cut's length, offset from the axis in the plane
        // perpendicular to edge.
        ribbon(s, center.sub(axis.scale(half * 0.85)), center.add(axis.scale(half * 0.85)), edge, 0.025 * thickness,
               WHITE, opacity * 0.55);
    }

    /** A slash at the origin, squeezed to half its thickness along the edge direction. */
    public static void travellingDismantle(Sink s, V forward, V axis, double half, double age, boolean red,
                                           int detail) {
        // slash is drawn at the origin, so narrow, which scales about the origin, halves every
        // corner's offset along edge and the cut comes out half as thick.
        V edge = forward.norm().cross(axis.norm()).norm();
        Sink thin = (a, b, c, d, rgb, alpha) -> s.quad(narrow(a, edge, 0.5), narrow(b, edge, 0.5),
                narrow(c, edge, 0.5), narrow(d, edge, 0.5), rgb, alpha);
        slash(thin, V.ZERO, forward, axis, half, age, red, 1.0, detail);
    }

    public static void maxDismantle(Sink s, V forward, double age, boolean red, int detail) {
        // Uses a default half-length of 9.0.
        maxDismantle(s, forward, 9.0, age, red, detail);
    }

    /** A vertical slash lifted so its lower tip rests on the origin. */
    public static void maxDismantle(Sink s, V forward, double half, double age, boolean red, int detail) {
        // Forward is flattened onto the ground so the cut stays vertical; a straight-up forward
        // flattens to zero and norm then returns Z.
        V flat = new V(forward.x, 0.0, forward.z).norm();
        V edge = flat.cross(V.UP).norm();
        V lift = V.UP.scale(half);
        // Corners are thinned to 90% along edge and then lifted by half, so the axis range
        // -half..half becomes 0..2·half above the origin.
        Sink upper = (a, b, c, d, rgb, alpha) -> s.quad(narrow(a, edge, 0.9).add(lift),
                narrow(b, edge, 0.9).add(lift), narrow(c, edge, 0.9).add(lift), narrow(d, edge, 0.9).add(lift),
                rgb, alpha);
        slash(upper, V.ZERO, flat, V.UP, half, age, red, 1.0, detail);
    }

    /** Scales the component of {@code p} along {@code edge} by {@code scale}. */
    private static V narrow(V p, V edge, double scale) {
        // Adds (p·edge)(scale-1) along edge, so edge must be a unit vector; for example a
        // component of 2 with scale 0.5 becomes 2 - 1 = 1.
        return p.add(edge.scale((p.x * edge.x + p.y * edge.y + p.z * edge.z) * (scale - 1.0)));
    }

    public static void cleave(Sink s, V center, V forward, double age, long seed, boolean red, int detail) {
        // Builds the side/up frame that the blade offsets and angles are measured in.
        forward = forward.norm();
        V side = rightOf(forward);
        V up = side.cross(forward).norm();
        int blades = detail == 0 ? 3 : 4;
        for (int i = 0; i < blades; i++) {
            // Blades start 0.42 age units apart; the fade rises over the first 0.65 of a blade's
            // phase, holds, and falls from phase 4.2 to 0 at phase 7.
            double phase = age - i * 0.42;
            double fade = clamp(phase / 0.65) * clamp((7.0 - phase) / 2.8);
            if (fade <= 0.002) continue;
            // Blade angles step 0.94 rad apart with ±0.14 rad of jitter; noise indices 70, 90, 100
            // and 110 keep each attribute independent for the same blade.
            double angle = 0.35 + i * 0.94 + (noise(seed, i + 70) - 0.5) * 0.28;
            // Each blade is scattered up to ±0.675 sideways and ±0.55 up, and pushed 0.09 further
            // forward per blade index.
            V at = center.add(side.scale((noise(seed, i + 90) - 0.5) * 1.35))
                    .add(up.scale((noise(seed, i + 100) - 0.5) * 1.1)).add(forward.scale(i * 0.09));
            slash(s, at, forward, around(side, up, angle), 0.48 + noise(seed, i + 110) * 0.38, phase, red, fade,
                  detail);
        }
    }

    public static void cutHit(Sink s, V center, V forward, double age, long seed, boolean red, int detail) {
        // Opacity stays at 1 until age 2 and reaches 0 at age 7.
        double fade = clamp((7.0 - age) / 5.0);
        V side = rightOf(forward);
        V up = side.cross(forward).norm();
        // The cut is tilted up to ±1 rad around forward, and its half-length falls between 0.8 and
        // 1.4.
        double angle = (noise(seed, 1) - 0.5) * 2.0;
        V axis = around(side, up, angle);
        slash(s, center, forward, axis, 0.8 + noise(seed, 2) * 0.6, age, red, fade, detail);
        // Radial sparks move outward with age: each starts at 0.12 + 0.08·age from the centre and
        // is 0.1 + 0.07·age long.
        for (int i = 0; i < (detail == 0 ? 5 : 10); i++) {
            double a = noise(seed, i + 10) * TAU;
            V d = around(side, up, a);
            V from = center.add(d.scale(0.12 + age * 0.08));
            V to = from.add(d.scale(0.1 + age * 0.07));
            taperedRibbon(s, from, to, forward, 0.022, 0.0, WHITE, fade * 0.8);
        }
    }

    /** A ground web of jittered spokes and concentric rings growing out to {@code radius}. */
    public static void web(Sink s, double radius, double age, long seed, boolean red, int detail) {
        double grow = clamp(age / 4.0);
        // Cubic ease-out growth over 4 age units; for example age 2 gives grow 0.5 and a radius of
        // 0.875·radius.
        double r = radius * (1.0 - Math.pow(1.0 - grow, 3.0));
        // Opacity stays at 1 until age 11 and reaches 0 at age 20.
        double fade = clamp((20.0 - age) / 9.0);
        int accent = red ? RED : INK;
        int spokes = 12;
        // Three passes from wide ink to thin white, with identical geometry, so the narrower
        // colours sit over the wider ones.
        for (int layer = 0; layer < 3; layer++) {
            double w = layer == 0 ? 0.17 : layer == 1 ? 0.087 : 0.026;
            int color = layer == 0 ? INK : layer == 1 ? accent : WHITE;
            double a = fade * (layer == 0 ? 0.9 : 1.0);
            V normal = V.UP;
            for (int i = 0; i < spokes; i++) {
                // A fixed sine term bends each spoke's angle by up to 0.05 rad; it depends only on
                // the spoke index, so the spoke pattern is the same for every seed.
                double angle = i * TAU / spokes + 0.05 * Math.sin(i * 2.7);
                V direction = new V(Math.cos(angle), 0.0, Math.sin(angle));
                V previous = new V(0.0, 0.04, 0.0);
                for (int n = 1; n <= 5; n++) {
                    double d = r * n / 5.0;
                    // Each spoke vertex is shifted sideways, perpendicular to the spoke, by up to
                    // ±0.07.
                    double jitter = (noise(seed, i * 19 + n) - 0.5) * 0.14;
                    V p = direction.scale(d).add(new V(-Math.sin(angle) * jitter, 0.04, Math.cos(angle) * jitter));
                    // Segments narrow toward the rim; the first runs from 0.92w to 0.9w and the
                    // fifth from 0.6w to 0.5w.
                    taperedRibbon(s, previous, p, normal, w * (1.0 - n * 0.08), w * (1.0 - n * 0.1), color, a);
                    previous = p;
                }
            }
            for (int ring = 1; ring <= 4; ring++) {
                for (int i = 0; i < spokes; i++) {
                    double angle = i * TAU / spokes;
                    double next = (i + 1) * TAU / spokes;
                    // Four rings at quarter steps of the current radius, each built from 12 chords
                    // between spoke angles.
                    double rr = r * ring / 4.0;
                    V a1 = new V(Math.cos(angle) * rr, 0.043, Math.sin(angle) * rr);
                    V b1 = new V(Math.cos(next) * rr, 0.043, Math.sin(next) * rr);
                    // sag the ring segment slightly toward the centre
                    V mid = a1.add(b1).scale(0.5).scale(0.94);
                    ribbon(s, a1, mid, normal, w * 0.65, color, a);
                    ribbon(s, mid, b1, normal, w * 0.65, color, a);
                }
            }
        }
        // A white rim marks the growing edge only while age is below 7.
        if (age < 7.0) {
            solidRing(s, new V(0.0, 0.06, 0.0), V.X, V.Z, r, 0.045, WHITE, fade * 0.5, 48, 0.0);
        }
        for (int i = 0; i < (detail == 0 ? 8 : 16); i++) {
            double a = noise(seed, i + 500) * TAU;
            double d = noise(seed, i + 600) * r;
            // Star height follows sin(min(π, 0.2·age))·0.5: it rises to 0.5 near age 7.85, returns
            // to 0 near age 15.7, and stays at 0 after that.
            V p = new V(Math.cos(a) * d, Math.sin(Math.min(Math.PI, age * 0.2)) * 0.5, Math.sin(a) * d);
            star(s, p, 0.025, WHITE, fade * 0.5);
        }
    }

    /** Charge-up visual: a small spinning ring for a cut, or a drawn bow and arrow for {@code fuga}. */
    public static void charge(Sink s, V forward, double progress, double ticks, boolean fuga, boolean red,
                              int detail) {
        forward = forward.norm();
        V side = rightOf(forward);
        V up = side.cross(forward).norm();
        // Progress is clamped to [0, 1] and drives every size.
        double q = clamp(progress);
        if (!fuga) {
            // Without fuga: the ring radius grows from 0.18 to 0.42, and the ring turns 0.06 rad
            // per tick together with its four stars.
            double r = 0.18 + q * 0.24;
            solidRing(s, V.ZERO, side, up, r, 0.025, INK, 0.9, 24, ticks * 0.06);
            for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2.0 + ticks * 0.06;
                V p = around(side, up, a).scale(r);
                star(s, p, 0.025 + q * 0.015, WHITE, 0.8);
            }
            // The small cut always uses detail 0, whatever the caller's detail is.
            slash(s, V.ZERO, forward, around(side, up, 0.6), 0.15 + q * 0.25, ticks, red, 0.7, 0);
            return;
        }
        // With fuga, the bow radius grows from 0.32 to 0.70.
        double r = 0.32 + q * 0.38;
        // bow limb
        for (int pass = 0; pass < 3; pass++) {
            double width = pass == 0 ? 0.09 : pass == 1 ? 0.043 : 0.014;
            int color = pass == 0 ? 10426149 : pass == 1 ? 16739096 : 16773546;
            for (int i = 0; i < 24; i++) {
                // The limb sweeps ±1.22 rad in 24 steps on an ellipse whose forward reach is
                // 0.42·r, so its middle bulges forward.
                double a = -1.22 + i * 2.44 / 24.0;
                double b = -1.22 + (i + 1) * 2.44 / 24.0;
                V p = up.scale(Math.sin(a) * r).add(forward.scale(Math.cos(a) * r * 0.42));
                V v = up.scale(Math.sin(b) * r).add(forward.scale(Math.cos(b) * r * 0.42));
                ribbon(s, p, v, side, width, color, 0.45 + q * 0.5);
            }
        }
        // bow string pulled back to the draw point
        V draw = forward.scale(-0.32 - q * 0.35);
        for (int sign : new int[]{-1, 1}) {
            ribbon(s, draw, up.scale(sign * r * 0.94).add(forward.scale(0.12)), side, 0.012, 16769178,
                   0.6 + q * 0.35);
        }
        // Arrow power grows from 0.22 to 0.94 with the charge.
        arrow(s, forward, ticks, 0.22 + q * 0.72, detail);
        // A white ring at 0.7 ahead of the bow appears only once the charge reaches 0.99.
        if (q >= 0.99) {
            solidRing(s, forward.scale(0.7), side, up, 0.28, 0.014, WHITE, 0.7, 32, ticks * 0.03);
        }
    }

    /** Flame arrow: layered shaft, four-fin head, spiralling flame strands and trailing sparks. */
    public static void arrow(Sink s, V forward, double ticks, double power, int detail) {
        forward = forward.norm();
        V side = rightOf(forward);
        V up = side.cross(forward).norm();
        // Power is floored at 0.1; the shaft length is 1.3 + 1.4p and runs from -0.65·length to
        // +0.65·length around the origin.
        double p = Math.max(0.1, power);
        double length = 1.3 + 1.4 * p;
        V tip = forward.scale(length * 0.65);
        V tail = forward.scale(-length * 0.65);
        // Three nested tubes, each tapering to the tip: the widest is faint, the narrowest is
        // opaque white.
        bodyTube(s, tail, tip, 0.12 * p, 0.0, 16729113, 0.45);
        bodyTube(s, tail, tip, 0.045 * p, 0.0, 16764247, 0.9);
        bodyTube(s, tail, tip, 0.016 * p, 0.0, WHITE, 1.0);
        // The head's shoulder lies 0.45 + 0.3p behind the tip.
        V shoulder = tip.sub(forward.scale(0.45 + 0.3 * p));
        // Four fins a quarter turn apart, each made of three triangles spread to 100%, 64% and 25%
        // of the fin size.
        for (int i = 0; i < 4; i++) {
            V edge = around(side, up, i * Math.PI / 2.0).scale(0.24 * p);
            triOut(s, tip, shoulder.add(edge), shoulder, 16741414, 0.95);
            triOut(s, tip, shoulder.add(edge.scale(0.64)), shoulder, 16770213, 1.0);
            triOut(s, tip, shoulder.add(edge.scale(0.25)), shoulder, WHITE, 1.0);
        }
        // Four strands a quarter turn apart spiral 6 rad from the tail over one shaft length,
        // stopping 0.35·length short of the tip. They turn 0.23 rad per tick, their radius swells
        // from 0.12p at the ends to 0.24p in the middle, and they narrow toward the front.
        int count = detail == 0 ? 12 : 24;
        for (int strand = 0; strand < 4; strand++) {
            for (int i = 0; i < count; i++) {
                double t = (double) i / count;
                double u = (double) (i + 1) / count;
                double a = ticks * 0.23 + strand * Math.PI / 2.0 + t * 6.0;
                double b = ticks * 0.23 + strand * Math.PI / 2.0 + u * 6.0;
                double rr = (0.12 + Math.sin(t * Math.PI) * 0.12) * p;
                V x = tail.add(forward.scale(length * t)).add(around(side, up, a).scale(rr));
                V y = tail.add(forward.scale(length * u)).add(around(side, up, b).scale(rr));
                // Using forward × segment as the reference makes the ribbon widen radially, away
                // from the shaft.
                taperedRibbon(s, x, y, forward.cross(y.sub(x)), 0.045 * p * (1.0 - t), 0.045 * p * (1.0 - u),
                              strand % 2 == 0 ? 16741920 : 16761686, 0.65);
            }
        }
        for (int i = 0; i < 9; i++) {
            // Each spark's drift cycles from 0 to 1 every 1/0.045 ≈ 22.2 ticks, offset 0.117 per
            // spark; it slides back from the tail and fades as drift approaches 1.
            double drift = (ticks * 0.045 + i * 0.117) % 1.0;
            V at = tail.sub(forward.scale(drift * (2.0 + power))).add(around(side, up, i * 2.399).scale(drift * 0.35));
            taperedRibbon(s, at, at.add(forward.scale(0.24)), side, 0.018, 0.0, i % 2 == 0 ? WHITE : 16747820,
                          (1.0 - drift) * 0.8);
        }
    }

    /** Arrow impact: shock rings, a twisting fire column with flame tongues, a core flash and sparks. */
    public static void blast(Sink s, double radius, double age, long seed, int detail) {
        // The timeline is slowed by 1.3 and then floored at 0.
        age /= 1.3;
        double t = Math.max(0.0, age);
        // The shock front reaches full radius at t = 12; fade holds at 1 until t = 24 and reaches
        // 0 at t = 48.
        double shock = radius * clamp(t / 12.0);
        double fade = clamp((48.0 - t) / 24.0);
        int segments = detail == 0 ? 32 : 64;
        // The three ground rings show only while t < 24, with alpha falling linearly to 0 there;
        // the outer ring's half-width shrinks from 0.37 to 0.12 over the first 12.
        if (t < 24.0) {
            solidRing(s, new V(0.0, 0.12, 0.0), V.X, V.Z, shock, 0.12 + (1.0 - clamp(t / 12.0)) * 0.25, 16741419,
                      (1.0 - t / 24.0) * 0.8, segments, 0.0);
            solidRing(s, new V(0.0, 0.15, 0.0), V.X, V.Z, shock * 0.94, 0.027, WHITE, (1.0 - t / 24.0) * 0.9,
                      segments, 0.0);
            solidRing(s, new V(0.0, 0.22, 0.0), V.X, V.Z, shock * 0.72, 0.07, 16767901, (1.0 - t / 24.0) * 0.6,
                      segments, 0.0);
        }
        double bloom = clamp(t / 7.0);
        // The column reaches full size at t = 7; its height then shrinks from 0.9·radius to
        // 0.54·radius as fade falls to 0.
        double height = radius * 0.9 * bloom * (0.6 + 0.4 * fade);
        double base = radius * 0.38 * bloom;
        int sides = detail == 0 ? 8 : 12;
        int stacks = detail == 0 ? 8 : 12;
        // Three nested surfaces of revolution. The radius profile sin(πu)^0.62 is zero at the base
        // and the top, a flicker term varies it by ±12%, and each ring yaws 0.75 rad more toward
        // the top and drifts with t.
        if (fade > 0.0 && bloom > 0.0) {
            for (int layer = 0; layer < 3; layer++) {
                double layerScale = layer == 0 ? 1.0 : layer == 1 ? 0.76 : 0.39;
                int color = layer == 0 ? 12790045 : layer == 1 ? 16747042 : 16772533;
                double opacity = fade * (layer == 0 ? 0.38 : layer == 1 ? 0.64 : 0.9);
                for (int y = 0; y < stacks; y++) {
                    for (int i = 0; i < sides; i++) {
                        V[] corners = new V[4];
                        int[] si = {i, i + 1, i + 1, i};
                        int[] sy = {y, y, y + 1, y + 1};
                        for (int c = 0; c < 4; c++) {
                            double u = (double) sy[c] / stacks;
                            double a = si[c] * TAU / sides;
                            double shape = Math.pow(Math.max(0.0, Math.sin(u * Math.PI)), 0.62);
                            double flicker = 0.88 + 0.12 * Math.sin(a * 3.0 - u * 8.0 + t * 0.25);
                            double rr = base * 0.72 * layerScale * shape * flicker;
                            double yaw = a + u * 0.75 + t * 0.018;
                            corners[c] = new V(Math.cos(yaw) * rr, height * u, Math.sin(yaw) * rr);
                        }
                        // The facet shade lies between 0.78 and 1.0, which varies the brightness
                        // across the column.
                        s.quad(corners[0], corners[1], corners[2], corners[3],
                               shade(color, 0.78 + 0.22 * Math.sin(i * 1.7 + y * 0.5) * Math.sin(i * 1.7 + y * 0.5)),
                               alpha(opacity));
                    }
                }
            }
        }
        if (fade > 0.0) {
            // Flame tongues: for each angle, three layered 10-segment polylines spiral 1.1 rad
            // upward from 0.55 of the base radius. Their width scales with radius/20, and
            // noise(seed, i) is the same for all three layers, so the layers overlap exactly.
            for (int i = 0; i < (detail == 0 ? 8 : 12); i++) {
                double a = i * TAU / (detail == 0 ? 8 : 12);
                double twist = t * 0.025;
                V radial = new V(Math.cos(a), 0.0, Math.sin(a));
                V normal = new V(-Math.sin(a), 0.0, Math.cos(a));
                for (int layer = 0; layer < 3; layer++) {
                    double width = (layer == 0 ? 0.85 : layer == 1 ? 0.42 : 0.13) * (radius / 20.0);
                    int color = layer == 0 ? 11278118 : layer == 1 ? 16741152 : 16773821;
                    V previous = radial.scale(base * 0.55);
                    for (int k = 1; k <= 10; k++) {
                        double u = k / 10.0;
                        double r = base * Math.sin(u * Math.PI) * (0.65 + noise(seed, i) * 0.55);
                        double yaw = a + twist + u * 1.1;
                        V point = new V(Math.cos(yaw) * r, height * u, Math.sin(yaw) * r);
                        taperedRibbon(s, previous, point, normal, width * (1.0 - u + 0.1), width * (1.0 - u), color,
                                      fade * (layer == 0 ? 0.36 : layer == 1 ? 0.65 : 0.8));
                        previous = point;
                    }
                }
            }
        }
        if (t < 6.0) {
            double core = radius * 0.12 * (1.0 - t / 6.0);
            for (int i = 0; i < 3; i++) {
                // Three rings in the XY, XZ and ZY planes form a flash that shrinks to zero at t =
                // 6; solidRing drops it once its radius is below 0.015.
                solidRing(s, new V(0.0, 0.8, 0.0), i == 0 ? V.X : V.Z, i == 1 ? V.X : V.UP, core, 0.4, WHITE,
                          (1.0 - t / 6.0) * 0.8, 32, 0.0);
            }
        }
        int sparks = detail == 0 ? 18 : 38;
        for (int i = 0; i < sparks; i++) {
            double a = noise(seed, i + 900) * TAU;
            // Sparks travel outward and reach their full distance at t = 24. Their height follows
            // a parabola, (0.15..0.5)·t - 0.006·t², clamped at 0.
            double travel = (2.0 + noise(seed, i + 1000) * radius * 0.7) * Math.min(1.0, t / 24.0);
            double h = Math.max(0.0, (0.15 + noise(seed, i + 1100) * 0.35) * t - 0.006 * t * t);
            V p = new V(Math.cos(a) * travel, h, Math.sin(a) * travel);
            // The tail sits 0.4 back toward the centre and 0.15 lower than the head, so each
            // streak points outward and up.
            V tail = p.sub(new V(Math.cos(a) * 0.4, 0.15, Math.sin(a) * 0.4));
            taperedRibbon(s, tail, p, V.UP, 0.024, 0.0, i % 4 == 0 ? WHITE : 16753726, fade * 0.8);
        }
    }

    /** The shrine building: plinth, pillars, two-tier roof, a toothed mouth and horns, scaled by {@code radius}. */
    private static void apparition(Sink s, V facing, double radius, double opacity) {
        // The facing is flattened, the base is placed 0.43·radius behind the origin, and facing is
        // then reversed, so the mouth and teeth end up on the side facing the origin.
        facing = new V(facing.x, 0.0, facing.z).norm();
        V base = facing.scale(-radius * 0.43);
        facing = facing.scale(-1.0);
        V side = rightOf(facing);
        // Every dimension is written for radius 12 and scaled by k; for example radius 26 gives k
        // ≈ 2.17.
        double k = radius / 12.0;
        double half = 2.45 * k;
        double height = 4.15 * k;
        double depth = 1.35 * k;
        box(s, base.add(V.UP.scale(0.12 * k)), side, facing, 3.1 * k, 0.18 * k, 1.9 * k, 2368306, opacity * 0.85);
        box(s, base.add(V.UP.scale(0.38 * k)), side, facing, 2.8 * k, 0.12 * k, 1.65 * k, 4473163, opacity * 0.8);
        // The wall stands at +depth along the reversed facing, on the far side from the mouth.
        V wall = base.add(facing.scale(depth)).add(V.UP.scale(2.3 * k));
        box(s, wall, side, facing, half, 1.8 * k, 0.11 * k, 1511967, opacity * 0.88);
        // pillars
        for (int sign : new int[]{-1, 1}) {
            for (int back : new int[]{-1, 1}) {
                // Four pillars at the corners, ±half sideways and ±depth front to back; each gets
                // a thin bone strip and a red tube on its front side.
                V foot = base.add(side.scale(sign * half)).add(facing.scale(back * depth)).add(V.UP.scale(0.5 * k));
                V top = foot.add(V.UP.scale(height - 0.5 * k));
                box(s, foot.add(top).scale(0.5), side, facing, 0.22 * k, (height - 0.5 * k) / 2.0, 0.22 * k, 3288377,
                    opacity * 0.95);
                box(s, foot.add(top).scale(0.5).sub(facing.scale(0.23 * k)), side, facing, 0.085 * k,
                    (height - 0.5 * k) / 2.0, 0.025 * k, BONE, opacity * 0.9);
                bodyTube(s, foot.add(side.scale(-sign * 0.15 * k)).sub(facing.scale(0.25 * k)),
                         top.add(side.scale(-sign * 0.15 * k)).sub(facing.scale(0.25 * k)), 0.025 * k, 0.02 * k,
                         RED, opacity);
            }
        }
        // two-tier roof
        for (int tier = 0; tier < 2; tier++) {
            double w = (tier == 0 ? 3.4 : 2.2) * k;
            double d = (tier == 0 ? 1.95 : 1.3) * k;
            double ridge = (tier == 0 ? 5.75 : 6.6) * k;
            double drop = (tier == 0 ? 1.35 : 0.8) * k;
            for (int sign : new int[]{-1, 1}) {
                for (int strip = 0; strip < 5; strip++) {
                    // Five strips run out from the ridge on each side. The height drops linearly
                    // by drop and curls up by 4k·(u-0.7)² past u = 0.7, which adds 0.36k at the
                    // eave.
                    double u = strip / 5.0;
                    double v = (strip + 1) / 5.0;
                    double ya = ridge - drop * u + Math.pow(Math.max(0.0, u - 0.7), 2.0) * 4.0 * k;
                    double yb = ridge - drop * v + Math.pow(Math.max(0.0, v - 0.7), 2.0) * 4.0 * k;
                    V a = base.add(side.scale(sign * w * u)).add(V.UP.scale(ya));
                    V b = base.add(side.scale(sign * w * v)).add(V.UP.scale(yb));
                    s.quad(a.sub(facing.scale(d)), b.sub(facing.scale(d)), b.add(facing.scale(d)),
                           a.add(facing.scale(d)), strip % 2 == 0 ? 2498869 : 1775913, alpha(opacity * 0.96));
                    bodyTube(s, a.sub(facing.scale(d + 0.015 * k)), b.sub(facing.scale(d + 0.015 * k)), 0.042 * k,
                             0.042 * k, tier == 0 ? RED : BONE, opacity * 0.92);
                    // Only the outermost strip gets the eave rods running front to back.
                    if (strip == 4) {
                        bodyTube(s, b.sub(facing.scale(d)), b.add(facing.scale(d)), 0.1 * k, 0.1 * k, 5182505,
                                 opacity);
                        bodyTube(s, b.sub(facing.scale(d + 0.04 * k)), b.add(facing.scale(d + 0.04 * k)), 0.022 * k,
                                 0.022 * k, 16727379, opacity * 0.9);
                    }
                }
            }
            bodyTube(s, base.add(V.UP.scale(ridge)).sub(facing.scale(d + 0.3 * k)),
                     base.add(V.UP.scale(ridge)).add(facing.scale(d + 0.3 * k)), 0.09 * k, 0.09 * k, BONE,
                     opacity * 0.85);
        }
        // A beam across the front at pillar-top height, 0.4k wider than the pillars on each side.
        box(s, base.add(V.UP.scale(height)).sub(facing.scale(depth)), side, facing, half + 0.4 * k, 0.15 * k,
            0.2 * k, 4994883, opacity);
        // mouth disc, rims and teeth
        V mouth = base.add(V.UP.scale(2.35 * k)).sub(facing.scale(depth + 0.04 * k));
        int n = 32;
        for (int i = 0; i < n; i++) {
            V a = around(side, V.UP, i * TAU / n);
            V b = around(side, V.UP, (i + 1) * TAU / n);
            // A 32-triangle fan forms a filled disc of radius 1.6k.
            triOut(s, mouth, mouth.add(a.scale(1.6 * k)), mouth.add(b.scale(1.6 * k)), INK, opacity * 0.98);
        }
        solidRing(s, mouth.sub(facing.scale(0.03 * k)), side, V.UP, 1.64 * k, 0.1 * k, 6446180, opacity * 0.9, n,
                  0.0);
        solidRing(s, mouth.sub(facing.scale(0.05 * k)), side, V.UP, 1.54 * k, 0.035 * k, RED, opacity * 0.95, n,
                  0.0);
        // Two rows of 9 teeth across ±1.28k. The upper row hangs down and the lower row points up,
        // roots move toward the centre line by 0.22k per unit of |x/k|, and lengths vary with
        // sin(1.7i).
        for (int row : new int[]{-1, 1}) {
            for (int i = 0; i < 9; i++) {
                double x = (i / 8.0 * 2.0 - 1.0) * 1.28 * k;
                V root = mouth.add(side.scale(x)).add(V.UP.scale(row * (1.18 - Math.abs(x / k) * 0.22) * k))
                        .sub(facing.scale(0.07 * k));
                bodyTube(s, root, root.sub(V.UP.scale(row * (0.36 + Math.sin(i * 1.7) * 0.12) * k)), 0.095 * k, 0.0,
                         BONE, opacity * 0.95);
            }
        }
        // horns
        for (int sign : new int[]{-1, 1}) {
            // Each horn has two tapering tubes: the first goes down and outward, the second back
            // inward to a point.
            V root = base.add(side.scale(sign * 3.0 * k)).add(V.UP.scale(4.7 * k)).sub(facing.scale(1.9 * k));
            V mid = root.add(side.scale(sign * 0.2 * k)).sub(V.UP.scale(0.8 * k));
            bodyTube(s, root, mid, 0.16 * k, 0.11 * k, BONE, opacity);
            bodyTube(s, mid, mid.add(side.scale(-sign * 0.22 * k)).sub(V.UP.scale(0.85 * k)), 0.11 * k, 0.0, BONE,
                     opacity);
        }
    }

    /** Start time of the most recent cut in {@code slot}; cuts repeat in 4-tick cycles at a seeded offset. */
    private static double domainCutStart(double age, long seed, int slot, int slots) {
        // Each 4-unit cycle is divided into `slots` lanes, and a slot's cut starts between 15% and
        // 85% of its lane, with a new seeded offset each cycle. If that start is still ahead of
        // age, the previous cycle's start is returned; at early ages this can be negative, which
        // callers skip. For example, age 5 with 5 slots gives slot 4 in cycle 1 a start of
        // 7.32..7.88, too late, so cycle 0 gives 3.32..3.88.
        long cycle = (long) Math.floor(age / 4.0);
        double start = cycle * 4L + (slot + 0.15 + noise(seed + cycle * 31L + slot * 1709, 6) * 0.7) * 4.0 / slots;
        if (start > age) {
            cycle -= 1L;
            start = cycle * 4L + (slot + 0.15 + noise(seed + cycle * 31L + slot * 1709, 6) * 0.7) * 4.0 / slots;
        }
        return start;
    }

    public static void domain(Sink s, V facing, double radius, double age, double duration, long seed, int detail) {
        // Effects go first, so the shrine's quads reach the sink after them.
        domainEffects(s, facing, radius, age, duration, seed, detail);
        domainShrine(s, facing, radius, age, duration);
    }

    /** Draws the shrine fully opaque once the barrier is visible and has reached full size. */
    public static void domainShrine(Sink s, V facing, double radius, double age, double duration) {
        // Nothing is drawn until the barrier visibility reaches 0.04 and its shell has reached the
        // full radius.
        if (DomainBarrierGeometry.visibility(age, duration) < 0.04
                || DomainBarrierGeometry.shellRadius(radius, age) < radius) return;
        // The lambda replaces every alpha with 1.0, so the opacity factors inside apparition have
        // no effect here.
        apparition((a, b, c, d, color, ignoredAlpha) -> s.quad(a, b, c, d, color, 1.0F), facing, radius, 1.0);
    }

    public static void domainEffects(Sink s, V facing, double radius, double age, double duration, long seed,
                                     int detail) {
        // The visibility from the barrier sets the opacity of the cuts drawn over the cosmos.
        double visibility = DomainBarrierGeometry.visibility(age, duration);
        DomainBarrierGeometry.cosmos(s, facing, radius, age, duration, seed, detail);
        domainCuts(s, facing, radius, age, seed, detail, visibility);
    }

    /**
     * Draws only the cosmos layer, so a caller can draw stars and cuts separately.
     */
    public static void domainEffectsStars(Sink s, V facing, double radius, double age, double duration, long seed,
                                          int detail) {
        DomainBarrierGeometry.cosmos(s, facing, radius, age, duration, seed, detail);
    }

    /**
     * Draws only the cuts, with a visibility supplied by the caller.
     */
    public static void domainEffectsCuts(Sink s, V facing, double radius, double age, long seed, int detail,
                                         double visibility) {
        domainCuts(s, facing, radius, age, seed, detail, visibility);
    }

    public static double shrineRadius(double voidRadius) {
        // The shrine radius is twice the void radius.
        return voidRadius * 2.0;
    }

    public static void shrine(Sink s, V facing, double radius, double age, double duration, long seed, int detail) {
        // Fades in over the first 12 age units and out over the last 16; for example duration 100
        // at age 90 gives 10/16 = 0.625.
        double visibility = clamp(age / 12.0) * clamp((duration - age) / 16.0);
        int segments = detail == 0 ? 32 : 48;
        V forward = new V(facing.x, 0.0, facing.z).norm();
        // ground bands
        for (int band = 0; band < 8; band++) {
            double inner = radius * band / 8.0;
            double outer = radius * (band + 1) / 8.0;
            for (int i = 0; i < segments; i++) {
                double a = i * TAU / segments;
                double b = (i + 1) * TAU / segments;
                V x = new V(Math.cos(a), 0.0, Math.sin(a));
                V z = new V(Math.cos(b), 0.0, Math.sin(b));
                V y = new V(0.0, 0.065 + band * 0.002, 0.0);
                s.quad(y.add(x.scale(inner)), y.add(z.scale(inner)), y.add(z.scale(outer)), y.add(x.scale(outer)),
                       band % 2 == 0 ? 9373214 : 13177896, alpha(visibility * (0.16 - band * 0.013)));
            }
        }
        // latitude rings of the dome
        for (int band = 0; band < 5; band++) {
            // Latitude angles run from about 0.11 to 1.37 rad; each ring has radius
            // cos(angle)·radius, height sin(angle)·radius, and rotates slowly with age.
            double angle = (band + 0.35) * Math.PI / 10.0;
            double rr = Math.cos(angle) * radius;
            double h = Math.sin(angle) * radius;
            solidRing(s, new V(0.0, h, 0.0), V.X, V.Z, rr, 0.08, RED, visibility * 0.18, segments, age * 0.002);
        }
        // A dark border ring at the full radius with a thinner coloured ring just inside it.
        solidRing(s, new V(0.0, 0.12, 0.0), V.X, V.Z, radius, 0.13, INK, visibility * 0.9, segments, 0.0);
        solidRing(s, new V(0.0, 0.14, 0.0), V.X, V.Z, radius * 0.995, 0.048, 16000569, visibility * 0.8, segments,
                  0.0);
        apparition(s, facing, radius, visibility * 0.95);
        int embers = detail == 0 ? 28 : 64;
        for (int i = 0; i < embers; i++) {
            double a = noise(seed, i * 3) * TAU;
            // Taking the square root of the noise spreads embers evenly over the disc's area
            // instead of crowding the centre.
            double r = radius * Math.sqrt(noise(seed, i * 3 + 1));
            // Each ember rises through 7 height units and restarts at the bottom, fading as it
            // climbs.
            double drift = (age * 0.035 + noise(seed, i * 3 + 2) * 7.0) % 7.0;
            star(s, new V(Math.cos(a) * r, 0.3 + drift, Math.sin(a) * r), 0.025 + noise(seed, i + 450) * 0.045,
                 i % 7 == 0 ? WHITE : 15936053, visibility * (1.0 - drift / 7.0) * 0.8);
        }
        domainCuts(s, forward, radius, age, seed, detail, visibility);
    }

    /** Large shrine variant whose embers and near cuts are placed around {@code viewer}, inside {@code radius}. */
    public static void bossShrine(Sink s, V facing, double radius, double age, double duration, long seed, int detail,
                                  V viewer) {
        // Uses the same fade-in and fade-out as shrine, but returns at once when nearly invisible.
        double visibility = clamp(age / 12.0) * clamp((duration - age) / 16.0);
        if (visibility <= 0.002) return;
        int segments = detail == 0 ? 40 : 64;
        V forward = new V(facing.x, 0.0, facing.z).norm();
        for (int band = 0; band < 10; band++) {
            double inner = radius * band / 10.0;
            double outer = radius * (band + 1) / 10.0;
            for (int i = 0; i < segments; i++) {
                double a = i * TAU / segments;
                double b = (i + 1) * TAU / segments;
                V x = new V(Math.cos(a), 0.0, Math.sin(a));
                V z = new V(Math.cos(b), 0.0, Math.sin(b));
                V y = new V(0.0, 0.06 + band * 0.002, 0.0);
                s.quad(y.add(x.scale(inner)), y.add(z.scale(inner)), y.add(z.scale(outer)), y.add(x.scale(outer)),
                       band % 2 == 0 ? 9373214 : 13177896, alpha(visibility * (0.15 - band * 0.011)));
            }
        }
        solidRing(s, new V(0.0, 0.12, 0.0), V.X, V.Z, radius, 0.18, INK, visibility * 0.9, segments * 2, 0.0);
        solidRing(s, new V(0.0, 0.14, 0.0), V.X, V.Z, radius * 0.996, 0.07, 16000569, visibility * 0.85,
                  segments * 2, 0.0);
        // The building is always drawn at radius 26, whatever the domain radius is.
        apparition(s, forward, 26.0, visibility * 0.95);
        int embers = detail == 0 ? 24 : 56;
        for (int i = 0; i < embers; i++) {
            double a = noise(seed, i * 3) * TAU;
            // Embers sit 4 to 30 units from the viewer, and any that fall outside the domain
            // circle around the origin are skipped.
            double r = 4.0 + noise(seed, i * 3 + 1) * 26.0;
            double drift = (age * 0.05 + noise(seed, i * 3 + 2) * 8.0) % 8.0;
            V p = new V(viewer.x + Math.cos(a) * r, 0.3 + drift, viewer.z + Math.sin(a) * r);
            if (p.x * p.x + p.z * p.z > radius * radius) continue;
            star(s, p, 0.03 + noise(seed, i + 450) * 0.05, i % 7 == 0 ? WHITE : 15936053,
                 visibility * (1.0 - drift / 8.0) * 0.85);
        }
        // short cuts close to the viewer
        int near = detail == 0 ? 5 : 10;
        for (int i = 0; i < near; i++) {
            // XOR-ing the seed gives these near cuts a schedule different from the far cuts.
            double start = domainCutStart(age, seed ^ 0x51a5L, i, near);
            if (start < 0.0) continue;
            // Recovers the cycle that domainCutStart used, since a start's offset within its cycle
            // always stays below 4.
            long cycle = (long) Math.floor(start / 4.0);
            long cut = seed + cycle * 131L + i * 977L;
            double cutAge = age - start;
            // Each near cut lives 0.9 to 2.0 age units; the flash curve is 0 at birth and death
            // and peaks at mid-life.
            double life = 0.9 + noise(cut, 7) * 1.1;
            if (cutAge >= life) continue;
            double a = noise(cut, 1) * TAU;
            // Near cuts appear 2 to 18 units from the viewer at heights from 1 to 8.
            double r = 2.0 + noise(cut, 2) * 16.0;
            V p = new V(viewer.x + Math.cos(a) * r, 1.0 + noise(cut, 3) * 7.0, viewer.z + Math.sin(a) * r);
            if (p.x * p.x + p.z * p.z > radius * radius) continue;
            V bladeFacing = new V(Math.cos(a + 1.3), 0.0, Math.sin(a + 1.3)).norm();
            double flash = Math.pow(Math.sin(Math.PI * clamp(cutAge / life)), 0.6);
            slash(s, p, bladeFacing, around(rightOf(bladeFacing), V.UP, (noise(cut, 4) - 0.5) * 2.2),
                  2.5 + noise(cut, 5) * 4.0, cutAge, true, visibility * flash, detail);
        }
        // large cuts spread over the whole domain
        int far = detail == 0 ? 3 : 6;
        for (int i = 0; i < far; i++) {
            double start = domainCutStart(age, seed ^ 0x7f3bL, i, far);
            if (start < 0.0) continue;
            long cycle = (long) Math.floor(start / 4.0);
            long cut = seed + cycle * 31L + i * 1709L;
            double cutAge = age - start;
            double life = 1.4 + noise(cut, 7) * 1.6;
            if (cutAge >= life) continue;
            double a = noise(cut, 1) * TAU;
            // Far cuts use a square-root radius for an even spread over 85% of the domain, and
            // their half-length is 0.16 to 0.24 of the radius.
            double r = Math.sqrt(noise(cut, 2)) * radius * 0.85;
            V p = new V(Math.cos(a) * r, 3.0 + noise(cut, 3) * radius * 0.3, Math.sin(a) * r);
            V bladeFacing = new V(Math.cos(a * 0.7), 0.0, Math.sin(a * 0.7)).norm();
            double flash = Math.pow(Math.sin(Math.PI * clamp(cutAge / life)), 0.65);
            slash(s, p, bladeFacing, around(rightOf(bladeFacing), V.UP, (noise(cut, 4) - 0.5) * 1.4),
                  radius * (0.16 + noise(cut, 5) * 0.08), cutAge, true, visibility * flash * 0.9, detail);
        }
    }

    /** Recurring long slashes through the domain plus cleave groups, each fading with its own life. */
    private static void domainCuts(Sink s, V facing, double radius, double age, long seed, int detail,
                                   double visibility) {
        // Cuts are placed in the flattened facing frame; the cleave region widens from 0.88 to 1.0
        // of the radius over the first 9 age units.
        V forward = new V(facing.x, 0.0, facing.z).norm();
        V side = rightOf(forward);
        double r = radius * (0.88 + 0.12 * clamp(age / 9.0));
        int longBlades = detail == 0 ? 5 : 10;
        for (int i = 0; i < longBlades; i++) {
            double start = domainCutStart(age, seed, i, longBlades);
            if (start < 0.0) continue;
            long cycle = (long) Math.floor(start / 4.0);
            long cutSeed = seed + cycle * 31L + i * 1709;
            double cutAge = age - start;
            double lifetime = 1.4 + noise(cutSeed, 7) * 1.7;
            if (cutAge >= lifetime) continue;
            // One rotation per cycle turns the whole layout, so blades that share a cycle keep
            // their relative spacing.
            double rotation = noise(seed + cycle * 31L, 130) * TAU;
            // golden-angle spacing around the domain
            double azimuth = rotation + i * 2.399963229728653;
            // A square-root distance with golden-angle steps spreads the blades evenly over the
            // disc, out to 0.84·radius.
            double distance = radius * Math.sqrt((i + 0.5) / longBlades) * 0.84;
            // (i·3) mod n reorders the height levels; for n = 5, blades 0..4 get levels 0, 3, 1,
            // 4, 2.
            double height = radius * (0.1 + 0.56 * (i * 3 % longBlades + 0.5) / longBlades);
            V p = side.scale(Math.cos(azimuth) * distance).add(forward.scale(Math.sin(azimuth) * distance))
                    .add(V.UP.scale(height));
            double angle = (i % 2 == 0 ? 0.3 : -0.34) + (noise(cutSeed, 0) - 0.5) * 0.65;
            V bladeFacing = forward.scale(Math.cos(azimuth * 0.35)).add(side.scale(Math.sin(azimuth * 0.35))).norm();
            // Flash is 0 at the start and end of a cut's lifetime and 1 at mid-life.
            double flash = Math.pow(Math.sin(Math.PI * clamp(cutAge / lifetime)), 0.65);
            slash(s, p, bladeFacing, around(rightOf(bladeFacing), V.UP, angle),
                  radius * (0.56 + noise(cutSeed, 4) * 0.08), cutAge, true, visibility * flash * 0.96, detail);
        }
        int groups = detail == 0 ? 2 : 4;
        for (int i = 0; i < groups; i++) {
            double start = domainCutStart(age, seed ^ 0x2d5bL, i, groups);
            if (start < 0.0) continue;
            long cycle = (long) Math.floor(start / 4.0);
            double cutAge = age - start;
            // Group opacity ramps in over 0.35 and falls to 0 between cutAge 3.1 and 4.0; the
            // wrapper below multiplies it into every blade's alpha.
            double opacity = visibility * 0.85 * clamp(cutAge / 0.35) * clamp((4.0 - cutAge) / 0.9);
            Sink cuts = (a, b, c, d, color, alpha) -> s.quad(a, b, c, d, color, alpha(alpha * opacity));
            // Groups are scattered within ±0.6r horizontally and 1 to 1 + 0.5r high, with new
            // positions each cycle.
            V p = new V((noise(seed + cycle, i * 3) - 0.5) * r * 1.2,
                        1.0 + noise(seed + cycle, i * 3 + 1) * r * 0.5,
                        (noise(seed + cycle, i * 3 + 2) - 0.5) * r * 1.2);
            cleave(cuts, p, forward, cutAge, seed + cycle + i * 701, true, detail);
        }
    }

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private SukunaGeometry() {
    }
}
