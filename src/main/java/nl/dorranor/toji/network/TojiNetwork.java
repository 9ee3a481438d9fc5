/*
 * Sets up the mod's single Forge network channel and holds server-side helpers that push state and
 * effect packets to players. register binds each packet class to a numeric id and one allowed
 * direction, and it must run on both sides before any packet is sent or received. Each send helper
 * builds a packet from the player's current server state, such as origin, options, skill points or
 * charges. It then addresses the packet either to that player alone or to that player plus every
 * client tracking them. syncOrigin chains several of these sends into one full resync.
 */
package nl.dorranor.toji.network;

import static net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT;
import static net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import nl.dorranor.toji.abilities.girl.GirlTeleport;
import nl.dorranor.toji.infusion.InfusionArtPacket;
import nl.dorranor.toji.infusion.InfusionFxPacket;
import nl.dorranor.toji.infusion.InfusionStacksPacket;
import nl.dorranor.toji.infusion.ResonancePacket;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.progression.SkillProgression;
import nl.dorranor.toji.progression.SukunaProgress;

/**
 * Holds only static members, so no per-player state is kept here between calls.
 */
public final class TojiNetwork {
    /**
     * Protocol version exchanged in the handshake. The predicates below accept a peer only when
     * its string is exactly equal, so both sides must carry the same value. Changing any packet's
     * id or wire layout should come with a change here.
     */
    private static final String VERSION = "67";
    /**
     * The channel is named tojisurvival:abilities. The first lambda supplies the local version,
     * and the two equals checks test the version reported by the remote side. A different or
     * absent version therefore refuses the connection.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("tojisurvival", "abilities"),
        () -> VERSION, VERSION::equals, VERSION::equals
    );

    /**
     * Registers each packet with its id, encoder, decoder, handler and direction. The id, not the
     * class, is what travels on the wire, so ids must be unique within the channel and map to the
     * same class on client and server. Call order does not matter because every call carries its
     * own id. Must be called during setup, before any send.
     */
    public static void register() {
        // Optional.of(PLAY_TO_CLIENT) limits a message to server-to-client, and PLAY_TO_SERVER
        // limits it to client-to-server. A packet arriving in the other direction is not accepted.
        CHANNEL.registerMessage(64, SpecialistMenuPacket.class, SpecialistMenuPacket::encode, SpecialistMenuPacket::decode, SpecialistMenuPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(65, SpecialistActionPacket.class, SpecialistActionPacket::encode, SpecialistActionPacket::decode, SpecialistActionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(60, InfusionFxPacket.class, InfusionFxPacket::encode, InfusionFxPacket::decode, InfusionFxPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(62, ResonancePacket.class, ResonancePacket::encode, ResonancePacket::decode, ResonancePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(63, InfusionArtPacket.class, InfusionArtPacket::encode, InfusionArtPacket::decode, InfusionArtPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(61, InfusionStacksPacket.class, InfusionStacksPacket::encode, InfusionStacksPacket::decode, InfusionStacksPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(57, RealmMenuPacket.class, RealmMenuPacket::encode, RealmMenuPacket::decode, RealmMenuPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(58, RealmActionPacket.class, RealmActionPacket::encode, RealmActionPacket::decode, RealmActionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(59, RealmEnvironmentPacket.class, RealmEnvironmentPacket::encode, RealmEnvironmentPacket::decode, RealmEnvironmentPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(52, SukunaWarningPacket.class, SukunaWarningPacket::encode, SukunaWarningPacket::decode, SukunaWarningPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(53, SukunaArenaPacket.class, SukunaArenaPacket::encode, SukunaArenaPacket::decode, SukunaArenaPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(54, GuildCutscenePacket.class, GuildCutscenePacket::encode, GuildCutscenePacket::decode, GuildCutscenePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(55, RaidCountdownPacket.class, RaidCountdownPacket::encode, RaidCountdownPacket::decode, RaidCountdownPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(51, TechniqueFxPacket.class, TechniqueFxPacket::encode, TechniqueFxPacket::decode, TechniqueFxPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(49, QuestPinPacket.class, QuestPinPacket::encode, QuestPinPacket::decode, QuestPinPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(50, QuestPinsPacket.class, QuestPinsPacket::encode, QuestPinsPacket::decode, QuestPinsPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(45, TechniqueInputPacket.class, TechniqueInputPacket::encode, TechniqueInputPacket::decode, TechniqueInputPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(46, TechniqueStatePacket.class, TechniqueStatePacket::encode, TechniqueStatePacket::decode, TechniqueStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(47, FingerWarningPacket.class, FingerWarningPacket::encode, FingerWarningPacket::decode, FingerWarningPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(48, FingerConfirmPacket.class, FingerConfirmPacket::encode, FingerConfirmPacket::decode, FingerConfirmPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(42, CursedInputPacket.class, CursedInputPacket::encode, CursedInputPacket::decode, CursedInputPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(43, CursedStatePacket.class, CursedStatePacket::encode, CursedStatePacket::decode, CursedStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(44, CursedVisualPacket.class, CursedVisualPacket::encode, CursedVisualPacket::decode, CursedVisualPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(40, NpcFocusPacket.class, NpcFocusPacket::encode, NpcFocusPacket::decode, NpcFocusPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(41, NpcAttentionPacket.class, NpcAttentionPacket::encode, NpcAttentionPacket::decode, NpcAttentionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(38, InnSleepPacket.class, InnSleepPacket::encode, InnSleepPacket::decode, InnSleepPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(39, InnSleepReadyPacket.class, InnSleepReadyPacket::encode, InnSleepReadyPacket::decode, InnSleepReadyPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(37, DialogueClosePacket.class, DialogueClosePacket::encode, DialogueClosePacket::decode, DialogueClosePacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(36, NpcDialoguePacket.class, NpcDialoguePacket::encode, NpcDialoguePacket::decode, NpcDialoguePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(35, TravelWarningPacket.class, TravelWarningPacket::encode, TravelWarningPacket::decode, TravelWarningPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(33, GuildMenuPacket.class, GuildMenuPacket::encode, GuildMenuPacket::decode, GuildMenuPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(34, GuildActionPacket.class, GuildActionPacket::encode, GuildActionPacket::decode, GuildActionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(31, SorcererTravelPacket.class, SorcererTravelPacket::encode, SorcererTravelPacket::decode, SorcererTravelPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(32, SorcererTravelReadyPacket.class, SorcererTravelReadyPacket::encode, SorcererTravelReadyPacket::decode, SorcererTravelReadyPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(29, SorcererMenuPacket.class, SorcererMenuPacket::encode, SorcererMenuPacket::decode, SorcererMenuPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(30, SorcererActionPacket.class, SorcererActionPacket::encode, SorcererActionPacket::decode, SorcererActionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(27, IsaMenuPacket.class, IsaMenuPacket::encode, IsaMenuPacket::decode, IsaMenuPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(28, IsaActionPacket.class, IsaActionPacket::encode, IsaActionPacket::decode, IsaActionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(26, SoulDamagePacket.class, SoulDamagePacket::encode, SoulDamagePacket::decode, SoulDamagePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(25, SkillTreePacket.class, SkillTreePacket::encode, SkillTreePacket::decode, SkillTreePacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(23, MeidenInputPacket.class, MeidenInputPacket::encode, MeidenInputPacket::decode, MeidenInputPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(24, MeidenStatePacket.class, MeidenStatePacket::encode, MeidenStatePacket::decode, MeidenStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(22, AbilityPosePacket.class, AbilityPosePacket::encode, AbilityPosePacket::decode, AbilityPosePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(21, GirlShoutPacket.class, GirlShoutPacket::encode, GirlShoutPacket::decode, GirlShoutPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(20, KitRecallPacket.class, KitRecallPacket::encode, KitRecallPacket::decode, KitRecallPacket::handle, Optional.of(PLAY_TO_SERVER));
        // Id 56 sits among much lower ids here, which is fine because each registration states its
        // id explicitly.
        CHANNEL.registerMessage(56, PrisonRealmRecallPacket.class, PrisonRealmRecallPacket::encode, PrisonRealmRecallPacket::decode, PrisonRealmRecallPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(19, CameraShakePacket.class, CameraShakePacket::encode, CameraShakePacket::decode, CameraShakePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(16, PowerOptionPacket.class, PowerOptionPacket::encode, PowerOptionPacket::decode, PowerOptionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(17, PowerOptionsStatePacket.class, PowerOptionsStatePacket::encode, PowerOptionsStatePacket::decode, PowerOptionsStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(18, GirlStatePacket.class, GirlStatePacket::encode, GirlStatePacket::decode, GirlStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(15, DashWoundPacket.class, DashWoundPacket::encode, DashWoundPacket::decode, DashWoundPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(13, GojoInputPacket.class, GojoInputPacket::encode, GojoInputPacket::decode, GojoInputPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(14, GojoStatePacket.class, GojoStatePacket::encode, GojoStatePacket::decode, GojoStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(12, GrappleAnchorPacket.class, GrappleAnchorPacket::encode, GrappleAnchorPacket::decode, GrappleAnchorPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(11, GrappleJumpPacket.class, GrappleJumpPacket::encode, GrappleJumpPacket::decode, GrappleJumpPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(10, DashHitVisualPacket.class, DashHitVisualPacket::encode, DashHitVisualPacket::decode, DashHitVisualPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(9, GrappleHitVisualPacket.class, GrappleHitVisualPacket::encode, GrappleHitVisualPacket::decode, GrappleHitVisualPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(7, PowerMenuPacket.class, PowerMenuPacket::encode, PowerMenuPacket::decode, PowerMenuPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(8, GroundSlamVisualPacket.class, GroundSlamVisualPacket::encode, GroundSlamVisualPacket::decode, GroundSlamVisualPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(0, PropulsionPacket.class, PropulsionPacket::encode, PropulsionPacket::decode, PropulsionPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, ChargesPacket.class, ChargesPacket::encode, ChargesPacket::decode, ChargesPacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, ChooseOriginPacket.class, ChooseOriginPacket::encode, ChooseOriginPacket::decode, ChooseOriginPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(3, OriginStatePacket.class, OriginStatePacket::encode, OriginStatePacket::decode, OriginStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
        CHANNEL.registerMessage(5, GrappleHoldPacket.class, GrappleHoldPacket::encode, GrappleHoldPacket::decode, GrappleHoldPacket::handle, Optional.of(PLAY_TO_SERVER));
        CHANNEL.registerMessage(6, GrappleStatePacket.class, GrappleStatePacket::encode, GrappleStatePacket::decode, GrappleStatePacket::handle, Optional.of(PLAY_TO_CLIENT));
    }

    /**
     * Sends PowerMenuPacket with a false flag to this player only. bossNotice sends the same class
     * with true, so the client handler can tell the two apart only by that flag.
     */
    public static void openPowers(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PowerMenuPacket(false));
    }

    public static void bossNotice(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PowerMenuPacket(true));
    }

    /**
     * Sends a grapple hit effect to the player and every client tracking them. The effect point is
     * the spot on the target's bounding box nearest the player's eye, nudged slightly into the
     * box, so the effect sits on the struck face of the target.
     */
    public static void grappleFlash(ServerPlayer player, Entity target, InteractionHand hand, int hit) {
        Vec3 eye = player.m_146892_();
        AABB box = target.m_20191_();
        // Each eye coordinate is clamped into the box's range on that axis, with the eye height
        // lowered by 0.15 first. For example, an eye at (5, 2, 0.5) and a box spanning x 0..1, y
        // 0..2, z 0..1 gives (1, 1.85, 0.5).
        Vec3 point = new Vec3(
                Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(eye.f_82480_ - 0.15d, box.f_82289_, box.f_82292_),
                Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_)
        );
        // Moves the point 0.06 along the unit direction toward the box center. In the example the
        // center is (0.5, 1, 0.5) and the offset is (-0.5, -0.85, 0), with length about 0.986. The
        // point shifts by about (-0.030, -0.052, 0) to roughly (0.970, 1.798, 0.5).
        point = point.m_82549_(box.m_82399_().m_82546_(point).m_82541_().m_82490_(0.06d));
        // The payload carries the grappler's entity id, the point, whether the off hand struck,
        // the hit value passed in, and the player's pummel option. TRACKING_ENTITY_AND_SELF
        // delivers it to the player and to each client tracking that player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new GrappleHitVisualPacket(player.m_19879_(), point.f_82479_, point.f_82480_, point.f_82481_, hand == InteractionHand.OFF_HAND, hit, PowerOptions.pummel(player)));
    }

    /**
     * Broadcasts this player's grapple on or off state to themselves and to tracking clients. It
     * is keyed by entity id, so other clients can apply it to the right entity.
     */
    public static void syncGrapple(ServerPlayer player, boolean active) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new GrappleStatePacket(player.m_19879_(), active));
    }

    /**
     * Sends the player's power options packed into the single value from PowerOptions.mask, to
     * that player only.
     */
    public static void syncOptions(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PowerOptionsStatePacket(PowerOptions.mask(player)));
    }

    /**
     * Performs a full state resync for one player. Options and GirlTeleport state are synced
     * before the origin packet is built and sent. That packet bundles origin, upgrade mask, skill
     * points, unlocked mask, claimed diamonds, unique bosses and a Sukuna progress snapshot, each
     * read at the moment of the call.
     */
    public static void syncOrigin(ServerPlayer player) {
        syncOptions(player);
        GirlTeleport.sync(player);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OriginStatePacket(
                OriginState.origin(player),
                OriginState.upgradeMask(player),
                SkillProgression.points(player),
                SkillProgression.unlockedMask(player),
                SkillProgression.diamondsClaimed(player),
                SkillProgression.uniqueBosses(player),
                SukunaProgress.snapshot(player)
        ));
    }

    /**
     * Values are passed through unchanged, and nothing here clamps charges to max or progress to
     * interval.
     */
    public static void syncCharges(ServerPlayer player, int charges, int max, int progress, int interval) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ChargesPacket(charges, max, progress, interval));
    }
}
