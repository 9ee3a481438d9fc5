// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> type) {
        this.name = name;
    }

    public String m_61708_() {
        return name;
    }

    public abstract Collection<T> m_6908_();

    public String m_6940_(T value) {
        return String.valueOf(value).toLowerCase(java.util.Locale.ROOT);
    }

    public Optional<T> m_6215_(String value) {
        for (T v : m_6908_()) {
            if (m_6940_(v).equals(value)) return Optional.of(v);
        }
        return Optional.empty();
    }

    public List<T> values() {
        return List.copyOf(m_6908_());
    }

    @Override
    public String toString() {
        return name;
    }
}
