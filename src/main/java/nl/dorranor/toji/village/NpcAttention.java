/*
 * Records, per player UUID, which NPC that player is viewing and until when, and each server tick
 * turns every watched NPC toward its most recent viewer. A main-hand right-click calls begin(),
 * which stores an 80-tick view and sends the player an NpcFocusPacket. pulse() either pushes the
 * deadline 60 ticks ahead or removes the view. All times are overworld game time, so views compare
 * on one clock across dimensions. The static map is shared by every level and emptied when the
 * server stops.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.WiseWitch;
import nl.dorranor.toji.network.NpcFocusPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Keeps an NPC turned toward the player talking to it while the dialogue is
 *  open; the focus ends when the client closes it, it times out, the player
 *  or NPC dies, or they move apart. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class NpcAttention {
    /**
     * started ranks competing viewers of the same NPC; until is the game time at which the view
     * expires.
     */
    private record View(UUID npc, ResourceKey<Level> dimension, long started, long until) {}
    /**
     * One entry per player, so a new conversation replaces that player's old one, while several
     * players may point at the same NPC.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();

    private NpcAttention() {}

    /**
     * A WiseWitch qualifies only while it is not in its trial.
     */
    private static boolean supported(Entity entity) {
        return entity instanceof JujutsuSorcerer
                || entity instanceof GuildClerk
                || entity instanceof SchoolPanda
                || entity instanceof WiseWitch witch && !witch.inTrial();
    }

    public static void begin(Entity npc, ServerPlayer player) {
        // Requires a living, supported NPC in the player's level within 8 blocks; 64 is a squared
        // distance.
        if (!supported(npc) || npc.m_9236_() != player.m_9236_() || !npc.m_6084_()
                || player.m_20280_(npc) > 64) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        VIEWS.put(player.m_20148_(), new View(npc.m_20148_(), player.m_9236_().m_46472_(), now, now + 80));
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new NpcFocusPacket(npc.m_20148_()));
    }

    public static void pulse(ServerPlayer player, UUID npc, boolean close) {
        View view = VIEWS.get(player.m_20148_());
        // A pulse naming a different NPC than the current view is ignored, so a late message for
        // an earlier conversation cannot end or extend the new one.
        if (view == null || !view.npc.equals(npc)) return;
        if (close) {
            VIEWS.remove(player.m_20148_());
            return;
        }
        Entity entity = player.m_284548_().m_8791_(npc);
        // Keeping a view allows 9 blocks (81 squared), one more than begin's 8, so small drift
        // does not end it; dead or spectating players lose the view.
        if (entity == null || !entity.m_6084_() || !player.m_6084_() || player.m_5833_()
                || player.m_20280_(entity) > 81) {
            VIEWS.remove(player.m_20148_());
            return;
        }
        // started is carried over so the ranking against other viewers still follows who began
        // first.
        VIEWS.put(player.m_20148_(), new View(npc, view.dimension, view.started,
                player.f_8924_.m_129783_().m_46467_() + 60));
    }

    /**
     * True when any unexpired view, from any player, names this NPC in its dimension; the viewer's
     * presence is not checked. It reads the level's server directly, so the entity must be
     * server-side.
     */
    public static boolean focused(Entity entity) {
        long now = entity.m_9236_().m_7654_().m_129783_().m_46467_();
        return VIEWS.values().stream().anyMatch(v -> v.npc.equals(entity.m_20148_())
                && v.dimension.equals(entity.m_9236_().m_46472_()) && v.until > now);
    }

    public static ServerPlayer viewer(Entity entity) {
        // Client levels have no server, so this returns null there.
        if (entity.m_9236_().m_7654_() == null) return null;
        long now = entity.m_9236_().m_7654_().m_129783_().m_46467_();
        ServerPlayer best = null;
        long started = Long.MIN_VALUE;
        for (var entry : VIEWS.entrySet()) {
            View view = entry.getValue();
            // The >= test lets the latest-started view win, and on equal start times the entry met
            // later in map iteration wins. Views whose player is no longer online are skipped.
            if (view.npc.equals(entity.m_20148_())
                    && view.dimension.equals(entity.m_9236_().m_46472_()) && view.until > now
                    && view.started >= started) {
                ServerPlayer player = entity.m_9236_().m_7654_().m_6846_().m_11259_(entry.getKey());
                if (player != null) {
                    best = player;
                    started = view.started;
                }
            }
        }
        return best;
    }

    public static void face(Mob mob, Vec3 eye) {
        Vec3 delta = eye.m_82546_(mob.m_146892_());
        // Skips when the eye is within 0.01 blocks, where the angles are undefined.
        if (delta.m_165925_() < 1.0E-4) return;
        // Minecraft yaw 0 faces +z, hence atan2 of z over x minus 90 degrees; pitch is negative
        // when the target is above.
        float yaw = (float) (Math.atan2(delta.f_82481_, delta.f_82479_) * 180.0 / Math.PI - 90.0);
        float pitch = (float) -(Math.atan2(delta.f_82480_, delta.m_165924_()) * 180.0 / Math.PI);
        // The body turns at most 35 degrees per call toward the wrapped difference, so a 90 degree
        // turn takes three ticks (35, 35, 20). The head yaw jumps straight to the target, and
        // pitch is clamped to 45 degrees either way.
        float turn = Mth.m_14036_(Mth.m_14177_(yaw - mob.m_146908_()), -35.0f, 35.0f);
        mob.m_146922_(mob.m_146908_() + turn);
        mob.m_5618_(mob.m_146908_());
        mob.m_5616_(yaw);
        mob.m_146926_(Mth.m_14036_(pitch, -45.0f, 45.0f));
        mob.m_21563_().m_24950_(eye.f_82479_, eye.f_82480_, eye.f_82481_, 90.0f, 90.0f);
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only the main-hand event starts a view; off-hand interactions are ignored.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getEntity() instanceof ServerPlayer player) {
            begin(event.getTarget(), player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129783_().m_46467_();
        Map<UUID, Map.Entry<ServerPlayer, View>> selected = new HashMap<>();
        // removeIf drops views whose player is missing, dead or spectating, or in another
        // dimension, and views that have expired. It also drops views whose NPC is gone, is not a
        // Mob, or is over 9 blocks away. For the views that survive, it keeps the latest-started
        // view per NPC, with the later-seen view winning ties.
        VIEWS.entrySet().removeIf(viewEntry -> {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(viewEntry.getKey());
            View view = viewEntry.getValue();
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || !player.m_9236_().m_46472_().equals(view.dimension) || view.until <= now) {
                return true;
            }
            Entity npc = player.m_284548_().m_8791_(view.npc);
            if (!(npc instanceof Mob) || !npc.m_6084_() || player.m_20280_(npc) > 81) {
                return true;
            }
            var old = selected.get(view.npc);
            if (old == null || old.getValue().started <= view.started) {
                selected.put(view.npc, Map.entry(player, view));
            }
            return false;
        });
        for (var entry : selected.values()) {
            // The NPC is looked up again because selected stores only the player and the view.
            Entity npc = entry.getKey().m_284548_().m_8791_(entry.getValue().npc);
            if (npc instanceof Mob mob) {
                // Stopping navigation every tick keeps the NPC standing still while it is watched.
                mob.m_21573_().m_26573_();
                face(mob, entry.getKey().m_146892_());
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { VIEWS.clear(); }
}
