// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

public class BiomeManager {
    /** The seed biome lookups use: a hash of the world seed. */
    public static long m_47877_(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 31);
    }
}
