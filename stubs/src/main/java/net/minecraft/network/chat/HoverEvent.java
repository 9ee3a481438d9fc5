// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

/** What shows when the pointer rests on text. */
public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> a) { return action == a ? (T) value : null; }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent h && h.action == action && h.value.equals(value);
    }

    @Override
    public int hashCode() { return 31 * action.hashCode() + value.hashCode(); }

    @Override
    public String toString() { return "HoverEvent{action=" + action + ", value=" + value + "}"; }

    public static final class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        /** getName */
        public String m_130857_() { return name; }

        @Override
        public String toString() { return "<action " + name + ">"; }
    }
}
