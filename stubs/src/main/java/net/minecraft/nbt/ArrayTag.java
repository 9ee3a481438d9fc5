// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Byte, int and long array tags. */
public class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    /**
     * One class stands in for the game's separate byte, int and long array tag classes, told apart
     * only by id, so checks by class will not match the game's.
     */
    private ArrayTag(int id, Object array) {
        this.id = (byte) id;
        this.array = array;
    }

    public static ArrayTag ofBytes(byte[] v) { return new ArrayTag(TAG_BYTE_ARRAY, v); }
    public static ArrayTag ofInts(int[] v) { return new ArrayTag(TAG_INT_ARRAY, v); }
    public static ArrayTag ofLongs(long[] v) { return new ArrayTag(TAG_LONG_ARRAY, v); }

    public byte[] bytes() { return array instanceof byte[] b ? b : new byte[0]; }
    public int[] ints() { return array instanceof int[] i ? i : new int[0]; }
    public long[] longs() { return array instanceof long[] l ? l : new long[0]; }

    @Override public byte m_7060_() { return id; }

    @Override
    public Tag m_6426_() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> ofBytes(bytes().clone());
            case TAG_INT_ARRAY -> ofInts(ints().clone());
            default -> ofLongs(longs().clone());
        };
    }

    @Override public String m_7916_() { return toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE_ARRAY -> { out.writeInt(bytes().length); out.write(bytes()); }
            case TAG_INT_ARRAY -> { out.writeInt(ints().length); for (int v : ints()) out.writeInt(v); }
            default -> { out.writeInt(longs().length); for (long v : longs()) out.writeLong(v); }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{t.array});
    }

    @Override
    public int hashCode() { return Arrays.deepHashCode(new Object[]{array}); }

    @Override
    public String toString() {
        String body = switch (id) {
            case TAG_BYTE_ARRAY -> "B;" + Arrays.toString(bytes());
            case TAG_INT_ARRAY -> "I;" + Arrays.toString(ints());
            default -> "L;" + Arrays.toString(longs());
        };
        // Gives for example [I;1, 2, 3], with spaces and no element suffixes, unlike the game's
        // [I;1,2,3] or [B;1B,2B].
        return "[" + body.replace("[", "").replace("]", "") + "]";
    }
}
