// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

/** One int a menu keeps in step between server and client. */
public class DataSlot {
    private int value;
    private int prevValue;

    public static DataSlot m_39401_() {
        return new DataSlot();
    }

    public int m_6501_() {
        return value;
    }

    public void m_6422_(int value) {
        this.value = value;
    }

    /** Whether the value changed since the last check. */
    public boolean m_39409_() {
        int now = m_6501_();
        boolean changed = now != prevValue;
        prevValue = now;
        return changed;
    }
}
