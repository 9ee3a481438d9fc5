// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

/** Resends the biomes of some chunks. */
public record ClientboundChunksBiomesPacket(List<LevelChunk> chunks) implements Packet<ClientGamePacketListener> {
    /** forChunks */
    public static ClientboundChunksBiomesPacket m_274415_(List<LevelChunk> chunks) {
        return new ClientboundChunksBiomesPacket(List.copyOf(chunks));
    }
}
