// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A box that flips between ticked and unticked on each press. */
public class Checkbox extends AbstractWidget {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    public void m_5691_() {
        selected = !selected;
    }

    public boolean m_93840_() {
        return selected;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        g.m_280509_(x, y, x + 20, y + 20, selected ? 0xFFFFFFFF : 0xFF404040);
        g.m_280614_(Minecraft.m_91087_().f_91062_, m_6035_(), x + 24, y + (f_93619_ - 8) / 2, 0xFFE0E0E0, true);
    }
}
