// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Chunks that mods keep loaded, by owner; tickets survive until released. */
public class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();
    private static final Map<ServerLevel, Map<String, Map<UUID, Tickets>>> TICKETS = new HashMap<>();

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    /** Adds or removes the owner's ticket on a chunk; true when that changed anything. */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        Map<UUID, Tickets> byOwner = TICKETS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(modId, m -> new HashMap<>());
        if (add) {
            return byOwner.computeIfAbsent(owner, o -> new Tickets()).set(ticking).add(chunk);
        }
        Tickets tickets = byOwner.get(owner);
        if (tickets == null || !tickets.set(ticking).remove(chunk)) return false;
        if (tickets.getFirst().isEmpty() && tickets.getSecond().isEmpty()) byOwner.remove(owner);
        return true;
    }

    /** True when some ticket holds the chunk loaded. */
    public static boolean isForced(ServerLevel level, long chunk) {
        for (Map<UUID, Tickets> byOwner : TICKETS.getOrDefault(level, Map.of()).values()) {
            for (Tickets t : byOwner.values()) {
                if (t.getFirst().contains(chunk) || t.getSecond().contains(chunk)) return true;
            }
        }
        return false;
    }

    /** Called by the host when a level loads: each mod checks the tickets it left there. */
    public static void validateTickets(ServerLevel level) {
        Map<String, Map<UUID, Tickets>> byMod = TICKETS.getOrDefault(level, Map.of());
        CALLBACKS.forEach((modId, callback) -> {
            Map<UUID, Tickets> owned = byMod.getOrDefault(modId, new HashMap<>());
            callback.validateTickets(level, new TicketHelper(owned));
        });
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** An owner's forced chunks: first the non-ticking ones, second the ticking ones. */
    public static final class Tickets {
        private final LongSet normal = new LongOpenHashSet();
        private final LongSet ticking = new LongOpenHashSet();

        LongSet set(boolean isTicking) {
            return isTicking ? ticking : normal;
        }

        public LongSet getFirst() {
            return normal;
        }

        public LongSet getSecond() {
            return ticking;
        }
    }

    public static final class TicketHelper {
        private final Map<UUID, Tickets> entityTickets;

        TicketHelper(Map<UUID, Tickets> entityTickets) {
            this.entityTickets = entityTickets;
        }

        public Map<UUID, Tickets> getEntityTickets() {
            return entityTickets;
        }

        public void removeAllTickets(UUID owner) {
            entityTickets.remove(owner);
        }
    }
}
