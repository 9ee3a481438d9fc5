/*
 * Computes screen positions for an NPC dialogue view and draws its speech bubble. of() derives
 * column widths from the screen size. x and y place option buttons in two columns around a central
 * area, kept above the bubble. bubble draws the box, name tag and a partly revealed run of already
 * wrapped lines, which wrap produces at the bubble's width.
 */
package nl.dorranor.toji.village.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record NpcInteractionLayout(int cx, int cy, int buttonWidth, int centerWidth) {
    /**
     * Button width is half of what remains after 200, held to 66–160. A 640 wide screen gives 160
     * and a centre width of min(300, 280) = 280; a 300 wide screen gives 66 and a centre width of
     * 128.
     */
    public static NpcInteractionLayout of(int width, int height) {
        int button = Math.min(160, Math.max(66, (width - 200) / 2));
        return new NpcInteractionLayout(width / 2, height / 2, button,
                Math.min(300, width - 2 * button - 40));
    }
    /**
     * Even indices go in the left column and odd ones in the right, each 12 away from the central
     * area.
     */
    public int x(int index) { return index % 2 == 0 ? cx - centerWidth / 2 - 12 - buttonWidth : cx + centerWidth / 2 + 12; }
    /**
     * rows rounds count up to pairs. The start is the lower of two values: the block centred on
     * cy, or the position ending 34 above the bubble. It is then kept at least 8 from the top. For
     * a 640 by 360 screen with 5 options, min(137, 140) = 137, so index 4 sits at 195.
     */
    public int y(int index, int count) {
        int rows = (count + 1) / 2;
        int first = Math.min(cy - rows * 29 / 2, bubbleY() - 34 - (rows - 1) * 29);
        return Math.max(8, first) + index / 2 * 29;
    }
    public int bubbleWidth() { return Math.min(500, cx * 2 - 24); }
    public int bubbleHeight() { return Math.min(94, Math.max(62, cy - 35)); }
    public int bubbleX() { return cx - bubbleWidth() / 2; }
    /**
     * The bubble's bottom sits 34 above the screen's bottom edge; height 94 on a 360 tall screen
     * gives y 232.
     */
    public int bubbleY() { return cy * 2 - bubbleHeight() - 34; }
    public int textHeight() { return bubbleHeight() - 16; }
    public void bubble(GuiGraphics graphics, Font font, String name, List<String> lines, int revealed, int scroll) {
        int x = bubbleX(), y = bubbleY(), w = bubbleWidth(), h = bubbleHeight();
        graphics.m_280168_().m_85836_();
        // Drawn at depth 400, in front of what is drawn without that offset.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        graphics.m_280509_(x, y, x + w, y + h, 0xEE101B1F);
        graphics.m_280509_(x, y, x + w, y + 1, 0xFFD9BC7C);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, 0x66D9BC7C);
        graphics.m_280509_(x, y, x + 1, y + h, 0x55D9BC7C);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, 0x55D9BC7C);
        // Five rows widening by 2 each, just above the top edge, form the tail; the last row uses
        // the border colour.
        for (int i = 0; i < 5; i++) graphics.m_280509_(x + w / 2 - i, y - 5 + i, x + w / 2 + i + 1, y - 4 + i, i == 4 ? 0xFFD9BC7C : 0xEE101B1F);
        String label = font.m_92834_(name, w - 30);
        graphics.m_280509_(x + 8, y - 7, x + 20 + font.m_92895_(label), y + 5, 0xFFD9BC7C);
        graphics.m_280056_(font, label, x + 14, y - 5, 0xFF1B2D31, false);
        // Text is limited to this inner rectangle, so lines moved up by scroll are cut at the
        // bubble's edges.
        graphics.m_280588_(x + 6, y + 9, x + w - 6, y + h - 4);
        // Only the first "revealed" code points are drawn, counting one extra per line break
        int remaining = revealed;
        for (int i = 0; i < lines.size(); i++) {
            // Example: lines "abc" and "de" with revealed 5 show "abc". remaining then falls to 1
            // (3 plus 1 for the break), so "d" is shown; once remaining is zero or below, lines
            // show nothing.
            String line = lines.get(i), shown = line.substring(0, line.offsetByCodePoints(0, Math.max(0,
                    Math.min(line.codePointCount(0, line.length()), remaining))));
            if (!shown.isEmpty()) graphics.m_280056_(font, shown, x + 10, y + 12 + i * 10 - scroll, 0xFFF1E9D6, false);
            remaining -= line.codePointCount(0, line.length()) + 1;
        }
        graphics.m_280618_(); graphics.m_280168_().m_85849_();
    }
    public List<String> wrap(Font font, String text) {
        ArrayList<String> result = new ArrayList<>();
        // Wraps to the bubble width less 20, never under 40. Each visual line is rebuilt from its
        // code points as a plain string, so styling is dropped.
        for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(text), Math.max(40, bubbleWidth() - 20))) {
            StringBuilder s = new StringBuilder(); line.m_13731_((i, st, c) -> { s.appendCodePoint(c); return true; }); result.add(s.toString());
        }
        return result;
    }
}
