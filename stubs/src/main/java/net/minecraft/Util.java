// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft;

public class Util {
    /** getMillis: a monotonic clock in milliseconds */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
