// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.components.events;

/** Receives mouse and keyboard input; every handler declines unless overridden. */
public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    default boolean m_7933_(int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_5534_(char c, int modifiers) {
        return false;
    }

    default boolean m_5755_(double mouseX, double mouseY) {
        return false;
    }
}
