// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message; takes left clicks inside it while active and visible. */
public class AbstractWidget implements GuiEventListener {
    protected int f_93618_;
    protected int f_93619_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean hovered;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int m_5711_() {
        return f_93618_;
    }

    public int m_93694_() {
        return f_93619_;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public Tooltip tooltip() {
        return tooltip;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean m_198029_() {
        return hovered || focused;
    }

    public boolean m_93696_() {
        return focused;
    }

    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_5755_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        hovered = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5755_(mouseX, mouseY)) {
            return false;
        }
        // Minecraft's widget plays the button click sound before it calls the click handler; this
        // stub plays no sound and goes straight to m_5716_.
        m_5716_(mouseX, mouseY);
        return true;
    }
}
