// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters are appended, backspace removes the last one. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            set(value.substring(0, maxLength));
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94144_(String value) {
        set(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String m_94155_() {
        return value;
    }

    private void set(String next) {
        // Unlike Minecraft's EditBox, which calls the responder on every set, this stub skips the
        // call when the text is unchanged.
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(next);
            }
        }
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93692_(true);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!f_93623_ || !m_93696_() || c < ' ' || c == 127) {
            return false;
        }
        if (value.length() < maxLength) {
            set(value + c);
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !m_93696_()) {
            return false;
        }
        // Only backspace is handled here, and it drops the last character; Minecraft's EditBox
        // edits at a cursor and also handles the arrow keys, delete, and copy and paste.
        if (key == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            set(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        g.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        g.m_280056_(font, font.m_92834_(value, f_93618_ - 8), x + 4, y + (f_93619_ - 8) / 2, 0xFFE0E0E0, true);
    }
}
