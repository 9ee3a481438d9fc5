// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public interface NeutralMob {
    int m_6784_();

    default void m_7870_(int time) {
    }

    default UUID m_6120_() {
        return null;
    }

    default void m_6925_(UUID target) {
    }

    default boolean m_21674_(Player player) {
        return m_6784_() > 0 && player.m_20148_().equals(m_6120_());
    }
}
