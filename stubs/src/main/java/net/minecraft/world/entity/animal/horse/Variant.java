// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal.horse;

public enum Variant {
    WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN;

    public int m_30985_() {
        return ordinal();
    }

    public static Variant byId(int id) {
        Variant[] all = values();
        return all[Math.floorMod(id, all.length)];
    }
}
