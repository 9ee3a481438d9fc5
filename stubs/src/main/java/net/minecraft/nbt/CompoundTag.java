// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * A LinkedHashMap keeps put order, which write and toString follow; the game's compound uses a
     * hash map whose order is not fixed.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override public CompoundTag copy() { return m_6426_(); }
    @Override public String m_7916_() { return toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    // ---- generic access
    /** put */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag put(String key, Tag value) { return m_128365_(key, value); }

    /** get */
    public Tag m_128423_(String key) { return tags.get(key); }

    /** getTagType */
    public byte m_128435_(String key) {
        Tag t = tags.get(key);
        return t == null ? 0 : t.m_7060_();
    }

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean contains(String key) { return m_128441_(key); }

    /** contains with type; 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        int have = m_128435_(key);
        if (have == type) return true;
        return type == TAG_ANY_NUMERIC && have >= TAG_BYTE && have <= TAG_DOUBLE;
    }

    public boolean contains(String key, int type) { return m_128425_(key, type); }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    public void remove(String key) { m_128473_(key); }

    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }

    public Set<String> getAllKeys() { return m_128431_(); }

    /** size */
    public int m_128440_() { return tags.size(); }

    public int size() { return m_128440_(); }

    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    public boolean isEmpty() { return m_128456_(); }

    /** merge: copies every entry of other in, merging nested compounds. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(e.getKey(), v.m_6426_());
        }
        return this;
    }

    public CompoundTag merge(CompoundTag other) { return m_128391_(other); }

    // ---- numbers
    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.number() : 0;
    }

    /** putByte */
    public void m_128344_(String key, byte v) { tags.put(key, NumericTag.ofByte(v)); }
    /** putShort */
    public void m_128376_(String key, short v) { tags.put(key, NumericTag.ofShort(v)); }
    /** putInt */
    public void m_128405_(String key, int v) { tags.put(key, NumericTag.ofInt(v)); }
    /** putLong */
    public void m_128356_(String key, long v) { tags.put(key, NumericTag.ofLong(v)); }
    /** putFloat */
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); }
    /** putDouble */
    public void m_128347_(String key, double v) { tags.put(key, NumericTag.ofDouble(v)); }
    /** putBoolean */
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }

    /** getByte */
    public byte m_128445_(String key) { return number(key).byteValue(); }
    /** getShort */
    public short m_128448_(String key) { return number(key).shortValue(); }
    /** getInt */
    public int m_128451_(String key) { return number(key).intValue(); }
    /** getLong */
    public long m_128454_(String key) { return number(key).longValue(); }
    /** getFloat */
    public float m_128457_(String key) { return number(key).floatValue(); }
    /** getDouble */
    public double m_128459_(String key) { return number(key).doubleValue(); }
    /** getBoolean */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    public void putInt(String key, int v) { m_128405_(key, v); }
    public void putLong(String key, long v) { m_128356_(key, v); }
    public void putBoolean(String key, boolean v) { m_128379_(key, v); }
    public void putFloat(String key, float v) { m_128350_(key, v); }
    public void putDouble(String key, double v) { m_128347_(key, v); }
    public int getInt(String key) { return m_128451_(key); }
    public long getLong(String key) { return m_128454_(key); }
    public boolean getBoolean(String key) { return m_128471_(key); }
    public float getFloat(String key) { return m_128457_(key); }
    public double getDouble(String key) { return m_128459_(key); }

    // ---- strings, arrays, uuids
    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    public void putString(String key, String v) { m_128359_(key, v); }

    /** getString */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public String getString(String key) { return m_128461_(key); }

    /** putByteArray */
    public void m_128382_(String key, byte[] v) { tags.put(key, ArrayTag.ofBytes(v)); }
    /** putIntArray */
    public void m_128385_(String key, int[] v) { tags.put(key, ArrayTag.ofInts(v)); }
    /** putLongArray */
    public void m_128388_(String key, long[] v) { tags.put(key, ArrayTag.ofLongs(v)); }

    public void putLongArray(String key, long[] v) { m_128388_(key, v); }

    private ArrayTag array(String key, int type) {
        return tags.get(key) instanceof ArrayTag a && a.m_7060_() == type ? a : null;
    }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        ArrayTag a = array(key, TAG_BYTE_ARRAY);
        return a == null ? new byte[0] : a.bytes();
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        ArrayTag a = array(key, TAG_INT_ARRAY);
        return a == null ? new int[0] : a.ints();
    }

    /** getLongArray */
    public long[] m_128467_(String key) {
        ArrayTag a = array(key, TAG_LONG_ARRAY);
        return a == null ? new long[0] : a.longs();
    }

    public long[] getLongArray(String key) { return m_128467_(key); }

    /** putUUID */
    public void m_128362_(String key, UUID id) { tags.put(key, NbtUtils.m_129226_(id)); }

    /** hasUUID */
    public boolean m_128403_(String key) {
        ArrayTag a = array(key, TAG_INT_ARRAY);
        return a != null && a.ints().length == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); }

    // ---- nested
    /** getCompound: the stored compound, or a new empty one (not stored). */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public CompoundTag getCompound(String key) { return m_128469_(key); }

    /** getList of the given element type, or a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    public ListTag getList(String key, int type) { return m_128437_(key, type); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        // Keys print in insertion order, unquoted, each value by its own toString; the game's text
        // form sorts the keys, quotes those that need it and adds type suffixes to numbers such as
        // 1b or 2.0d.
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
