// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as configured: its type and its generator. */
public record LevelStem(Holder<DimensionType> f_63975_, ChunkGenerator f_63976_) {
}
