// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The position of a 16x16 column of blocks. */
public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(long packed) {
        this(m_45592_(packed), m_45602_(packed));
    }

    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static int m_45592_(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int m_45602_(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    public long toLong() {
        return m_45588_();
    }

    public int m_45604_() {
        return f_45578_ << 4;
    }

    public int m_45605_() {
        return f_45579_ << 4;
    }

    public int m_45608_() {
        return (f_45578_ << 4) + 15;
    }

    public int m_45609_() {
        return (f_45579_ << 4) + 15;
    }

    /**
     * In this stub the middle is the chunk's lowest x and z plus 8, while the game's middle block
     * uses an offset of 7.
     */
    public BlockPos m_151394_(int y) {
        return new BlockPos(m_45604_() + 8, y, m_45605_() + 8);
    }

    public int m_151390_() {
        return m_45604_() + 8;
    }

    public int m_151393_() {
        return m_45605_() + 8;
    }

    public static long asLong(int x, int z) {
        return m_45589_(x, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
