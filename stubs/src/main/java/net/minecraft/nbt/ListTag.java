// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all share one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    /** Type id of the elements (0 while empty and untyped). */
    public byte m_7264_() { return type; }

    @Override public byte m_7060_() { return TAG_LIST; }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag t : list) copy.list.add(t.m_6426_());
        return copy;
    }

    @Override public ListTag copy() { return m_6426_(); }
    @Override public String m_7916_() { return toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    private void accept(Tag t) {
        if (t.m_7060_() == 0) throw new UnsupportedOperationException("Invalid end tag in list");
        if (type == 0 || list.isEmpty()) type = t.m_7060_();
        else if (type != t.m_7060_()) throw new UnsupportedOperationException("Trying to add tag of type "
                + t.m_7060_() + " to list of " + type);
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    @Override
    public Tag set(int i, Tag t) {
        accept(t);
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        accept(t);
        list.add(i, t);
    }

    @Override public Tag remove(int i) { return list.remove(i); }

    /** getCompound at index, or an empty compound. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    private Number number(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.number() : 0;
    }

    /** getInt at index */
    public int m_128763_(int i) { return number(i).intValue(); }

    /** getDouble at index */
    public double m_128772_(int i) { return number(i).doubleValue(); }

    /** getFloat at index */
    public float m_128775_(int i) { return number(i).floatValue(); }

    /** getString at index */
    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t.m_7060_() == TAG_STRING ? t.m_7916_() : t.toString();
    }

    public String getString(int i) { return m_128778_(i); }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() { return list.toString(); }
}
