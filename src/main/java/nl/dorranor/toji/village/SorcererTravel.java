/*
 * Runs a Binding Vow journey from a sorcerer NPC to a village gate in several steps. A player's
 * request() creates a pending entry keyed by player UUID. A later ready() call with the same token
 * lets the server tick advance it: an incremental village search, then force-loading the 3×3
 * chunks around the gate under a chunk ticket, then teleporting the player and using up one vow
 * item. Progress and cancellation go to the client as SorcererTravelPacket messages tagged with
 * the request token. Pending requests and cooldowns live in static maps that are cleared when the
 * server stops.
 */
package nl.dorranor.toji.village;

import com.mojang.datafixers.util.Either;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.boss.SukunaActivation;
import nl.dorranor.toji.network.SorcererMenuPacket;
import nl.dorranor.toji.network.SorcererTravelPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.network.TravelWarningPacket;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SorcererTravel {
    /**
     * Ticket type that keeps gate chunks loaded, keyed by player UUID; tick() re-adds it every
     * tick while a request is pending, and release() removes it.
     */
    private static final TicketType<UUID> TRAVEL_TICKET = TicketType.m_9465_("toji_travel", Comparator.comparing(UUID::toString), 600);

    /**
     * Mutable state of one player's journey; tick() moves it from search, to gate chunk loads, to
     * arrival.
     */
    private static final class Request {
        final UUID player, npc;
        final ResourceKey<Level> dimension;
        /**
         * The token ties client packets to this exact request; expires is the time after which an
         * unconfirmed request is dropped.
         */
        final long token, expires;
        boolean ready;
        VillageLocator.Search search;
        StructureStart start;
        final ArrayDeque<ChunkPos> chunks = new ArrayDeque<>();
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> loading;
        final List<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> gateLoads = new ArrayList<>();
        /**
         * Count of finished gate chunk loads, out of the 9 shown to the client.
         */
        int prepared;
        ChunkPos ticket;
        Request(ServerPlayer p, JujutsuSorcerer npc, long token, long now) {
            this.player = p.m_20148_();
            this.npc = npc.m_20148_();
            this.dimension = p.m_9236_().m_46472_();
            this.token = token;
            // A request that has not become ready within 600 ticks of creation is cancelled in
            // tick().
            this.expires = now + 600L;
        }
    }

    /**
     * Insertion order decides which ready requests use the two-per-tick budget first.
     */
    private static final LinkedHashMap<UUID, Request> PENDING = new LinkedHashMap<>();
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /**
     * Pre-incremented, so the first token handed out is 1; a cancel or ready packet carrying an
     * older token finds no match.
     */
    private static long nextToken;

    /**
     * True when any pending request names this NPC in the dimension it is in now.
     */
    public static boolean holding(JujutsuSorcerer npc) {
        return PENDING.values().stream().anyMatch(r -> r.npc.equals(npc.m_20148_()) && r.dimension.equals(npc.m_9236_().m_46472_()));
    }

    /**
     * Only acts if the token matches, so a late packet from an earlier journey cannot cancel a
     * newer one.
     */
    public static void cancel(ServerPlayer p, long token) {
        Request r = PENDING.get(p.m_20148_());
        if (r != null && r.token == token) {
            PENDING.remove(p.m_20148_());
            release(p.m_284548_(), r);
            state(p, r, false, "Travel cancelled", 0, 0);
        }
    }

    public static void ready(ServerPlayer p, long token) {
        Request r = PENDING.get(p.m_20148_());
        if (r != null && r.token == token) r.ready = true;
    }

    private static void state(ServerPlayer p, Request r, boolean running, String stage, int done, int total) {
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SorcererTravelPacket(r.token, running, stage, done, total));
    }

    /**
     * Stops any running search and drops the chunk ticket; a null level, or a request that never
     * got a ticket, skips the ticket removal.
     */
    private static void release(ServerLevel w, Request r) {
        if (r.search != null) r.search.cancel();
        if (w != null && r.ticket != null) w.m_7726_().m_8438_(TRAVEL_TICKET, r.ticket, 2, r.player);
    }

    /**
     * Returns the first inventory slot holding a Binding Vow, or -1 if there is none; arrive()
     * takes one item from this slot.
     */
    private static int vow(Player p) {
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) if (p.m_150109_().m_8020_(i).m_150930_(TojiContent.BINDING_VOW.get())) return i;
        return -1;
    }

    /**
     * Head sorcerers are always rejected; the other checks cover both entities' state, being in
     * the same level, a distance value of at most 64, and a combat stun on the player.
     */
    private static boolean valid(JujutsuSorcerer npc, ServerPlayer p) {
        return !(npc instanceof SorcererHead) && npc.m_6084_() && p.m_6084_() && !p.m_5833_() && p.m_9236_() == npc.m_9236_()
                && p.m_20280_(npc) <= 64 && npc.m_5448_() == null && !p.m_5803_() && !p.m_20159_()
                && !nl.dorranor.toji.combat.CombatStun.active(p);
    }

    /**
     * The "can travel" flag sent to the menu uses the same rules as request(): valid, nothing
     * pending, and cooldown over.
     */
    public static void open(JujutsuSorcerer npc, ServerPlayer p) {
        long now = p.f_8924_.m_129783_().m_46467_();
        byte finger = SukunaActivation.offer(npc, p);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SorcererMenuPacket(npc.m_20148_(), vow(p) >= 0,
                valid(npc, p) && !PENDING.containsKey(p.m_20148_()) && now >= COOLDOWN.getOrDefault(p.m_20148_(), 0L),
                npc.travelDestination() == VillageTheme.MEIDENLIFE, finger, finger == SukunaActivation.BLOCKED ? SukunaActivation.blockedReason(npc, p) : Component.m_237119_(),
                (byte) nl.dorranor.toji.guild.GuildTrades.levelNeeded(npc, p)));
    }

    /**
     * Sends the pre-travel warning only if the player could currently travel and holds a vow.
     */
    public static void warn(JujutsuSorcerer npc, ServerPlayer p) {
        if (valid(npc, p) && vow(p) >= 0) TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new TravelWarningPacket(
                npc.m_20148_(), net.minecraftforge.fml.ModList.get().isLoaded("waystones"),
                npc.travelDestination() == VillageTheme.MEIDENLIFE, nl.dorranor.toji.guild.InnLife.traveler(npc)));
    }

    /**
     * Creates an unconfirmed request; it does nothing else until ready() arrives with its token.
     */
    public static boolean request(JujutsuSorcerer npc, ServerPlayer p) {
        long now = p.f_8924_.m_129783_().m_46467_();
        if (!valid(npc, p) || vow(p) < 0 || PENDING.containsKey(p.m_20148_()) || now < COOLDOWN.getOrDefault(p.m_20148_(), 0L)) return false;
        Request r = new Request(p, npc, ++nextToken, now);
        PENDING.put(p.m_20148_(), r);
        state(p, r, true, "Searching for village", 0, 0);
        return true;
    }

    /**
     * Runs at the end of each server tick, and only when something is pending.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        long now = event.getServer().m_129783_().m_46467_();
        int active = 0;
        for (var it = PENDING.values().iterator(); it.hasNext();) {
            Request r = it.next();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(r.player);
            ServerLevel w = event.getServer().m_129880_(r.dimension);
            Entity e = w == null ? null : w.m_8791_(r.npc);
            // Removes requests whose player left, whose NPC is missing or invalid, whose vow is
            // gone, or that were never confirmed within the 600-tick window.
            if (p == null || !(e instanceof JujutsuSorcerer npc) || !valid(npc, p) || vow(p) < 0 || (!r.ready && now > r.expires)) {
                release(w, r);
                it.remove();
                if (p != null) state(p, r, false, "Travel cancelled", 0, 0);
                continue;
            }
            // Re-adds the ticket each tick so the gate chunks stay loaded while the request waits
            // its turn.
            if (r.ticket != null) w.m_7726_().m_8387_(TRAVEL_TICKET, r.ticket, 2, r.player);
            // At most two ready requests are advanced per tick
            if (!r.ready || active++ >= 2) continue;
            // Set by each branch that ends the journey, whether it succeeds, fails, or throws.
            boolean finish = false;
            try {
                if (r.start == null) {
                    // Inn travelers search from their stored home chunk when they have one;
                    // otherwise the search passes null for it.
                    if (r.search == null) r.search = new VillageLocator.Search(w, p.m_20183_(), npc.travelDestination(),
                            nl.dorranor.toji.guild.InnLife.traveler(npc) && npc.getPersistentData().m_128441_("InnTravelerHomeChunk")
                            ? new net.minecraft.world.level.ChunkPos(npc.getPersistentData().m_128454_("InnTravelerHomeChunk")) : null);
                    r.search.tick();
                    // Progress is reported only on ticks where now is a multiple of 20, to limit
                    // packets.
                    if (now % 20 == 0) state(p, r, true, "Planning route · " + r.search.checked() + " sites checked", 0, 0);
                    if (!r.search.done()) continue;
                    r.start = r.search.result();
                    if (r.start == null) {
                        // If a home-chunk search finds nothing, the stored chunk is dropped and
                        // the next tick restarts the search without it.
                        if (nl.dorranor.toji.guild.InnLife.traveler(npc) && npc.getPersistentData().m_128441_("InnTravelerHomeChunk")) {
                            npc.getPersistentData().m_128473_("InnTravelerHomeChunk");
                            r.search = null;
                            continue;
                        }
                        p.m_213846_(Component.m_237115_(npc.travelDestination() == VillageTheme.MEIDENLIFE
                                ? "sorcerer.tojisurvival.not_found_meidenlife" : "sorcerer.tojisurvival.not_found"));
                        finish = true;
                    } else {
                        if (nl.dorranor.toji.guild.InnLife.traveler(npc) && !npc.getPersistentData().m_128441_("InnTravelerHomeChunk")) {
                            // Remembers the found structure's chunk as the inn traveler's home, so
                            // later trips search from it.
                            npc.getPersistentData().m_128356_("InnTravelerHomeChunk", r.start.m_163625_().m_45588_());
                        }
                        var gate = SocietyGateArrival.gate(r.start);
                        if (gate == null) {
                            p.m_213846_(Component.m_237115_("sorcerer.tojisurvival.no_arrival"));
                            finish = true;
                        } else {
                            ChunkPos ticketChunk = new ChunkPos(gate.gateFront());
                            r.ticket = ticketChunk;
                            w.m_7726_().m_8387_(TRAVEL_TICKET, ticketChunk, 2, r.player);
                            // Requests FULL status for the 3×3 chunks centred on the gate front;
                            // this is where the total of 9 comes from.
                            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                                r.gateLoads.add(w.m_7726_().m_8431_(ticketChunk.f_45578_ + x, ticketChunk.f_45579_ + z, ChunkStatus.f_62326_, true));
                            state(p, r, true, "Preparing gate", 0, 9);
                        }
                    }
                } else if (!r.gateLoads.isEmpty()) {
                    // Counts loads that are done; a done load with no chunk value aborts the trip
                    // through the catch below.
                    int complete = 0;
                    for (var load : r.gateLoads) {
                        if (!load.isDone()) continue;
                        if (load.join().left().isEmpty()) throw new IllegalStateException("Gate chunk failed to become FULL");
                        complete++;
                    }
                    // Sends progress only when the count changes, e.g. going from 4 to 6 done
                    // sends one packet showing 6/9.
                    if (complete != r.prepared) { r.prepared = complete; state(p, r, true, "Preparing gate", complete, 9); }
                    // Waits until every gate load has finished; clearing the list then lets the
                    // following tick reach the arrival branch.
                    if (complete < r.gateLoads.size()) continue;
                    r.gateLoads.clear();
                } else if (r.loading != null) {
                    if (!r.loading.isDone()) continue;
                    if (r.loading.join().left().isEmpty()) throw new IllegalStateException("Gate chunk failed to become FULL");
                    r.loading = null;
                    r.prepared++;
                    state(p, r, true, "Preparing gate", r.prepared, 9);
                } else if (!r.chunks.isEmpty()) {
                    var c = r.chunks.removeFirst();
                    r.loading = w.m_7726_().m_8431_(c.f_45578_, c.f_45579_, ChunkStatus.f_62326_, true);
                } else {
                    var gate = SocietyGateArrival.gate(r.start);
                    var arrival = gate == null ? null : SocietyGateArrival.forGate(w, p, gate);
                    if (arrival != null) arrive(p, npc, arrival);
                    else p.m_213846_(Component.m_237115_("sorcerer.tojisurvival.no_arrival"));
                    finish = true;
                }
            } catch (RuntimeException failure) {
                com.mojang.logging.LogUtils.getLogger().error("Village travel failed for {}", r.player, failure);
                p.m_213846_(Component.m_237113_("Travel could not complete. No Binding Vow was spent. See server log."));
                finish = true;
            }
            if (finish) {
                release(w, r);
                // Every finished journey, failed or not, starts a 200-tick cooldown before
                // request() will accept another.
                COOLDOWN.put(p.m_20148_(), now + 200L);
                state(p, r, false, "Arriving", 9, 9);
                it.remove();
            }
        }
    }

    /**
     * Direct path to a known destination, skipping the queued search; it checks the same rules
     * before arriving.
     */
    public static boolean complete(ServerPlayer p, JujutsuSorcerer npc, BlockPos destination) {
        if (!valid(npc, p) || vow(p) < 0) return false;
        SocietyGateArrival.Arrival arrival = SocietyGateArrival.find(p.m_284548_(), p, destination, npc.travelDestination());
        return arrival != null && arrive(p, npc, arrival);
    }

    private static boolean arrive(ServerPlayer p, JujutsuSorcerer npc, SocietyGateArrival.Arrival arrival) {
        if (!valid(npc, p)) return false;
        int slot = vow(p);
        if (slot < 0) return false;
        ServerLevel w = p.m_284548_();
        Vec3 feet = arrival.feet();
        p.m_8999_(w, feet.f_82479_, feet.f_82480_, feet.f_82481_, arrival.yaw(), 0);
        p.f_19789_ = 0;
        // Only spends the vow once the player is confirmed in the target level within 0.1 blocks
        // of the arrival point (squared distance 0.01).
        if (p.m_284548_() != w || p.m_20182_().m_82557_(feet) > 0.01) return false;
        p.m_150109_().m_8020_(slot).m_41774_(1);
        // Marks the inventory changed and pushes container changes so the client sees one fewer
        // vow.
        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();
        p.m_213846_(Component.m_237115_(npc.travelDestination() == VillageTheme.MEIDENLIFE
                ? "sorcerer.tojisurvival.arrived_meidenlife" : "sorcerer.tojisurvival.arrived"));
        return true;
    }

    /**
     * Clears the static travel, cooldown and cache state so nothing carries over into the next
     * server started in the same process.
     */
    @SubscribeEvent
    public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        PENDING.clear();
        COOLDOWN.clear();
        VillageLocator.clear();
        VillageStartIndex.clear();
        SorcererDialogue.clear();
    }

    private SorcererTravel() {}
}
