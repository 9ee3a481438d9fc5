// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.ticks;

/** The order of ticks due on the same game tick: lower values run first. */
public enum TickPriority {
    EXTREMELY_HIGH(-3), VERY_HIGH(-2), HIGH(-1), NORMAL(0), LOW(1), VERY_LOW(2), EXTREMELY_LOW(3);

    private final int value;

    TickPriority(int value) {
        this.value = value;
    }

    public int m_193445_() {
        return value;
    }

    public static TickPriority m_193446_(int value) {
        for (TickPriority p : values()) if (p.value == value) return p;
        return value < EXTREMELY_HIGH.value ? EXTREMELY_HIGH : EXTREMELY_LOW;
    }
}
