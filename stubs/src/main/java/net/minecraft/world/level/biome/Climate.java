// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate at a position; the flat stand-in world has one climate everywhere. */
    public static class Sampler {
    }
}
