// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

/**
 * How far a chunk has been generated: empty, its structure starts made, the starts of the chunks
 * around it made (so its references are complete), then full (decorated).
 */
public class ChunkStatus {
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty", 0);
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus f_62316_ = new ChunkStatus("structure_references", 2);
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 3);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /** The status of that name; full for an unknown one. */
    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : new ChunkStatus[] {f_62314_, f_62315_, f_62316_}) if (status.name.equals(name)) return status;
        return f_62326_;
    }

    /** isOrAfter */
    public boolean m_62427_(ChunkStatus status) {
        return index >= status.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
