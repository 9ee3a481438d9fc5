// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

/** Items whose colour is kept in the stack's display tag. */
public interface DyeableLeatherItem {
    default void m_41115_(ItemStack stack, int color) {
        stack.m_41698_("display").m_128405_("color", color);
    }
}
