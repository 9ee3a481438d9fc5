// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** One loaded chunk of a chunk map. */
public class ChunkHolder {
    private final LevelChunk chunk;

    public ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** getTickingChunk: the chunk, which is loaded and ticking while it is held. */
    public LevelChunk m_212234_() {
        return chunk;
    }

    public static class ChunkLoadingFailure {
    }
}
