// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise state of a generator for one world seed. */
public class RandomState {
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
