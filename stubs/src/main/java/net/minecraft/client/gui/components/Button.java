// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A widget that runs its press action when clicked. */
public class Button extends AbstractWidget {
    protected static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress f_93717_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration narration) {
        super(x, y, width, height, message);
        // The narration argument is dropped here, unlike Minecraft's Button, which keeps it to
        // build the text the narrator reads.
        this.f_93717_ = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public static Builder builder(Component message, OnPress onPress) {
        return m_253074_(message, onPress);
    }

    public void m_5691_() {
        f_93717_.m_93750_(this);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        // This stub fills a flat rectangle in one of three colours, where Minecraft draws the
        // textured button sprite.
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, f_93623_ ? (m_198029_() ? 0xFF8080A0 : 0xFF606060) : 0xFF303030);
        g.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2,
                f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public interface CreateNarration {
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return m_252987_(x, y, width, height);
        }

        public Builder m_257505_(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button m_253136_() {
            Button button = new Button(x, y, width, height, message, onPress, f_252438_);
            button.m_257544_(tooltip);
            return button;
        }

        public Button build() {
            return m_253136_();
        }
    }
}
