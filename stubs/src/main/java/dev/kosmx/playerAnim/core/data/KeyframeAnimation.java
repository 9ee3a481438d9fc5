// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.core.data;

/** A named animation of a given length in ticks. */
public class KeyframeAnimation {
    private final String name;
    private final int endTick;
    private final boolean infinite;

    public KeyframeAnimation(String name, int endTick, boolean infinite) {
        this.name = name;
        this.endTick = endTick;
        this.infinite = infinite;
    }

    public String name() {
        return name;
    }

    public int endTick() {
        return endTick;
    }

    public boolean isInfinite() {
        return infinite;
    }
}
