// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import com.mojang.datafixers.util.Either;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunks of a server level, with the tickets that keep them loaded. */
public class ServerChunkCache {
    public final ServerLevel level;
    public final ChunkMap f_8325_;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final Map<ChunkPos, List<Ticket>> tickets = new HashMap<>();

    /** A ticket on a chunk; one with a timed type is dropped once the game time reaches expiresAt. */
    private record Ticket(TicketType<?> type, int level, Object key, long expiresAt) {
        boolean matches(TicketType<?> type, int level, Object key) {
            return this.type == type && this.level == level && Objects.equals(this.key, key);
        }
    }

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
        this.generator = generator;
        this.randomState = new RandomState(seed);
        this.generatorState = new ChunkGeneratorStructureState(seed);
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** randomState */
    public RandomState m_214994_() {
        return randomState;
    }

    /** getGeneratorState */
    public ChunkGeneratorStructureState m_255415_() {
        return generatorState;
    }

    /** getChunkNow: every chunk of the flat world is there once asked for. */
    public LevelChunk m_7131_(int x, int z) {
        return f_8325_.holder(x, z).m_212234_();
    }

    /** getChunk */
    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return m_7131_(x, z);
    }

    /** getChunkFuture: the chunk is made at once, so the future is already complete. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status,
                                                                                         boolean load) {
        return CompletableFuture.completedFuture(Either.left(m_7131_(x, z)));
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        long expiresAt = type.timeout() > 0 ? level.m_46467_() + type.timeout() : Long.MAX_VALUE;
        tickets.computeIfAbsent(pos, p -> new ArrayList<>()).add(new Ticket(type, radius, key, expiresAt));
    }

    /** removeRegionTicket: removes one matching ticket. */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        List<Ticket> here = tickets.get(pos);
        if (here == null) return;
        for (int i = 0; i < here.size(); i++) {
            if (here.get(i).matches(type, radius, key)) {
                here.remove(i);
                break;
            }
        }
        if (here.isEmpty()) tickets.remove(pos);
    }

    /** tick: drops the timed tickets whose time is up. */
    public void tick() {
        long now = level.m_46467_();
        tickets.values().forEach(here -> here.removeIf(t -> now >= t.expiresAt()));
        tickets.values().removeIf(List::isEmpty);
    }

    /** Whether a ticket holds the chunk: one on a chunk within the ticket's radius of it. */
    public boolean hasTicket(ChunkPos pos) {
        for (Map.Entry<ChunkPos, List<Ticket>> entry : tickets.entrySet()) {
            ChunkPos at = entry.getKey();
            int distance = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            for (Ticket ticket : entry.getValue()) if (distance <= ticket.level()) return true;
        }
        return false;
    }

    /** save: the chunks are kept in memory, so there is nothing to write. */
    public void m_8419_(boolean flush) {
    }

    /** broadcastAndSend: the entity's level sends the packet to its players. */
    public void m_8394_(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.m_6907_()) if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
    }
}
