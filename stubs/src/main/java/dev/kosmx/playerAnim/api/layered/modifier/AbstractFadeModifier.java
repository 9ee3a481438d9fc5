// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

/** A cross-fade of a given length in ticks along an easing curve. */
public class AbstractFadeModifier {
    private final int length;
    private final Ease ease;

    protected AbstractFadeModifier(int length, Ease ease) {
        this.length = length;
        this.ease = ease;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length, ease);
    }
}
