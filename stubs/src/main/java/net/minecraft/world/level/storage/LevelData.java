// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();

    /** getDayTime */
    long m_6792_();

    /** isRaining */
    boolean m_6533_();

    /** isThundering */
    boolean m_6534_();
}
