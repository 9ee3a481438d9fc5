// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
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
    /** The chunk each player was in when the chunks around it were last loaded. */
    private final Map<UUID, ChunkPos> playerChunks = new HashMap<>();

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
        this.generatorState = new ChunkGeneratorStructureState(seed, randomState, generator);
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

    /** getChunkNow: every chunk of the flat world is there once asked for, as far as it is generated. */
    public LevelChunk m_7131_(int x, int z) {
        return f_8325_.holder(x, z).m_212234_();
    }

    /** getChunk: the chunk, generated up to the status. */
    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return level.m_6522_(x, z, status, load);
    }

    /** getChunkFuture: the chunk is generated at once, so the future is already complete. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status,
                                                                                         boolean load) {
        return CompletableFuture.completedFuture(Either.left(m_7587_(x, z, status, load)));
    }

    /**
     * Generates a chunk up to a status: its structure starts; then the starts of the chunks up to
     * eight away, whose structures may reach into it; then its decoration (the pieces of those
     * structures that lie in it), done in a region that may write into the chunks next to it; then
     * the chunk load event.
     */
    public void generate(LevelChunk chunk, ChunkStatus status) {
        ChunkPos pos = chunk.m_7697_();
        if (!chunk.m_6415_().m_62427_(ChunkStatus.f_62315_)) {
            chunk.setStatus(ChunkStatus.f_62315_);
            generator.createStructures(level.m_9598_(), generatorState, level.m_215010_(), chunk, level.m_215082_());
        }
        if (status.m_62427_(ChunkStatus.f_62316_) && !chunk.m_6415_().m_62427_(ChunkStatus.f_62316_)) {
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) level.m_6522_(pos.f_45578_ + dx, pos.f_45579_ + dz, ChunkStatus.f_62315_, true);
            }
            chunk.setStatus(ChunkStatus.f_62316_);
        }
        if (status.m_62427_(ChunkStatus.f_62326_) && !chunk.m_6415_().m_62427_(ChunkStatus.f_62326_)) {
            chunk.setStatus(ChunkStatus.f_62326_);
            generator.applyBiomeDecoration(new WorldGenRegion(level, pos, 1), chunk, level.m_215010_());
            // A new chunk, now whole, is loaded: Forge's chunk load event (a new chunk).
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Load(chunk, level, true));
        }
    }

    /** Loads (generating) the chunks within view distance of each player who came into a new chunk. */
    private void loadAroundPlayers() {
        Map<UUID, ChunkPos> now = new HashMap<>();
        int view = level.m_7654_() == null ? 0 : level.m_7654_().m_6846_().m_11312_();
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            now.put(player.m_20148_(), at);
            if (at.equals(playerChunks.get(player.m_20148_()))) continue;
            for (int dx = -view; dx <= view; dx++) {
                for (int dz = -view; dz <= view; dz++) level.m_6325_(at.f_45578_ + dx, at.f_45579_ + dz);
            }
        }
        playerChunks.clear();
        playerChunks.putAll(now);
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

    /** tick: loads the chunks around the players, and drops the timed tickets whose time is up. */
    public void tick() {
        loadAroundPlayers();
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
