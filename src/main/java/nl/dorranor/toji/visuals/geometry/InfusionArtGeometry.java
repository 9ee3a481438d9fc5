package nl.dorranor.toji.visuals.geometry;

import java.util.List;

import nl.dorranor.toji.visuals.geometry.SukunaGeometry.V;

/**
 * Client-only mesh builder — no Minecraft types. Authors every infusion arsenal
 * effect as camera-facing cards and straight-line ribbons into the shared
 * {@link SukunaGeometry.Sink}: the Guardian's well, the Monstrosity's bombs,
 * Ignis Fatuus's seals and pillars, the Harbinger's laser, the Leviathan's
 * portals, the Remnant's quake, the Maledictus's halberds, and the Scylla's
 * storm spear.
 */
public final class InfusionArtGeometry {

    public static final int GUARDIAN   = 0; // well
    public static final int MONSTROSITY = 1; // bombs
    public static final int IGNIS      = 2; // seals
    public static final int HARBINGER  = 3; // laser
    public static final int LEVIATHAN  = 4; // portals
    public static final int REMNANT    = 5; // quake
    public static final int MALEDICTUS = 6; // halberds
    public static final int SCYLLA     = 7; // storm spear

    // ===== schedule ==========================================================
    /** Domain: rise → hold → collapse → detonation at this tick. */
    public static final int WELL = 60;
    public static final int IMPLODE = 8;
    /** Bombs: void arc → detonation → seared crater, at the LANDING POINT. */
    public static final int BOMB_FLIGHT = 16;
    /** Per-bomb stagger relative to the previous one. */
    public static final int BOMB_STAGGER = 4;
    /** Crater lifetime after a bomb lands. */
    public static final int POOL = 60;
    /** Seals: rings bloom → flatten + pillar rises. */
    public static final int SIGIL_WARN = 12;
    public static final int SIGIL_BURST = 12;
    /** Laser: charge-in → hold the beam. */
    public static final int LASER = 30;
    /** Portals: open → fire shot at slot {@link #portalFire(int)} → collapse. */
    public static final int PORTAL = 26;
    /** Quake fault travels {@link #QUAKE_LENGTH} blocks; tremors linger after the front lands. */
    public static final int QUAKE = 14;
    public static final int QUAKE_LINGER = 10;
    /** Halberds: per-halberd fall, then an 8-tick stay; landings stagger by 4. */
    public static final int HALBERD_FALL = 5;
    public static final int HALBERD_STAY = 8;
    /** Storm spear flies {@link #SPEAR_RANGE} blocks at {@link #SPEAR_SPEED} b/t, then bolts. */
    public static final int BOLT = 8;

    // ===== geometry constants ================================================
    public static final double LASER_RANGE = 16.0;
    public static final double PORTAL_RADIUS = 2.6;
    public static final double QUAKE_LENGTH = 10.0;
    public static final double SPEAR_RANGE = 24.0;
    public static final double SPEAR_SPEED = 2.4;

    /** The tick (after cast) portal {@code slot} opens fire. */
    public static int portalFire(int slot) { return 8 + slot * 5; }
    /** The tick (after cast) halberd {@code slot} meets the ground. */
    public static int halberdLand(int slot) { return 4 + slot * 4; }
    /** Ticks for a free-flying spear projectile to cross {@code distance}. */
    public static int spearFlight(double distance) {
        // The result is at least one tick, so a zero distance still gives a flight. 10 blocks at
        // 2.4 b/t is 4.17, rounded up to 5; the full 24-block range is exactly 10.
        return Math.max(1, (int) Math.ceil(distance / SPEAR_SPEED));
    }

    /** Total art duration for a boss's effect; {@code flight} is the spear's flight time. */
    public static int duration(int boss, int flight) {
        // Each case covers the last tick its routine still draws. The Guardian's bloom runs to
        // WELL + 8 = 68. A Monstrosity crater ends POOL ticks after a BOMB_FLIGHT landing, 16 + 60
        // + 8 = 84, counted from bomb 0. Maledictus is sized for halberd slots 0 to 5: 24 + 8 + 2
        // = 34. Any boss id not listed above gets the Scylla timing.
        return switch (boss) {
            case GUARDIAN -> WELL + 8;                       // detonates at WELL
            case MONSTROSITY -> BOMB_FLIGHT + POOL + 8;
            case IGNIS -> SIGIL_WARN + SIGIL_BURST;
            case HARBINGER -> LASER;
            case LEVIATHAN -> PORTAL;
            case REMNANT -> QUAKE + QUAKE_LINGER;
            case MALEDICTUS -> halberdLand(5) + HALBERD_STAY + 2;
            default -> flight + BOLT;                        // Scylla: strike at flight end
        };
    }

    private InfusionArtGeometry() {}

    // ---- shared tiny toolkit (card-level body of the Infusion art) ----------

    private static double clamp(double x) { return Math.max(0.0, Math.min(1.0, x)); }

    /**
     * Callers offset the index (i, i + 20, i + 40, ...) so that each feature of one element draws
     * a different value from the same seed.
     */
    private static double noise(long seed, int i) { return InfusionSlashGeometry.noise(seed, i); }

    /**
     * A forward along UP gives a near-zero cross product, so X is used instead of an undefined
     * direction.
     */
    private static V right(V forward) {
        V c = forward.cross(V.UP);
        return c.length() < 1.0E-3 ? V.X : c.norm();
    }

    /** An a→b→c→d card. */
    private static void quad(SukunaGeometry.Sink s, V a, V b, V c, V d, int rgb, double alpha) {
        // Near-invisible cards are not emitted at all. Alpha above 1 is clamped, then narrowed to
        // float for the sink.
        if (alpha > 0.003) s.quad(a, b, c, d, rgb, (float) clamp(alpha));
    }

    private static void tri(SukunaGeometry.Sink s, V a, V b, V c, int rgb, double alpha) {
        // A triangle is sent as a quad whose last corner repeats c.
        quad(s, a, b, c, c, rgb, alpha);
    }

    /** A flat ribbon from a to b, {@code width} wide, lying in the plane of {@code normal}. */
    private static void ribbon(SukunaGeometry.Sink s, V a, V b, V normal, double width,
                               int rgb, double alpha) {
        if (alpha <= 0.003 || width <= 0.0) return;
        V along = b.sub(a);
        if (along.length() < 1.0E-6) return;
        // The corners sit width to each side of the segment, so the strip is 2 × width across. A
        // segment parallel to normal has no side direction and is dropped.
        V side = normal.cross(along);
        if (side.length() < 1.0E-9) return;
        side = side.norm().scale(width);
        quad(s, a.add(side), b.add(side), b.sub(side), a.sub(side), rgb, alpha);
    }

    /** A rhombus card — a magic glyph face. */
    private static void diamond(SukunaGeometry.Sink s, V c, V u, V v, double ru, double rv,
                                int rgb, double alpha) {
        // ru and rv are half-diagonals along u and v. The corners go u, v, -u, -v around c.
        quad(s, c.add(u.scale(ru)), c.add(v.scale(rv)), c.sub(u.scale(ru)), c.sub(v.scale(rv)), rgb, alpha);
    }

    /** The (u,v) card basis at {@code q} facing the camera. */
    private static V[] facing(V camera, V q) {
        V to = camera.sub(q);
        // With the camera exactly at q there is no view direction, so Z stands in. u stays
        // horizontal through right().
        to = to.length() < 1.0E-4 ? V.Z : to.norm();
        V u = right(to), v = u.cross(to).norm();
        return new V[] { u, v };
    }

    /** A camera-facing ribbon along the segment a→b at {@code w} wide. */
    private static void beam(SukunaGeometry.Sink s, V a, V b, V camera, double w, int rgb, double alpha) {
        if (alpha <= 0.003 || w <= 0.0) return;
        V axis = b.sub(a);
        if (axis.length() < 1.0E-6) return;
        // The side axis is perpendicular to both the segment and the view from its midpoint, so
        // the strip turns its face to the camera. Looking straight down the segment falls back to
        // a horizontal side.
        V side = axis.cross(camera.sub(a.add(b).scale(0.5)));
        side = side.length() < 1.0E-6 ? right(axis.norm()) : side.norm();
        quad(s, a.add(side.scale(w)), b.add(side.scale(w)), b.sub(side.scale(w)), a.sub(side.scale(w)), rgb, alpha);
    }

    /** A camera-facing ribbon along segment a→b, {@code wa} wide at a and {@code wb} wide at b. */
    private static void taper(SukunaGeometry.Sink s, V a, V b, V camera, double wa, double wb,
                              int rgb, double alpha) {
        // There is no width check, so either end may narrow to a point.
        if (alpha <= 0.003) return;
        V axis = b.sub(a);
        if (axis.length() < 1.0E-6) return;
        V side = axis.cross(camera.sub(a.add(b).scale(0.5)));
        side = side.length() < 1.0E-6 ? right(axis.norm()) : side.norm();
        quad(s, a.add(side.scale(wa)), b.add(side.scale(wb)), b.sub(side.scale(wb)), a.sub(side.scale(wa)), rgb, alpha);
    }

    /** A flat loop about +Y centred on {@code c} — the sigil rings. */
    private static void ringFlat(SukunaGeometry.Sink s, V c, double r, double w, int n,
                                 int rgb, double alpha) {
        // w is a half-width: the band spans r - w to r + w, and n segments approximate the loop.
        if (r <= 0.02 || alpha <= 0.003) return;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            V e0 = new V(Math.cos(a0), 0, Math.sin(a0));
            V e1 = new V(Math.cos(a1), 0, Math.sin(a1));
            quad(s, c.add(e0.scale(r - w)), c.add(e1.scale(r - w)),
                    c.add(e1.scale(r + w)), c.add(e0.scale(r + w)), rgb, alpha);
        }
    }

    /** Re-homes a sink's corners by {@code o}. */
    private static SukunaGeometry.Sink offset(SukunaGeometry.Sink s, V o) {
        // The shared routines build around the origin; this moves their output to o. The callers
        // also pass camera.sub(o), so the camera sits in the same shifted frame.
        return (a, b, c, d, rgb, alpha) -> s.quad(a.add(o), b.add(o), c.add(o), d.add(o), rgb, alpha);
    }

    private static InfusionSlashGeometry.Palette palette(int boss, boolean soul) {
        return InfusionSlashGeometry.palette(boss, soul);
    }

    // ==========================================================================
    // 1. THE GUARDIAN'S DOMAIN — a black well that rises and implodes
    // ==========================================================================

    /** A floor disc of radius R swallowing the arena, the prison ring, the inward
     *  rake arms over the void, embers pulling into it, and the collapse bloom. */
    public static void well(SukunaGeometry.Sink s, V camera, double age, long seed, int detail) {
        InfusionSlashGeometry.Palette p = palette(GUARDIAN, false);
        // This ramps from 0.1 at age 0 to 1 by age 5.4.
        double in = clamp(age / 6.0 + 0.1);
        // This stays at 1 until WELL - 5 = 55, then falls linearly to 0 at 60; at age 57.5 it is
        // 0.5.
        double collapse = age < WELL - 5 ? 1.0 : clamp((WELL - age) / 5.0);
        // The radius breathes between 5.64 and 6.0, scaled down by collapse.
        double R = 6.0 * (0.94 + 0.06 * Math.sin(age * 0.3)) * collapse;
        double rot = age * 0.16;
        if (age < WELL && R > 0.05) {
            int seg = detail > 0 ? 20 : 12;
            // The pool (0.025), rims (0.04, 0.045) and arms (from 0.05) sit at separate heights so
            // the coplanar layers don't fight.
            V lift = new V(0, 0.025, 0);
            for (int i = 0; i < seg; i++) { // the pool itself
                double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
                tri(s, lift,
                        lift.add(new V(Math.cos(a0) * R, 0, Math.sin(a0) * R)),
                        lift.add(new V(Math.cos(a1) * R, 0, Math.sin(a1) * R)),
                        p.dark(), 0.42 * in);
            }
            ringFlat(s, new V(0, 0.04, 0), R, 0.08, seg * 2, p.light(), 0.85 * in); // the rim
            ringFlat(s, new V(0, 0.045, 0), R * 0.62, 0.045, seg, p.glow2(), 0.6 * in);
            // Rake arms sweeping inward, peeling off into the void.
            int arms = detail > 0 ? 6 : 4;
            int steps = detail > 0 ? 14 : 9;
            for (int a = 0; a < arms; a++) {
                V prev = null;
                for (int k = 0; k <= steps; k++) {
                    double f = (double) k / steps;
                    // Each arm spirals from R in to 6% of R, turning 2.4 rad and climbing 0.35.
                    double r = R * (1.0 - f * 0.94);
                    double ang = rot + a * Math.PI * 2 / arms + f * 2.4;
                    V q = new V(Math.cos(ang) * r, 0.05 + f * 0.35, Math.sin(ang) * r);
                    if (prev != null) {
                        ribbon(s, prev, q, V.UP, 0.17 * (1.0 - f) + 0.03, p.glow(), 0.78 * in);
                        ribbon(s, prev, q, V.UP, 0.035, p.light(), 0.85 * in);
                    }
                    prev = q;
                }
            }
            // The prison ring — three taut bands stacked over the well.
            if (detail > 0) for (int k = 0; k < 3; k++) {
                double r = (1.5 - k * 0.4) * collapse * (1.0 + 0.12 * Math.sin(age * 0.5 + k));
                ringFlat(s, new V(0, 0.5 + k * 0.8, 0), r, 0.05, 18, p.glow2(), 0.7 * in);
            }
            // Embers drifting over the well.
            if (detail > 0) for (int i = 0; i < 12; i++) {
                double a = noise(seed, i) * Math.PI * 2 + rot * 0.5;
                double r = R * (0.2 + 0.8 * noise(seed, i + 20));
                // The modulo loops each ember back to the floor after it rises 3 blocks.
                double y = (age * 0.08 + noise(seed, i + 40) * 3.0) % 3.0;
                V q = new V(Math.cos(a) * r, y, Math.sin(a) * r);
                V[] f = facing(camera, q);
                diamond(s, q, f[1], f[0], 0.07, 0.05, i % 2 == 0 ? p.light() : p.glow2(), 0.85 * in);
            }
        }
        // COLLAPSE — detonates as the well ends.
        double b = age - (WELL - 1);
        if (b >= 0.0 && b < 9.0) {
            V up = new V(0, 1, 0);
            // k passes 1 at b = 8, which turns the ring alphas zero or negative; quad then drops
            // them, so the last tick draws only the impact.
            double k = b / 8.0;
            ringFlat(s, new V(0, 0.05, 0), 0.5 + 5.0 * k, 0.22 * (1 - k) + 0.04,
                    32, p.glow(), 0.85 * (1 - k)); // the throat, blooming out and thinning
            ringFlat(s, new V(0, 0.06, 0), 0.5 + 5.0 * k, 0.07 * (1 - k) + 0.02,
                    32, p.light(), 1.0 - k);
            if (b < 4) { // the flash, once
                V[] f = facing(camera, up);
                double sz = 1.4 * (1 - b / 4.0) + 0.2;
                diamond(s, up, f[1], f[0], sz * 1.3, sz * 0.45, p.glow2(), 0.85 * (1 - b / 4.0));
                diamond(s, up, f[0], f[1], sz * 1.3, sz * 0.45, p.glow2(), 0.85 * (1 - b / 4.0));
                diamond(s, up, f[1], f[0], sz * 0.4, sz * 0.4, 0xFFFFFF, 1.0 - b / 4.0);
            }
            // The impact is centred one block up, at the flash.
            InfusionSlashGeometry.impact(offset(s, up), camera.sub(up), b, GUARDIAN, false, 2.6, seed, detail);
        }
    }

    // ==========================================================================
    // 2. THE MONSTROSITY'S BOMBS — a staggered volley, a crater apiece
    // ==========================================================================

    /** Per bomb: the void arc in flight, the meteor, the lingering crater at the
     *  landing point, and the impact — bomb i fires BOMB_STAGGER ticks after i-1. */
    public static void bombs(SukunaGeometry.Sink s, V camera, V from, List<V> landings,
                             double age, long seed, int detail) {
        InfusionSlashGeometry.Palette p = palette(MONSTROSITY, false);
        for (int i = 0; i < landings.size(); i++) {
            V land = landings.get(i);
            // Bomb i starts its flight at i * 4 ticks: landings are at 16, 20, 24, ...
            double t0 = i * BOMB_STAGGER;
            double f = (age - t0) / BOMB_FLIGHT;
            // Higher lobs go to farther landings: a 10-block throw peaks 2.2 + 2.2 = 4.4 above the
            // straight line.
            double apex = 2.2 + land.sub(from).length() * 0.22;
            if (f >= 0.0 && f < 1.0) {
                V pos = arc(from, land, apex, f);
                // Void tail along the arc.
                V prev = pos;
                int n = detail > 0 ? 7 : 4;
                for (int k = 1; k <= n; k++) {
                    // Tail samples trail by 3.5% of the flight each and stop at launch.
                    double g = f - k * 0.035;
                    if (g < 0) break;
                    V q = arc(from, land, apex, g);
                    double fall = 1.0 - (double) k / (n + 1);
                    beam(s, prev, q, camera, 0.13 * fall, p.glow(), 0.75 * fall);
                    prev = q;
                }
                // The meteor — a diamond core.
                V[] fc = facing(camera, pos);
                diamond(s, pos, fc[1], fc[0], 0.46, 0.46, p.accent(), 0.5);
                diamond(s, pos, fc[1], fc[0], 0.34, 0.34, p.glow(), 0.95);
                diamond(s, pos, fc[0].add(fc[1]).norm(), fc[0].sub(fc[1]).norm(), 0.3, 0.3, p.glow(), 0.9);
                diamond(s, pos, fc[1], fc[0], 0.17, 0.17, p.glow2(), 1.0);
            }
            double a = age - t0 - BOMB_FLIGHT;
            if (a >= 0) {
                pool(s, land, a, seed + i, detail);
                // The detonation at the landing point.
                V hit = land.add(new V(0, 0.4, 0));
                if (a < 8) InfusionSlashGeometry.impact(offset(s, hit), camera.sub(hit), a,
                        MONSTROSITY, false, 1.5, seed + i, detail);
            }
        }
    }

    /** A point on the lobbed arc from a to b at progress f, apex {@code apex}. */
    static V arc(V a, V b, double apex, double f) {
        // 4f(1 - f) is 0 at both ends and 1 at f = 0.5, so apex is the height added at mid-flight.
        return a.add(b.sub(a).scale(f)).add(new V(0, apex * 4.0 * f * (1.0 - f), 0));
    }

    /** The crater left by a bomb: a scorched pool, cracks, and a boiling core. */
    private static void pool(SukunaGeometry.Sink s, V c, double a, long seed, int detail) {
        // This rises from 0.3 at landing to 1 by a ≈ 0.47, holds until POOL - 15 = 45, and reaches
        // 0 at 60.
        double fade = clamp((POOL - a) / 15.0) * clamp(a * 1.5 + 0.3);
        double heat = clamp(1.0 - a / POOL);
        // The radius swells from 1.36 to 1.6 over the first 4 ticks.
        double R = 1.6 * (0.85 + 0.15 * clamp(a / 4.0)); // swelling out, then settling
        int n = detail > 0 ? 14 : 9;
        V lo = c.add(new V(0, 0.03, 0)), mid = c.add(new V(0, 0.035, 0)), hi = c.add(new V(0, 0.04, 0));
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            double r0 = R * (0.85 + 0.15 * noise(seed, i));
            // The modulo makes the last wedge close on the first wedge's radius, so the jagged
            // edge has no seam.
            double r1 = R * (0.85 + 0.15 * noise(seed, (i + 1) % n));
            V e0 = new V(Math.cos(a0), 0, Math.sin(a0)), e1 = new V(Math.cos(a1), 0, Math.sin(a1));
            tri(s, lo, lo.add(e0.scale(r0)), lo.add(e1.scale(r1)), 0x1F1517, 0.75 * fade);
            tri(s, mid, mid.add(e0.scale(r0 * 0.74)), mid.add(e1.scale(r1 * 0.74)),
                    0xE1A61D, (0.5 + 0.45 * heat) * fade); // embered rim
            tri(s, hi, hi.add(e0.scale(r0 * 0.34)), hi.add(e1.scale(r1 * 0.34)),
                    0xFEFCF1, heat * fade * 0.9); // the boiling pit
        }
        if (detail > 0) {
            // The crack age runs 0 to 40 across the crater's 60 ticks.
            InfusionSlashGeometry.crack(offset(s, c), a * 40.0 / POOL, seed, detail);
            for (int i = 0; i < 5; i++) { // rising bubbles
                double ang = noise(seed, 40 + i) * Math.PI * 2;
                double r = R * 0.6 * noise(seed, 50 + i);
                double bub = 0.08 + 0.06 * Math.sin(a * 0.7 + i * 1.9);
                diamond(s, c.add(new V(Math.cos(ang) * r, 0.05, Math.sin(ang) * r)),
                        V.X, V.Z, bub, bub, 0xFEFCF1, 0.8 * fade * heat);
            }
        }
    }

    // ==========================================================================
    // 3. IGNIS FATUUS'S SEALS — warning sigils, then pillars
    // ==========================================================================

    /** Per seal: a pulsing warning sigil, then the burst sigil and a rising pillar. */
    public static void sigils(SukunaGeometry.Sink s, V camera, List<V> points, double age,
                              boolean soul, long seed, int detail) {
        InfusionSlashGeometry.Look look = InfusionSlashGeometry.look(IGNIS, soul);
        for (int i = 0; i < points.size(); i++) {
            V c = points.get(i).add(new V(0, 0.04, 0));
            if (age < SIGIL_WARN) {
                // The warning sigil, pulsing.
                sigil(s, c, age, look.band(), (0.35 + 0.3 * Math.sin(age * 1.3 + i))
                        * clamp(age / 2.5 + 0.2), detail);
            } else {
                double b = age - SIGIL_WARN;
                // The burst holds full until b = 7, then fades to 0 at b = SIGIL_BURST.
                double fade = clamp((SIGIL_BURST - b) / 5.0);
                sigil(s, c, age, look.inner(), fade, detail); // the burst
                pillar(s, c, b, look, fade, seed + i, detail);
            }
        }
    }

    private static void sigil(SukunaGeometry.Sink s, V c, double age, int rgb, double alpha, int detail) {
        ringFlat(s, c, 0.85, 0.05, detail > 0 ? 20 : 12, rgb, alpha); // rune band
        ringFlat(s, c.add(new V(0, 0.002, 0)), 0.4, 0.035, 12, rgb, alpha * 0.9);
        // A rune star turning in the band.
        for (int k = 0; k < 5; k++) {
            double a0 = age * 0.05 + k * Math.PI * 2 / 5;
            // Joining each point to the one two steps on draws a five-pointed star.
            double a1 = age * 0.05 + (k + 2) * Math.PI * 2 / 5;
            ribbon(s, c.add(new V(Math.cos(a0) * 0.78, 0.003, Math.sin(a0) * 0.78)),
                    c.add(new V(Math.cos(a1) * 0.78, 0.003, Math.sin(a1) * 0.78)),
                    V.UP, 0.03, rgb, alpha);
        }
    }

    private static void pillar(SukunaGeometry.Sink s, V c, double b, InfusionSlashGeometry.Look look,
                               double fade, long seed, int detail) {
        // The pillar reaches 3.2 high in 2.2 ticks, with a ±8% flicker.
        double h = 3.2 * clamp(b / 2.2) * (1.0 + 0.08 * Math.sin(b * 2.5)); // rising flame
        int planes = detail > 0 ? 3 : 2;
        double[] widths = { 0.62, 0.4, 0.16 };
        int[] cols = { look.band(), look.inner(), look.hot() };
        double[] al = { 0.72, 0.88, 1.0 };
        for (int L = 0; L < 3; L++) { // fire wall: outer flame, inner heat, white-hot core
            for (int k = 0; k < planes; k++) {
                // Each plane spans both sides of c, so the planes are spread over half a turn.
                double ang = k * Math.PI / planes + noise(seed, k) * 0.3;
                V side = new V(Math.cos(ang), 0, Math.sin(ang)).scale(widths[L]);
                V top = c.add(new V(0, h * (1.0 - L * 0.12), 0));
                // The top is 12% of the base width, and each inner layer is 12% shorter.
                quad(s, c.sub(side), c.add(side),
                        top.add(side.scale(0.12)), top.sub(side.scale(0.12)),
                        cols[L], al[L] * fade);
            }
        }
        if (detail > 0) for (int k = 0; k < 5; k++) { // rising flame tongues
            double ang = k * Math.PI * 2 / 5 + b * 0.4;
            double r = 0.55;
            V root = c.add(new V(Math.cos(ang) * r, 0.05, Math.sin(ang) * r));
            V tip = root.add(new V(Math.cos(ang) * 0.2, 0.5 + 0.35 * Math.sin(b * 3 + k),
                    Math.sin(ang) * 0.2));
            V w = new V(-Math.sin(ang), 0, Math.cos(ang)).scale(0.12);
            tri(s, root.sub(w), root.add(w), tip, look.band(), 0.8 * fade);
        }
    }

    // ==========================================================================
    // 4. + 5. THE HARBINGER'S LASER and THE LEVIATHAN'S PORTALS
    // ==========================================================================

    /** A beam from the origin along {@code dir}, growing in then holding, with rings
     *  sliding along it and flares at both ends. */
    public static void laser(SukunaGeometry.Sink s, V camera, V dir, double length,
                             double age, long seed, int detail) {
        InfusionSlashGeometry.Palette p = palette(HARBINGER, false);
        dir = dir.norm();
        double grow = clamp(age / 3.0);
        // Full until age 27, then 0 at LASER.
        double fade = clamp((LASER - age) / 3);
        double flicker = 1.0 + 0.08 * Math.sin(age * 3.1);
        double L = length * grow;
        if (L < 0.05 || fade <= 0.003) return;
        V end = dir.scale(L);
        double[] widths = { 0.42, 0.26, 0.15, 0.055 };
        int[] colours = { 0x1E2021, p.glow(), p.glow2(), 0xFFFFFF };
        double[] alphas = { 0.30, 0.60, 0.90, 1.0 };
        for (int k = 0; k < 4; k++) {
            double w = widths[k] * fade * (k < 2 ? flicker : 1.0);
            // The first 2.5 blocks flare from a quarter width. A beam still shorter than that ends
            // part-way: at L = 1.25 it ends at 0.625 of w.
            if (L <= 2.5) taper(s, V.ZERO, end, camera, w * 0.25, w * (0.25 + 0.75 * L / 2.5),
                    colours[k], alphas[k]);
            else {
                V knee = dir.scale(2.5);
                taper(s, V.ZERO, knee, camera, w * 0.25, w, colours[k], alphas[k]);
                taper(s, knee, end, camera, w, w, colours[k], alphas[k]);
            }
        }
        if (detail > 0) {
            V r = right(dir), u = r.cross(dir).norm();
            // This reads as 3.0 + ((age * 0.35) % 1.6). The first ring slides from 3.0 to 4.6
            // blocks and wraps back, and further rings follow every 1.6 blocks up to the beam tip.
            for (double d = 3.0 + age * 0.35 % 1.6; d < L; d += 1.6) {
                for (int k = 0; k < 6; k++) {
                    double a0 = k * Math.PI * 2 / 6, a1 = (k + 1) * Math.PI * 2 / 6;
                    V c = dir.scale(d);
                    ribbon(s, c.add(r.scale(Math.cos(a0) * 0.4)).add(u.scale(Math.sin(a0) * 0.4)),
                            c.add(r.scale(Math.cos(a1) * 0.4)).add(u.scale(Math.sin(a1) * 0.4)),
                            dir, 0.025 * fade, p.glow(), 0.75 * fade);
                }
            }
        }
        V[] f1 = facing(camera, end);
        // The muzzle flare is skipped when the camera is within 1.5 of the origin.
        if (camera.length() > 1.5) {
            V[] f0 = facing(camera, V.ZERO);
            diamond(s, V.ZERO, f0[1], f0[0], 0.3 * fade, 0.3 * fade, p.glow2(), 0.9);
        }
        diamond(s, end, f1[1], f1[0], 0.6 * fade, 0.6 * fade, p.glow(), 0.8);
        diamond(s, end, f1[0].add(f1[1]).norm(), f1[0].sub(f1[1]).norm(), 0.42 * fade, 0.42 * fade,
                p.glow2(), 0.9);
        diamond(s, end, f1[1], f1[0], 0.2 * fade, 0.2 * fade, 0xFFFFFF, 1.0);
    }

    /** Portals facing the arena centre, each firing one shot at {@link #portalFire(int)}. */
    public static void portals(SukunaGeometry.Sink s, V camera, List<V> portals, double age,
                               long seed, int detail) {
        InfusionSlashGeometry.Palette p = palette(LEVIATHAN, false);
        for (int i = 0; i < portals.size(); i++) {
            V c = portals.get(i);
            // Only the horizontal offset is used. A portal at the centre faces X.
            V face = new V(-c.x(), 0, -c.z());     // always faces the arena centre
            face = face.length() < 1.0E-4 ? V.X : face.norm();
            // The portal opens over 6 ticks and closes over the last 4 of PORTAL.
            double open = clamp(age / 6.0) * clamp((PORTAL - age) / 4.0);
            if (open <= 0.01) continue;
            V side = face.cross(V.UP).norm();
            // These are elliptical half-axes: 0.72 wide by 1.05 tall at full open.
            double hh = 1.05 * open, hw = 0.72 * open;
            double swirl = age * 0.25;
            int n = detail > 0 ? 18 : 12;
            for (int k = 0; k < n; k++) {
                double a0 = k * Math.PI * 2 / n, a1 = (k + 1) * Math.PI * 2 / n;
                V e0 = side.scale(Math.cos(a0) * hw).add(V.UP.scale(Math.sin(a0) * hh));
                V e1 = side.scale(Math.cos(a1) * hw).add(V.UP.scale(Math.sin(a1) * hh));
                tri(s, c, c.add(e0), c.add(e1), p.dark(), 0.92); // the void
                // The rim — glow swirling at two depths.
                quad(s, c.add(e0.scale(0.9)), c.add(e1.scale(0.9)),
                        c.add(e1.scale(1.08)), c.add(e0.scale(1.08)), p.glow(), 0.9);
                double glow = 0.35 + 0.25 * Math.sin(swirl + k * 0.7);
                quad(s, c.add(e0.scale(1.08)), c.add(e1.scale(1.08)),
                        c.add(e1.scale(1.26)), c.add(e0.scale(1.26)), p.glow2(), glow);
            }
            // The portal's shot.
            double b = age - portalFire(i);
            // With PORTAL at 26 and a shot at 8 + 5 * slot, only slots 0 to 3 fire while their
            // portal is still open. Slot 3 fires at 23 and is cut off when the portal closes at
            // 26; later slots are skipped by the continue above before they fire.
            if (b >= 0 && b < 5) {
                double f = clamp((5 - b) / 2.0);
                // The shot's end is a fixed point PORTAL_RADIUS from the centre along face, not an
                // offset from the portal. A portal at (2.6, 0, 0) faces (-1, 0, 0) and shoots
                // through the centre to (-2.6, 0, 0), at height 0.
                V to = face.scale(PORTAL_RADIUS * 1.0);
                beam(s, c, to, camera, 0.46 * f, p.glow2(), 0.35);
                beam(s, c, to, camera, 0.32 * f, p.glow(), 0.8);
                beam(s, c, to, camera, 0.18 * f, p.dark(), 0.95);
                beam(s, c, to, camera, 0.05 * f, 0xE6D6FF, 0.9);
                // A flash at the centre for the first 2 ticks of each shot.
                if (b < 2) {
                    V[] fc = facing(camera, V.ZERO);
                    double sz = 0.8 * (1 - b / 2.0);
                    diamond(s, V.ZERO, fc[1], fc[0], sz, sz * 0.6, p.glow2(), 0.7);
                }
            }
        }
    }

    // ==========================================================================
    // 6. THE REMNANT'S QUAKE — a fault line racing out, spikes at its front
    // ==========================================================================

    /** A fault line cracking out along {@code dir}, a row of spikes bursting at its
     *  front, and dust hanging behind it. */
    public static void quake(SukunaGeometry.Sink s, V camera, V dir, double age, long seed, int detail) {
        InfusionSlashGeometry.Palette p = palette(REMNANT, false);
        // Only the horizontal part of dir is used, so the fault stays on the ground.
        dir = new V(dir.x(), 0, dir.z()).norm();
        V side = dir.cross(V.UP).norm();
        // The front reaches QUAKE_LENGTH = 10 at age 14.
        double front = QUAKE_LENGTH * clamp(age / QUAKE);
        // This stays at 1 until age 14, then fades to 0 at 24.
        double linger = clamp((QUAKE + QUAKE_LINGER - age) / QUAKE_LINGER);
        int segs = detail > 0 ? 14 : 9;
        V prev = new V(0, 0.03, 0);
        for (int k = 1; k <= segs; k++) { // the fault, cooling behind the front
            // Segments are clipped to the front, and the loop ends at the first clipped one.
            double d = Math.min(QUAKE_LENGTH * k / segs, front);
            V q = dir.scale(d).add(side.scale((noise(seed, k) - 0.5) * 0.5)).add(new V(0, 0.03, 0));
            // passed counts the ticks since the front crossed d; the glow cools over 12 of them.
            double passed = age - d / QUAKE_LENGTH * QUAKE;
            double cool = clamp(1.0 - passed / 12.0);
            ribbon(s, prev, q, V.UP, 0.16, 0x5E3E37, 0.8 * linger);
            ribbon(s, prev, q, V.UP, 0.065, p.glow(), (0.45 + 0.55 * cool) * linger);
            prev = q;
            if (d >= front) break;
        }
        if (age <= 15.0) { // spikes riding the front
            int n = detail > 0 ? 6 : 4;
            for (int k = 0; k < n; k++) {
                // Spikes spread evenly from -1.4 to +1.4 across the fault. n is at least 4, so n -
                // 1 is never zero.
                double lat = ((double) k / (n - 1) - 0.5) * 2.8;
                double h = 0.55 + 0.45 * noise(seed, 30 + k);
                spike(s, dir.scale(front - 0.2 * noise(seed, 40 + k)).add(side.scale(lat)), dir, side, h, 0.28, p);
                if (detail > 0 && front > 1.0) {
                    spike(s, dir.scale(front - 0.9).add(side.scale(lat * 0.8)), dir, side, h * 0.5, 0.2, p);
                }
            }
        }
        if (detail > 0) for (int k = 0; k < 5; k++) { // dust behind the front
            // The lower bound keeps dust from going behind the origin.
            V q = dir.scale(Math.max(0.0, front - 0.6 - noise(seed, 60 + k) * 1.5))
                    .add(side.scale((noise(seed, 70 + k) - 0.5) * 3.0))
                    .add(new V(0, 0.4 + noise(seed, 80 + k) * 0.5, 0));
            V[] f = facing(camera, q);
            double sz = 0.35 + 0.3 * noise(seed, 90 + k);
            diamond(s, q, f[1], f[0], sz, sz * 1.2, p.glow2(), 0.28 * linger);
        }
    }

    /** A rock spike of two crossed faces and a glowing core. */
    private static void spike(SukunaGeometry.Sink s, V base, V dir, V side, double h, double w,
                              InfusionSlashGeometry.Palette p) {
        V top = base.add(new V(0, h, 0));
        tri(s, base.sub(side.scale(w)), base.add(side.scale(w)), top, p.light(), 0.92);
        tri(s, base.sub(dir.scale(w)), base.add(dir.scale(w)), top, p.base(), 0.92);
        tri(s, base.sub(side.scale(w * 0.35)), base.add(side.scale(w * 0.35)),
                top.add(new V(0, -h * 0.35, 0)), p.glow(), 0.85);
    }

    // ==========================================================================
    // 7. THE MALEDICTUS'S HALBERDS — dropped from above, a ring where each lands
    // ==========================================================================

    /** Per halberd: a fall from above onto its point, a short stay, and a ring
     *  spreading from the landing. Halberd i lands at {@link #halberdLand(int)}. */
    public static void halberds(SukunaGeometry.Sink s, V camera, List<V> points, double age,
                                long seed, int detail) {
        InfusionSlashGeometry.Palette p = palette(MALEDICTUS, false);
        for (int i = 0; i < points.size(); i++) {
            V c = points.get(i);
            double land = halberdLand(i);
            // t counts from the fall start, HALBERD_FALL ticks before landing.
            double t = age - (land - HALBERD_FALL);
            if (t < 0.0) continue;
            double fall = clamp(t / HALBERD_FALL);
            double stay = age - land;
            // The halberd fades in from 0.2 while falling, then out over HALBERD_STAY after
            // landing.
            double fade = stay <= 0.0 ? clamp(t / 1.5 + 0.2) : clamp(1.0 - stay / HALBERD_STAY);
            if (fade > 0.003) {
                double tilt = (noise(seed, i) - 0.5) * 0.35;
                double phi = noise(seed, i + 10) * Math.PI * 2;
                // Each halberd leans up to ±0.175 rad in a seed-chosen direction.
                V up = new V(Math.sin(tilt) * Math.cos(phi), Math.cos(tilt),
                        Math.sin(tilt) * Math.sin(phi)).norm();
                // Ease-in drop from 6.7 to -0.3, leaving the tip 0.3 in the ground.
                halberd(s, c.add(new V(0, 7.0 * (1.0 - fall * fall) - 0.3, 0)), up, camera, fade, p, detail);
            }
            if (stay >= 0.0 && stay < 6.0) { // the landing ring
                // Over 6 ticks the ring widens from 0.3 to 1.62 while it thins and fades.
                double k = stay / 6.0;
                ringFlat(s, c.add(new V(0, 0.04, 0)), 0.3 + stay * 0.22, 0.07 * (1.0 - k), 16,
                        p.glow2(), 0.8 * (1.0 - k));
            }
        }
    }

    /** One halberd standing on {@code tip}: shaft, spike, crescent blade and top finial. */
    private static void halberd(SukunaGeometry.Sink s, V tip, V up, V camera, double fade,
                                InfusionSlashGeometry.Palette p, int detail) {
        double len = 3.4;
        V top = tip.add(up.scale(len));
        V mid = tip.add(top).scale(0.5);
        // The side is perpendicular to the shaft and the view, so the blade faces the camera.
        V c = up.cross(camera.sub(mid));
        V side = c.length() < 1.0E-4 ? V.X : c.norm();
        V n = side.cross(up).norm();
        beam(s, tip.add(up.scale(0.45)), top, camera, 0.2, p.glow(), 0.3 * fade);   // shaft
        beam(s, tip.add(up.scale(0.45)), top, camera, 0.1, p.glow(), 0.7 * fade);
        beam(s, tip.add(up.scale(0.45)), top, camera, 0.04, p.glow2(), 0.95 * fade);
        quad(s, tip, tip.add(up.scale(0.5)).add(side.scale(0.16)), tip.add(up.scale(0.66)),
                tip.add(up.scale(0.5)).sub(side.scale(0.16)), p.glow2(), 0.95 * fade); // ground spike
        V base = tip.add(up.scale(len * 0.78));
        int k = detail > 0 ? 7 : 4;
        for (int i = 0; i < k; i++) { // the crescent blade
            double a0 = -1.0 + 2.0 * i / k;
            double a1 = -1.0 + 2.0 * (i + 1) / k;
            // sqrt(1 - a²) traces a half circle over a in [-1, 1], giving the crescent's outer
            // edge.
            V e0 = base.add(up.scale(a0 * 0.46)).add(side.scale(0.62 * Math.sqrt(1.0 - a0 * a0) + 0.06));
            V e1 = base.add(up.scale(a1 * 0.46)).add(side.scale(0.62 * Math.sqrt(1.0 - a1 * a1) + 0.06));
            quad(s, base.add(up.scale(a0 * 0.26)), e0, e1, base.add(up.scale(a1 * 0.26)), p.glow(), 0.72 * fade);
            ribbon(s, e0, e1, n, 0.035, p.glow2(), 0.95 * fade);
        }
        diamond(s, base, up, side, 0.16, 0.11, p.accent(), 0.95 * fade);
        quad(s, top, top.add(up.scale(0.45)).add(side.scale(0.09)), top.add(up.scale(0.68)),
                top.add(up.scale(0.45)).sub(side.scale(0.09)), p.glow2(), 0.9 * fade);
    }

    // ==========================================================================
    // 8. THE SCYLLA'S STORM SPEAR — thrown to the centre, then bolts
    // ==========================================================================

    /** A spear in flight toward its strike point, then bolts of heaven for all. */
    public static void stormSpear(SukunaGeometry.Sink s, V camera, V from, List<V> bolts,
                                  double age, int flight, long seed, int detail) {
        InfusionSlashGeometry.Palette p = palette(SCYLLA, false);
        // The flight is skipped when from is at the centre, where the direction has no length.
        if (age < flight && from.length() > 0.05) {
            double f = age / flight;
            V dir = V.ZERO.sub(from).norm();
            V pos = from.add(V.ZERO.sub(from).scale(f));      // flying in to the centre
            V side = dir.cross(camera.sub(pos));
            side = side.length() < 1.0E-4 ? right(dir) : side.norm();
            V n = side.cross(dir).norm();
            // The tail is at most 3.5 long and never reaches back past the throw point.
            V tail = pos.sub(dir.scale(Math.min(3.5, f * from.length())));
            quad(s, tail, pos.add(side.scale(0.15)), pos.add(dir.scale(0.01)), pos.sub(side.scale(0.15)),
                    p.glow(), 0.45); // trail
            quad(s, tail, pos.add(side.scale(0.05)), pos.add(dir.scale(0.01)), pos.sub(side.scale(0.05)),
                    0xFFFFFF, 0.8);
            quad(s, pos.sub(dir.scale(1.2)), pos.add(side.scale(0.2)), pos.add(dir.scale(1.2)), pos.sub(side.scale(0.2)),
                    p.glow(), 0.8);   // shaft
            quad(s, pos.sub(dir.scale(1.0)), pos.add(side.scale(0.08)), pos.add(dir.scale(1.15)), pos.sub(side.scale(0.08)),
                    0xFFFFFF, 1.0);
            if (detail > 0) {
                // Crackling lightning arcs off the shaft.
                long flick = seed + (long) Math.floor(age * 3) * 7919L;
                for (int k = 0; k < 3; k++) {
                    V a = pos.add(dir.scale((noise(flick, k) - 0.5) * 2.0));
                    V d2 = side.scale(noise(flick, k + 5) < 0.5 ? -1.0 : 1.0)
                            .add(dir.scale(noise(flick, k + 9) - 0.5)).norm();
                    V m = a.add(d2.scale(0.25));
                    V e = m.add(d2.scale(0.20)).add(side.scale((noise(flick, k + 12) - 0.5) * 0.15));
                    ribbon(s, a, m, n, 0.013, 0xFFFFFF, 0.9);
                    ribbon(s, m, e, n, 0.010, p.glow2(), 0.8);
                }
            }
        }
        // IMPACT — bolts of heaven.
        double b = age - flight;
        // The 8-tick window matches BOLT, so the art ends with the last bolt frame.
        if (b >= 0 && b < BOLT) {
            double fade = clamp((BOLT - b) / 4.0);
            for (int i = 0; i < bolts.size(); i++) {
                V g = bolts.get(i);
                // Each bolt has its own pattern, reshuffled twice a tick.
                long flick = seed + i * 31L + (long) Math.floor(b * 2) * 7919L;
                V prev = g.add(new V(0, 14, 0));
                int n = detail > 0 ? 10 : 6;
                for (int k = 1; k <= n; k++) { // the jagged descent
                    double f = (double) k / n;
                    // Jitter narrows from 1.1 at the top to 0.33 at the ground. The last point is
                    // pinned to g.
                    double j = 1.1 * (1.0 - f * 0.7);
                    V q = k == n ? g : g.add(new V((noise(flick, k) - 0.5) * j, 14 * (1 - f),
                            (noise(flick, k + 20) - 0.5) * j));
                    beam(s, prev, q, camera, 0.26, p.glow(), 0.5 * fade);
                    beam(s, prev, q, camera, 0.09, 0xFFFFFF, fade);
                    prev = q;
                }
                V hit = g.add(new V(0, 0.6, 0));
                InfusionSlashGeometry.impact(offset(s, hit), camera.sub(hit), b,
                        SCYLLA, false, 1.6, seed + i, detail);
                ringFlat(s, g.add(new V(0, 0.04, 0)), 0.4 + b * 0.3, 0.07 * fade,
                        16, p.glow2(), 0.8 * fade); // thunder ring blooming out
            }
        }
    }
}
