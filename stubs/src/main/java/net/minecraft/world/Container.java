// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    default int m_6643_() {
        return 0;
    }

    default boolean m_7983_() {
        for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }

    default ItemStack m_8020_(int slot) {
        return ItemStack.f_41583_;
    }

    /** Takes up to count items out of the slot and returns them. */
    default ItemStack m_7407_(int slot, int count) {
        ItemStack in = m_8020_(slot);
        if (in.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = in.m_41620_(count);
        m_6596_();
        return out;
    }

    /** Empties the slot and returns what was in it. */
    default ItemStack m_8016_(int slot) {
        ItemStack in = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return in;
    }

    default void m_6836_(int slot, ItemStack stack) {
    }

    /** Whether the slot may hold the stack. */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    default int m_6893_() {
        return 64;
    }

    default void m_6596_() {
    }

    default boolean m_6542_(Player player) {
        return true;
    }

    @Override
    default void m_6211_() {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_);
    }
}
