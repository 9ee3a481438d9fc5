// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override public Style m_7383_() { return style; }
    @Override public ComponentContents m_214077_() { return contents; }
    @Override public List<Component> m_7360_() { return siblings; }

    /** setStyle */
    public MutableComponent m_6270_(Style s) {
        style = s;
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(Component c) { return m_7220_(c); }

    /** append(String) */
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    public MutableComponent append(String text) { return m_130946_(text); }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }

    /** withStyle(Style): the given style over this one */
    public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... fs) {
        for (ChatFormatting f : fs) m_130940_(f);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting f) { return m_130940_(f); }

    public MutableComponent withStyle(ChatFormatting... fs) { return m_130944_(fs); }

    public MutableComponent withStyle(Style s) { return m_130948_(s); }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return m_130938_(op); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * Gives the plain string here, where the game's toString shows the contents, style and
     * siblings for debugging.
     */
    @Override
    public String toString() { return getString(); }
}
