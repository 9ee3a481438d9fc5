// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** getId: the path below the world folder. */
    public String id() {
        return id;
    }
}
