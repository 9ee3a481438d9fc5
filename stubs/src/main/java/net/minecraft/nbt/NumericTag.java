// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/** Byte, short, int, long, float and double tags: a type id with a number. */
public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    protected NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    public static NumericTag ofByte(byte v) { return new NumericTag(TAG_BYTE, v); }
    public static NumericTag ofShort(short v) { return new NumericTag(TAG_SHORT, v); }
    public static NumericTag ofInt(int v) { return new NumericTag(TAG_INT, v); }
    public static NumericTag ofLong(long v) { return new NumericTag(TAG_LONG, v); }
    public static NumericTag ofDouble(double v) { return new NumericTag(TAG_DOUBLE, v); }

    public Number number() { return value; }
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public byte getAsByte() { return value.byteValue(); }
    public short getAsShort() { return value.shortValue(); }

    @Override public byte m_7060_() { return id; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return value.toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Number.equals treats NaN as equal to NaN and 0.0 as unequal to -0.0, while the game's
        // float and double tags compare with ==, which gives the opposite in both cases.
        return o instanceof NumericTag t && t.id == id && t.value.equals(value);
    }

    @Override
    public int hashCode() { return Objects.hash(id, value); }

    @Override
    public String toString() {
        String suffix = switch (id) {
            case TAG_BYTE -> "b"; case TAG_SHORT -> "s"; case TAG_LONG -> "L";
            case TAG_FLOAT -> "f"; case TAG_DOUBLE -> "d"; default -> "";
        };
        return value + suffix;
    }
}
