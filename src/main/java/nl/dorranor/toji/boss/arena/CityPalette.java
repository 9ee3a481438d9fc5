package nl.dorranor.toji.boss.arena;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

import nl.dorranor.toji.TojiContent;

/** Derives the block each arena cell should hold from the city plan.
 *  {@code expected} maps a column and layer to the block that should stand there. */
final class CityPalette {

    /** One building's skin: the parts {@link #building} lays down per layer.
     *  {@code pier} is the column rhythm of its facade ribs. */
    private record Style(BlockState frame, BlockState band, BlockState glass,
                         BlockState shop, BlockState corner, int pier) {}

    /** The city's block vocabulary. */
    private static final class P {
        static final BlockState AIR = Blocks.f_50016_.m_49966_();
        static final BlockState STONE = Blocks.f_50069_.m_49966_();
        static final BlockState DOMAIN = TojiContent.DOMAIN_BLOCK.get()
                .m_49966_();
        static final BlockState ALTAR = TojiContent.SUKUNA_ALTAR.get()
                .m_49966_();
        static final BlockState RAIL = Blocks.f_50405_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        static final BlockState ASPHALT = Blocks.f_50497_.m_49966_();

        /** Painted road markings. */
        static final BlockState WHITE = Blocks.f_50542_.m_49966_();
        static final BlockState YELLOW = Blocks.f_50494_.m_49966_();
        static final BlockState CURB = Blocks.f_50470_.m_49966_();
        static final BlockState WALK = Blocks.f_50387_.m_49966_();
        static final BlockState WALK_ALT = Blocks.f_50222_.m_49966_();
        static final BlockState TACTILE = Blocks.f_50291_.m_49966_();
        /** Plaza pavers, alt tile and scoring line. */
        static final BlockState PLAZA = Blocks.f_50281_.m_49966_();
        static final BlockState PLAZA_ALT = Blocks.f_50387_.m_49966_();
        static final BlockState PLAZA_LINE = Blocks.f_152555_.m_49966_();
        static final BlockState LOT = Blocks.f_50470_.m_49966_();
        static final BlockState MOSS = Blocks.f_152544_.m_49966_();
        static final BlockState PATH = Blocks.f_220843_.m_49966_();
        static final BlockState FLOOR = Blocks.f_50734_.m_49966_();
        static final BlockState WALL = Blocks.f_50222_.m_49966_();
        static final BlockState WALL_MOSSY = Blocks.f_50223_.m_49966_();
        static final BlockState CAP = Blocks.f_50470_.m_49966_();
        /** Street furniture. */
        static final BlockState LAMP_POLE = Blocks.f_50611_.m_49966_();
        static final BlockState LAMP = Blocks.f_50386_.m_49966_();
        static final BlockState LAMP_CAP = Blocks.f_50405_.m_49966_();
        static final BlockState SIGNAL_POLE = Blocks.f_50711_.m_49966_();
        static final BlockState GREEN = Blocks.f_50495_.m_49966_();
        static final BlockState AMBER = Blocks.f_50543_.m_49966_();
        static final BlockState RED = Blocks.f_50504_.m_49966_();
        static final BlockState BLACK = Blocks.f_50505_.m_49966_();
        static final BlockState BLUE = Blocks.f_50501_.m_49966_();
        static final BlockState TRUNK = Blocks.f_50483_.m_49966_();
        static final BlockState POLE = Blocks.f_50479_.m_49966_();
        /** Overhead wire along each axis. */
        static final BlockState WIRE_X = Blocks.f_50184_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
        static final BlockState WIRE_Z = Blocks.f_50184_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
        static final BlockState BENCH = Blocks.f_50399_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        static final BlockState BOLLARD = Blocks.f_50609_.m_49966_();
        /** The roofing palette: roof, pad, HVAC boxes, antennas, pad lights. */
        static final BlockState ROOF = Blocks.f_50470_.m_49966_();
        static final BlockState PAD = Blocks.f_50497_.m_49966_();
        static final BlockState HVAC = Blocks.f_50498_.m_49966_();
        static final BlockState ROD = Blocks.f_50489_.m_49966_();
        static final BlockState BEACON = Blocks.f_50701_.m_49966_();
        static final BlockState PAD_LIGHT = Blocks.f_220861_.m_49966_();
        /** Sign glyph lights and the screen frame. */
        static final BlockState OCHRE = Blocks.f_220859_.m_49966_();
        static final BlockState PEARL = Blocks.f_220861_.m_49966_();
        static final BlockState SCREEN_FRAME = Blocks.f_50734_.m_49966_();

        /** Building styles, picked by {@code Building.style()} modulo their count. */
        static final Style[] STYLES = {
                new Style(Blocks.f_50498_.m_49966_(),
                        Blocks.f_50498_.m_49966_(),
                        Blocks.f_50203_.m_49966_(),
                        Blocks.f_50058_.m_49966_(),
                        Blocks.f_50498_.m_49966_(), 5),
                new Style(Blocks.f_50542_.m_49966_(),
                        Blocks.f_50470_.m_49966_(),
                        Blocks.f_50207_.m_49966_(),
                        Blocks.f_50058_.m_49966_(),
                        Blocks.f_50542_.m_49966_(), 3),
                new Style(Blocks.f_50505_.m_49966_(),
                        Blocks.f_50734_.m_49966_(),
                        Blocks.f_152498_.m_49966_(),
                        Blocks.f_50215_.m_49966_(),
                        Blocks.f_50505_.m_49966_(), 4),
                new Style(Blocks.f_50287_.m_49966_(),
                        Blocks.f_50352_.m_49966_(),
                        Blocks.f_50058_.m_49966_(),
                        Blocks.f_50058_.m_49966_(),
                        Blocks.f_50287_.m_49966_(), 3),
                new Style(Blocks.f_50333_.m_49966_(),
                        Blocks.f_50472_.m_49966_(),
                        Blocks.f_50209_.m_49966_(),
                        Blocks.f_50058_.m_49966_(),
                        Blocks.f_50283_.m_49966_(), 4),
                new Style(Blocks.f_50387_.m_49966_(),
                        Blocks.f_50470_.m_49966_(),
                        Blocks.f_50211_.m_49966_(),
                        Blocks.f_50058_.m_49966_(),
                        Blocks.f_50387_.m_49966_(), 2),
        };
    }

    /** Screen pixel art, 16 wide by 11 tall: R red, W lit, anything else dark.
     *  Picked by screen pattern minus one. */
    private static final String[][] ART = {
            {"................",
             ".RRRR...RRRRRRR.",
             ".R..R...R.....R.",
             ".R..R...R.....R.",
             ".R..R...R.....R.",
             ".RRRR...RRRRRRR.",
             ".........R...R..",
             "........R....R..",
             ".......R.....R.R",
             "......R......RRR",
             "................"},
            {"................",
             "....KKKKKKKK....",
             "..KKWWWWWWWWKK..",
             ".KWWWWRRRRWWWWK.",
             ".KWWWRRKKRRWWWK.",
             ".KWWWRRKKRRWWWK.",
             "..KKWWRRRRWWKK..",
             "....KKKKKKKK....",
             "................",
             "..RRR......RRR..",
             "................"},
            {"................",
             ".......RR.......",
             "......R..R......",
             "..RR........RR..",
             "..WW........WW..",
             "................",
             "..RRRR....RRRR..",
             "...RRR....RRR...",
             "................",
             ".......RR.......",
             "................"},
    };

    /** The block that should stand at column {@code (dx, dz)}, layer {@code ry}. */
    static BlockState expected(ArenaPlan plan, int index, int dx, int dz, int ry) {
        // The layer just under grade (-1) holds the domain block; every deeper layer is stone.
        if (ry < 0) {
            return ry == -1 ? P.DOMAIN : P.STONE;
        }
        CityGrid g = plan.grid;
        if (ry == 0) {
            return ground(g.ground[index]);
        }
        // The altar column is tested before buildings, walls and furniture, so it overrides all of
        // them: altar at layer 1, air above.
        if (plan.altarColumn(dx, dz)) {
            return ry == 1 ? P.ALTAR : P.AIR;
        }
        CityLayout.Building b = g.buildingAt(index);
        if (b != null) {
            return building(b, dx, dz, ry);
        }
        // Edge wall with a cap course on top.
        int wallTop = plan.edgeTop(index);
        // A wallTop of 0 or less means no wall here. floorMod keeps the moss hash in 0..8 for
        // negative offsets; for example dx 1, dz 0, ry 6 sums to 9, so that block is mossy.
        if (wallTop > 0 && ry <= wallTop) {
            return ry == wallTop ? P.CAP
                    : Math.floorMod(dx * 3 + dz * 7 + ry, 9) == 0 ? P.WALL_MOSSY : P.WALL;
        }
        // Only cells with no altar, building or wall reach the furniture.
        return furniture(g.furniture[index], ry);
    }

    /**
     * Kinds 0 and 11, and any value not listed (negatives included), fall to lot paving.
     */
    static BlockState ground(byte kind) {
        return switch (kind) {
            case 1, 14 -> P.ASPHALT;
            case 2, 15 -> P.WHITE;
            case 3 -> P.YELLOW;
            case 4 -> P.CURB;
            case 5 -> P.WALK;
            case 6 -> P.WALK_ALT;
            case 7 -> P.TACTILE;
            case 8 -> P.PLAZA;
            case 9 -> P.PLAZA_ALT;
            case 10 -> P.PLAZA_LINE;
            case 12, 17 -> P.MOSS;
            case 13 -> P.PATH;
            case 16 -> P.FLOOR;
            default -> P.LOT;
        };
    }

    /** Pick column furniture, one block per layer above grade (0 = air). */
    static BlockState furniture(byte kind, int ry) {
        return switch (kind) {
            // Lamp: pole through layer 6, lamp at 7, cap at 8.
            case 1 -> ry <= 6 ? P.LAMP_POLE
                    : ry == 7 ? P.LAMP : ry == 8 ? P.LAMP_CAP : P.AIR;
            // Signal: pole through layer 5, then green, amber, red and a black housing on layers 6
            // to 9.
            case 2 -> ry <= 5 ? P.SIGNAL_POLE : ry == 6 ? P.GREEN
                    : ry == 7 ? P.AMBER : ry == 8 ? P.RED : ry == 9 ? P.BLACK : P.AIR;
            case 3 -> ry == 1 ? P.RED : ry == 2 ? P.LAMP
                    : ry == 3 ? P.LAMP_CAP : P.AIR;
            case 4 -> ry == 1 ? P.WHITE : ry == 2 ? P.LAMP
                    : ry == 3 ? P.LAMP_CAP : P.AIR;
            case 5 -> ry == 1 ? P.BLUE : ry == 2 ? P.LAMP
                    : ry == 3 ? P.LAMP_CAP : P.AIR;
            case 6 -> ry <= 3 ? P.TRUNK : ry <= 6 ? P.MOSS : P.AIR;
            case 7 -> ry == 4 || ry == 5 ? P.MOSS : P.AIR;
            case 8 -> ry <= 10 ? P.POLE : P.AIR;
            // Wires sit on layers 7 and 9, both below the top of a kind 8 pole at layer 10.
            case 9 -> ry == 7 || ry == 9 ? P.WIRE_X : P.AIR;
            case 10 -> ry == 7 || ry == 9 ? P.WIRE_Z : P.AIR;
            case 11 -> ry == 1 ? P.BENCH : P.AIR;
            case 12 -> ry == 1 ? P.BOLLARD : P.AIR;
            default -> P.AIR;
        };
    }

    private static Style style(CityLayout.Building b) {
        // floorMod keeps a negative style in range: style -1 picks the last entry, style 7 picks
        // entry 1.
        return P.STYLES[Math.floorMod(b.style(), P.STYLES.length)];
    }

    /** A building cell: the plinth outside the inset tower, then the tower's shell,
     *  its roof layer and its rooftop feature. */
    static BlockState building(CityLayout.Building b, int x, int z, int ry) {
        int inset = b.inset();
        int base = b.base();
        int height = height(b);
        boolean edge = x == b.x1() || x == b.x2() || z == b.z1() || z == b.z2();
        // Without an inset the whole footprint is tower.
        boolean slender = inset == 0 || x >= b.x1() + inset && x <= b.x2() - inset
                && z >= b.z1() + inset && z <= b.z2() - inset;
        // && binds tighter than ||, so every cell counts as tower when inset is 0; plinth cells
        // exist only when inset > 0.
        if (!slender) {
            // The plinth: facade walls up to its base height.
            if (ry <= base) {
                // The plinth interior stays air; only the outer footprint edge gets a facade.
                return edge ? facade(b, x, z, ry, b.x1(), b.z1(), b.x2(), b.z2()) : P.AIR;
            }
            if (ry == base + 1) {
                // The plinth roof, with scattered moss.
                return Math.floorMod(x * 7 + z * 3, 11) == 0 ? P.MOSS : P.ROOF;
            }
            // A band parapet on the outer edge at base + 2; everything higher over the plinth is
            // air.
            return ry == base + 2 && edge ? style(b).band() : P.AIR;
        }
        // Tower bounds; every later step measures from these, not from the footprint.
        int x1 = b.x1() + inset, z1 = b.z1() + inset;
        int x2 = b.x2() - inset, z2 = b.z2() - inset;
        boolean ring = x == x1 || x == x2 || z == z1 || z == z2;
        if (ry <= height) {
            // An inset tower starts above the plinth.
            if (inset > 0 && ry <= base) {
                return P.AIR;
            }
            return shell(b, x, z, ry, x1, z1, x2, z2);
        }
        if (ry == height + 1) {
            return roof(b, x, z, x1, z1, x2, z2);
        }
        // rf counts from the roof layer, so layer height + 2 is rf 1.
        int rf = ry - height - 1; // 1.. above the roof
        // A parapet ring one layer above the roof.
        if (rf == 1 && ring) {
            return style(b).band();
        }
        return feature(b, x, z, rf, x1, z1, x2, z2, ring);
    }

    /** A tower cell, shaped by its depth behind the nearest face: the facade itself,
     *  recessed bays and balconies behind deep faces, and open air further in. */
    private static BlockState shell(CityLayout.Building b, int x, int z, int ry,
                                   int x1, int z1, int x2, int z2) {
        // d is the depth behind the nearest tower face; 0 is the face itself.
        int d = Math.min(Math.min(x - x1, x2 - x), Math.min(z - z1, z2 - z));
        if (d > 2) {
            return P.AIR; // beyond the outer three rings
        }
        // d is the minimum of the four distances, so the loop always stops by side 3; a tie picks
        // the lowest face index.
        int side = 0;
        while ((new int[] {x - x1, x2 - x, z - z1, z2 - z})[side] != d) {
            side++; // face index: 0 -X, 1 +X, 2 -Z, 3 +Z, as facade() numbers them
        }
        int along = side < 2 ? z - z1 : x - x1;
        int len = side < 2 ? z2 - z1 + 1 : x2 - x1 + 1;
        // ry is at least 1 here, so mod is 0..3, and mod 0 falls on layers 1, 5, 9 and so on, the
        // band rows.
        int mod = (ry - 1) % 4;
        Style s = style(b);
        if (d == 0) {
            // Deep faces open between piers, except on band rows and the last column.
            if (!deep(b, side, ry) || mod == 0 || along % s.pier() == 0 || along == len - 1) {
                return facade(b, x, z, ry, x1, z1, x2, z2);
            }
            // An open bay gets a rail on the storey's bottom layer when it holds a balcony,
            // otherwise air.
            return mod == 1 && balcony(b, side, along, len, ry) ? P.RAIL : P.AIR;
        }
        // A cell equally deep behind two faces lies on the diagonal of an inner corner.
        int adjacent = -1;
        for (int a = 0; a < 4; a++) if (a != side && (new int[] {x - x1, x2 - x, z - z1, z2 - z})[a] == d) { adjacent = a; break; }
        if (adjacent >= 0) {
            // Inner corners: a pillar one ring in, behind a deep face.
            return d == 1 && (deep(b, side, ry) || deep(b, adjacent, ry)) ? s.corner() : P.AIR;
        }
        if (!deep(b, side, ry)) {
            return P.AIR; // shallow faces have no recess behind them
        }
        // Behind a balcony the glass steps back to depth 2 and depth 1 stays open; elsewhere the
        // glass sits at depth 1 and depth 2 is air.
        boolean arch = balcony(b, side, along, len, ry);
        if (d == 2 && !arch) {
            return P.AIR;
        }
        // The recess: band floors and glass, left open right behind a balcony.
        if (mod == 0) return s.band();
        // Band rows return before the balcony check at both depths, so floors continue under a
        // balcony.
        return d == 1 && arch ? P.AIR : s.glass();
    }

    /** Whether a face is recessed at this layer: above the shop storey, never for
     *  style 3, and not on the facing side when it carries a screen or sign. */
    private static boolean deep(CityLayout.Building b, int side, int ry) {
        // && binds tighter than ||, so the facing side stays flat when it has a screen or a sign.
        // This tests the raw style() value, not the index that style() picks.
        return ry > 4 && b.style() != CityLayout.MIXED && (side != b.facing() || b.screen() <= 0 && b.sign() <= 0);
    }

    /** Whether this bay holds a balcony: an inner bay between piers, from the third
     *  storey up to four layers under the roof, picked by a position hash. */
    private static boolean balcony(CityLayout.Building b, int side, int along, int len, int ry) {
        int pier = style(b).pier();
        int storey = (ry - 1) / 4;
        // The hash uses along / pier, so all columns of one bay agree and a balcony fills the
        // whole bay; < 2 of 7 selects about two bays in seven. storey >= 2 means ry >= 9. Example:
        // pier 4, len 17 leaves columns 5 to 7 and 9 to 12.
        return along % pier != 0 && along >= pier && along <= len - 1 - pier
                && storey >= 2 && ry <= height(b) - 4
                && Math.floorMod(storey * 3 + along / pier * 5 + side * 7
                        + b.x1() * 11 + b.z1() * 13, 7) < 2;
    }

    /** One layer of the street face: corners, the screen and sign banners on the
     *  facing side, a band course every fourth layer, and piers with glass between. */
    private static BlockState facade(CityLayout.Building b, int x, int z, int ry,
                                     int x1, int z1, int x2, int z2) {
        Style s = style(b);
        boolean atX = x == x1 || x == x2, atZ = z == z1 || z == z2;
        if (atX && atZ) {
            return s.corner();
        }
        int side = x == x1 ? 0 : x == x2 ? 1 : z == z1 ? 2 : 3;
        int along = side < 2 ? z - z1 : x - x1;
        int len = side < 2 ? z2 - z1 + 1 : x2 - x1 + 1;
        // The screen is tried before the signs, so its pixels and frame override sign columns
        // wherever they overlap.
        if (side == b.facing()) {
            if (b.screen() > 0) {
                BlockState art = screen(b.screen(), along, len, ry);
                if (art != null) {
                    return art;
                }
            }
            // Sign banners in the second and second-to-last columns.
            if (b.sign() > 0 && (along == 1 || along == len - 2) && ry >= 6
                    && ry < 6 + Math.min(18, height(b) - 8)) {
                // For height 20 the banners cover layers 6 to 17; at height 8 or less the range is
                // empty.
                return sign(b.sign(), ry);
            }
        }
        int mod = (ry - 1) % 4;
        // Style 2: every fifth band course is red.
        if (b.style() == CityLayout.DARK && mod == 0 && ((ry - 1) / 4) % 5 == 4) {
            // Storey index 4 mod 5 falls on layers 17, 37, 57 and so on.
            return P.RED;
        }
        if (mod == 0) {
            return s.band();
        }
        boolean pier = along % s.pier() == 0;
        // The shop storey: piers with shop fill between.
        if (ry <= 4) {
            // Layer 1 is a band row, so shop fill shows only on layers 2 to 4.
            return pier ? s.frame() : s.shop();
        }
        // This tests the raw style() value. Shop layers have returned already, so glass lands on
        // layers 7, 11 and so on.
        if (b.style() == CityLayout.MIXED) {
            // Style 3: frame with a single glass row per storey.
            return mod == 2 && !pier ? s.glass() : s.frame();
        }
        return pier ? s.frame() : s.glass();
    }

    /** The building's roof height. */
    private static int height(CityLayout.Building b) {
        return b.height();
    }

    /** A pixel of the screen on the facing side, or null outside the screen. */
    private static BlockState screen(int art, int along, int len, int ry) {
        // The screen needs a face at least 10 long, giving w of at least 6.
        int w = len - 4;
        if (w < 6) {
            return null;
        }
        // The screen's height follows its width; its frame starts at layer 9.
        int h = Math.max(6, Math.min(16, (int) Math.round(w * 0.62)));
        // Example: w 10 gives h 6 (6.2 rounded), and w 20 gives h 12; h is clamped to 6..16.
        int y0 = 10;
        if (along < 1 || along > len - 2 || ry < y0 - 1 || ry > y0 + h) {
            return null;
        }
        // The frame rings the pixels: columns 1 and len - 2, layers y0 - 1 and y0 + h.
        if (along == 1 || along == len - 2 || ry == y0 - 1 || ry == y0 + h) {
            return P.SCREEN_FRAME;
        }
        // Pattern 1 picks ART[0], and pattern 4 wraps back to it.
        String[] img = ART[Math.floorMod(art - 1, ART.length)];
        // Inside the frame, along runs 2..len - 3 (w columns) and ry runs y0..y0 + h - 1 (h rows),
        // scaled onto the 16 by 11 art; the min clamps bound the index at the top edge.
        int px = Math.min(15, (along - 2) * 16 / w);
        // Rows count down from the top layer, so art row 0 is drawn at layer y0 + h - 1.
        int py = Math.min(img.length - 1, (y0 + h - 1 - ry) * img.length / h);
        return switch (img[py].charAt(px)) {
            case 'R' -> P.RED;
            case 'W' -> P.LAMP;
            default -> P.BLACK; // K and '.' both show black
        };
    }

    /** A sign banner in its colour, lit every third layer. */
    private static BlockState sign(int kind, int ry) {
        // Lit on layers divisible by 3.
        boolean glyph = ry % 3 == 0;
        return switch (kind) {
            case 1 -> glyph ? P.OCHRE : P.RED;
            case 2 -> glyph ? P.PEARL : P.YELLOW;
            case 3 -> glyph ? P.PEARL : Blocks.f_50496_.m_49966_();
            case 4 -> glyph ? P.LAMP : Blocks.f_50499_.m_49966_();
            default -> glyph ? P.OCHRE : P.WHITE;
        };
    }

    /** The roof layer: plain roof, or a helipad when {@code roof()} is 1. */
    private static BlockState roof(CityLayout.Building b, int x, int z,
                                   int x1, int z1, int x2, int z2) {
        if (b.roof() != CityLayout.ROOF_HELIPAD) {
            return P.ROOF;
        }
        // The helipad: a yellow ring around a white H.
        int cx = (x1 + x2) / 2, cz = (z1 + z2) / 2;
        int rx = x - cx, rz = z - cz;
        // Example: a tower with x2 - x1 = 10 gives rad 4, and the ring is the cells within 0.6 of
        // that distance from the centre.
        int rad = Math.min(x2 - x1, z2 - z1) / 2 - 1;
        double r = Math.sqrt(rx * rx + rz * rz);
        // The ring is tested first, so it wins where it crosses the H.
        if (Math.abs(r - rad) < 0.6) {
            return P.YELLOW;
        }
        // && binds before ||: two uprights at |rx| 2 spanning rz -3..3, joined by a crossbar at rz
        // 0.
        if (Math.abs(rx) == 2 && Math.abs(rz) <= 3 || rz == 0 && Math.abs(rx) <= 2) {
            return P.WHITE;
        }
        return P.PAD;
    }

    /** Rooftop features above the parapet layer, by {@code roof()} kind. */
    private static BlockState feature(CityLayout.Building b, int x, int z, int rf,
                                      int x1, int z1, int x2, int z2, boolean ring) {
        // Corners of the tower, not of the footprint.
        boolean corner = (x == x1 || x == x2) && (z == z1 || z == z2);
        switch (b.roof()) {
            case CityLayout.ROOF_HELIPAD:
                // Helipad: corner lights.
                return corner && rf == 2 ? P.PAD_LIGHT : P.AIR;
            case CityLayout.ROOF_ANTENNA:
                int cx = (x1 + x2) / 2, cz = (z1 + z2) / 2;
                // The centre is floored, so on an even width the mast stands on the lower of the
                // two middle columns. The mast fills rf 1 to 9, with the beacon at rf 10.
                if (x == cx && z == cz) {
                    if (rf <= 9) return P.ROD;          // the mast
                    return rf == 10 ? P.BEACON : P.AIR; // and its beacon tip
                }
                return P.AIR;
            case CityLayout.ROOF_HVAC:
                // HVAC: three plant boxes near the corners.
                int rx = x - x1, rz = z - z1, dx2 = x2 - x1, dz2 = z2 - z1;
                // Boxes are 2 by 2, two to three cells in from the (x1, z1), (x2, z2) and (x2, z1)
                // corners, on rf 1 and 2.
                boolean box = rx >= 2 && rx <= 3 && rz >= 2 && rz <= 3
                        || rx >= dx2 - 3 && rx <= dx2 - 2 && rz >= dz2 - 3 && rz <= dz2 - 2
                        || rx >= dx2 - 3 && rx <= dx2 - 2 && rz >= 2 && rz <= 3;
                return box && rf <= 2 ? P.HVAC : P.AIR;
            case CityLayout.ROOF_CROWN:
                // Corner posts, a frame rail on top and a red checkered course under it.
                if (corner && rf <= 6) return style(b).band();
                if (ring && rf == 6) return style(b).frame();
                // + binds before &, so this tests the parity of x + z, and & 1 gives 0 or 1 for
                // negative sums too.
                if (ring && rf == 5 && (x + z & 1) == 0) return P.RED;
                return P.AIR;
            default:
                return P.AIR;
        }
    }

    private CityPalette() {}
}
