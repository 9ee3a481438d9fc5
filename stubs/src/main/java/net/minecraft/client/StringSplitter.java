// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Breaks text into lines that fit a width, at spaces where it can. */
public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    public List<String> lines(String text, int width) {
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (font.m_92895_(rest) > width) {
                String fit = font.m_92834_(rest, width);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) {
                    cut = Math.max(1, fit.length());
                }
                out.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            out.add(rest);
        }
        return out;
    }

    public List<FormattedText> m_92414_(FormattedText text, int width, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : lines(Font.plain(text), width)) {
            out.add(() -> line);
        }
        return out;
    }
}
