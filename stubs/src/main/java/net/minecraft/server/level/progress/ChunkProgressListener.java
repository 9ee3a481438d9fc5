// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;

public interface ChunkProgressListener {
    /** updateSpawnPos */
    default void m_7647_(ChunkPos pos) {}

    /** onStatusChange */
    default void m_5511_(ChunkPos pos, ChunkStatus status) {}

    /** start */
    default void m_9662_() {}

    /** stop */
    default void m_7646_() {}
}
