// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public class ComponentUtils {
    /** formatList: the items joined with ", " */
    public static <T> MutableComponent m_178440_(Collection<? extends T> items, Function<T, Component> fn) {
        MutableComponent out = Component.m_237119_();
        boolean first = true;
        for (T item : items) {
            if (!first) out.m_130946_(", ");
            out.m_7220_(fn.apply(item));
            first = false;
        }
        return out;
    }
}
