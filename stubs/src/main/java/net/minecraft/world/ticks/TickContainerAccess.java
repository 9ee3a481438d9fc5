// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** Where scheduled ticks of one kind (blocks or fluids) are kept. */
public interface TickContainerAccess<T> {
    void m_183393_(ScheduledTick<T> tick);

    boolean m_183582_(BlockPos pos, T type);

    int m_183574_();
}
