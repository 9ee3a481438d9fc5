/*
 * Shared colours, a tiled stone background, bordered panels and icon drawing for the power menus.
 * Icons come from the cursed icon atlas, or from a single texture when the atlas lacks them. Power
 * icons and names switch to the Sukuna branch's portrait and name while that branch is active.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.origins.PowerRegistry;
import nl.dorranor.toji.progression.SukunaProgress;

/** Shared palette, background and drawing helpers for the power menus. */
public final class PowerMenuTheme {
    /**
     * Colours carry no alpha byte.
     */
    public static final int TEXT = 0xE5E7DA, MUTED = 0x9CA699, ACCENT = 0xB6D58D;
    private static final ResourceLocation STONE = new ResourceLocation("tojisurvival", "textures/gui/stone.png");

    public static void background(GuiGraphics g, int width, int height) {
        g.m_280509_(0, 0, width, height, 0xFF171D1B);
        // Tiles the 32x32 stone texture and clips the last row and column to the screen size.
        for (int y = 0; y < height; y += 32) for (int x = 0; x < width; x += 32)
            g.m_280163_(STONE, x, y, 0, 0, Math.min(32, width - x), Math.min(32, height - y), 32, 32);
    }

    /**
     * Outer border, inner face, top highlight, bottom shadow, and for a selected panel a 2-pixel
     * accent strip on the left.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, boolean selected) {
        g.m_280509_(x, y, x + w, y + h, 0xFF2C352F);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, selected ? 0xFF303E33 : 0xFF242C27);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, selected ? 0xFF819A66 : 0xFF3C473E);
        g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF141B17);
        if (selected) g.m_280509_(x, y, x + 2, y + h, 0xFFB6D58D);
    }

    /**
     * Default size 16 matches an item slot.
     */
    public static void icon(GuiGraphics g, String icon, int x, int y) { icon(g, icon, x, y, 16); }

    public static void icon(GuiGraphics g, String icon, int x, int y, int size) {
        // falls back to the standalone icon texture when the atlas has no entry
        if (!CursedIconAtlas.draw(g, icon, x, y, size)) {
            // The whole 16x16 file is scaled to the requested size.
            g.m_280411_(new ResourceLocation("tojisurvival", "textures/gui/icons/" + icon + ".png"),
                    x, y, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
        }
    }

    /** Portrait while the Sukuna branch is active, otherwise the power's item icon. */
    public static void powerIcon(GuiGraphics g, byte power, int x, int y) {
        // The 24-pixel portrait is shifted 4 up and left so it centres over the 16-pixel item
        // position.
        if (SukunaClient.active(power)) icon(g, CursedIconAtlas.portrait(power), x - 4, y - 4, 24);
        else g.m_280480_(new ItemStack(PowerRegistry.get(power).icon().get()), x, y);
    }

    public static Component powerName(byte power) {
        return SukunaClient.active(power) ? Component.m_237113_(SukunaProgress.name(power))
                : Component.m_237115_(PowerRegistry.get(power).shortKey());
    }
}
