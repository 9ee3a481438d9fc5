// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

import java.util.Locale;

public record ClickEvent(Action action, String value) {
    /** getAction */
    public Action m_130622_() { return action; }

    /** getValue */
    public String m_130623_() { return value; }

    public enum Action {
        OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD;

        /** getName */
        public String m_130649_() { return name().toLowerCase(Locale.ROOT); }
    }
}
