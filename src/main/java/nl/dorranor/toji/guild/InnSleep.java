/*
 * Runs an innkeeper rest as a handshake with the client. request validates the ask and stores one
 * pending Rest per player with a fresh token and a 200-tick deadline, then tells the client to
 * begin. ready takes the client's answer, accepts it only for the matching token, validates again
 * and runs complete, which moves the player to the rest spot, advances the clock and heals. tick
 * drops pending rests that expired or whose player left, and removes inn-granted absorption once
 * it is used up.
 */
package nl.dorranor.toji.guild;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.InnSleepPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.village.CompanionConversations;

/** Finishes an innkeeper's rest request only after the client confirms it. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class InnSleep {
    /**
     * token tells answers to different requests apart; expires is the level clock plus 200.
     */
    private record Rest(UUID player, UUID npc, ResourceKey<Level> dimension,
            long town, int choice, long token, long expires) {}
    private static final Map<UUID, Rest> PENDING = new HashMap<>();
    /**
     * Counter for tokens; it is incremented before use, so the first token is 1.
     */
    private static long sequence;
    /**
     * The third packet value is true only for an active rest with companions nearby, and it is
     * always false when active is false.
     */
    private static void state(ServerPlayer p, long token, boolean active) {
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new InnSleepPacket(token, active, active
                        && !CompanionConversations.nearby(p).isEmpty()));
    }

    /**
     * A second request while one is pending is refused, so PENDING never holds two rests for the
     * same player.
     */
    public static boolean request(Innkeeper npc, ServerPlayer p, int choice) {
        ServerLevel w = p.m_284548_();
        var t = GuildService.townAt(w, npc.m_20183_());
        // A Barmaid cannot grant rests.
        if (npc instanceof Barmaid || choice < 400 || choice > 404 || t == null
                || !GuildHall.hospitality(t) || PENDING.containsKey(p.m_20148_())
                || !valid(npc, p)) return false;
        Rest r = new Rest(p.m_20148_(), npc.m_20148_(), w.m_46472_(), t.id(),
                choice, ++sequence, w.m_46467_() + 200L);
        PENDING.put(p.m_20148_(), r);
        state(p, r.token, true);
        return true;
    }

    public static void ready(ServerPlayer p, long token, boolean cancel) {
        var r = PENDING.get(p.m_20148_());
        // An unknown or stale token is ignored and leaves the pending entry in place.
        if (r == null || r.token != token) return;
        PENDING.remove(p.m_20148_());
        if (!cancel) {
            ServerLevel w = p.m_284548_();
            Entity npc = w.m_8791_(r.npc);
            var t = GuildData.get(w).town(r.town);
            if (w.m_46472_().equals(r.dimension) && npc instanceof Innkeeper inn
                    && valid(inn, p) && t != null && GuildHall.hospitality(t)) complete(p, t, r.choice);
        }
        // Once the token matched, the client is always told the rest is over, including when a
        // check failed or complete refused.
        state(p, token, false);
    }

    /**
     * Checks everything itself, so it can also be called directly; each check before the teleport
     * returns false without moving the player.
     */
    public static boolean complete(ServerPlayer p, GuildData.Town town, int choice) {
        if (choice < 400 || choice > 404 || !GuildHall.hospitality(town)) return false;
        ServerLevel w = p.m_284548_();
        BlockPos floor = GuildHall.restSpot(town);
        // The chunk column of the rest spot must yield a chunk, otherwise nothing happens.
        if (w.m_7726_().m_7131_(floor.m_123341_() >> 4, floor.m_123343_() >> 4) == null) return false;
        Vec3 feet = Vec3.m_82539_(floor);
        // Shifts the player's current box by the offset from their position to feet, so it is
        // tested as if they already stood there.
        AABB box = p.m_20191_().m_82383_(feet.m_82546_(p.m_20182_()));
        if (!w.m_6857_().m_61935_(box) || !w.m_45756_(p, box) || w.m_46855_(box)
                || w.m_8055_(floor.m_7495_()).m_60812_(w, floor.m_7495_()).m_83281_()) {
            p.m_213846_(Component.m_237113_(
                    "The guest room is obstructed. Please clear the space beside its bed."));
            return false;
        }
        // Taken before the teleport, so the companions near the player's original spot are the
        // ones that get the morning call.
        var companions = CompanionConversations.nearby(p);
        p.m_8999_(w, feet.f_82479_, feet.f_82480_, feet.f_82481_, GuildHall.restYaw(town), 0f);
        // Do not sleep at a different, stale, or now-obstructed location.
        if (p.m_20182_().m_82557_(feet) > 0.01) return false;
        p.f_19789_ = 0.0F;
        long now = w.m_46468_();
        int[] times = {0, 6_000, 12_000, 18_000};
        // Choices 400-403 pick a time of day from times, and 404 skips a full day. Example with
        // now = 30,000: choice 402 gives 24,000 + 12,000 = 36,000; choice 400 gives 24,000, which
        // is not later than now, so the next line makes it 48,000.
        long wake = choice == 404 ? now + 24_000L
                : Math.floorDiv(now, 24_000L) * 24_000L + times[choice - 400];
        // An equal time also moves a whole day ahead, so wake always ends up later than now.
        if (wake <= now) wake += 24_000L;
        // Crops are scheduled with both the old and the new time before the level gets wake.
        CropTimeSkip.schedule(w, now, wake);
        w.m_8615_(wake);
        w.m_46465_();
        // The reward tier comes from this player's XP level in the town.
        restore(p, GuildData.level(town.player(p.m_20148_()).xp));
        for (var companion : companions) CompanionConversations.morning(companion);
        for (var other : w.m_6907_()) other.m_213846_(Component.m_237113_(
                p.m_36316_().getName() + (town.newGuild()
                        ? " rested at the guild." : " rested at the inn.")));
        return true;
    }

    /** Refills health and food; from level 5 also grants lasting absorption. */
    public static void restore(ServerPlayer p, int level) {
        p.m_21153_(p.m_21233_());
        p.m_36324_().m_38705_(20);
        p.m_36324_().m_38717_(20f);
        // Only a missing effect or one with amplifier 1 or less is replaced, so a stronger
        // existing one stays. Absorption becomes at least 8, and the flag marks the effect as the
        // inn's so that tick manages it.
        if (level >= 5) {
            MobEffectInstance old = p.m_21124_(MobEffects.f_19617_);
            if (old == null || old.m_19564_() <= 1) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, -1, 1, false, false, true));
                p.m_7911_(Math.max(8f, p.m_6103_()));
                p.getPersistentData().m_128379_("InnAbsorption", true);
            }
        }
    }

    /**
     * Stricter than InnService.valid: it also rejects the two player states checked before
     * InnSleep.request, and ready runs it again.
     */
    private static boolean valid(Innkeeper n, ServerPlayer p) {
        return n.m_6084_() && p.m_6084_() && !p.m_5833_() && !p.m_5803_()
                && !p.m_20159_() && p.m_9236_() == n.m_9236_() && p.m_20280_(n) <= 64;
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var it = PENDING.values().iterator();
        while (it.hasNext()) {
            Rest r = it.next();
            ServerPlayer p = e.getServer().m_6846_().m_11259_(r.player);
            ServerLevel w = e.getServer().m_129880_(r.dimension);
            // A pending rest survives only while its player is online, alive, in the same level
            // and not past its deadline.
            if (p != null && w != null && p.m_9236_() == w && p.m_6084_()
                    && w.m_46467_() <= r.expires) continue;
            it.remove();
            if (p != null) state(p, r.token, false);
        }
        // For flagged players, absorption is removed once used up; if the effect no longer matches
        // the inn's, only the flag is dropped and the effect is left alone.
        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            if (!p.getPersistentData().m_128471_("InnAbsorption")) continue;
            MobEffectInstance effect = p.m_21124_(MobEffects.f_19617_);
            if (effect != null && effect.m_19564_() == 1 && effect.m_267577_()) {
                if (p.m_6103_() <= 0f) {
                    p.m_21195_(MobEffects.f_19617_);
                    p.getPersistentData().m_128473_("InnAbsorption");
                }
            } else p.getPersistentData().m_128473_("InnAbsorption");
        }
    }
    /**
     * Pending rests are dropped on stop without telling the clients.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { PENDING.clear(); }
    private InnSleep() {}
}
