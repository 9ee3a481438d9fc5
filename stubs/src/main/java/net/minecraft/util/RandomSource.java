// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    protected RandomSource(long seed) {
        this.random = new Random(seed);
    }

    /** Seeds for the unseeded sources: one fixed sequence per host boot, so that runs repeat. */
    private static final Random SEEDS = new Random(0L);

    /** create */
    public static RandomSource m_216327_() {
        synchronized (SEEDS) { return new RandomSource(SEEDS.nextLong()); }
    }

    /** create(seed) */
    public static RandomSource m_216335_(long seed) { return new RandomSource(seed); }

    public static RandomSource create() { return m_216327_(); }

    public static RandomSource create(long seed) { return m_216335_(seed); }

    /** nextInt(bound) */
    public int m_188503_(int bound) { return random.nextInt(bound); }

    /** nextLong */
    public long m_188505_() { return random.nextLong(); }

    /** nextBoolean */
    public boolean m_188499_() { return random.nextBoolean(); }

    /** nextFloat */
    public float m_188501_() { return random.nextFloat(); }

    /** nextDouble */
    public double m_188500_() { return random.nextDouble(); }

    /** nextGaussian */
    public double m_188583_() { return random.nextGaussian(); }

    public int nextInt(int bound) { return m_188503_(bound); }

    public long nextLong() { return m_188505_(); }

    public boolean nextBoolean() { return m_188499_(); }

    public float nextFloat() { return m_188501_(); }

    public double nextDouble() { return m_188500_(); }

    public double nextGaussian() { return m_188583_(); }
}
