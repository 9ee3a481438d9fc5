// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen;

/** The options a world was made with: its seed. */
public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) {
        this.seed = seed;
    }

    /** seed */
    public long m_245499_() {
        return seed;
    }
}
