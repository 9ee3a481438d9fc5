/*
 * Draws a bordered bar whose fill is the share of XP between the previous and next level
 * thresholds, with a centered label; a next of zero or less counts as max level.
 */
package nl.dorranor.toji.guild.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws the town level and XP bar. */
public final class TownProgress {
    private TownProgress() {}

    public static void draw(GuiGraphics g, Font font, int x, int y, int width,
                            int level, int xp, int previous, int next) {
        int inside = width - 2;
        // For example xp 150, previous 100, next 300 and width 102 give 50 × 100 / 200 = 25
        // pixels, clamped to 0..inside.
        int filled = next <= 0 ? inside
                : Math.max(0, Math.min(inside, (xp - previous) * inside / Math.max(1, next - previous)));
        g.m_280509_(x - 1, y - 1, x + width + 1, y + 13, 0xFF856F45);
        g.m_280509_(x, y, x + width, y + 12, 0xFF263E40);
        g.m_280509_(x + 1, y + 1, x + 1 + filled, y + 11, 0xFF5A9183);
        String text = next <= 0
                ? "Level " + level + "  \u00b7  MAX"
                : "Level " + level + "   " + Math.max(0, xp - previous) + " / " + (next - previous) + " XP";
        g.m_280137_(font, text, x + width / 2, y + 2, 0xFFF8F2DF);
    }
}
