// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

/** A biome; the stand-in knows biomes by their keys and tags only. */
public class Biome {
}
