// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** A plain font: every character is 6 pixels wide (5 for the glyph, 1 spacing), lines are 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;
    private final StringSplitter splitter = new StringSplitter(this);

    /** The plain text of a string, component or character sequence. */
    public static String plain(Object text) {
        if (text instanceof FormattedText formatted) {
            return formatted.getString();
        }
        if (text instanceof FormattedCharSequence sequence) {
            StringBuilder out = new StringBuilder();
            sequence.m_13731_((index, style, codePoint) -> {
                out.appendCodePoint(codePoint);
                return true;
            });
            return out.toString();
        }
        return text == null ? "" : String.valueOf(text);
    }

    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(plain(text));
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int width) {
        int fit = Math.max(0, width / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= fit) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Word-wraps the text to the width, one sequence per line. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitter.lines(plain(text), width)) {
            out.add(Component.m_237113_(line).m_7532_());
        }
        return out;
    }

    public List<FormattedCharSequence> split(FormattedText text, int width) {
        return m_92923_(text, width);
    }

    public StringSplitter m_92865_() {
        return splitter;
    }
}
