// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Gives the biome at a position in quarter-block coordinates. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
