// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The game's packet buffer: plain netty reads and writes plus var-ints, strings, ids, NBT and text. */
public class FriendlyByteBuf {
    /**
     * The game's class extends netty's ByteBuf and passes every buffer method through to this
     * source; this stub is not a ByteBuf and offers only the methods written below.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf() {
        this(Unpooled.buffer());
    }

    /** The netty buffer underneath. */
    public ByteBuf unwrap() { return source; }

    // ---- var-ints
    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    // ---- strings and ids
    /** writeUtf with a maximum length in chars */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }

    /** readUtf with a maximum length in chars */
    public String m_130136_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength * 3 || n < 0) throw new IllegalStateException("The received encoded string buffer length is not allowed: " + n);
        byte[] bytes = new byte[n];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** readUtf */
    public String m_130277_() { return m_130136_(32767); }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }

    /** writeComponent */
    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), 262144); }

    /** readComponent */
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }

    /** writeNbt: null writes an end byte */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt: null when an end byte was written */
    public CompoundTag m_130260_() {
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try {
            // The game's readNbt limits a packet's tag to a fixed byte quota and throws when it is
            // too big; this stub checks only the nesting depth of 512.
            return NbtIo.m_128928_(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- plain netty reads and writes
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public FriendlyByteBuf writeShort(int v) { source.writeShort(v); return this; }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public FriendlyByteBuf writeBytes(byte[] v) { source.writeBytes(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public short readShort() { return source.readShort(); }
    public int readInt() { return source.readInt(); }
    public long readLong() { return source.readLong(); }
    public float readFloat() { return source.readFloat(); }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf readBytes(byte[] into) { source.readBytes(into); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
}
