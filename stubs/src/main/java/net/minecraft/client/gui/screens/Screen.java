// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A screen: a title, a size, and the widgets its init adds. Subclasses override either the SRG
 * names (m_7856_, m_88315_, ...) or the readable ones (init, render, ...); the SRG member calls
 * the readable one, so both kinds work.
 */
public class Screen implements GuiEventListener {
    protected final Component f_96539_;
    protected final Component title;
    protected Minecraft f_96541_;
    protected Minecraft minecraft;
    protected Font f_96547_;
    protected Font font;
    public int f_96543_;
    public int width;
    public int f_96544_;
    public int height;
    protected final List<AbstractWidget> f_169369_ = new ArrayList<>();
    private GuiEventListener focused;
    private Component deferredTooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
        this.title = title;
    }

    /** Opens the screen at a size: sets its client, font and size, then runs its init. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.font = minecraft.f_91062_;
        this.f_96543_ = width;
        this.width = width;
        this.f_96544_ = height;
        this.height = height;
        m_232761_();
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    /** Clears the widgets and runs the init again; then Forge's Init.Post lets mods add their own. */
    protected void m_232761_() {
        f_169369_.clear();
        focused = null;
        m_7856_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Init.Post(this,
                new ArrayList<>(f_169369_), w -> m_142416_((AbstractWidget) w), f_169369_::remove));
    }

    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    public <T extends AbstractWidget> T m_142416_(T widget) {
        f_169369_.add(widget);
        return widget;
    }

    public <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    public List<? extends GuiEventListener> m_6702_() {
        return f_169369_;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        render(g, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : new ArrayList<>(f_169369_)) {
            widget.m_88315_(g, mouseX, mouseY, partialTick);
            if (widget.tooltip() != null && widget.f_93624_ && widget.m_198029_()) {
                m_257404_(widget.tooltip().message());
            }
        }
        if (deferredTooltip != null) {
            g.m_280557_(f_96547_, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /** Shows the tooltip at the mouse after the widgets of the next drawn frame. */
    public void m_257404_(Component tooltip) {
        deferredTooltip = tooltip;
    }

    public void m_280273_(GuiGraphics g) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    public void renderBackground(GuiGraphics g) {
        m_280273_(g);
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    public boolean m_7043_() {
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        onClose();
    }

    public void onClose() {
        f_96541_.m_91152_(null);
    }

    public static boolean m_96638_() {
        return InputConstants.DOWN.contains(GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.DOWN.contains(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_5755_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    private void setFocused(GuiEventListener child) {
        if (focused instanceof AbstractWidget old && old != child) {
            old.m_93692_(false);
        }
        focused = child;
        if (child instanceof AbstractWidget widget) {
            widget.m_93692_(true);
        }
    }
}
