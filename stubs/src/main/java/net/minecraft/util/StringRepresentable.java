// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();

    /** fromEnum: a codec by serialized name */
    static <E extends Enum<E> & StringRepresentable> Codec<E> m_216439_(Supplier<E[]> values) {
        E[] all = values.get();
        return Codec.STRING.xmap(name -> {
            for (E e : all) if (e.m_7912_().equals(name)) return e;
            throw new IllegalArgumentException("Unknown element name: " + name);
        }, StringRepresentable::m_7912_);
    }
}
