// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT form: a named root compound, optionally gzipped. */
public class NbtIo {
    /** read(File): plain or gzipped, told apart by the gzip magic. */
    public static CompoundTag m_128937_(File file) throws IOException {
        // The game's read(File) takes only uncompressed data, but this stub also takes a gzipped
        // file and tells the two apart by their first two bytes.
        try (InputStream in = new FileInputStream(file)) {
            return readAuto(in);
        }
    }

    /** The host's own: a saved file's tag, or null where there is none. */
    public static CompoundTag read(java.nio.file.Path file) {
        if (!java.nio.file.Files.isRegularFile(file)) return null;
        try {
            return m_128937_(file.toFile());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The host's own: writes a saved file, gzipped, making its folder where missing. */
    public static void write(CompoundTag tag, java.nio.file.Path file) {
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            try (OutputStream out = java.nio.file.Files.newOutputStream(file)) {
                m_128947_(tag, out);
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** readCompressed(InputStream) */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        // The game's readCompressed always expects gzip; this stub also accepts uncompressed
        // input, because it goes through the same two-byte check as reading a file.
        return readAuto(in);
    }

    /** writeCompressed(CompoundTag, OutputStream) */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gz);
        m_128941_(tag, data);
        data.flush();
        // The game's writeCompressed closes the given stream when it is done; this stub only
        // finishes the gzip data and leaves out open for the caller.
        gz.finish();
    }

    /** write(CompoundTag, DataOutput): the uncompressed form. */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    /** read(DataInput): the uncompressed form. */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    private static CompoundTag readAuto(InputStream raw) throws IOException {
        BufferedInputStream in = new BufferedInputStream(raw);
        in.mark(2);
        int a = in.read(), b = in.read();
        in.reset();
        InputStream source = a == 0x1f && b == 0x8b ? new GZIPInputStream(in) : in;
        return m_128928_(new DataInputStream(source));
    }

    static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        switch (type) {
            case Tag.TAG_BYTE: return NumericTag.ofByte(in.readByte());
            case Tag.TAG_SHORT: return NumericTag.ofShort(in.readShort());
            case Tag.TAG_INT: return NumericTag.ofInt(in.readInt());
            case Tag.TAG_LONG: return NumericTag.ofLong(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: return NumericTag.ofDouble(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] v = new byte[in.readInt()];
                in.readFully(v);
                return ArrayTag.ofBytes(v);
            }
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    c.m_128365_(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return ArrayTag.ofInts(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] v = new long[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readLong();
                return ArrayTag.ofLongs(v);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
