// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a level: its lowest y and its height. */
public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default int getMinBuildHeight() {
        return m_141937_();
    }

    default int getMaxBuildHeight() {
        return m_151558_();
    }

    default int getHeight() {
        return m_141928_();
    }

    default boolean m_151570_(BlockPos pos) {
        return m_151562_(pos.m_123342_());
    }

    default boolean m_151562_(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    static LevelHeightAccessor m_186487_(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int m_141928_() {
                return height;
            }

            @Override
            public int m_141937_() {
                return minY;
            }
        };
    }
}
