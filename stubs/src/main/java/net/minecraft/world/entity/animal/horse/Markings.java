// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal.horse;

public enum Markings {
    NONE, WHITE, WHITE_FIELD, WHITE_DOTS, BLACK_DOTS;

    public int m_30869_() {
        return ordinal();
    }

    public static Markings byId(int id) {
        Markings[] all = values();
        return all[Math.floorMod(id, all.length)];
    }
}
