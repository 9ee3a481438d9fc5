// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    Component m_7755_();

    default boolean m_8077_() {
        return m_7770_() != null;
    }

    default Component m_7770_() {
        return null;
    }

    default Component m_5446_() {
        return m_7755_();
    }
}
