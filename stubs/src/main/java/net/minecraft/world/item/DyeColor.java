// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK;

    public int m_41060_() {
        return ordinal();
    }

    /** The colour with this id; out-of-range ids give WHITE. */
    public static DyeColor m_41053_(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }
}
