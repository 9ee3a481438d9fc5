/*
 * Keeps a client-side table of ability poses received from the server and drives one
 * player-animation layer per posed player. receive stores or drops a pose packet and applies it at
 * once, while tick expires timed poses and re-runs apply for every stored and every applied id.
 * apply is the single place that compares the stored frame with what was last started, then
 * starts, restarts or fades out the layer animation. All state is static and tied to one client
 * level, and a level change wipes it through clear.
 */
package nl.dorranor.toji.animation.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.grapple.client.GrappleSlashParticle;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.network.AbilityPosePacket;

/** Applies server-sent ability poses to players on the local client. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlayerPoses {
    /**
     * Snapshot of what apply last started. It is compared by player instance, frame equality and
     * data instance to skip redundant restarts.
     */
    private record Applied(AbstractClientPlayer player, AbilityPosePacket frame, KeyframeAnimation data) {
    }

    private static final ResourceLocation LAYER = new ResourceLocation("tojisurvival", "ability_pose");
    /**
     * Latest pose packet per entity id. Only non-NONE poses are stored, up to MAX_POSES entries.
     */
    private static final Map<Integer, AbilityPosePacket> FRAMES = new HashMap<>();
    /**
     * Game time until which a posed entity that is not yet loaded keeps its frame. receive sets it
     * 100 ticks ahead, and apply removes it once the player is found or the time passes.
     */
    private static final Map<Integer, Long> WAITING = new HashMap<>();
    /**
     * Players whose layer runs a pose started here; the fade-out path and clear rely on it to undo
     * that layer.
     */
    private static final Map<Integer, Applied> APPLIED = new HashMap<>();
    private static final int MAX_POSES = 256;
    /**
     * Level the maps belong to; any mismatch with the current client level triggers clear.
     */
    private static ClientLevel world;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Every player gets an empty ModifierLayer under LAYER at priority 2500, which apply later
        // looks up and fills.
        event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 2500, player -> new ModifierLayer()));
    }

    /** Stores or clears the pose for a player and applies it immediately. */
    public static void receive(AbilityPosePacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Poses from the old level must not mix with the new one, so state is wiped first.
        if (world != level) {
            clear();
            world = level;
        }
        // NONE means the pose was cleared, so both the frame and any waiting deadline go.
        if (AbilityPose.byId(packet.pose()) == AbilityPose.NONE) {
            FRAMES.remove(packet.playerId());
            WAITING.remove(packet.playerId());
        } else {
            // Caps the number of tracked poses; known players can still be updated.
            if (FRAMES.size() >= MAX_POSES && !FRAMES.containsKey(packet.playerId())) return;
            FRAMES.put(packet.playerId(), packet);
            // Example: received at game time 500, the frame survives until 600 even if the player
            // entity has not appeared yet.
            WAITING.put(packet.playerId(), level.m_46467_() + 100L);
        }
        // Also runs for NONE, so an applied pose fades out now instead of on the next tick.
        apply(packet.playerId());
    }

    /** Returns the pose stored for an entity, or the neutral state. */
    public static AbilityPose current(int id) {
        // Expired, cleared or dropped frames are gone from FRAMES, so they read as NONE.
        AbilityPosePacket frame = FRAMES.get(id);
        return frame == null ? AbilityPose.NONE : AbilityPose.byId(frame.pose());
    }

    /** Whether an entity currently has a pose. */
    public static boolean active(int id) {
        return current(id) != AbilityPose.NONE;
    }

    /** Expires timed poses, reapplies current ones and clears all state when the world changes.
     * Applied layers whose pose is gone are also reconciled here.
     */
    public static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Covers both a new level and leaving to no level; after clearing, the rest waits for the
        // next tick.
        if (level != world) {
            clear();
            world = level;
            return;
        }
        if (level == null) return;
        // Iterates a copy because the expiry below and apply both remove from FRAMES.
        for (int id : new HashSet<>(FRAMES.keySet())) {
            AbilityPosePacket frame = FRAMES.get(id);
            // An ends of zero or less means no time limit. Otherwise the frame is dropped once
            // game time reaches it, and the following apply fades it out.
            if (frame.ends() > 0L && frame.ends() <= level.m_46467_()) FRAMES.remove(id);
            apply(id);
        }
        for (int id : new HashSet<>(APPLIED.keySet())) {
            // Ids still applied without a frame get one more apply, which fades them out or
            // forgets them.
            if (!FRAMES.containsKey(id)) apply(id);
        }
    }

    private static void apply(int id) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        if (!(level.m_6815_(id) instanceof AbstractClientPlayer player)) {
            // The entity is missing or not a player. The frame is dropped if it had an applied
            // pose or its deadline has passed; a missing WAITING entry counts as 0, so it has
            // passed. Example: deadline 600 at game time 550 keeps the frame.
            if (APPLIED.remove(id) != null || level.m_46467_() >= WAITING.getOrDefault(id, 0L)) {
                FRAMES.remove(id);
                WAITING.remove(id);
            }
            return;
        }
        // The player is loaded, so it no longer waits to appear.
        WAITING.remove(id);
        @SuppressWarnings("unchecked")
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER);
        // Without a layer from the setup factory there is nothing to animate.
        if (layer == null) return;
        AbilityPosePacket frame = FRAMES.get(id);
        Applied old = APPLIED.get(id);
        // The frame itself is kept here, so the pose comes back once the player passes m_6084_ and
        // fails m_5833_ and m_5803_ again.
        if (frame == null || !player.m_6084_() || player.m_5833_() || player.m_5803_()) {
            if (old != null) {
                // No pose to show: fade out the previously applied one.
                layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(2, Ease.INOUTSINE), null);
                // Removing the entry lets a later frame start again instead of being skipped as
                // unchanged.
                APPLIED.remove(id);
            }
            return;
        }
        AbilityPose pose = AbilityPose.byId(frame.pose());
        KeyframeAnimation data = PlayerAnimationRegistry.getAnimation(new ResourceLocation("tojisurvival", pose.animation));
        // An unregistered animation leaves the layer and APPLIED untouched, so the lookup is
        // retried on every apply.
        if (data == null) return;
        // Stops tick from restarting the same animation every tick; a new packet, a new player
        // instance or different animation data applies again.
        if (old != null && old.player == player && old.frame.equals(frame) && old.data == data) return;

        // Ticks since the pose started, clamped to a sane range.
        int tick = (int) Math.min(100000, Math.max(0, level.m_46467_() - frame.started()));
        // Slash particles spawn only near the start of a slash pose.
        if (tick < 4 && (pose == AbilityPose.SLASH_GROUND || pose == AbilityPose.SLASH_AIR)) {
            // Because of the unchanged check above, particles spawn only when the pose is newly
            // applied in its first 4 ticks, e.g. started at 1000 and applied at 1002.
            Vec3 look = player.m_20154_();
            Vec3 lateral = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
            for (int index = 0; index < 3; index++) {
                // For index 0, 1 and 2 the origin sits -0.25, -0.10 and 0.05 vertically from
                // m_146892_ and -0.22, 0 and 0.22 along lateral. All three share one velocity
                // along look: 3.5 for SLASH_AIR, 2.8 for SLASH_GROUND.
                Vec3 origin = player.m_146892_().m_82520_(0.0D, -0.25D + index * 0.15D, 0.0D)
                        .m_82549_(lateral.m_82490_((index - 1) * 0.22D));
                Vec3 velocity = look.m_82490_(pose == AbilityPose.SLASH_AIR ? 3.5D : 2.8D);
                Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(TojiContent.GRAPPLE_SLASH.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
                // Only particles created as GrappleSlashParticle receive strike with their index.
                if (particle instanceof GrappleSlashParticle slash) slash.strike(index);
            }
        }
        // Starting at tick lets a late or reapplied pose join mid-animation; started 1000 at game
        // time 1030 begins playback 30 ticks in.
        KeyframeAnimationPlayer animation = new KeyframeAnimationPlayer(data, tick) {
            @Override
            public Vec3f get3DTransform(String name, TransformType type, float tickDelta, Vec3f value) {
                Vec3f transformed = super.get3DTransform(name, type, tickDelta, value);
                // During the first-person pass the body is shifted down and back.
                if (FirstPersonMode.isFirstPersonPass() && name.equals("body") && type == TransformType.POSITION) {
                    return new Vec3f(transformed.getX(), transformed.getY() - 0.25F, transformed.getZ() - 0.85F);
                }
                return transformed;
            }
        }.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL)
                .setFirstPersonConfiguration(new FirstPersonConfiguration(true, true,
                        pose != AbilityPose.GRAPPLE_IDLE && pose != AbilityPose.GRAPPLE_BARRAGE,
                        pose != AbilityPose.GRAPPLE_IDLE && pose != AbilityPose.GRAPPLE_BARRAGE));
        // Drop existing modifiers; strike poses cut in directly, the others fade in.
        while (layer.size() > 0) layer.removeModifier(0);
        // The fade-in here lasts 1 tick, against 2 for the fade-out above.
        boolean cut = pose == AbilityPose.GIRL_PUNCH || pose == AbilityPose.STOMP
                || pose == AbilityPose.SLASH_GROUND || pose == AbilityPose.SLASH_AIR;
        if (cut) {
            layer.setAnimation(animation);
        } else {
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(1, Ease.INOUTSINE), animation);
        }
        // Recorded only after the layer is set, so the unchanged check and clear match what is
        // running.
        APPLIED.put(id, new Applied(player, frame, data));
    }

    /**
     * Resets each layer this class started, forgets all poses and the level, and clears
     * AnimeBarrage too. The next receive or tick then binds to the current level afresh.
     */
    public static void clear() {
        for (Applied applied : APPLIED.values()) {
            // The pattern match also skips players whose associated data holds no ModifierLayer
            // under LAYER.
            if (PlayerAnimationAccess.getPlayerAssociatedData(applied.player).get(LAYER) instanceof ModifierLayer<?> layer) {
                while (layer.size() > 0) layer.removeModifier(0);
                // Leaves the layer with no animation rather than a fading one.
                layer.setAnimation(null);
            }
        }
        FRAMES.clear();
        WAITING.clear();
        APPLIED.clear();
        world = null;
        AnimeBarrage.clear();
    }
}
