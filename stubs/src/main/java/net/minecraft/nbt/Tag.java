// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    /** Type id of this tag. */
    byte m_7060_();

    /** Deep copy. */
    Tag m_6426_();

    /** Value as plain text. */
    String m_7916_();

    /** Writes the payload (no type byte, no name) in the binary form. */
    void write(DataOutput out) throws IOException;

    default Tag copy() {
        return m_6426_();
    }

    default String getAsString() {
        return m_7916_();
    }
}
