// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** How text looks: colour, bold, italic, underline, click and hover events, font. Immutable. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null);
    public static final Style EMPTY = f_131099_;

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final ResourceLocation font;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent,
                  HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    /** The colour as 0xRRGGBB, or null. */
    public Integer colorValue() { return color; }

    /** getClickEvent */
    public ClickEvent m_131182_() { return clickEvent; }
    /** getHoverEvent */
    public HoverEvent m_131186_() { return hoverEvent; }
    /** getFont, or null for the default */
    public ResourceLocation m_131192_() { return font; }

    /** withColor(int) */
    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic, underlined, clickEvent, hoverEvent, font); }

    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting f) {
        Integer c = f == null ? null : f.m_126665_();
        return new Style(c, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withColor(ChatFormatting f) { return m_131140_(f); }

    /** withBold */
    public Style m_131136_(Boolean v) { return new Style(color, v, italic, underlined, clickEvent, hoverEvent, font); }

    public Style withBold(Boolean v) { return m_131136_(v); }

    /** withItalic */
    public Style m_131155_(Boolean v) { return new Style(color, bold, v, underlined, clickEvent, hoverEvent, font); }

    /** withUnderlined */
    public Style m_131162_(Boolean v) { return new Style(color, bold, italic, v, clickEvent, hoverEvent, font); }

    /** withClickEvent */
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, e, hoverEvent, font); }

    public Style withClickEvent(ClickEvent e) { return m_131142_(e); }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, clickEvent, e, font); }

    /** withFont */
    public Style m_131150_(ResourceLocation f) { return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, f); }

    /** applyFormat: a colour replaces the colour, a format switches itself on, RESET clears. */
    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case RESET -> EMPTY;
            default -> m_131140_(f);
        };
    }

    /** applyTo: this style over a parent, unset parts inherited. */
    public Style m_131146_(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                font != null ? font : parent.font);
    }

    Boolean rawBold() { return bold; }
    Boolean rawItalic() { return italic; }
    Boolean rawUnderlined() { return underlined; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.bold, bold)
                && java.util.Objects.equals(s.italic, italic) && java.util.Objects.equals(s.underlined, underlined)
                && java.util.Objects.equals(s.clickEvent, clickEvent) && java.util.Objects.equals(s.hoverEvent, hoverEvent)
                && java.util.Objects.equals(s.font, font);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, clickEvent, hoverEvent, font); }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? null : String.format("#%06X", color)) + ", bold=" + bold + ", italic=" + italic
                + ", underlined=" + underlined + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
    }
}
