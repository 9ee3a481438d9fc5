package nl.dorranor.toji.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.abilities.cursed.CursedAbility;
import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.abilities.gojo.GojoTechnique;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.kit.GirlyStickItem;
import nl.dorranor.toji.network.AbilityPosePacket;
import nl.dorranor.toji.network.GrappleStatePacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;

/**
 * Which pose a player is in, synced to the player and everyone tracking them.
 *
 * <p>A pose never outlives the state that made it true: every tick this class
 * checks whether the player's pose still belongs to an active power and clears
 * it the moment it does not.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class AbilityAnimations {

    /**
     * ends is 0 for a held pose, otherwise the tick on which a finite pose is over.
     */
    private record Frame(AbilityPose pose, long started, long ends, ResourceKey<Level> dimension) {
        AbilityPosePacket packet(ServerPlayer player) {
            return new AbilityPosePacket(player.m_19879_(), pose.id, started, ends);
        }
    }

    private static final Map<UUID, Frame> FRAMES = new HashMap<>();

    /** Sets the player's pose and sends it to the player and everyone tracking them. */
    public static void play(ServerPlayer player, AbilityPose pose) {
        long now = player.m_9236_().m_46467_();
        // A finite pose started at tick 1000 with 10 ticks ends at 1010.
        Frame frame = new Frame(pose, now, pose.ticks == 0 ? 0 : now + pose.ticks,
                player.m_9236_().m_46472_());
        // NONE is never stored, but it is still sent so clients drop the old pose.
        if (pose == AbilityPose.NONE) {
            FRAMES.remove(player.m_20148_());
        } else {
            FRAMES.put(player.m_20148_(), frame);
        }
        TojiNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), frame.packet(player));
    }

    /** The pose a player is currently in. */
    public static AbilityPose current(Player player) {
        Frame frame = FRAMES.get(player.m_20148_());
        return frame == null ? AbilityPose.NONE : frame.pose;
    }

    /**
     * Whether a pose is still a true description of the player. A pose that does
     * not belong to a state the player is actually in is stale, and the tick
     * handler below removes it.
     */
    private static boolean belongs(ServerPlayer player, AbilityPose pose) {
        // The switch expression covers every pose, so a new pose will not compile until it is
        // given a case here.
        return switch (pose) {
            case NONE -> true;
            case GRAPPLE_IDLE, GRAPPLE_BARRAGE -> OriginState.isHeavenly(player);
            case STOMP, SLASH_GROUND, SLASH_AIR -> OriginState.isHeavenly(player)
                    || CursedAbility.active(player);
            case FUGA_HOLD, FUGA_RELEASE -> CursedAbility.active(player);
            case TECHNIQUE_HOLD -> GojoAbility.active(player) || CursedAbility.active(player);
            case VOID_HOLD, VOID_CAST, BLUE_HOLD, REVERSE_HOLD, MAX_PURPLE ->
                    GojoAbility.active(player);
            case STICK_HOLD, STICK_RECOIL, GIRL_PUNCH -> GirlAbility.active(player);
            case RECOIL -> CursedAbility.active(player) || GojoAbility.active(player)
                    || GirlAbility.active(player);
        };
    }

    /** The pose the player is in if nothing finite has been played. */
    private static AbilityPose holding(ServerPlayer player) {
        // The order sets priority: charging a cursed technique wins over grapple, stick, reverse,
        // blue and channeling.
        if (CursedAbility.charging(player)) {
            return CursedAbility.chargingFuga(player) ? AbilityPose.FUGA_HOLD : AbilityPose.TECHNIQUE_HOLD;
        }
        if (BossGrappleAbility.active(player)) {
            return BossGrappleAbility.holding(player)
                    ? AbilityPose.GRAPPLE_BARRAGE : AbilityPose.GRAPPLE_IDLE;
        }
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof GirlyStickItem) {
            return AbilityPose.STICK_HOLD;
        }
        if (GojoAbility.reverseActive(player)) {
            return AbilityPose.REVERSE_HOLD;
        }
        if (GojoAbility.blueActive(player)) {
            return AbilityPose.BLUE_HOLD;
        }
        if (GojoAbility.channeling(player)) {
            return GojoTechnique.at(GojoAbility.selected(player)) == GojoTechnique.VOID
                    ? AbilityPose.VOID_HOLD : AbilityPose.TECHNIQUE_HOLD;
        }
        return AbilityPose.NONE;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Frame frame = FRAMES.get(player.m_20148_());

        // Dead, spectating, sleeping or riding players hold no pose.
        if (!player.m_6084_() || player.m_5833_() || player.m_5803_() || player.m_20159_()) {
            if (frame != null) {
                play(player, AbilityPose.NONE);
            }
            return;
        }

        // A pose from another dimension, or one whose power has ended, is cleared.
        if (frame != null && (!frame.dimension.equals(player.m_9236_().m_46472_())
                || !belongs(player, frame.pose))) {
            play(player, AbilityPose.NONE);
            return;
        }

        // A finite pose runs its course; after that the held pose is derived anew.
        if (frame != null && frame.ends > player.m_9236_().m_46467_()) {
            return;
        }
        AbilityPose desired = holding(player);
        // Replays when a held pose should start, changes, or replaces a finished finite pose; a
        // finished finite pose is replaced even by the same pose.
        if (frame == null ? desired != AbilityPose.NONE
                : frame.pose != desired || frame.ends != 0) {
            play(player, desired);
        }
    }

    /** Show anyone joining range what is in progress, and any still-held power. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer actor)) {
            return;
        }
        Frame frame = FRAMES.get(actor.m_20148_());
        // A finished finite pose is not sent; the packet keeps the original start and end ticks,
        // not the time tracking began.
        if (frame != null && (frame.ends == 0
                || frame.ends > actor.m_9236_().m_46467_())) {
            TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), frame.packet(actor));
        }
        if (BossGrappleAbility.active(actor)) {
            TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer),
                    new GrappleStatePacket(actor.m_19879_(), true));
        }
    }

    // --- Lifecycle ---

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        FRAMES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The new player shares this UUID, so this drops any pose carried over from before the
        // clone.
        FRAMES.remove(event.getOriginal().m_20148_());
    }

    /** Changing dimension clears the pose. */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sent again rather than just removed, so trackers in the new dimension also see the
            // cleared pose.
            play(player, AbilityPose.NONE);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        FRAMES.clear();
    }
}
