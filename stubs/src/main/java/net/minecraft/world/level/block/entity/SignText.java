// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

/** The four lines of one side of a sign; a changed text is a new value. */
public class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[]{Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    public SignText m_276913_(int line, Component message) {
        Component[] next = Arrays.copyOf(messages, messages.length);
        next[line] = message;
        return new SignText(next);
    }
}
