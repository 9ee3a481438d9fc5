/*
 * Builds a timed explosion as quads sent to a Sink: fire emits shock rings, a fireball with lobes
 * and core, rising tongues and sparks, and smoke emits a stem, a flattened cap, rim and crown
 * puffs and ground dust. Each call is a pure function of radius, tick, seed and samples, and
 * per-element variation comes from noise(seed, lane), so redrawing the same tick with the same
 * seed yields the same shapes. Sizes are written for radius 20 and scaled by radius / 20. A
 * samples value of 0 picks coarser tessellation and fewer elements. When the sink is a
 * SurfaceSink, puffs pass per-corner normals; otherwise lighting is baked into the colour.
 */
package nl.dorranor.toji.visuals.geometry;

import nl.dorranor.toji.visuals.geometry.SukunaGeometry.Sink;
import nl.dorranor.toji.visuals.geometry.SukunaGeometry.V;

/**
 * Geometry for a 156-tick explosion.
 * All values are relative to the impact point and scale with the radius.
 */
public final class FugaExplosionGeometry {
    /**
     * Both fire and smoke return without drawing when tick is negative or at least this value.
     */
    public static final int DURATION = 156;
    public static final int MAX_VERTICES = 16000;

    private static final double TAU = Math.PI * 2.0;

    /**
     * puff checks for this subtype at runtime and then hands over smooth normals instead of
     * pre-lit colours.
     */
    public interface SurfaceSink extends Sink {
        /** Emit an explicit shaded surface (normals are at corners A,B,C,D). */
        void surface(V a, V b, V c, V d, V na, V nb, V nc, V nd, int rgb, float alpha);
    }

    private static double clamp(double value) { return Math.max(0.0, Math.min(1.0, value)); }

    /**
     * Smoothstep on the clamped input, so anything below 0 gives 0 and above 1 gives 1; for
     * example 0.25 gives 0.25 * 0.25 * 2.5 = 0.15625.
     */
    private static double smooth(double value) {
        value = clamp(value);
        return value * value * (3.0 - 2.0 * value);
    }

    /** Deterministic 0..1 noise for one seed and lane id. */
    private static double noise(long seed, int lane) {
        // Adding lane + 1 keeps lane 0 from hashing the bare seed; callers use separate lane bands
        // (10, 30, 40, 200, 750, ...) so each property of each element gets its own value.
        long z = seed + (long) (lane + 1) * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return ((z ^ (z >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Per-channel linear blend with t clamped to [0,1], truncating toward zero; mix(0xFF0000,
     * 0x0000FF, 0.5) gives 0x7F007F, and any alpha byte is dropped.
     */
    private static int mix(int a, int b, double t) {
        t = clamp(t);
        int r = (int) (((a >> 16) & 255) * (1.0 - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1.0 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1.0 - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Scales each channel by factor and caps it at 255, so 0xFFA038 at 0.5 becomes 0x7F501C.
     */
    private static int shade(int rgb, double factor) {
        return (Math.min(255, (int) (((rgb >> 16) & 255) * factor)) << 16)
                | (Math.min(255, (int) (((rgb >> 8) & 255) * factor)) << 8)
                | Math.min(255, (int) ((rgb & 255) * factor));
    }

    private static void quad(Sink sink, V a, V b, V c, V d, int rgb, double alpha) {
        // Near-invisible quads are skipped, and alpha is clamped before narrowing to float.
        if (alpha > 0.003) sink.quad(a, b, c, d, rgb, (float) clamp(alpha));
    }

    /**
     * θ turns around the y axis and vertical is latitude from -π/2 to π/2; the wobble is
     * multiplied by cos² of latitude, so it vanishes at the poles and they stay at exactly
     * ±radius.y.
     */
    private static V point(V center, V radius, double θ, double vertical, double phase) {
        double r = Math.cos(vertical);
        double lobe = 1.0 + r * r * (0.065 * Math.sin(θ * 3.0 + phase) * Math.cos(vertical * 4.0)
                + 0.035 * Math.sin(θ * 7.0 - vertical * 5.0 + phase * 0.7));
        return center.add(new V(
                Math.cos(θ) * r * radius.x() * lobe,
                Math.sin(vertical) * radius.y() * lobe,
                Math.sin(θ) * r * radius.z() * lobe));
    }

    private static void puff(Sink sink, V center, V radius, int rgb, double alpha, long seed,
                             int around, int steps) {
        puff(sink, center, radius, rgb, alpha, seed, around, steps, false);
    }

    private static void flamePuff(Sink sink, V center, V radius, int rgb, double alpha, long seed,
                                  int around, int steps) {
        puff(sink, center, radius, rgb, alpha, seed, around, steps, true);
    }

    private static void puff(Sink sink, V center, V radius, int rgb, double alpha, long seed,
                             int around, int steps, boolean flame) {
        // Only the x and y radii are checked for being degenerate.
        if (alpha <= 0.003 || radius.x() < 0.01 || radius.y() < 0.01) return;
        double phase = noise(seed, 1) * TAU;
        // Rows cover latitude pole to pole and columns a full turn, giving steps * around quads
        // per puff, for example 6 * 10 = 60.
        for (int row = 0; row < steps; row++) {
            double v0 = -Math.PI / 2 + Math.PI * row / steps;
            double v1 = -Math.PI / 2 + Math.PI * (row + 1) / steps;
            for (int i = 0; i < around; i++) {
                double θ0 = TAU * i / around;
                double θ1 = TAU * (i + 1) / around;
                double midθ = (θ0 + θ1) * 0.5;
                double midV = (v0 + v1) * 0.5;
                V a = point(center, radius, θ0, v0, phase);
                V b = point(center, radius, θ1, v0, phase);
                V c = point(center, radius, θ1, v1, phase);
                V dv = point(center, radius, θ0, v1, phase);
                // Smoke puffs get faint banding between about 0.925 and 0.995; flame keeps its
                // full colour.
                double relief = flame ? 1.0
                        : 0.96 + 0.035 * Math.sin(midθ * 4.0 + midV * 3.0 + phase);
                if (sink instanceof SurfaceSink shaded) {
                    // Corners go a, dv, c, b in both branches, so winding is the same whether or
                    // not the sink shades.
                    shaded.surface(a, dv, c, b,
                            normal(a, center, radius), normal(dv, center, radius),
                            normal(c, center, radius), normal(b, center, radius),
                            shade(rgb, relief), (float) clamp(alpha));
                } else {
                    // Fixed fake light favouring the upper side and azimuth 0.8; the term never
                    // drops below 0.73 and stays under 1.
                    double sun = flame ? 1.0
                            : 0.73 + 0.27 * Math.max(0.0, Math.cos(midθ - 0.8) * Math.cos(midV) * 0.55
                                    + Math.sin(midV) * 0.7);
                    quad(sink, a, dv, c, b, shade(rgb, relief * sun), alpha);
                }
            }
        }
    }

    /**
     * Gradient of the plain ellipsoid, each axis divided by its radius squared; the lobe wobble
     * added in point is not reflected here.
     */
    private static V normal(V point, V center, V radius) {
        V v = point.sub(center);
        return new V(v.x() / (radius.x() * radius.x()), v.y() / (radius.y() * radius.y()),
                v.z() / (radius.z() * radius.z())).norm();
    }

    private static void ring(Sink sink, double y, double radius, double width, int rgb,
                             double alpha, int segments) {
        // Draws a flat annulus in the xz plane around the origin; inner is clamped at 0, so a
        // width larger than the radius fills a disc.
        if (radius < 0.02 || alpha <= 0.003) return;
        for (int i = 0; i < segments; i++) {
            double a0 = TAU * i / segments, a1 = TAU * (i + 1) / segments;
            double inner = Math.max(0.0, radius - width), outer = radius + width;
            quad(sink, new V(Math.cos(a0)*inner,y,Math.sin(a0)*inner),
                    new V(Math.cos(a1)*inner,y,Math.sin(a1)*inner),
                    new V(Math.cos(a1)*outer,y,Math.sin(a1)*outer),
                    new V(Math.cos(a0)*outer,y,Math.sin(a0)*outer), rgb, alpha);
        }
    }

    /** Flame, shock rings and sparks; draws nothing at or after tick DURATION. */
    public static void fire(Sink sink, double radius, double tick, long seed, int samples) {
        if (tick < 0.0 || tick >= DURATION || radius <= 0.0) return;
        // Offsets below are tuned for radius 20, where scale is 1.
        final double scale = radius / 20.0;
        // Fast exponential growth: about 0.63 at tick 2.8 and about 0.993 by tick 14.
        final double burst = 1.0 - Math.exp(-tick / 2.8);
        // Fireball stays fully opaque until tick 14 and fades to nothing by tick 58.
        final double alpha = 1.0 - smooth((tick - 14.0) / 44.0);
        final double rise = smooth(tick / 45.0);
        final int around = samples == 0 ? 6 : 10;
        final int steps = samples == 0 ? 4 : 6;

        // Shock rings exist only for the first 26 ticks, when ringA reaches 0, while their radius
        // approaches 1.22 * radius.
        if (tick < 26.0) {
            double ringR = radius * 1.22 * (1.0 - Math.exp(-tick / 7.0));
            double ringA = 1.0 - smooth(tick / 26.0);
            ring(sink, 0.10 * scale, ringR, 0.35 * scale, 0xFFA038, ringA * 0.64, samples == 0 ? 32 : 64);
            ring(sink, 0.13 * scale, ringR * 0.97, 0.055 * scale, 0xFFF0BB, ringA * 0.85, samples == 0 ? 32 : 64);
        }
        // At tick 0 burst is 0, so the fireball first appears on later ticks.
        if (alpha > 0.003 && burst > 0.001) {
            // Once burst and rise are both near 1 (about tick 45), the centre sits near 16.7 *
            // scale.
            V center = new V(0.0, (8.2 * burst + 8.5 * rise) * scale, 0.0);
            double ball = (10.2 + 2.4 * rise) * burst * scale;
            flamePuff(sink, center, new V(ball, ball * 0.91, ball),
                    mix(0xFFFFFF, 0xFFCF7A, smooth((tick - 10.0) / 35.0)),
                    alpha * 0.97, seed, around, steps);

            int lobes = samples == 0 ? 6 : 10;
            for (int i = 0; i < lobes; i++) {
                double a = TAU * i / lobes + noise(seed, i + 10) * 0.35;
                // Subtracting 0.35 biases lobes upward, from -0.35 to +0.65 of the ball radius.
                double vertical = (noise(seed, i + 30) - 0.35) * ball;
                double pulse = tick * 0.035 + noise(seed, i + 40) * TAU;
                double orbit = ball * (0.64 + 0.08 * Math.sin(pulse));
                V p = center.add(new V(Math.cos(a) * orbit, vertical, Math.sin(a) * orbit));
                double s = ball * (0.46 + noise(seed, i + 50) * 0.15);
                double cool = smooth((tick - 4.0) / 37.0) * (0.55 + noise(seed, i + 60) * 0.45);
                // Every third lobe is white-hot; the others run orange to red as they cool.
                int c = i % 3 == 0 ? mix(0xFFFFFF, 0xFFE9C8, cool) : mix(0xFF8200, 0xFF4800, cool);
                flamePuff(sink, p, new V(s, s * (1.0 + 0.14 * Math.sin(pulse)), s),
                        c, alpha * 0.94, seed + i * 73L, around, steps);
            }

            // White inner glow that fades out between ticks 6 and 28.
            double core = 1.0 - smooth((tick - 6.0) / 22.0);
            if (core > 0.003) flamePuff(sink, center.add(new V(0.0, -ball * 0.10, 0.0)),
                    new V(ball * 0.95, ball * 0.88, ball * 0.95), 0xFFFFFF, core, seed ^ 0x5BL, 6, 4);

            // Rising flame tongues.
            for (int i = 0; i < (samples == 0 ? 5 : 8); i++) {
                // Successive tongues step 2.399963 rad apart, plus jitter, so they spread rather
                // than line up.
                double a = i * 2.399963 + noise(seed, i + 100);
                double startR = ball * 0.58;
                V side = new V(-Math.sin(a), 0.0, Math.cos(a));
                // Six segments per tongue spiral 0.7 rad, shrink to half the start radius and
                // taper to zero width at the top, shifting orange to white as alpha falls.
                for (int j = 0; j < 6; j++) {
                    double t0 = j / 6.0, t1 = (j + 1) / 6.0;
                    double h = (5.0 + 9.0 * rise) * scale;
                    V p0 = new V(Math.cos(a + t0 * 0.7) * startR * (1.0 - t0 * 0.5),
                            center.y() + h * t0,
                            Math.sin(a + t0 * 0.7) * startR * (1.0 - t0 * 0.5));
                    V p1 = new V(Math.cos(a + t1 * 0.7) * startR * (1.0 - t1 * 0.5),
                            center.y() + h * t1,
                            Math.sin(a + t1 * 0.7) * startR * (1.0 - t1 * 0.5));
                    V wing0 = side.scale(0.65 * scale * (1.0 - t0));
                    V wing1 = side.scale(0.65 * scale * (1.0 - t1));
                    quad(sink, p0.sub(wing0), p1.sub(wing1), p1.add(wing1), p0.add(wing0),
                            mix(0xFF6A00, 0xFFFFFF, t0), alpha * (1.0 - t0) * 0.78);
                }
            }
        }

        int sparks = samples == 0 ? 16 : 32;
        // Sparks sit outside the fireball check: they ramp in over 3 ticks and fade between ticks
        // 28 and 76.
        double ember = (1.0 - smooth((tick - 28.0) / 48.0)) * smooth(tick / 3.0);
        for (int i = 0; i < sparks && ember > 0.003; i++) {
            double a = noise(seed, i + 200) * TAU;
            double speed = (0.10 + noise(seed, i + 240) * 0.18) * scale;
            // Each spark starts up to 8 ticks late; age is clamped so it never runs backwards.
            double age = Math.max(0.0, tick - noise(seed, i + 280) * 8.0);
            double travel = age * speed;
            // Upward arc minus a gravity term, floored at 0.05 * scale so sparks never drop below
            // the ground.
            double y = Math.max(0.05 * scale, age * (0.25 + noise(seed, i + 320) * 0.30) * scale
                    - 0.004 * age * age * scale);
            V p = new V(Math.cos(a) * travel, y, Math.sin(a) * travel);
            // Trail end lies back toward the origin and lower, so each streak points along its
            // motion.
            V trail0 = p.add(new V(-Math.cos(a) * 0.4 * scale, -0.25 * scale, -Math.sin(a) * 0.4 * scale));
            V side = new V(-Math.sin(a),0,Math.cos(a)).scale(0.035 * scale);
            quad(sink, p.sub(side), trail0.sub(side), trail0.add(side), p.add(side),
                    i % 4 == 0 ? 0xFFF3BD : 0xFF7D27, ember);
        }
    }

    /** Rising smoke column with cap, rim and crown puffs and ground dust. */
    public static void smoke(Sink sink, double radius, double tick, long seed, int samples) {
        if (tick < 0.0 || tick >= DURATION || radius <= 0.0) return;
        final double scale = radius / 20.0;
        final double birth = smooth((tick - 8.0) / 22.0);
        // Smoke reaches full strength by tick 30, holds, then fades between tick 112 and DURATION.
        final double life = 1.0 - smooth((tick - 112.0) / (DURATION - 112.0));
        if (birth * life <= 0.003) return;

        final double rise = 1.0 - Math.exp(-Math.max(0.0, tick - 8.0) / 42.0);
        final double expansion = smooth((tick - 10.0) / 64.0);
        // Cap height; at tick 20 with scale 1, rise is about 0.2485, so baseY is about 7 + 5.47 =
        // 12.47.
        final double baseY = (7.0 + 22.0 * rise + (tick - 20.0) * 0.022) * scale;
        final double capR = (5.5 + 8.7 * expansion) * scale;
        // Glow fades between ticks 18 and 57, tinting the grey smoke orange-brown early on.
        final double heat = 1.0 - smooth((tick - 18.0) / 39.0);
        final double opacity = (birth * life);
        final int dark = mix(0x727174, 0xB76333, heat);
        final int around = samples == 0 ? 6 : 12;
        final int steps = samples == 0 ? 4 : 8;

        // Stem of the cloud, rising from the ground to the cap.
        final int shaft = samples == 0 ? 5 : 7;
        for (int i = 0; i < shaft; i++) {
            // shaft is at least 5, so the divisor is never zero; v runs from 0 at ground to 1 at
            // the top.
            double v = (double) i / (shaft - 1);
            double θ = tick * 0.018 + i * 1.7;
            // Stem is narrowest at v = 0.45 and thickens as expansion grows.
            double r = (2.5 + 1.5 * Math.abs(v - 0.45) * 2.0) * scale * (0.65 + 0.35 * expansion);
            // Centres climb from 1.4 * scale to 0.6 * scale below the cap, swaying more with
            // height.
            V center = new V(Math.sin(θ) * 0.7 * scale * v, (1.4 + v * (baseY / scale - 2.0)) * scale,
                    Math.cos(θ) * 0.7 * scale * v);
            int color = mix(dark, 0xB7471A, heat * (1.0 - v) * 0.65);
            puff(sink, center, new V(r, (3.1 + v) * scale, r), color, opacity * 0.90,
                    seed + 500L + i * 83L, around, steps);
        }

        // Flattened ellipsoid forming the body of the cap.
        puff(sink, new V(0.0, baseY, 0.0),
                new V(capR * 0.86, capR * 0.34, capR * 0.86), dark, opacity * 0.94,
                seed + 700L, around, steps);
        int lobes = samples == 0 ? 8 : 12;
        for (int i = 0; i < lobes; i++) {
            double a = TAU * i / lobes;
            double breathing = noise(seed, i + 750) * TAU;
            double θ = tick * 0.028 + breathing;
            // Rim puffs orbit and bob with their own noise phase, so they breathe out of step.
            double orbit = capR * (0.70 + 0.065 * Math.sin(θ));
            double hover = Math.cos(θ) * capR * 0.105;
            double puffR = capR * (0.290 + noise(seed, i + 780) * 0.075);
            V center = new V(Math.cos(a)*orbit, baseY + hover, Math.sin(a)*orbit);
            puff(sink, center, new V(puffR * 1.14, puffR * 0.86, puffR * 1.14),
                    mix(dark, 0x403C3B, 0.14 + noise(seed, i + 800) * 0.18),
                    opacity * 0.92, seed + 900L + i * 41L, around, steps);
        }
        int crown = samples == 0 ? 3 : 6;
        for (int i = 0; i < crown; i++) {
            // Crown puffs sit at 40% of the cap radius, rotated 0.6 rad, above the cap.
            double a = TAU * i / crown + 0.6;
            double puffR = capR * (0.30 + noise(seed, i + 980) * 0.08);
            V center = new V(Math.cos(a)*capR*0.40,
                    baseY + capR*0.24 + Math.sin(tick*0.018+i)*0.4*scale,
                    Math.sin(a)*capR*0.40);
            puff(sink, center, new V(puffR,puffR*0.72,puffR),
                    mix(dark,0x838184,0.26),opacity*0.92,seed+1100L+i*53L,around,steps);
        }

        // Ground dust fades between ticks 45 and 103 on top of the overall opacity.
        double low = opacity*(1.0-smooth((tick-45.0)/58.0));
        int debris = samples == 0 ? 4 : 8;
        for (int i = 0; i < debris && low > 0.003; i++) {
            double a = TAU * i / debris;
            // Dust ring spreads from 0.25 to 0.9 of the radius by tick 65.
            double dr = radius * (0.25 + 0.65 * smooth(tick / 65.0));
            double puffR = (2.3 + 1.2 * expansion) * scale;
            puff(sink, new V(Math.cos(a)*dr,0.7*scale,Math.sin(a)*dr),
                    new V(puffR*1.60,puffR*0.35,puffR*1.60), 0x71645A,low*0.5,seed+1300L+i*31L,6,4);
        }
    }

    /**
     * Holds only static helpers, so no instances are made.
     */
    private FugaExplosionGeometry() { }
}
