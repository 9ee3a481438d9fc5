package nl.dorranor.toji.boss.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** The arena's four-quadrant city: three towers plus three blocks of lots per quadrant;
 *  seeded, serialised to NBT. */
public final class CityLayout {
    public static final int VERSION = 1;

    // ---- street grid positions, quadrant-local ----
    public static final int AVENUE_ROAD = 11, AVENUE_WALK = 16;
    public static final int PLAZA_EDGE = 33;
    public static final int STREET     = 62, STREET_ROAD = 4, STREET_WALK = 7;
    public static final int RING_WALK  = 108, RING_ROAD = 112, RING_OUTER = 121;

    // ---- building styles ----
    public static final int GLASS = 0, OFFICE = 1, DARK = 2, MIXED = 3, MODERN = 4, STEEL = 5;
    /** Rooftop features, indexed per tower. */
    public static final int ROOF_NONE = 0, ROOF_HELIPAD = 1, ROOF_ANTENNA = 2, ROOF_HVAC = 3, ROOF_CROWN = 4;
    /** Open-lot kinds, indexed per lot. */
    public static final int LOT_PARK = 1, LOT_PARKING = 2;

    public record Building(int x1, int z1, int x2, int z2, int height, int base, int inset, int style,
                           int roof, int screen, int facing, int sign) {
        public boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
        /** Peak Y, including the rooftop feature on top of the core. */
        public int top() { return height + 2 + (roof == 2 ? 10 : roof == 4 ? 6 : roof == 3 ? 2 : roof == 1 ? 1 : 0); }
        CompoundTag save() {
            CompoundTag n = new CompoundTag();
            n.m_128385_("V", new int[] {x1, z1, x2, z2, height, base, inset, style, roof, screen, facing, sign});
            return n;
        }
        static Building load(CompoundTag n) {
            int[] v = n.m_128465_("V");
            // Shorter arrays are rejected, and extra trailing entries are ignored.
            if (v.length < 12) throw new IllegalArgumentException("Invalid arena building");
            return new Building(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
        }
    }

    public record Lot(int x1, int z1, int x2, int z2, int kind) {
        public boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
        CompoundTag save() {
            CompoundTag n = new CompoundTag();
            n.m_128385_("V", new int[] {x1, z1, x2, z2, kind});
            return n;
        }
        static Lot load(CompoundTag n) {
            int[] v = n.m_128465_("V");
            if (v.length < 5) throw new IllegalArgumentException("Invalid arena lot");
            return new Lot(v[0], v[1], v[2], v[3], v[4]);
        }
    }

    public final List<Building> buildings;
    public final List<Lot> lots;

    private CityLayout(List<Building> buildings, List<Lot> lots) {
        this.buildings = List.copyOf(buildings);
        this.lots = List.copyOf(lots);
    }

    public static CityLayout generate(long seed, int maxHeight) {
        var buildings = new ArrayList<Building>();
        var lots = new ArrayList<Lot>();
        for (int q = 0; q < 4; q++) {
            // Bit 0 of q flips X and bit 1 flips Z: q=0 is (+,+), 1 is (-,+), 2 is (+,-), 3 is
            // (-,-).
            int sx = (q & 1) == 0 ? 1 : -1, sz = (q & 2) == 0 ? 1 : -1;
            // Each quadrant draws from its own stream derived from the seed and q, so the same
            // seed always rebuilds the same city. Reordering any rng call below changes every
            // later draw in that quadrant.
            var rng = new SplittableRandom(seed ^ (0x9E3779B97F4A7C15L * (q + 1)));
            // quadrants 0 and 3 put the screen on the first tower, the others on the second
            boolean screenOnA = (q == 0 || q == 3);
            int pattern = 1 + rng.nextInt(3);
            buildings.add(tower(rng, sx, sz, 19, 37, 31, 53, 62, 92, maxHeight, true, screenOnA ? pattern : 0, face(sx, sz, false))); // faces ±Z
            buildings.add(tower(rng, sx, sz, 37, 19, 53, 31, 62, 92, maxHeight, true, screenOnA ? 0 : pattern, face(sx, sz, true)));  // faces ±X
            buildings.add(tower(rng, sx, sz, 37, 37, 53, 53, 84, 112, maxHeight, true, 0, -1));
            // city blocks — the rest of each quadrant
            block(rng, sx, sz, 70, 17, 107, 54, buildings, lots, maxHeight);
            block(rng, sx, sz, 17, 70, 54, 107, buildings, lots, maxHeight);
            block(rng, sx, sz, 70, 70, 107, 107, buildings, lots, maxHeight);
        }
        return new CityLayout(buildings, lots);
    }

    /** Facing for a quadrant tower: 0 → +X, 1 → -X, 2 → +Z, 3 → -Z. */
    private static int face(int sx, int sz, boolean towardX) { return towardX ? (sx > 0 ? 0 : 1) : (sz > 0 ? 2 : 3); }

    private static int x(int sx, int u) { return sx * u; }

    /** A quadrant-local footprint (u1,v1)-(u2,v2) mirrored into world space, styled by district. */
    private static Building tower(SplittableRandom rng, int sx, int sz, int u1, int v1, int u2, int v2,
            int low, int high, int maxHeight, boolean towerSys, int screen, int facing) {
        // Mirroring can swap the ends, so min/max restores x1≤x2 and z1≤z2.
        int xa = x(sx, u1), xb = x(sx, u2), za = x(sz, v1), zb = x(sz, v2);
        int x1 = Math.min(xa, xb), x2 = Math.max(xa, xb), z1 = Math.min(za, zb), z2 = Math.max(za, zb);
        // The draw spans low..high inclusive and is then clamped to [24, maxHeight]. The floor of
        // 24 wins if maxHeight is lower.
        int height = Math.max(24, Math.min(maxHeight, low + rng.nextInt(Math.max(1, high - low + 1))));
        // This can drop below low: 62 becomes 60.
        height = (height / 4) * 4;                                 // round down to a multiple of 4
        // MIXED (3) appears only in the block list, so only block towers can carry a sign.
        int style = towerSys ? pick(rng, new int[] {GLASS, GLASS, GLASS, DARK, DARK, MODERN, MODERN, OFFICE})   // quadrant towers
                : pick(rng, new int[] {OFFICE, OFFICE, OFFICE, MIXED, MIXED, MIXED, STEEL, STEEL, GLASS, MODERN});         // block towers
        int narrow = Math.min(x2 - x1 + 1, z2 - z1 + 1);
        int inset = 0, base = 0, sign = (style == MIXED) ? 1 + rng.nextInt(5) : 0; // only MIXED towers carry a sign
        // Towers with a screen or a sign never get a podium.
        if (height >= 56 && narrow >= 12 && screen == 0 && sign == 0) {      // a setback podium where there is room
            inset = narrow >= 16 ? 3 : 2;
            // The base is 12..24 in steps of 4.
            base = Math.min(height - 16, ((14 + rng.nextInt(13)) / 4) * 4); // podium stays at least 16 below the top
        }
        // DARK towers get a crown 60% of the time. A helipad needs a top at least 12 wide after
        // the inset and a height of at least 68. ROOF_NONE is never chosen.
        int roof = (style == DARK && rng.nextInt(10) < 6) ? ROOF_CROWN
                : ((narrow - 2 * inset) >= 12 && height >= 68 && rng.nextBoolean()) ? ROOF_HELIPAD // helipad only on a wide enough top
                : rng.nextInt(100) < 40 ? ROOF_ANTENNA : ROOF_HVAC;
        // The footprint faces ±X when its centre lies farther out along Z, otherwise ±Z, with the
        // sign following the centre.
        if (sign > 0 && facing < 0) // a sign without a set facing takes one from the footprint centre
            facing = Math.abs(x1 + x2) < Math.abs(z1 + z2) ? ((x1 + x2) > 0 ? 0 : 1) : ((z1 + z2) > 0 ? 2 : 3);
        return new Building(x1, z1, x2, z2, height, base, inset, style, roof, screen, facing, sign);
    }

    private static int pick(SplittableRandom rng, int[] styles) { return styles[rng.nextInt(styles.length)]; }

    /** One city block — a 2×2 grid of cells split by a cross through the block;
     *  each cell holds either one tower at a jittered footprint or an open lot. */
    private static void block(SplittableRandom rng, int sx, int sz, int u1, int v1, int u2, int v2,
            List<Building> buildings, List<Lot> lots, int maxHeight) {
        // The cross sits 15 to 20 in from the block's low edge. Cells stop 2 short of it on each
        // side, leaving a 3-wide gap. For u1=70, su falls in 85..90.
        int su = u1 + 15 + rng.nextInt(6), sv = v1 + 15 + rng.nextInt(6); // cross location, quadrant-local
        int[][] cells = {{u1, v1, su - 2, sv - 2}, {su + 2, v1, u2, sv - 2},
                         {u1, sv + 2, su - 2, v2}, {su + 2, sv + 2, u2, v2}};
        double c = Math.hypot((u1 + u2) / 2.0, (v1 + v2) / 2.0); // block centre distance from the arena centre
        for (int[] cl : cells) {
            // Each footprint edge is pulled 1 or 2 inside its cell.
            int a1 = cl[0] + 1 + rng.nextInt(2), b1 = cl[1] + 1 + rng.nextInt(2);
            int a2 = cl[2] - 1 - rng.nextInt(2);
            int b2 = cl[3] - 1 - rng.nextInt(2);
            // shrink the longer side until the far corner lies within 104 of the centre
            while (a2 - a1 >= 7 && b2 - b1 >= 7 && Math.hypot(a2, b2) > 104) {
                if (a2 - a1 >= b2 - b1) a2--; else b2--;
            }
            // Checked again because the loop also stops once a side drops below 8 wide.
            boolean fits = a2 - a1 >= 7 && b2 - b1 >= 7 && Math.hypot(a2, b2) <= 104;
            int xa = x(sx, cl[0]), xb = x(sx, cl[2]), za = x(sz, cl[1]), zb = x(sz, cl[3]);
            // The roll is drawn only for fitting cells, so whether it is consumed depends on the
            // fit test.
            if (fits && rng.nextInt(100) >= 14) {                  // 86% of fitting cells get a tower
                // Block 70..107 × 17..54 has its centre at (88.5, 35.5), about 95.4 out, so it
                // takes the 36..62 range.
                int pLow = c < 95 ? 44 : 36, pHigh = c < 95 ? 78 : 62;
                buildings.add(tower(rng, sx, sz, a1, b1, a2, b2, pLow, pHigh, maxHeight, false, 0, -1));
            } else {
                // A lot covers the whole cell, not the jittered footprint.
                lots.add(new Lot(Math.min(xa, xb), Math.min(za, zb), Math.max(xa, xb), Math.max(za, zb),
                        rng.nextInt(3) == 0 ? LOT_PARKING : LOT_PARK));
            }
        }
    }

    public CompoundTag save() {
        CompoundTag n = new CompoundTag();
        n.m_128405_("Version", VERSION);
        ListTag bs = new ListTag();
        for (Building b : buildings) bs.add(b.save());
        n.m_128365_("Buildings", bs);
        ListTag ls = new ListTag();
        for (Lot l : lots) ls.add(l.save());
        n.m_128365_("Lots", ls);
        return n;
    }

    public static CityLayout load(CompoundTag n) {
        var buildings = new ArrayList<Building>();
        for (Tag t : n.m_128437_("Buildings", Tag.TAG_COMPOUND)) buildings.add(Building.load((CompoundTag) t));
        var lots = new ArrayList<Lot>();
        for (Tag t : n.m_128437_("Lots", Tag.TAG_COMPOUND)) lots.add(Lot.load((CompoundTag) t));
        return new CityLayout(buildings, lots);
    }
}
