// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around a centre; positions inside it may be used. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double m_61955_() {
        return Math.max(centerX - size / 2.0, -2.9999984E7);
    }

    public double m_61956_() {
        return Math.max(centerZ - size / 2.0, -2.9999984E7);
    }

    public double m_61957_() {
        return Math.min(centerX + size / 2.0, 2.9999984E7);
    }

    public double m_61958_() {
        return Math.min(centerZ + size / 2.0, 2.9999984E7);
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return m_61937_(pos);
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_()
                && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }

}
