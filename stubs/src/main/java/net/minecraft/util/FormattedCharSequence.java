// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.util;

/** Text as a run of (index, style, code point) handed to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** accept: false when the sink stopped early */
    boolean m_13731_(FormattedCharSink sink);
}
