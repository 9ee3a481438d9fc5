// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/** The chunks of a level that have been handed out, by chunk position. */
public class ChunkMap {
    private final ServerLevel level;
    private final Map<Long, ChunkHolder> holders = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The holder of a chunk, made when the chunk is first asked for. */
    ChunkHolder holder(int x, int z) {
        return holders.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> new ChunkHolder(level.chunkAt(x, z)));
    }

    protected Iterable<ChunkHolder> getChunks() {
        return holders.values();
    }

    /** getPlayers: the players who see the chunk (only those at the edge of their view when asked). */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        int view = level.m_7654_().m_6846_().m_11312_();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            int distance = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            if (boundaryOnly ? distance == view : distance <= view) out.add(player);
        }
        return out;
    }
}
