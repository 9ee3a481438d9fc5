// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

/** How far a chunk has been generated; the stand-in's chunks are always complete. */
public class ChunkStatus {
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty");
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts");
    public static final ChunkStatus f_62316_ = new ChunkStatus("structure_references");
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
