// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameRules;

/** Data of a level other than the overworld: reads come from the wrapped data, writes are ignored. */
public class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.wrapped = wrapped;
    }

    @Override public long getGameTime() { return wrapped.getGameTime(); }
    @Override public long m_6792_() { return wrapped.m_6792_(); }
    @Override public boolean m_6533_() { return wrapped.m_6533_(); }
    @Override public boolean m_6534_() { return wrapped.m_6534_(); }
    @Override public int m_6531_() { return wrapped.m_6531_(); }
    @Override public int m_6558_() { return wrapped.m_6558_(); }
    @Override public int m_6537_() { return wrapped.m_6537_(); }
    @Override public GameRules m_5470_() { return wrapped.m_5470_(); }
    @Override public void m_5565_(boolean raining) {}
    @Override public void m_5557_(boolean thundering) {}
    @Override public void m_6399_(int ticks) {}
    @Override public void m_6398_(int ticks) {}
    @Override public void m_6393_(int ticks) {}
    @Override public void setGameTime(long time) {}
    @Override public void setDayTime(long time) {}
}
