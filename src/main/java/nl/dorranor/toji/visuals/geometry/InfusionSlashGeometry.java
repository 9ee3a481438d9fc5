package nl.dorranor.toji.visuals.geometry;

import java.util.List;

/**
 * INFUSION SLASH GEOMETRY — slashes, thrusts, trails, impacts, ground cracks
 * and charge pips, one look per boss, drawn as coloured quads into a
 * {@link SukunaGeometry.Sink}.
 *
 * <p>Deterministic: every random choice comes from the caller's seed, so the
 * same inputs always produce the same geometry.</p>
 */
public final class InfusionSlashGeometry {

	// Boss indices (0 Guardian ... 7 Scylla).
	public static final int GUARDIAN = 0, MONSTROSITY = 1, IGNIS = 2, HARBINGER = 3,
			LEVIATHAN = 4, REMNANT = 5, MALEDICTUS = 6, SCYLLA = 7;

	/** Age at which a slash has faded out. */
	public static final int SLASH_LIFE = 6;
	/** Delay of Maledictus's echo blade behind the real cut. */
	public static final int ECHO_DELAY = 2;
	/** Age at which an impact burst is gone. */
	public static final int IMPACT_LIFE = 8;
	public static final int CRACK_LIFE = 40;
	public static final int TRAIL_FADE = 6;
	public static final int MAX_VERTICES_PER_SLASH = 400;

	/** A boss palette of six colours. */
	public record Palette(int dark, int base, int light, int accent, int glow, int glow2) {}

	/**
	 * Layered sword-art look: haze → coloured band → inner body → core →
	 * hot line, plus a thin rim that separates the cut from its own glow.
	 */
	public record Look(int haze, double hazeAlpha,
	                   int band, double bandAlpha,
	                   int inner, double innerAlpha,
	                   int core, int hot,
	                   int rim, double rimAlpha) {}

	/** Weapon soul colours, one per boss slot. */
	public static final Palette[] PALETTES = {
			new Palette(0x371166,  0x7B4F91,  0xE3ECAC,  0xB5AF7E,  0x9842FF,  0xB77BFF), // Guardian
			new Palette(0x1F1517,  0x322124,  0xBB9A5F,  0x5E160F,  0xE1A61D,  0xFEFCF1), // Monstrosity
			new Palette(0x200E11,  0x482327,  0xFFEA90,  0x8C3E1B,  0xFFD740,  0xCF8102), // Ignis
			new Palette(0x1E2021,  0x33383F,  0x9EA9B2,  0x675B5D,  0xE83B3B,  0xF9C22B), // Harbinger
			new Palette(0x0C0810,  0x21162B,  0x613F95,  0x486470,  0x6500FF,  0xAD78FF), // Leviathan
			new Palette(0x5E3E37,  0x9B8D7D,  0xDFC890,  0xB38841,  0xDC780A,  0xDACFA3), // Remnant
			new Palette(0x4C201F,  0x627B8B,  0xD2C68A,  0xB98A3C,  0x20B595,  0x76FFE2), // Maledictus
			new Palette(0x191D30,  0x40506C,  0xA6BEBD,  0x3F569B,  0x63C2C9,  0xA7DFFD), // Scylla
	};

	/** Ignis's soul-form palette. */
	public static final Palette IGNIS_SOUL =
			new Palette(0x041C20, 0x0B4A50, 0xE8FFFF, 0x01B3B7, 0x01B3B7, 0x8DF6F9);

	/** Per-boss look, one per boss slot. */
	private static final Look[] LOOKS = {
			// haze,     a,  band,     a, inner,    a,   core,hot,  rim,    a
			new Look(0x371166, .38, 0x9842FF, .66, 0xB77BFF, .80, 0xE3ECAC, 0xFFFFF4, 0xE3ECAC, .75), // Guardian
			new Look(0x5E160F, .44, 0xE1A61D, .72, 0xFEFCF1, .85, 0xFFF8E6, 0xFFFFFF, 0xBB9A5F, .55), // Monstrosity
			new Look(0x482327, .36, 0xCF8102, .72, 0xFFD740, .86, 0xFFEA90, 0xFFFBEA, 0x8C3E1B, .55), // Ignis
			new Look(0x1E2021, .58, 0x33383F, .85, 0x9EA9B2, .30, 0xE83B3B, 0xFF8A7A, 0x9EA9B2, .80), // Harbinger
			new Look(0x0C0810, .66, 0x0C0810, .92, 0x21162B, .88, 0xAD78FF, 0xE6D6FF, 0x6500FF, .95), // Leviathan
			new Look(0x5E3E37, .30, 0xB38841, .70, 0xDFC890, .82, 0xFFF4D6, 0xFFFFFF, 0xDC780A, .65), // Remnant
			new Look(0x4C201F, .30, 0x20B595, .66, 0x76FFE2, .82, 0xE6FFF8, 0xFFFFFF, 0xD2C68A, .50), // Maledictus
			new Look(0x191D30, .40, 0x63C2C9, .66, 0xA7DFFD, .84, 0xFFFFFF, 0xFFFFFF, 0x3F569B, .70), // Scylla
	};
	/** Ignis's soul-form look. */
	private static final Look SOUL = new Look(0x041C20, .38, 0x01B3B7, .72, 0x8DF6F9, .86, 0xFFFFFF, 0xFFFFFF, 0x01B3B7, .60);
	/** Colours of Maledictus's thin echo blade. */
	private static final Look ECHO = new Look(0x000000, 0.0,
			0x20B595, 0.30, 0x76FFE2, 0.42, 0xCFFFF3, 0xEFFFFB, 0x76FFE2, 0.30);

	private static final double TAU = Math.PI * 2;

	private InfusionSlashGeometry() {}

	/**
	 * Only Ignis has a soul variant; soul is ignored for every other boss.
	 */
	public static Palette palette(int boss, boolean soul) {
		return boss == IGNIS && soul ? IGNIS_SOUL : PALETTES[index(boss)];
	}

	public static Look look(int boss, boolean soul) {
		return boss == IGNIS && soul ? SOUL : LOOKS[index(boss)];
	}

	/** Life of a slash at a boss (Maledictus holds longer for its echo). */
	public static int life(int boss) {
		// The echo starts ECHO_DELAY late and lasts SLASH_LIFE, so Maledictus holds for 8.
		return boss == MALEDICTUS ? SLASH_LIFE + ECHO_DELAY : SLASH_LIFE;
	}

	/**
	 * Out-of-range bosses clamp to the table ends: negative gives Guardian, above 7 gives Scylla.
	 * The palette and look tables must keep eight entries.
	 */
	private static int index(int boss) { return Math.max(0, Math.min(7, boss)); }

	private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

	/** Deterministic [0,1) noise from a seed. */
	static double noise(long seed, int index) {
		long h = seed + 0x9E3779B97F4A7C15L * (index + 1);
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		return ((h ^ (h >>> 31)) >>> 11) * (1.0 / (1L << 53));
	}

	private static double dot(SukunaGeometry.V a, SukunaGeometry.V b) {
		return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
	}

	private static SukunaGeometry.V right(SukunaGeometry.V forward) {
		SukunaGeometry.V r = forward.cross(SukunaGeometry.V.UP);
		// The result is horizontal. When forward is near vertical the cross product vanishes and X
		// is used instead.
		return r.length() < 1.0e-3 ? SukunaGeometry.V.X : r.norm();
	}

	private static SukunaGeometry.V at(SukunaGeometry.V a, SukunaGeometry.V b, double t) {
		return a.add(b.sub(a).scale(t));
	}

	/** A 0→1→0 profile: the blade's depth bow. */
	private static double bow(double t) {
		// 0 at both ends, 1 at t = 0.5; t is clamped first.
		return Math.sin(Math.PI * clamp(t));
	}

	/** Finite-tip weight: full over the belly, zero at the ends. */
	private static double taper(double t) {
		// Full from t = 0.2 to 0.8, ramping linearly to 0 at the ends; t = 0.1 gives 0.5.
		return clamp(Math.min(t, 1 - t) * 5);
	}

	private static void quad(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
			SukunaGeometry.V c, SukunaGeometry.V d, int rgb, double alpha) {
		// Near-invisible quads are not emitted; alpha above 1 is clamped before the float cast.
		if (alpha > 0.003) s.quad(a, b, c, d, rgb, (float) clamp(alpha));
	}

	private static void tri(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
			SukunaGeometry.V c, int rgb, double alpha) {
		quad(s, a, b, c, c, rgb, alpha); // a zero-area quad is a triangle
	}

	/**
	 * A constant-{@code width} ribbon from {@code a} to {@code b}, spread along
	 * {@code normal} × ({@code b} − {@code a}) — the building block of every drawn stroke.
	 */
	private static void ribbon(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
			SukunaGeometry.V normal, double width, int rgb, double alpha) {
		if (alpha <= 0.003 || width <= 0) return;
		SukunaGeometry.V dir = b.sub(a);
		if (dir.length() < 1.0e-6) return;
		SukunaGeometry.V side = normal.cross(dir);
		if (side.length() < 1.0e-9) return;
		// width is a half-width: the quad spans ±width, so it is 2·width across. Nothing is drawn
		// when the direction is zero or parallel to normal.
		side = side.norm().scale(width);
		quad(s, a.add(side), b.add(side), b.sub(side), a.sub(side), rgb, alpha);
	}

	/** {@link #ribbon} with endpoint widths: {@code wa} at {@code a}, {@code wb} at {@code b}. */
	private static void tapered(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
			SukunaGeometry.V normal, double wa, double wb, int rgb, double alpha) {
		if (alpha <= 0.003) return;
		SukunaGeometry.V dir = b.sub(a);
		if (dir.length() < 1.0e-6) return;
		SukunaGeometry.V side = normal.cross(dir);
		if (side.length() < 1.0e-9) return;
		side = side.norm();
		// wa and wb are half-widths; a zero width closes that end to a point.
		quad(s, a.add(side.scale(wa)), b.add(side.scale(wb)), b.sub(side.scale(wb)), a.sub(side.scale(wa)), rgb, alpha);
	}

	/** A diamond centred at {@code c}, reaching {@code ru} along {@code u} and {@code rv} along {@code v}. */
	private static void diamond(SukunaGeometry.Sink s, SukunaGeometry.V c, SukunaGeometry.V u, SukunaGeometry.V v,
			double ru, double rv, int rgb, double alpha) {
		quad(s, c.add(u.scale(ru)), c.add(v.scale(rv)), c.sub(u.scale(ru)), c.sub(v.scale(rv)), rgb, alpha);
	}

	/** {@code [width, up]} axes of a screen-aligned patch at {@code q} facing {@code camera}. */
	private static SukunaGeometry.V[] facing(SukunaGeometry.V camera, SukunaGeometry.V q) {
		SukunaGeometry.V n = camera.sub(q);
		// If the camera sits on q, Z is used as the view direction. The width axis is horizontal,
		// and up is perpendicular to it and the view.
		n = n.length() < 1.0e-4 ? SukunaGeometry.V.Z : n.norm();
		SukunaGeometry.V w = right(n);
		return new SukunaGeometry.V[]{w, w.cross(n).norm()};
	}

	/**
	 * A long thin rect from {@code a} to {@code b} across {@code side}, with
	 * endpoint offsets {@code [lo,hi]} along {@code side}. With {@code both}
	 * the strip is symmetric: {@code lo} becomes {@code -hi}.
	 */
	private static void strip(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
			SukunaGeometry.V side, double lo0, double hi0, double lo1, double hi1, boolean both, int rgb, double alpha) {
		// With both set the lo arguments are overwritten, so the strip is symmetric about the
		// chord whatever lo0 and lo1 were.
		if (both) {
			lo0 = -hi0;
			lo1 = -hi1;
		}
		quad(s, a.add(side.scale(lo0)), b.add(side.scale(lo1)), b.add(side.scale(hi1)), a.add(side.scale(hi0)), rgb, alpha);
	}

	// =================================================================
	//  THE STROKE — six passes: haze, coloured band, inner body, thin rim,
	//  core, optional hot line. All passes share the chord and depth bow.
	// =================================================================

	private static void blade(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
			SukunaGeometry.V side, double depth, double width, boolean both, Look look,
			double alpha, int segments, double grow, boolean hotSeed) {
		if (alpha <= 0.003) return;
		SukunaGeometry.V chord = b.sub(a);
		grow = clamp(grow);
		// Passes are emitted back to front (haze, band, inner, rim, core, hot), so each later
		// layer lands over the earlier ones. Pass 5, the hot line, runs only when hotSeed is set.
		for (int pass = 0; pass < 6; pass++) {
			if (pass == 5 && !hotSeed) break;
			for (int i = 0; i < segments; i++) {
				double t0 = i / (double) segments;
				// Growth caps each segment's far end at grow and stops once a segment would start
				// past it, so the stroke draws on from a to b. With 10 segments and grow 0.35,
				// segments 0 to 2 are full, segment 3 spans 0.30 to 0.35, and the rest are
				// skipped.
				double t1 = Math.min(grow, (i + 1) / (double) segments); // draw-on growth
				if (t1 <= t0) break;
				SukunaGeometry.V p0 = a.add(chord.scale(t0));
				SukunaGeometry.V p1 = a.add(chord.scale(t1));
				double d0 = depth * bow(t0), d1 = depth * bow(t1);
				double k0 = taper(t0), k1 = taper(t1);
				double w = width;
				switch (pass) {
					case 0 -> strip(s, p0, p1, side, -w * 2.2 * k0, d0 * 1.2 + w * 2.2 * k0,
							-w * 2.2 * k1, d1 * 1.2 + w * 2.2 * k1, both, look.haze(), alpha * look.hazeAlpha());
					case 1 -> strip(s, p0, p1, side, -w * 1.25 * k0, d0 + w * .2 * k0,
							-w * 1.25 * k1, d1 + w * .2 * k1, both, look.band(), alpha * look.bandAlpha());
					case 2 -> strip(s, p0, p1, side, -w * .85 * k0, d0 * .5 + w * .5 * k0,
							-w * .85 * k1, d1 * .5 + w * .5 * k1, both, look.inner(), alpha * look.innerAlpha());
					case 3 -> { // thin rim separating the cut from its own glow
						// The rim follows the bow curve itself (offset d0), so it is skipped on a
						// flat stroke where it would just overlap the core. With both set it is
						// mirrored to the negative side.
						if (depth > 0.01) {
							strip(s, p0, p1, side, d0 - w * .35 * k0, d0 + w * .30 * k0,
									d1 - w * .35 * k1, d1 + w * .30 * k1, false, look.rim(), alpha * look.rimAlpha());
							if (both) strip(s, p0, p1, side, -d0 - w * .30 * k0, -d0 + w * .35 * k0,
									-d1 - w * .30 * k1, -d1 + w * .35 * k1, false, look.rim(), alpha * look.rimAlpha());
						}
					}
					// The core uses the stroke alpha as is, ignoring the look's alphas; every
					// other pass scales it.
					case 4 -> strip(s, p0, p1, side, -w * .50 * k0, w * .50 * k0,
							-w * .50 * k1, w * .50 * k1, false, look.core(), alpha); // core
					default -> strip(s, p0, p1, side, -w * .18 * k0, w * .18 * k0,
							-w * .18 * k1, w * .18 * k1, false, look.hot(), alpha * .95); // hot edge
				}
			}
		}
	}

	// =================================================================
	//  SLASH — one bowed cut across the centre
	// =================================================================

	/**
	 * Render one slash across {@code center} along {@code axis}, bowed toward the
	 * camera; {@code opacity} scales its alpha.
	 */
	public static void slash(SukunaGeometry.Sink s, SukunaGeometry.V center, SukunaGeometry.V forward,
			SukunaGeometry.V axis, double half, double age, int boss, boolean soul, double opacity,
			int detail, long seed, SukunaGeometry.V camera) {
		forward = forward.norm();
		axis = axis.norm();
		// When forward and axis are within about 5.7 degrees of parallel, their cross product
		// degenerates. The axis is then swapped for the horizontal right of forward.
		if (Math.abs(dot(forward, axis)) > 0.995) axis = right(forward);
		// Perpendicular to the chord, never pointing up.
		SukunaGeometry.V arc = forward.cross(axis).norm();
		// arc is flipped so it never points up; the bow side below is forced into the same
		// half-space.
		if (arc.y() > 0) arc = arc.scale(-1);
		// Bow side turned toward the camera, kept on the same side as arc.
		SukunaGeometry.V side = axis.cross(camera.sub(center));
		side = side.length() < 1.0e-4 ? arc : side.norm();
		if (dot(side, arc) < 0) side = side.scale(-1);
		SukunaGeometry.V a = center.sub(axis.scale(half));
		SukunaGeometry.V b = center.add(axis.scale(half));
		// Endpoints are swapped so that a is never lower than b. Draw-on growth runs from a, so
		// the cut always grows downward.
		if (b.y() > a.y()) {
			SukunaGeometry.V t = a;
			a = b;
			b = t;
		}
		// depth swells from 72% to full over the first two ticks. With half = 1.1, depth is 1.1 ×
		// 0.32 × 0.72 ≈ 0.253 at age 0 and 0.352 from age 2.
		double swell = 0.72 + 0.28 * clamp(age / 2.0);
		double depth = half * 0.32 * swell;        // bowed depth (grows into the arc)
		// Base width follows the cut's reach and thins as the slash ages.
		double width = 0.075 * Math.max(0.7, Math.min(1.3, half / 1.1)) * (1.0 - 0.3 * clamp((age - 2.0) / 4.0));
		Look look = look(boss, soul);
		// Alpha is full from about age 0.26 and declines from age 2.5 to zero at SLASH_LIFE; at
		// age 4 it is 2/3.5 ≈ 0.57 of opacity.
		double alpha = opacity * clamp((SLASH_LIFE - age) / 3.5) * clamp(age * 2.5 + 0.35);
		if (alpha > 0.003) {
			blade(s, a, b, side, depth, width, false, look, alpha, detail > 0 ? 10 : 7,
					age / 1.1 + 0.12, boss != HARBINGER); // Harbinger has no hot line
			if (detail > 0) signature(s, a, b, side, depth, width, false, age, boss, soul, alpha, seed);
		}
		// Maledictus: a thin echo blade trails behind the real cut, two ticks late.
		if (boss == MALEDICTUS && detail > 0 && age >= ECHO_DELAY) {
			double ea = age - ECHO_DELAY;
			double echoAlpha = opacity * clamp((SLASH_LIFE - ea) / 3.5) * clamp(ea * 2.5 + 0.35);
			SukunaGeometry.V lag = side.scale(0.08).sub(forward.scale(0.06)); // offset in the plane
			// ECHO's haze alpha is 0, so its haze pass is dropped by the quad threshold, and the
			// echo always has a hot line.
			blade(s, a.add(lag), b.add(lag), side, depth, width * 0.9, false, ECHO,
					echoAlpha, 6, ea / 1.1 + 0.12, true);
		}
	}

	// =================================================================
	//  THRUST — forward puncture along a run
	// =================================================================

	/**
	 * Render a thrust from {@code from} to {@code to}: a blade bowed to both
	 * sides that grows toward the target, plus the boss signature near the tip.
	 */
	public static void thrust(SukunaGeometry.Sink s, SukunaGeometry.V from, SukunaGeometry.V to,
			SukunaGeometry.V camera, double age, int boss, boolean soul, double opacity,
			int detail, long seed) {
		SukunaGeometry.V dir = to.sub(from);
		double len = dir.length();
		// Runs shorter than 0.05 produce nothing, so u never comes from a near-zero length.
		if (len < 0.05) return;
		SukunaGeometry.V u = dir.scale(1.0 / len);
		SukunaGeometry.V side = u.cross(camera.sub(from.add(to).scale(0.5)));
		side = side.length() < 1.0e-4 ? right(u) : side.norm();
		// Bow depth scales with run length, clamped. Length 1 gives 0.054, length 3 gives 0.09,
		// and anything from 4.8 up gives 0.144.
		double depth = 0.09 * Math.min(1.6, Math.max(0.6, len / 3.0));
		double width = 0.05;
		Look look = look(boss, soul);
		double alpha = opacity * clamp((SLASH_LIFE - age) / 3.2) * clamp(age * 3.0 + 0.4);
		if (alpha > 0.003) {
			// Bowed to both sides. Growth reaches full length at age 0.64, faster than a slash.
			blade(s, from, to, side, depth, width, true, look, alpha, detail > 0 ? 9 : 6,
					age / 0.8 + 0.2, boss != HARBINGER);
			// The signature is confined to the chord from 42% of the way along up to the tip.
			if (detail > 0) signature(s, at(from, to, 0.42), to, side, depth, width, true, age, boss, soul, alpha, seed);
		}
		if (boss == MALEDICTUS && detail > 0 && age >= ECHO_DELAY) {
			double ea = age - ECHO_DELAY;
			double echoAlpha = opacity * clamp((SLASH_LIFE - ea) / 3.2) * clamp(ea * 3.0 + 0.4);
			SukunaGeometry.V lag = side.scale(0.07);
			blade(s, from.add(lag), to.add(lag), side, depth, width * 0.9, true, ECHO, echoAlpha, 5, ea / 0.8 + 0.2, true);
		}
	}

	// =================================================================
	//  PER-BOSS SIGNATURES — the extra marks along each cut
	// =================================================================

	private static void signature(SukunaGeometry.Sink s, SukunaGeometry.V a, SukunaGeometry.V b,
			SukunaGeometry.V side, double depth, double width, boolean both, double age,
			int boss, boolean soul, double op, long seed) {
		SukunaGeometry.V u = b.sub(a).norm();
		// n is normal to the blade plane; ribbons given n as normal spread within the plane of u
		// and side.
		SukunaGeometry.V n = u.cross(side).norm();
		Palette p = palette(boss, soul);
		Look look = look(boss, soul);
		switch (boss) {
			case GUARDIAN -> { // flickering glyphs along the edge, rising motes above it
				for (int i = 0; i < 5; i++) {
					double t = 0.18 + i * 0.16;
					SukunaGeometry.V glyph = at(a, b, t).add(side.scale(depth * bow(t) * 0.42 + (both ? 0.07 : 0)));
					double flick = 0.55 + 0.45 * Math.sin(age * 4.1 + i * 1.7);
					glyph(s, glyph, u, side, n, 0.075, (int) (noise(seed, i) * 3), p.light(), op * flick);
				}
				for (int i = 0; i < 6; i++) { // rising crossed motes
					double t = 0.10 + noise(seed, 20 + i) * 0.8;
					// On two-sided cuts, odd-numbered motes go to the mirrored side; the same
					// alternation is used by the later cases.
					double sign = both && i % 2 == 1 ? -1 : 1;
					SukunaGeometry.V pos = at(a, b, t).add(side.scale(sign * depth * bow(t) * (0.30 + noise(seed, 40 + i) * 0.8)))
							.add(SukunaGeometry.V.UP.scale(age * 0.07 + noise(seed, 30 + i) * 0.25));
					double sz = 0.022 + noise(seed, 50 + i) * 0.02;
					int col = i % 2 == 0 ? p.glow2() : p.light();
					diamond(s, pos, SukunaGeometry.V.UP, u, sz * 1.4, sz, col, op * 0.9);
					diamond(s, pos, SukunaGeometry.V.UP, n, sz * 1.4, sz, col, op * 0.9);
				}
			}
			case MONSTROSITY -> { // streaks fly outward from the cut and drop
				for (int i = 0; i < 8; i++) {
					double t = 0.12 + noise(seed, i) * 0.76;
					double sign = both && i % 2 == 1 ? -1 : 1;
					SukunaGeometry.V origin = at(a, b, t).add(side.scale(sign * depth * bow(t) * 0.6));
					SukunaGeometry.V dirv = side.scale(sign * (0.8 + noise(seed, 10 + i) * 0.6))
							.add(u.scale((noise(seed, 20 + i) - 0.5) * 0.9))
							.add(n.scale((noise(seed, 25 + i) - 0.5) * 0.6)).norm();
					double speed = 0.16 + noise(seed, 30 + i) * 0.12;
					// The motion is ballistic: a linear flight plus a drop of 0.012·age². The fade
					// term stays full until age 1.2 and reaches zero at 7.2, still 0.2 at
					// SLASH_LIFE.
					SukunaGeometry.V head = origin.add(dirv.scale(speed * age)).add(SukunaGeometry.V.UP.scale(-0.012 * age * age));
					SukunaGeometry.V tail = head.sub(dirv.scale(0.12 + speed * 0.6)).add(SukunaGeometry.V.UP.scale(0.01 * age));
					tapered(s, tail, head, n, 0.0, 0.022, i % 3 == 0 ? p.glow2() : p.glow(), op * clamp(1.2 - age / SLASH_LIFE));
				}
			}
			case IGNIS -> { // flame tongues lick up and outward from the burn line
				for (int i = 0; i < 7; i++) {
					double t = 0.14 + i * 0.12;
					double d = depth * bow(t);
					// On one-sided cuts, tongues whose local bow depth is under 0.02 are skipped,
					// since they would sit on the chord.
					if (d < 0.02 && !both) continue;
					double sign = both && i % 2 == 1 ? -1 : 1;
					SukunaGeometry.V base = at(a, b, t).add(side.scale(sign * (d * 0.92 + (both ? 0.03 : 0))));
					double roll = 0.10 + 0.14 * bow(t);
					double flick = 0.75 + 0.25 * Math.sin(age * 3.3 + i * 2.1);
					SukunaGeometry.V tip = base.add(side.scale(sign * roll * flick)).add(SukunaGeometry.V.UP.scale(roll * flick * 0.35))
							.add(u.scale(Math.sin(age * 2.2 + i) * 0.05));
					SukunaGeometry.V tz = u.scale(0.045 * bow(t) + 0.02);
					tri(s, base.sub(tz), base.add(tz), tip, look.band(), op * 0.85);
					tri(s, base.sub(tz.scale(0.55)), base.add(tz.scale(0.55)), base.add(tip.sub(base).scale(0.6)), look.inner(), op * 0.9);
				}
			}
			case HARBINGER -> { // a bright streak sweeps along the chord, with pulsing marks on the bow
				// The streak centre sweeps from −0.10 to 1.10 over ages 0 to 3.2. The ±0.13 window
				// is clamped to the chord and skipped when nothing of it is left.
				double head = -0.10 + clamp(age / 3.2) * 1.2;
				double t0 = clamp(head - 0.13), t1 = clamp(head + 0.13);
				if (t1 > t0) {
					SukunaGeometry.V w0 = at(a, b, t0), w1 = at(a, b, t1);
					ribbon(s, w0, w1, n, width * 1.9, p.glow(), op * 0.35);
					ribbon(s, w0, w1, n, width * 0.65, 0xFFD0C8, op);
				}
				for (int i = 0; i < 4; i++) {
					double t = 0.2 + i * 0.2;
					SukunaGeometry.V petal = at(a, b, t).add(side.scale(depth * bow(t) + (both ? 0.05 : 0)));
					diamond(s, petal, u, side, 0.032, 0.032, p.glow2(), op * (0.6 + 0.4 * Math.sin(age * 5 + i)));
				}
			}
			case LEVIATHAN -> { // dark spikes point away from the stroke, tipped with glow
				for (int i = 0; i < 6; i++) {
					double t = 0.12 + noise(seed, i) * 0.76;
					double sign = both && i % 2 == 1 ? -1 : 1;
					SukunaGeometry.V attach = at(a, b, t).add(side.scale(sign * (depth * bow(t) * 0.95 + (both ? 0.02 : 0))));
					// Only the random part of the spike length grows, by 8% of itself per tick.
					double len = 0.08 + noise(seed, 10 + i) * 0.16 * (1 + age * 0.08);
					SukunaGeometry.V bottom = attach.add(side.scale(sign * len)).add(u.scale((noise(seed, 20 + i) - 0.5) * 0.12));
					SukunaGeometry.V half = u.scale(0.035 + 0.03 * noise(seed, 30 + i));
					tri(s, attach.sub(half), attach.add(half), bottom, p.dark(), op * 0.88);
					diamond(s, bottom, u, side, 0.02, 0.02, p.glow2(), op * 0.8);
				}
				for (int i = 0; i < 8; i++) { // thin contour lines bowing with the arc
					double t0 = 0.06 + i * 0.11, t1 = t0 + 0.11;
					SukunaGeometry.V c0 = at(a, b, t0).add(side.scale(depth * bow(t0) * 0.9));
					SukunaGeometry.V c1 = at(a, b, t1).add(side.scale(depth * bow(t1) * 0.9));
					ribbon(s, c0, c1, n, width * 0.16, p.glow2(), op * 0.85);
				}
			}
			case REMNANT -> { // confetti scatters off the arc and falls
				for (int i = 0; i < 14; i++) {
					double t = 0.10 + noise(seed, i) * 0.8;
					double sign = both && i % 2 == 1 ? -1 : 1;
					SukunaGeometry.V base = at(a, b, t).add(side.scale(sign * depth * bow(t) * (0.8 + noise(seed, 10 + i) * 0.25)));
					SukunaGeometry.V pos = base.add(side.scale(sign * age * (0.04 + noise(seed, 20 + i) * 0.05)))
							.add(u.scale((noise(seed, 30 + i) - 0.5) * 0.1 * age))
							.add(SukunaGeometry.V.UP.scale(-age * age * 0.006));
					double sz = 0.016 + noise(seed, 40 + i) * 0.018;
					int col = i % 4 == 0 ? p.glow() : i % 2 == 0 ? p.glow2() : p.light();
					// Confetti stays full until age 0.65 and is gone at 7.15.
					double alpha = op * clamp(1.1 - age / 6.5);
					diamond(s, pos, u, side, sz, sz, col, alpha);
					diamond(s, pos, side, n, sz, sz, col, alpha);
				}
			}
			case SCYLLA -> { // energy veins flicker along a seeded zig-zag path
				// The seed changes every 0.4 ticks, so vein layouts jump to a new pattern rather
				// than moving smoothly. The constant spreads consecutive steps apart in seed
				// space.
				long flick = seed + (long) Math.floor(age * 2.5) * 7919L;
				for (int i = 0; i < 5; i++) {
					double t = 0.15 + noise(flick, i) * 0.7;
					double sign = noise(flick, 5 + i) < 0.5 ? -1 : 1;
					SukunaGeometry.V origin = at(a, b, t);
					SukunaGeometry.V dirv = side.scale(sign).add(u.scale((noise(flick, 10 + i) - 0.5) * 0.8)).norm();
					double len = 0.22 + noise(flick, 15 + i) * 0.25;
					SukunaGeometry.V pen = origin;
					for (int k = 1; k <= 3; k++) { // one vein = aura + white line
						SukunaGeometry.V next = origin.add(dirv.scale(len * k / 3.0))
								.add(u.scale((noise(flick, 20 + i * 3 + k) - 0.5) * 0.09))
								.add(side.scale((noise(flick, 40 + i * 3 + k) - 0.5) * 0.06));
						ribbon(s, pen, next, n, 0.022 * (1 - k * 0.2), p.glow(), op * 0.55);
						ribbon(s, pen, next, n, 0.009, 0xFFFFFF, op);
						pen = next;
					}
				}
			}
			// Maledictus and any value outside 0..7 draw no signature here; Maledictus's extra is
			// its echo blade.
			default -> { }
		}
	}

	/** A micro-glyph at {@code q} in the {@code u}/{@code v} plane. SHAPES, never letters. */
	private static void glyph(SukunaGeometry.Sink s, SukunaGeometry.V q, SukunaGeometry.V u, SukunaGeometry.V v,
			SukunaGeometry.V n, double size, int type, int rgb, double alpha) {
		// Stroke half-width is 14% of the glyph size. Any type other than 0 or 1 draws the crossed
		// form.
		double w = size * 0.14;
		switch (type) {
			case 0 -> { // lozenge outline
				SukunaGeometry.V top = q.add(v.scale(size)), rgtp = q.add(u.scale(size * 0.7));
				SukunaGeometry.V bot = q.sub(v.scale(size)), lftp = q.sub(u.scale(size * 0.7));
				ribbon(s, top, rgtp, n, w, rgb, alpha);
				ribbon(s, rgtp, bot, n, w, rgb, alpha);
				ribbon(s, bot, lftp, n, w, rgb, alpha);
				ribbon(s, lftp, top, n, w, rgb, alpha);
			}
			case 1 -> { // arrow glyph
				ribbon(s, q.sub(v.scale(size)), q.add(v.scale(size)), n, w, rgb, alpha);
				SukunaGeometry.V tip = q.add(v.scale(size * 0.2));
				ribbon(s, tip, q.add(v.scale(size * 0.75)).add(u.scale(size * 0.55)), n, w, rgb, alpha);
				ribbon(s, tip, q.add(v.scale(size * 0.75)).sub(u.scale(size * 0.55)), n, w, rgb, alpha);
			}
			default -> { // crossed lines with a centre diamond
				ribbon(s, q.sub(u.scale(size * 0.8)), q.add(u.scale(size * 0.8)), n, w, rgb, alpha);
				ribbon(s, q.sub(v.scale(size * 0.8)), q.add(v.scale(size * 0.8)), n, w, rgb, alpha);
				diamond(s, q, u, v, size * 0.3, size * 0.3, rgb, alpha);
			}
		}
	}

	// =================================================================
	//  TRAIL — a tapered ribbon along the path that fades toward its end,
	//  plus per-boss particles along it.
	// =================================================================

	/** Render a trail along {@code points}: layered ribbon + per-boss particles when {@code detail > 0}. */
	public static void trail(SukunaGeometry.Sink s, List<SukunaGeometry.V> points, SukunaGeometry.V camera,
			double fade, int boss, boolean soul, int detail, double age, long seed) {
		int n = points.size();
		// At least two points are needed. A path shorter than 0.05 in total is dropped below so
		// the fractions never divide by a near-zero length.
		if (n < 2 || fade <= 0.003) return;
		// Total path length, for tapering along the trail.
		double totalLen = 0;
		for (int i = 1; i < n; i++) totalLen += points.get(i).sub(points.get(i - 1)).length();
		if (totalLen < 0.05) return;

		Look look = look(boss, soul);
		Palette p = palette(boss, soul);
		double r = 0.12;
		// Five-layer ribbon, tapered and faded along the path:
		// haze → band → inner → core → hot line.
		for (int layer = 0; layer < 5; layer++) {
			if (layer == 4 && boss == HARBINGER) break; // Harbinger has no hot line
			double run = 0;
			for (int i = 0; i < n - 1; i++) {
				SukunaGeometry.V pa = points.get(i), pb = points.get(i + 1);
				double seg = pb.sub(pa).length();
				// Near-zero segments are skipped without adding to run, so the final f1 can fall
				// just short of 1.
				if (seg < 1.0e-4) continue;
				double f0 = run / totalLen;
				double f1 = (run + seg) / totalLen;
				run += seg;
				SukunaGeometry.V dir = pb.sub(pa).scale(1.0 / seg);
				// Each segment picks its own camera-facing side, so neighbouring quads need not
				// share edges on a bending path.
				SukunaGeometry.V side = dir.cross(camera.sub(pa));
				side = side.length() < 1.0e-4 ? right(dir) : side.norm();
				// Half-width shrinks from 1.0 at the first point to 0.15 at the end.
				double taper0 = 1.0 - f0 * 0.85, taper1 = 1.0 - f1 * 0.85;
				// Alpha is the average of (1 − f)^1.3 at both ends of the segment. For f0 = 0.5
				// and f1 = 0.75, that is (0.406 + 0.165) / 2 ≈ 0.29 of fade.
				double alpha0 = fade * (Math.pow(1.0 - f0, 1.3) + Math.pow(1.0 - f1, 1.3)) * 0.5;
				double[] widthMul = {2.3, 1.25, 0.70, 0.32, 0.12};
				int[] col = {look.haze(), look.band(), look.inner(), look.core(), look.hot()};
				double[] a = {look.hazeAlpha() * .8, look.bandAlpha(), look.innerAlpha(), 1.0, .95};
				double ra = r * widthMul[layer] * taper0, rb = r * widthMul[layer] * taper1;
				quad(s, pa.add(side.scale(ra)), pb.add(side.scale(rb)), pb.sub(side.scale(rb)), pa.sub(side.scale(ra)),
						col[layer], alpha0 * a[layer]);
			}
		}
		if (detail <= 0) return;
		// Six camera-facing particles spaced along the trail, fainter toward its end.
		int count = 6;
		for (int i = 0; i < count; i++) {
			double fr = (i + 0.5) / count;
			// Particles are spaced by point index, not arc length. With n = 4 and fr = 0.25, the
			// spot is 0.75 of the way along segment 0. The min keeps fr near 1 inside the last
			// segment.
			int seg = Math.min(n - 2, (int) (fr * (n - 1)));
			double sf = fr * (n - 1) - seg;
			SukunaGeometry.V nearProxy = at(points.get(seg), points.get(seg + 1), sf);
			// drift cycles from 0 to 6, each particle 1.3 ticks out of phase.
			double drift = (age + i * 1.3) % 6.0;
			SukunaGeometry.V[] basis = facing(camera, nearProxy);
			SukunaGeometry.V w = basis[0], up = basis[1];
			double pa = fade * (1.0 - fr) * 0.9;
			switch (boss) {
				case GUARDIAN -> diamond(s, nearProxy.add(SukunaGeometry.V.UP.scale(drift * 0.06)), up, w, 0.035, 0.025,
						i % 2 == 0 ? p.light() : p.glow2(), pa); // rising motes
				case MONSTROSITY -> tapered(s, nearProxy.add(SukunaGeometry.V.UP.scale(-drift * 0.05 + 0.08)),
						nearProxy.add(SukunaGeometry.V.UP.scale(-drift * 0.05)), w, 0.018, 0.0,
						i % 2 == 0 ? p.glow2() : p.glow(), pa); // falling embers
				case IGNIS -> tri(s, nearProxy.sub(w.scale(0.035)), nearProxy.add(w.scale(0.035)),
						nearProxy.add(up.scale(0.09 + 0.04 * Math.sin(age * 3 + i))), look.band(), pa); // flame licks
				case HARBINGER -> diamond(s, nearProxy, up, w, 0.03, 0.03, i % 2 == 0 ? p.glow() : p.glow2(), pa);
				case LEVIATHAN -> { // dark droplets with a glowing core
					diamond(s, nearProxy, up, w, 0.05, 0.05, p.dark(), pa);
					diamond(s, nearProxy, up, w, 0.02, 0.02, p.glow2(), pa);
				}
				case REMNANT -> diamond(s, nearProxy.add(SukunaGeometry.V.UP.scale(-drift * 0.05)), up, w, 0.022, 0.022,
						i % 3 == 0 ? p.glow() : p.glow2(), pa); // confetti
				case MALEDICTUS -> diamond(s, nearProxy.add(SukunaGeometry.V.UP.scale(drift * 0.03)), up, w, 0.04, 0.03,
						p.glow2(), pa * 0.6); // mist
				// The default covers Scylla and every boss value outside 0..6.
				default -> { // flickering arcs along the trail
					long flick = seed + (long) Math.floor(age * 2.5) * 7919L + i;
					SukunaGeometry.V branch = w.scale(noise(flick, 1) < 0.5 ? -1.0 : 1.0)
							.add(up.scale((noise(flick, 2) - 0.5) * 0.8)).norm();
					SukunaGeometry.V bend = nearProxy.add(branch.scale(0.08)).add(up.scale((noise(flick, 3) - 0.5) * 0.05));
					// The ribbon normal is the view axis, so the arcs lie in the screen plane.
					ribbon(s, nearProxy, bend, basis[0].cross(basis[1]), 0.01, 0xFFFFFF, pa);
					ribbon(s, bend, bend.add(branch.scale(0.08)), basis[0].cross(basis[1]), 0.008, p.glow2(), pa);
				}
			}
		}
	}

	// =================================================================
	//  IMPACT — an expanding ring, outward rays, an early flash and the
	//  per-boss mark, all facing the camera around the origin.
	// =================================================================

	/** Render an impact burst at the origin; {@code detail > 0} adds the boss's mark. */
	public static void impact(SukunaGeometry.Sink s, SukunaGeometry.V camera, double age, int boss,
			boolean soul, double size, long seed, int detail) {
		double prog = clamp(age / IMPACT_LIFE);
		// Drawn at the origin in local space; nothing is emitted from IMPACT_LIFE on.
		if (prog >= 1.0) return;
		SukunaGeometry.V[] basis = facing(camera, SukunaGeometry.V.ZERO);
		SukunaGeometry.V r = basis[0], up = basis[1];
		SukunaGeometry.V n = r.cross(up).norm();
		Look look = look(boss, soul);
		Palette p = palette(boss, soul);
		// Fades in to full by about age 0.23, then decays as (1 − prog)^1.4.
		double fade = Math.pow(1.0 - prog, 1.4) * clamp(age * 3 + 0.3);
		// The ring eases out from 0.25·size. At prog 0.5 it is (0.25 + 0.75 × 0.78) ≈ 0.84·size.
		double ring = size * (0.25 + 0.75 * (1.0 - Math.pow(1.0 - prog, 2.2)));
		int count = detail > 0 ? 14 : 10;
		for (int i = 0; i < count; i++) { // expanding ring
			double a0 = i * TAU / count, a1 = (i + 1) * TAU / count;
			SukunaGeometry.V va = r.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
			SukunaGeometry.V vb = r.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
			// Ring half-thickness thins from 0.05 to 0.02 by the end; the core ring is 30% of it.
			double thick = 0.05 * (1.0 - prog * 0.6);
			quad(s, va.scale(ring - thick), vb.scale(ring - thick), vb.scale(ring + thick), va.scale(ring + thick),
					look.band(), fade * 0.8);
			quad(s, va.scale(ring - thick * 0.3), vb.scale(ring - thick * 0.3), vb.scale(ring + thick * 0.3),
					va.scale(ring + thick * 0.3), look.core(), fade * 0.9);
		}
		for (int i = 0; i < 6; i++) { // outward rays
			double ang = i * TAU / 6.0 + (noise(seed, i) - 0.5) * 0.5;
			SukunaGeometry.V d = r.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
			double len = size * (0.45 + noise(seed, 10 + i) * 0.35) * (1.0 - prog * 0.4);
			// Rays start 0.05 from the centre and taper to a point; their half-width shrinks with
			// progress.
			tapered(s, d.scale(0.05), d.scale(0.05 + len), n, 0.05 * (1.0 - prog * 0.5), 0.0, look.inner(), fade);
		}
		if (age < 2.2) { // early flash
			diamond(s, SukunaGeometry.V.ZERO, up, r, 0.2 * (1.0 - age / 2.2) + 0.05, 0.2 * (1.0 - age / 2.2) + 0.05,
					look.hot(), fade * 0.9);
		}
		if (detail <= 0) return;
		switch (boss) {
			case GUARDIAN -> { // marks orbiting the ring, motes rising
				for (int i = 0; i < 6; i++) {
					double ang = i * TAU / 6.0 + age * 0.05;
					SukunaGeometry.V q = r.scale(Math.cos(ang) * ring * 1.05).add(up.scale(Math.sin(ang) * ring * 1.05));
					diamond(s, q, up, r, 0.05, 0.03, p.light(), fade * (0.6 + 0.4 * Math.sin(age * 4 + i)));
				}
				for (int i = 0; i < 5; i++) {
					SukunaGeometry.V q = r.scale((noise(seed, 30 + i) - 0.5) * size)
							.add(up.scale(age * 0.06 + noise(seed, 40 + i) * 0.3));
					diamond(s, q, up, r, 0.03, 0.022, p.glow2(), fade * 0.8);
				}
			}
			case MONSTROSITY -> { // sparks thrown up and out, falling back
				for (int i = 0; i < 9; i++) {
					SukunaGeometry.V d = new SukunaGeometry.V(noise(seed, 20 + i) - 0.5, noise(seed, 30 + i) * 0.8,
							noise(seed, 40 + i) - 0.5).norm();
					double speed = 0.18 + noise(seed, 50 + i) * 0.14;
					SukunaGeometry.V pos = d.scale(speed * age).add(SukunaGeometry.V.UP.scale(-0.014 * age * age));
					SukunaGeometry.V tail = pos.sub(d.scale(0.14));
					// The 1.1 boost is capped at 1 by quad's clamp.
					tapered(s, tail, pos, n, 0.0, 0.024, i % 3 == 0 ? p.glow2() : p.glow(), fade * 1.1);
				}
			}
			case IGNIS -> { // radial flame tongues
				for (int i = 0; i < 7; i++) {
					double ang = i * TAU / 7.0 + noise(seed, i) * 0.4;
					SukunaGeometry.V d = r.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
					SukunaGeometry.V root = d.scale(0.12);
					double len = size * (0.3 + 0.15 * Math.sin(age * 3 + i)) * (1.0 - prog * 0.5);
					SukunaGeometry.V tz = d.cross(n).norm().scale(0.05);
					SukunaGeometry.V tip = root.add(d.scale(len)).add(up.scale(0.06));
					tri(s, root.sub(tz), root.add(tz), tip, look.band(), fade * 0.9);
					tri(s, root.sub(tz.scale(0.5)), root.add(tz.scale(0.5)), root.add(tip.sub(root).scale(0.6)),
							look.inner(), fade);
				}
			}
			case HARBINGER -> { // a turning hexagon that snaps inward, with flying sparks
				// The hexagon shrinks from 1.4 to 1.0 of its base radius over two ticks, i.e.
				// 0.77·size to 0.55·size.
				double snap = 1.4 - 0.4 * clamp(age / 2.0);
				double rad = size * 0.55 * snap;
				double rot = age * 0.08;
				for (int i = 0; i < 6; i++) {
					double a0 = rot + i * TAU / 6.0;
					double a1 = rot + (i + 1) * TAU / 6.0;
					SukunaGeometry.V va = r.scale(Math.cos(a0) * rad).add(up.scale(Math.sin(a0) * rad));
					SukunaGeometry.V vb = r.scale(Math.cos(a1) * rad).add(up.scale(Math.sin(a1) * rad));
					ribbon(s, va, vb, n, 0.022, p.glow(), fade);
					SukunaGeometry.V tick = va.scale(0.72);
					ribbon(s, tick, va.scale(0.9), n, 0.016, p.glow(), fade * 0.9);
				}
				for (int i = 0; i < 6; i++) {
					SukunaGeometry.V d = new SukunaGeometry.V(noise(seed, 60 + i) - 0.5, noise(seed, 70 + i) - 0.3,
							noise(seed, 80 + i) - 0.5).norm();
					SukunaGeometry.V pos = d.scale(0.15 + age * 0.16);
					tapered(s, pos.sub(d.scale(0.1)), pos, n, 0.0, 0.018, p.glow2(), fade);
				}
			}
			case LEVIATHAN -> { // a vertical rift that opens and closes, with dark specks
				// The rift is closed at age 0, widest at 2.75 and closed again from 5.5 on.
				double open = Math.sin(Math.PI * clamp(age / 5.5));
				double h = size * 0.95 * open;
				double w = 0.13 * open;
				diamond(s, SukunaGeometry.V.ZERO, SukunaGeometry.V.UP, r, h * 1.12, w * 1.9, p.glow2(), fade * 0.7);
				diamond(s, SukunaGeometry.V.ZERO, SukunaGeometry.V.UP, r, h, w * 1.2, p.glow(), fade * 0.9);
				diamond(s, SukunaGeometry.V.ZERO, SukunaGeometry.V.UP, r, h * 0.85, w * 0.55, p.dark(), fade * 0.95);
				for (int i = 0; i < 4; i++) {
					SukunaGeometry.V q = r.scale((noise(seed, 90 + i) - 0.5) * size * 0.9)
							.add(up.scale((noise(seed, 95 + i) - 0.5) * size * 0.9 - age * 0.03));
					diamond(s, q, up, r, 0.04, 0.04, p.dark(), fade * 0.85);
				}
			}
			case REMNANT -> { // soft puffs drifting up, confetti falling out
				for (int i = 0; i < 5; i++) {
					double ang = noise(seed, 100 + i) * TAU;
					SukunaGeometry.V d = r.scale(Math.cos(ang)).add(up.scale(Math.sin(ang) * 0.5));
					SukunaGeometry.V q = d.scale(0.12 + age * 0.05).add(SukunaGeometry.V.UP.scale(age * 0.025));
					double sz = 0.15 + prog * 0.32;
					diamond(s, q, up, r, sz, sz * 1.2, i % 2 == 0 ? p.glow2() : p.light(), fade * 0.32);
				}
				for (int i = 0; i < 6; i++) {
					SukunaGeometry.V d = new SukunaGeometry.V(noise(seed, 110 + i) - 0.5, noise(seed, 115 + i) * 0.5,
							noise(seed, 120 + i) - 0.5).norm();
					SukunaGeometry.V q = d.scale(0.1 + age * 0.12).add(SukunaGeometry.V.UP.scale(-age * age * 0.008));
					diamond(s, q, up, r, 0.025, 0.025, i % 2 == 0 ? p.glow() : p.accent(), fade);
				}
			}
			case MALEDICTUS -> { // a late second ring, plus rising marks
				if (age >= 2.0) {
					// The second ring eases over 8 ticks from age 2, but the impact ends at age 8,
					// so e peaks at 0.75 and the ring at about 1.16·size.
					double e = clamp((age - 2.0) / 8.0);
					double ring2 = size * (0.3 + 0.9 * (1.0 - Math.pow(1.0 - e, 2.2)));
					for (int i = 0; i < 12; i++) {
						double a0 = i * TAU / 12.0, a1 = (i + 1) * TAU / 12.0;
						SukunaGeometry.V va = r.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
						SukunaGeometry.V vb = r.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
						quad(s, va.scale(ring2 - 0.03), vb.scale(ring2 - 0.03), vb.scale(ring2 + 0.03),
								va.scale(ring2 + 0.03), p.glow2(), fade * 0.45);
					}
				}
				for (int i = 0; i < 4; i++) {
					SukunaGeometry.V q = r.scale((noise(seed, 130 + i) - 0.5) * size)
							.add(up.scale(age * 0.07 + noise(seed, 135 + i) * 0.2));
					diamond(s, q, up, r, 0.06, 0.025, p.glow2(), fade * 0.55);
				}
			}
			case SCYLLA -> { // white cross flash, then flickering arcs
				if (age < 3.0) {
					// The flash uses its own 3-tick ramp as alpha, not fade.
					double fl = (3.0 - age) / 3.0;
					diamond(s, SukunaGeometry.V.ZERO, up, r, size * 0.95 * fl + 0.1, size * 0.25 * fl + 0.04,
							0xFFFFFF, fl * 0.85);
					diamond(s, SukunaGeometry.V.ZERO, r, up, size * 0.95 * fl + 0.1, size * 0.25 * fl + 0.04,
							0xFFFFFF, fl * 0.85);
				}
				long flick = seed + (long) Math.floor(age * 2.5) * 7919L;
				for (int i = 0; i < 4; i++) {
					double ang = i * TAU / 4.0 + noise(flick, i) * 0.8;
					SukunaGeometry.V d = r.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
					SukunaGeometry.V pen = d.scale(0.08);
					for (int k = 1; k <= 3; k++) {
						SukunaGeometry.V next = d.scale(0.08 + size * 0.22 * k)
								.add(r.scale((noise(flick, 10 + i * 3 + k) - 0.5) * 0.08))
								.add(up.scale((noise(flick, 30 + i * 3 + k) - 0.5) * 0.08));
						ribbon(s, pen, next, n, 0.024, p.glow(), fade * 0.6);
						ribbon(s, pen, next, n, 0.009, 0xFFFFFF, fade);
						pen = next;
					}
				}
			}
			default -> { }
		}
	}

	// =================================================================
	//  CRACK — the burn mark left on the ground, drawn flat in the
	//  horizontal plane around the origin.
	// =================================================================

	/**
	 * Render a ground crack: jagged rays in three layers (dark, heat, hot line)
	 * that cool and fade out by {@link #CRACK_LIFE}.
	 */
	public static void crack(SukunaGeometry.Sink s, double age, long seed, int detail) {
		// Full by age 0.35; fades over the last 14 ticks, from age 26 to zero at CRACK_LIFE.
		double alpha = clamp((CRACK_LIFE - age) / 14.0) * clamp(age * 2 + 0.3);
		if (alpha <= 0.003) return;
		// heat reaches zero at about age 34.8, before the crack itself is gone.
		double heat = clamp(1.0 - age / CRACK_LIFE * 1.15); // cools with age
		int rays = detail > 0 ? 6 : 4;
		// Crack colours are fixed and do not depend on the boss.
		int[] col = {0x1F1517, 0xE1A61D, 0xFEFCF1};
		for (int pass = 0; pass < 3; pass++) {
			// Angle, length and zigzag offsets depend only on seed and ray, not on pass, so all
			// three layers trace the same jagged path.
			for (int r = 0; r < rays; r++) {
				double a0 = TAU * r / rays + (noise(seed, r) - 0.5) * 0.7;
				double len = 0.70 + 0.60 * noise(seed, 10 + r);
				SukunaGeometry.V dirv = new SukunaGeometry.V(Math.cos(a0), 0, Math.sin(a0));
				SukunaGeometry.V across = new SukunaGeometry.V(-Math.sin(a0), 0, Math.cos(a0));
				// Each pass lifts 0.003 higher (0.020, 0.023, 0.026), so the stacked layers are
				// never coplanar.
				SukunaGeometry.V lift = new SukunaGeometry.V(0, 0.020 + pass * 0.003, 0);
				SukunaGeometry.V pen = lift;
				for (int k = 1; k <= 3; k++) { // three zig-zag segments per ray
					SukunaGeometry.V next = dirv.scale(len * k / 3.0).add(across.scale((noise(seed, 20 + r * 3 + k) - 0.5) * 0.22)).add(lift);
					// Half-width narrows along each ray: 0.07, 0.051, 0.032 at the joints and
					// 0.013 at the tip.
					double w0 = 0.07 * (1 - (k - 1) * 0.27), w1 = 0.07 * (1 - k * 0.27);
					switch (pass) {
						case 0 -> tapered(s, pen, next, SukunaGeometry.V.UP, w0 * 1.7, w1 * 1.7, col[0], alpha * 0.75);
						case 1 -> tapered(s, pen, next, SukunaGeometry.V.UP, w0, w1, col[1],
								alpha * (0.55 + 0.45 * heat) * (0.85 + 0.15 * Math.sin(age * 0.9 + r)));
						default -> tapered(s, pen, next, SukunaGeometry.V.UP, w0 * 0.4, w1 * 0.4, col[2], alpha * heat);
					}
					pen = next;
				}
			}
		}
		// Glowing centre, dimming as it cools.
		diamond(s, new SukunaGeometry.V(0, 0.026, 0), SukunaGeometry.V.X, SukunaGeometry.V.Z, 0.16, 0.16, col[1], alpha * (0.5 + 0.5 * heat));
		diamond(s, new SukunaGeometry.V(0, 0.029, 0), SukunaGeometry.V.X, SukunaGeometry.V.Z, 0.080, 0.080, col[2], alpha * heat);
	}

	// =================================================================
	//  PIPS — a row of charge indicators. A lit pip is a bright body with a
	//  gem core inside a dark frame; an unlit pip is a dim body. When all
	//  pips are lit they pulse together.
	// =================================================================

	/** Render the pips; {@code age} drives the ready pulse. */
	public static void pips(SukunaGeometry.Sink s, SukunaGeometry.V right, SukunaGeometry.V up,
			int count, int max, int boss, double age) {
		// Pips always use the base palette; Ignis's soul form does not change them.
		Palette p = palette(boss, false);
		double gap = 0.22, r = 0.08;
		// The row is centred on the origin. With max = 5, the pips sit at −0.44, −0.22, 0, 0.22
		// and 0.44 along right.
		double start = -(max - 1) * gap / 2.0;
		// all lit → a gentle synchronized pulse on every lit pip
		double ready = count >= max ? 0.5 + 0.5 * Math.sin(age * 0.45) : 0;
		for (int i = 0; i < max; i++) {
			SukunaGeometry.V cpos = right.scale(start + i * gap);
			boolean lit = i < count;
			if (lit && ready > 0) { // ready pulse
				diamond(s, cpos, up, right, r * 2.1, r * 1.7, p.glow(), 0.28 * ready);
			}
			// dark frame, stronger behind lit pips
			diamond(s, cpos, up, right, r * 1.45, r * 1.15, 0x0A0A0F, lit ? 0.78 : 0.50);
			if (lit) {
				diamond(s, cpos, up, right, r * 1.10, r * 0.85, p.glow(), 1.0);         // bright body
				diamond(s, cpos, up, right, r * 0.50, r * 0.40, p.glow2(), 0.95);       // gem core
			} else {
				diamond(s, cpos, up, right, r * 0.90, r * 0.70, p.base(), 0.45);        // faint body
			}
		}
	}
}
