/*
 * Maps icon keys to tiles of one atlas texture and draws a tile scaled to fit a square. Tiles are
 * numbered in reading order, four per row across three rows. Columns split the atlas width evenly,
 * while each row has its own top and height in ROWS. draw scales the tile's longer side to the
 * requested size and centres the shorter side, and portrait picks the key for an origin byte.
 */
package nl.dorranor.toji.client;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import nl.dorranor.toji.origins.OriginState;

/**
 * Draws icons cropped from the cursed icon atlas, centred in a square of the requested size.
 */
public final class CursedIconAtlas {
    private static final ResourceLocation TEXTURE = new ResourceLocation("tojisurvival", "textures/gui/cursed/atlas.png");
    /**
     * Full texture size in pixels, used to split the columns and passed to the blit so the source
     * rectangle is given in pixels.
     */
    private static final int WIDTH = 1286, HEIGHT = 1223;
    // Per atlas row: top y and height in pixels.
    private static final int[][] ROWS = { { 16, 340 }, { 370, 300 }, { 675, 325 } };
    /**
     * Indices must stay below 12, since ROWS holds three rows of four tiles each.
     */
    private static final Map<String, Integer> TILES = Map.ofEntries(
            Map.entry("king_of_curses", 0),
            Map.entry("cursed_toji", 1),
            Map.entry("evil_girl", 2),
            Map.entry("heavenly_gojo", 3),
            Map.entry("jongenslife", 4),
            Map.entry("sukuna_dismantle", 5),
            Map.entry("sukuna_cleave", 6),
            Map.entry("sukuna_fuga", 7),
            Map.entry("malevolent_void", 8),
            Map.entry("max_dismantle", 9),
            Map.entry("king_reverse", 10),
            Map.entry("cursed_guard", 11));

    public static boolean contains(String key) { return TILES.containsKey(key); }

    public static boolean draw(GuiGraphics graphics, String key, int x, int y, int size) {
        Integer tile = TILES.get(key);
        // Unknown keys draw nothing and return false.
        if (tile == null) return false;
        // Example: tile 6 is column 2, row 1, spanning x 643 to 965 (322 wide) and y 370 to 670.
        int column = tile % 4, row = tile / 4;
        int left = Math.round(column * WIDTH / 4.0F);
        int right = Math.round((column + 1) * WIDTH / 4.0F);
        int sourceWidth = right - left, sourceHeight = ROWS[row][1];
        // With size 32, the 322 by 300 tile scales by 32/322 to 32 by 30 and is drawn 1 pixel
        // lower to centre it.
        float scale = (float) size / Math.max(sourceWidth, sourceHeight);
        int width = Math.max(1, Math.round(sourceWidth * scale));
        int height = Math.max(1, Math.round(sourceHeight * scale));
        graphics.m_280411_(TEXTURE, x + (size - width) / 2, y + (size - height) / 2, width, height,
                left, ROWS[row][0], sourceWidth, sourceHeight, WIDTH, HEIGHT);
        return true;
    }

    /** Atlas key of the portrait for a power id. */
    public static String portrait(byte origin) {
        // Any origin other than the four listed falls back to the jongenslife portrait.
        return switch (origin) {
            case OriginState.HUMAN -> "king_of_curses";
            case OriginState.HEAVENLY -> "cursed_toji";
            case OriginState.GOJO -> "heavenly_gojo";
            case OriginState.GIRL -> "evil_girl";
            default -> "jongenslife";
        };
    }

    private CursedIconAtlas() {}
}
