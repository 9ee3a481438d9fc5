// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    /** overworldData */
    ServerLevelData m_5996_();

    /** isDebugWorld */
    boolean m_7513_();

    /** worldGenOptions */
    WorldOptions m_246337_();
}
