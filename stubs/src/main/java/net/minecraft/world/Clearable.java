// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world;

public interface Clearable {
    void m_6211_();

    static void m_18908_(Object thing) {
        if (thing instanceof Clearable c) c.m_6211_();
    }
}
