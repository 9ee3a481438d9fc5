/*
 * Rebuilds a town's broken inn from a structure template once every chunk under it has been
 * loaded. request checks the quest state, works out the template's footprint and queues a Repair
 * job keyed by level and town id. tick then advances each job by one step per server tick: it
 * tickets and loads chunks one at a time, cancels if the player or clerk leaves, and finally calls
 * restoreLoaded. restoreLoaded places the template, marks the inn repaired but not yet staffed,
 * closes the quest for all residents and rewards only the caller. Each job that finishes, is
 * cancelled or fails gives back the chunk tickets it took.
 */
package nl.dorranor.toji.guild;

import com.mojang.datafixers.util.Either;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.village.VillageTheme;

import org.slf4j.LoggerFactory;

/** Loads the broken inn's chunks one at a time, then rebuilds it from its template. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class InnRestoration {
    public static final String QUEST = "inn_restoration";
    public static final int COST = 0;
    public static final int XP = 50;
    /**
     * Tickets are keyed by town id and compared as longs; the 20 * 20 = 400 lifetime matches the
     * 400 added to the job's expiry in Repair.
     */
    private static final TicketType<Long> TICKET = TicketType.m_9465_(
            "toji_inn_repair", Long::compare, 20 * 20);
    /**
     * Jobs per level, with levels compared by object identity and then jobs by town id, so a town
     * has at most one job per level; tick removes entries and server stop empties the map.
     */
    private static final Map<ServerLevel, Map<Long, Repair>> WORK = new IdentityHashMap<>();

    /**
     * One repair in progress: who asked, which clerk must stay near, the chunk columns still to
     * load, the chunks already ticketed and the load currently awaited.
     */
    private static final class Repair {
        final UUID player, npc;
        final GuildData.Town town;
        final long expires;
        /**
         * Chunk columns still to request, filled in x-major order by the constructor and taken
         * from the front, one per step.
         */
        final ArrayDeque<ChunkPos> pending = new ArrayDeque<>();
        /**
         * Holds only chunks that actually received a ticket, so release never tries to remove a
         * ticket for a chunk that was never requested.
         */
        final List<ChunkPos> tickets = new ArrayList<>();
        /**
         * Null while no load is outstanding; tick starts no other chunk until this one is done.
         */
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> loading;
        Repair(ServerPlayer p, GuildClerk clerk, GuildData.Town town, BoundingBox bounds) {
            player = p.m_20148_(); npc = clerk.m_20148_(); this.town = town;
            // The deadline is 400 past the level clock read at creation; tick compares the same
            // clock against it.
            expires = p.m_284548_().m_46467_() + 20L * 20L;
            // Shifting block coordinates right by 4 gives chunk coordinates and rounds down for
            // negatives too: a footprint from x -5 to 20 covers chunk columns -1, 0 and 1.
            for (int x = bounds.m_162395_() >> 4; x <= bounds.m_162399_() >> 4; x++)
                for (int z = bounds.m_162398_() >> 4; z <= bounds.m_162401_() >> 4; z++) pending.add(new ChunkPos(x, z));
        }
    }

    /**
     * A missing template leaves no job behind, but the quest has already been switched on by then.
     */
    public static void request(ServerPlayer p, GuildClerk npc, GuildData.Town town) {
        GuildData.ResidentPlayer state = town.player(p.m_20148_());
        GuildData.Quest quest = state.quest(QUEST);
        // This is checked before innOrigin so that a repaired inn always clears a stale quest
        // flag.
        if (town.innRepaired) {
            quest.active = false; GuildData.get(p.m_284548_()).m_77762_();
            say(p, "The town's inn has already been restored. Visit its innkeeper to rest.");
            return;
        }
        if (town.innOrigin == null) { say(p, "This town has no separate inn to restore."); return; }
        if (!quest.active) {
            quest.active = true; GuildData.get(p.m_284548_()).m_77762_();
        }
        Map<Long, Repair> jobs = WORK.computeIfAbsent(p.m_284548_(), level -> new HashMap<>());
        // One job per town: while it runs, any other request for the same town is refused, even
        // from a different player.
        if (jobs.containsKey(town.id())) { say(p, "This inn is already being prepared for repair."); return; }
        Optional<StructureTemplate> template = p.m_284548_().m_215082_().m_230407_(templateId(town));
        if (template.isEmpty()) {
            say(p, "The inn blueprint is missing. No diamonds were taken.");
            return;
        }
        // The footprint of the template when placed with this town's settings at innOrigin; its
        // chunks are the ones the job loads.
        BoundingBox bounds = template.get().m_74633_(settings(town), town.innOrigin);
        jobs.put(town.id(), new Repair(p, npc, town, bounds));
        say(p, "Preparing the inn's repair. Please stay near the receptionist.");
    }

    /**
     * Any theme other than MEIDENLIFE maps to tojisurvival:jujutsu_society/inn.
     */
    public static ResourceLocation templateId(GuildData.Town town) {
        return new ResourceLocation("tojisurvival", (town.theme == VillageTheme.MEIDENLIFE
                ? "meidenlife_village" : "jujutsu_society") + "/inn");
    }
    /**
     * request and restoreLoaded both use these settings, so the footprint that gets loaded is the
     * same one that gets placed.
     */
    private static StructurePlaceSettings settings(GuildData.Town town) {
        return new StructurePlaceSettings().m_74379_(town.innRotation).m_74392_(false)
                .m_74402_(true);
    }

    /**
     * Each ticket is given back with the same level 1 and town id used when it was added.
     */
    private static void release(ServerLevel w, Repair r) {
        for (ChunkPos cp : r.tickets) w.m_7726_().m_8438_(TICKET, cp, 1, r.town.id());
    }

    /**
     * Can run without a job because it re-checks level, quest and chunks itself; a missing
     * template throws here, and tick's catch logs that as a failure.
     */
    public static boolean restoreLoaded(ServerLevel w, GuildData.Town town, ServerPlayer p) {
        if (p.m_284548_() != w || town.innOrigin == null) return false;
        GuildData.ResidentPlayer state = town.player(p.m_20148_());
        if (town.innRepaired || !state.quest(QUEST).active) return false;
        StructureTemplate template = w.m_215082_().m_230407_(templateId(town)).orElseThrow();
        BoundingBox bounds = template.m_74633_(settings(town), town.innOrigin);
        // Returns false if any column under the footprint yields null, so placement only starts
        // with every column available.
        for (int x = bounds.m_162395_() >> 4; x <= bounds.m_162399_() >> 4; x++)
            for (int z = bounds.m_162398_() >> 4; z <= bounds.m_162401_() >> 4; z++)
                if (w.m_7726_().m_7131_(x, z) == null) return false;
        // Adds one to each upper edge so the last block row lies inside the box, and raises the
        // lower y edge by one.
        AABB box = new AABB(bounds.m_162395_(), bounds.m_162396_() + 1, bounds.m_162398_(),
                bounds.m_162399_() + 1, bounds.m_162400_() + 1, bounds.m_162401_() + 1);
        // Only live living entities block the rebuild, and innkeepers are excluded, so one
        // standing inside does not stop it.
        if (!w.m_6443_(LivingEntity.class, box, e -> e.m_6084_()
                && !(e instanceof Innkeeper)).isEmpty()) {
            say(p, "Please clear people and animals out of the broken inn before repairing it.");
            return false;
        }
        if (!template.m_230328_(w, town.innOrigin, town.innOrigin, settings(town),
                w.f_46441_, 2)) { say(p, "The inn could not be placed."); return false; }
        town.innRepaired = true;
        // Not staffed yet: InnStaff.ensure places the desk, barmaid and travelers next.
        town.innStaffVersion = 0;
        // The quest closes for every resident, but only the caller gets the completion count, the
        // day and the XP.
        for (GuildData.ResidentPlayer resident : town.players.values())
            resident.quest(QUEST).active = false;
        GuildData.Quest quest = state.quest(QUEST);
        quest.completed++;
        // Day number by floor division by 24,000: a time of 50,000 gives day 2.
        quest.claimedDay = Math.floorDiv(w.m_46468_(), 24_000L);
        GuildService.xp(p, town, XP);
        GuildData.get(w).m_77762_();
        // Announces the result to each player in this level whose block position lies inside the
        // town.
        for (ServerPlayer guest : w.m_6907_()) if (town.contains(guest.m_20183_()))
            say(guest, "The Lantern Inn is restored! Visit the innkeeper for a meal, a chat, or a rest.");
        return true;
    }

    /**
     * Each job advances exactly one step per tick end: cancel checks first, then waiting on the
     * current load, then starting the next chunk, and only once the queue is empty and no load is
     * outstanding, the rebuild.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var worlds = WORK.entrySet().iterator();
        while (worlds.hasNext()) {
            var entry = worlds.next();
            ServerLevel w = entry.getKey();
            var it = entry.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Repair r = it.next().getValue();
                ServerPlayer p = w.m_7654_().m_6846_().m_11259_(r.player);
                Entity npc = w.m_8791_(r.npc);
                boolean done = false;
                try {
                    // Any of these ends the job: player gone or elsewhere, clerk gone or replaced,
                    // squared distance over 64 (past the desk's 8-block reach), or past expiry.
                    if (p == null || p.m_9236_() != w || !p.m_6084_()
                            || !(npc instanceof GuildClerk) || npc instanceof Innkeeper || !npc.m_6084_()
                            || npc.m_20280_(p) > 64 || w.m_46467_() > r.expires) {
                        if (p != null) say(p, "Inn repair cancelled. Ask the receptionist again when you are near.");
                        done = true;
                    } else if (r.loading != null) {
                        if (r.loading.isDone()) {
                            // A load that finished without a chunk is thrown so that the catch
                            // below logs it and releases the tickets.
                            if (r.loading.join().left().isEmpty()) throw new IllegalStateException(
                                    "Inn chunk could not be prepared");
                            r.loading = null;
                        }
                    } else if (!r.pending.isEmpty()) {
                        ChunkPos cp = r.pending.removeFirst();
                        // The ticket is taken before the load starts and is recorded at once, so a
                        // later failure still releases it.
                        w.m_7726_().m_8387_(TICKET, cp, 1, r.town.id());
                        r.tickets.add(cp);
                        r.loading = w.m_7726_().m_8431_(
                                cp.f_45578_, cp.f_45579_, ChunkStatus.f_62326_, true);
                    } else { restoreLoaded(w, r.town, p); done = true; }
                } catch (RuntimeException ex) {
                    LoggerFactory.getLogger(InnRestoration.class).error(
                            "Inn restoration failed at {}", r.town.innOrigin, ex);
                    if (p != null) say(p, "Inn repair failed; please report the server error.");
                    done = true;
                }
                // The job ends on cancel, on failure and after the rebuild attempt whatever
                // restoreLoaded returned, so an inn that stays blocked needs a fresh request.
                if (done) { release(w, r); it.remove(); }
            }
            // Levels with no jobs left are dropped, so WORK holds only levels that still have
            // work.
            if (entry.getValue().isEmpty()) worlds.remove();
        }
    }
    /**
     * Jobs are dropped on server stop without releasing their tickets.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { WORK.clear(); }
    private static void say(ServerPlayer p, String text) { p.m_213846_(Component.m_237113_(text)); }
    private InnRestoration() {}
}
