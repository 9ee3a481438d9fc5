package nl.dorranor.toji.boss.arena;

/**
 * The rasterisation of a {@link CityLayout}: every column of the square grid, classified into
 * ground material, street furniture, building and top height. Built once per layout.
 */
final class CityGrid {
    // Ground materials — one byte per column.
    static final byte OUT = 0, ASPHALT = 1, WHITE = 2, YELLOW = 3, CURB = 4, WALK = 5,
            WALK_ALT = 6, TACTILE = 7, PLAZA = 8, PLAZA_ALT = 9, PLAZA_LINE = 10,
            LOT = 11, PARK = 12, PARK_PATH = 13, PARKING = 14, PARKING_LINE = 15,
            FLOOR = 16, PLANTER = 17;

    // Street furniture occupying a column, at ground level.
    static final byte F_NONE = 0, F_LAMP = 1, F_TRAFFIC = 2, F_VEND_RED = 3, F_VEND_WHITE = 4,
            F_VEND_BLUE = 5, F_TREE = 6, F_CANOPY = 7, F_POLE = 8, F_WIRE_X = 9,
            F_WIRE_Z = 10, F_BENCH = 11, F_BOLLARD = 12;

    final CityLayout layout;
    final int radius;
    final int size;

    final byte[] ground;
    // Street furniture per column.
    final byte[] furniture;
    // 1-based index into layout.buildings, 0 where no building stands.
    final short[] building;
    // Top of whatever stands on each column — building, furniture, or tree canopy.
    final short[] top;

    CityGrid(CityLayout layout, int radius) {
        this.layout = layout;
        this.radius = radius;
        // Radius 125 gives a 251 by 251 square, 63001 columns.
        this.size = radius * 2 + 1;
        this.ground = new byte[size * size];
        this.furniture = new byte[size * size];
        this.building = new short[size * size];
        this.top = new short[size * size];
        // Buildings are rasterised before the ground because classify() reads building[] to lay
        // floor pads. Where footprints overlap the later building wins, and cells outside the
        // square are clipped.
        for (int i = 0; i < layout.buildings.size(); i++) {
            CityLayout.Building block = layout.buildings.get(i);
            for (int x = block.x1(); x <= block.x2(); x++) {
                for (int z = block.z1(); z <= block.z2(); z++) {
                    if (inBounds(x, z)) {
                        // Stored one-based so that 0 can mean no building.
                        building[index(x, z)] = (short) (i + 1);
                        top[index(x, z)] = (short) block.top();
                    }
                }
            }
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ground[index(dx, dz)] = inside(dx, dz) ? classify(dx, dz) : OUT;
            }
        }
        // Furniture goes last because walkable() needs ground and buildings filled in.
        furnish();
    }

    boolean inBounds(int dx, int dz) {
        return dx >= -radius && dx <= radius && dz >= -radius && dz <= radius;
    }

    int index(int dx, int dz) {
        // Rows by dx, columns by dz; with radius 125, (-125, -125) is 0 and (0, 0) is 31500.
        return (dx + radius) * size + (dz + radius);
    }

    /** Inside the arena disc. */
    boolean inside(int dx, int dz) {
        // r² + r is just under (r + 0.5)², so the disc reaches about half a block past the radius;
        // with radius 125, (125, 0) is inside.
        return dx * dx + dz * dz <= radius * radius + radius;
    }

    CityLayout.Building buildingAt(int index) {
        int b = building[index];
        return b == 0 ? null : layout.buildings.get(b - 1);
    }

    /** A column the encounter may use as open floor: inside the disc, no block of its own above. */
    boolean open(int index) {
        return ground[index] != OUT && building[index] == 0 && furniture[index] == F_NONE;
    }

    private CityLayout.Lot lotAt(int dx, int dz) {
        // The first lot in list order that contains the column wins.
        for (CityLayout.Lot lot : layout.lots) if (lot.contains(dx, dz)) return lot;
        return null;
    }

    // -- The city --

    private byte classify(int dx, int dz) {
        int u = Math.abs(dx);
        int v = Math.abs(dz);
        double r = Math.sqrt(dx * dx + dz * dz);

        // Rings from the outside in: curb from 121 to 122, pavement beyond it.
        if (r >= CityLayout.RING_OUTER) return r < 122 ? CURB : (((u + v) % 4 == 0) ? WALK_ALT : WALK);
        if (r >= CityLayout.RING_ROAD) {
            // The outer ring road, with a dashed centre line.
            if (Math.abs(r - 116.5) < 0.5) {
                // Angle times 116 is the arc length along the centre line, so dashes and gaps are
                // 2.5 blocks each.
                int seg = (int) Math.floor(Math.atan2(dz, dx) * 116.0 / 2.5);
                return Math.floorMod(seg, 2) == 0 ? WHITE : ASPHALT;
            }
            return ASPHALT;
        }
        if (r >= CityLayout.RING_WALK) {
            // Pavement inside the ring road, with a curb and a tactile strip.
            if (r >= 111) return CURB;
            // Tactile strip where 109 <= r < 110.
            return (Math.abs(r - 109.5) < 0.5) ? TACTILE : WALK;
        }

        // Avenues along both axes, side streets 62 blocks out.
        if (u <= CityLayout.AVENUE_ROAD || v <= CityLayout.AVENUE_ROAD) return avenue(dx, dz, u, v);
        // Avenues are tested first, so they take the crossings. A side street is 9 wide, from 58
        // to 66 out.
        if (Math.abs(u - CityLayout.STREET) <= CityLayout.STREET_ROAD || Math.abs(v - CityLayout.STREET) <= CityLayout.STREET_ROAD) return street(dx, dz, u, v);

        // City blocks start past the avenue pavement at 16 and past the street pavement at 7
        // either side of 62.
        boolean urban = u > CityLayout.AVENUE_WALK && v > CityLayout.AVENUE_WALK && Math.abs(u - CityLayout.STREET) > CityLayout.STREET_WALK && Math.abs(v - CityLayout.STREET) > CityLayout.STREET_WALK;
        if (urban) {
            if (u <= CityLayout.PLAZA_EDGE && v <= CityLayout.PLAZA_EDGE) {
                // The central plaza.
                if (u % 8 == 1 || v % 8 == 1) return PLAZA_LINE;
                return (((u / 2 + v / 2) & 1) == 0) ? PLAZA : PLAZA_ALT;
            }
            // Building footprints get a floor pad.
            if (building[index(dx, dz)] != 0) return FLOOR;
            CityLayout.Lot lot = lotAt(dx, dz);
            if (lot != null) {
                int cx = (lot.x1() + lot.x2()) / 2;
                int cz = (lot.z1() + lot.z2()) / 2;
                // Kind 1 lots are parks, crossed by 3-wide paths through the lot centre.
                if (lot.kind() == CityLayout.LOT_PARK) {
                    return Math.abs(dx - cx) > 1 && Math.abs(dz - cz) > 1 ? PARK : PARK_PATH;
                }
                boolean edge = dx == lot.x1() || dx == lot.x2() || dz == lot.z1() || dz == lot.z2();
                // Bay lines every third column from x1, kept off the lot border and broken by a
                // 3-wide aisle along the centre.
                if (!edge && Math.floorMod(dx - lot.x1(), 3) == 0 && Math.abs(dz - cz) > 1) return PARKING_LINE;
                return PARKING;
            }
            return Math.floorMod(dx + dz, 5) == 0 ? WALK_ALT : LOT;
        }

        // Pavement along the side streets.
        int du = Math.abs(u - CityLayout.STREET);
        int dv = Math.abs(v - CityLayout.STREET);
        if (u > CityLayout.AVENUE_WALK && v > CityLayout.AVENUE_WALK) {
            // Distance to the nearer side-street centre line; where two streets cross, the smaller
            // counts.
            int d = (du <= CityLayout.STREET_WALK && dv <= CityLayout.STREET_WALK) ? Math.min(du, dv) : (du <= CityLayout.STREET_WALK ? du : dv);
            // Street asphalt ends 4 out, so 5 is the curb.
            if (d == 5) return CURB;
            int along = (du <= CityLayout.STREET_WALK) ? v : u;
            return Math.floorMod(along, 3) == 0 ? WALK_ALT : WALK;
        }
        // Pavement along the avenues.
        int d = (u <= CityLayout.AVENUE_WALK && v <= CityLayout.AVENUE_WALK) ? Math.min(u, v) : (u <= CityLayout.AVENUE_WALK ? u : v);
        if (d == 12) return CURB;
        if (d == 14) return TACTILE;
        int along = (u <= CityLayout.AVENUE_WALK) ? v : u;
        return Math.floorMod(along, 4) == 0 ? WALK_ALT : WALK;
    }

    private static byte avenue(int dx, int dz, int u, int v) {
        // Near the centre the avenues cross, marked with diagonal stripes.
        if (u <= CityLayout.AVENUE_ROAD && v <= CityLayout.AVENUE_ROAD) {
            // Two diagonal bands 5 wide, striped 2 on, 2 off.
            if (Math.abs(dx - dz) <= 2 && Math.floorMod(dx + dz, 4) < 2) return WHITE;
            if (Math.abs(dx + dz) <= 2 && Math.floorMod(dx - dz, 4) < 2) return WHITE;
            return ASPHALT;
        }
        // u <= 11 means the avenue runs along z.
        boolean northSouth = u <= CityLayout.AVENUE_ROAD;
        int along = northSouth ? v : u;
        int across = northSouth ? dx : dz;
        // Within 16 of the centre: dashes 2 wide with 2-block gaps, out to 10 either side.
        if (along <= 16) {
            // Zebra crossing: dashes across each carriageway to the curb.
            return (Math.abs(across) <= 10 && Math.floorMod(across + 11, 4) < 2) ? WHITE : ASPHALT;
        }
        // Stop lines on the inbound carriageways.
        if (along == 18) {
            // Picks the half of the carriageway whose traffic heads toward the centre; the stop
            // line leaves the centre line yellow.
            boolean incoming = northSouth ? (dz < 0 ? dx > 0 : dx < 0) : (dx < 0 ? dz < 0 : dz > 0);
            if (incoming && across != 0) return WHITE;
        }
        if (across == 0) return YELLOW;
        // Lane dashes 6 either side of the centre line, 3 on, 3 off.
        if (Math.abs(across) == 6 && Math.floorMod(along, 6) < 3) return WHITE;
        return ASPHALT;
    }

    private static byte street(int dx, int dz, int u, int v) {
        boolean alongZ = Math.abs(u - CityLayout.STREET) <= CityLayout.STREET_ROAD;
        boolean alongX = Math.abs(v - CityLayout.STREET) <= CityLayout.STREET_ROAD;
        // Where two side streets cross, plain asphalt.
        if (alongZ && alongX) return ASPHALT;
        // The dashed centre line stays off the avenue and its pavement (v > 17).
        if (alongZ) return (u == CityLayout.STREET && v > 17) ? ((Math.floorMod(dz, 6) < 3) ? WHITE : ASPHALT) : ASPHALT;
        return (v == CityLayout.STREET && u > 17) ? ((Math.floorMod(dx, 6) < 3) ? WHITE : ASPHALT) : ASPHALT;
    }

    // -- Street furniture, only ever placed on free pavement columns. --

    private boolean walkable(int dx, int dz) {
        if (!inBounds(dx, dz) || !inside(dx, dz)) return false;
        int i = index(dx, dz);
        byte g = ground[i];
        // Pavement-type ground only, with no building and no furniture yet. Each piece placed
        // blocks later ones, so placement order decides.
        return building[i] == 0
                && furniture[i] == F_NONE
                && g != OUT && g != ASPHALT && g != WHITE && g != YELLOW;
    }

    private void put(int dx, int dz, byte code, int height) {
        // Columns that are not walkable are skipped silently.
        if (!walkable(dx, dz)) return;
        int i = index(dx, dz);
        furniture[i] = code;
        // Keeps the higher of any building height and the piece's own.
        top[i] = (short) Math.max(top[i], height);
    }

    private void tree(int dx, int dz) {
        if (!walkable(dx, dz)) return;
        put(dx, dz, F_TREE, 6);
        // The trunk's column becomes planter ground; the canopy then fills only free neighbours, 5
        // high against the trunk's 6.
        ground[index(dx, dz)] = PLANTER;
        // Canopy on the free columns around the trunk.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if ((x != 0 || z != 0) && walkable(dx + x, dz + z)) {
                    put(dx + x, dz + z, F_CANOPY, 5);
                }
            }
        }
    }

    private void furnish() {
        int[] signs = {1, -1};
        for (int sx : signs) {
            for (int sz : signs) {
                // Street lamps along the avenues, every 14 blocks.
                for (int t = 24; t <= 100; t += 14) {
                    // With t from 24 in steps of 14, 66 is skipped, leaving lamps at 24, 38, 52,
                    // 80 and 94.
                    if (Math.abs(t - CityLayout.STREET) > CityLayout.STREET_WALK) { // skip the side-street crossings
                        put(sx * 13, sz * t, F_LAMP, 8);
                        put(sx * t, sz * 13, F_LAMP, 8);
                    }
                }
                // Traffic lights at the avenue corners.
                put(sx * 13, sz * 13, F_TRAFFIC, 9);
                // Trees on the plaza.
                for (int ax : new int[]{21, 29}) {
                    for (int bz : new int[]{21, 29}) {
                        tree(sx * ax, sz * bz);
                    }
                }
                // Benches.
                for (int v : new int[]{23, 24, 26, 27}) put(sx * 25, sz * v, F_BENCH, 1);
                // Bollards between plaza and avenue.
                for (int t : new int[]{19, 22, 28, 31}) {
                    put(sx * 17, sz * t, F_BOLLARD, 1);
                    put(sx * t, sz * 17, F_BOLLARD, 1);
                }
                // Vending machines.
                put(sx * 35, sz * 21, F_VEND_RED, 3);
                put(sx * 35, sz * 22, F_VEND_WHITE, 3);
                put(sx * 35, sz * 23, F_VEND_BLUE, 3);
                // Utility poles along the side streets, with wires between neighbours 12 apart.
                int[] poles = {20, 32, 44, 56, 80, 92, 104};
                // 69 is 7 past the side-street centre line, on its pavement.
                int w = 69;
                for (int p : poles) {
                    // 11236 is 106 squared, which keeps poles 20 through 80 and drops 92 and 104.
                    if (p * p + w * w < 11236) {
                        put(sx * p, sz * w, F_POLE, 10);
                        put(sx * w, sz * p, F_POLE, 10);
                    }
                }
                for (int i = 0; i + 1 < poles.length; i++) {
                    // Only pairs 12 apart, and only where both poles were placed, so the 56 to 80
                    // gap and the dropped poles get no wire.
                    if (poles[i + 1] - poles[i] != 12) continue;
                    if (furniture(sx * poles[i], sz * w) == F_POLE
                            && furniture(sx * poles[i + 1], sz * w) == F_POLE) {
                        for (int t = poles[i] + 1; t < poles[i + 1]; t++) put(sx * t, sz * w, F_WIRE_X, 10);
                    }
                    if (furniture(sx * w, sz * poles[i]) == F_POLE
                            && furniture(sx * w, sz * poles[i + 1]) == F_POLE) {
                        for (int t = poles[i] + 1; t < poles[i + 1]; t++) put(sx * w, sz * t, F_WIRE_Z, 10);
                    }
                }
            }
        }

        // Lamps around the inner pavement ring, away from avenues and side streets.
        for (double angle = 0; angle < 6.283185307179586; angle += 0.14545454545454545) {
            // Points at radius 110, on the pavement ring inside the ring road.
            int x = (int) Math.round(Math.cos(angle) * 110);
            int z = (int) Math.round(Math.sin(angle) * 110);
            if (Math.abs(x) > 18 && Math.abs(z) > 18
                    && Math.abs(Math.abs(x) - CityLayout.STREET) > 8 && Math.abs(Math.abs(z) - CityLayout.STREET) > 8) {
                put(x, z, F_LAMP, 8);
            }
        }

        // Trees in the parks, every five blocks, clear of the central paths.
        for (CityLayout.Lot lot : layout.lots) {
            if (lot.kind() != CityLayout.LOT_PARK) continue;
            int cx = (lot.x1() + lot.x2()) / 2;
            int cz = (lot.z1() + lot.z2()) / 2;
            for (int x = lot.x1() + 2; x <= lot.x2() - 2; x += 5) {
                for (int z = lot.z1() + 2; z <= lot.z2() - 2; z += 5) {
                    // Two blocks clear of the centre lines keeps trunks and their canopy off the
                    // 3-wide paths.
                    if (Math.abs(x - cx) <= 2 || Math.abs(z - cz) <= 2) continue;
                    // Only on park ground, so paths and columns already in use stay free.
                    if (inBounds(x, z) && ground[index(x, z)] == PARK) tree(x, z);
                }
            }
        }
    }

    private byte furniture(int dx, int dz) {
        // Outside the square reads as no furniture.
        return inBounds(dx, dz) ? furniture[index(dx, dz)] : F_NONE;
    }
}
