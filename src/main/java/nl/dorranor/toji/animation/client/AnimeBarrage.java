/*
 * Draws two animated GeckoLib layers for each player in the grapple barrage pose during the
 * after-particles render stage. Two static maps, keyed by player id, hold the cached layer pairs
 * and the last contact points that contact stores from hit packets. Each frame, render first
 * prunes both maps against current poses and world entities. It then builds a pose matrix for each
 * eligible player, aims it at any stored contact, and draws both layers into shared buffers that
 * are ended once per render type. clear empties both maps and also runs when no level is loaded.
 */
package nl.dorranor.toji.animation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.network.GrappleHitVisualPacket;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Client renderer for the grapple barrage. Every player in the barrage pose gets a fists layer and
 * a slashes layer that follow the player and face the last reported hit position; the effects are
 * dropped once the pose ends.
 */

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class AnimeBarrage {
    /**
     * Layer pair per player id, built lazily in render and removed there once the pose ends or the
     * id resolves to another player object; reusing one Effect keeps its animation cache, and so
     * its loop position, across frames.
     */
    private static final Map<Integer, Pair> EFFECTS = new HashMap<>();
    /** Last hit position per player id, used to aim the effect. */
    private static final Map<Integer, Vec3> CONTACTS = new HashMap<>();

    /**
     * Stores the point only when all three coordinates are finite, so a NaN or infinite value
     * never reaches the atan2 aiming math; a later hit for the same id overwrites the earlier one.
     */
    public static void contact(GrappleHitVisualPacket packet) {
        if (Double.isFinite(packet.x()) && Double.isFinite(packet.y()) && Double.isFinite(packet.z())) {
            CONTACTS.put(packet.playerId(), new Vec3(packet.x(), packet.y(), packet.z()));
        }
    }

    /**
     * Keeps the player the pair was built for, so render can notice when the same id now resolves
     * to a different entity instance.
     */
    private record Pair(AbstractClientPlayer player, Effect fists, Effect slashes) {}

    /** One layer's geometry and the controller that loops its animation. */
    private static final class Effect implements GeoAnimatable {
        final AbstractClientPlayer player;
        final boolean slash;
        /**
         * One cache per Effect object, so the fists and slashes layers keep separate animation
         * state.
         */
        final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
        final GeoObjectRenderer<Effect> renderer;

        Effect(AbstractClientPlayer player, boolean slash) {
            this.player = player;
            this.slash = slash;
            // Each Effect owns its renderer and Model; the color override changes only alpha,
            // giving 0.4 for the local first-person view, otherwise 0.75 for slashes and 0.65 for
            // fists.
            this.renderer = new GeoObjectRenderer<>(new Model()) {
                @Override
                public Color getRenderColor(Effect e, float partialTick, int packedLight) {
                    // Fainter for the local player in first person.
                    boolean first = e.player == Minecraft.m_91087_().f_91074_
                            && Minecraft.m_91087_().f_91066_.m_92176_() == CameraType.FIRST_PERSON;
                    return Color.ofRGBA(1, 1, 1, first ? 0.4F : e.slash ? 0.75F : 0.65F);
                }
            };
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Transition length 0 with setAndContinue on a looping animation, so the layer starts
            // at once and repeats for as long as the Effect is rendered.
            controllers.add(new AnimationController<>(this, "barrage", 0,
                    state -> state.setAndContinue(RawAnimation.begin().thenLoop("barrage"))));
        }

        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        /**
         * Animation time is read from the player's field rather than a render clock, so both
         * layers of one player run in step.
         */
        @Override public double getTick(Object object) { return player.f_19797_; }
    }

    private static final class Model extends GeoModel<Effect> {
        private static ResourceLocation resource(String path) {
            return new ResourceLocation("tojisurvival", path);
        }
        /**
         * Model and animation paths differ only by the slash flag; for example, slash true gives
         * geo/barrage_slashes.geo.json in the tojisurvival namespace.
         */
        @Override public ResourceLocation getModelResource(Effect e) {
            return resource("geo/barrage_" + (e.slash ? "slashes" : "fists") + ".geo.json");
        }
        @Override public ResourceLocation getAnimationResource(Effect e) {
            return resource("animations/barrage_" + (e.slash ? "slashes" : "fists") + ".animation.json");
        }
        @Override public ResourceLocation getTextureResource(Effect e) {
            // The fists use the player's own skin texture; the slashes are a flat white overlay.
            return e.slash ? resource("textures/effect/white.png") : e.player.m_108560_();
        }
    }

    /**
     * Drops every cached layer and contact point; render calls this when no level is loaded, so
     * nothing carries over into the next world.
     */
    public static void clear() {
        EFFECTS.clear();
        CONTACTS.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns before the maps are touched, so pruning and drawing happen
        // once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        // Retire effects whose barrage ended or whose player entity changed.
        EFFECTS.entrySet().removeIf(entry -> PlayerPoses.current(entry.getKey())
                != nl.dorranor.toji.animation.AbilityPose.GRAPPLE_BARRAGE
                || mc.f_91073_.m_6815_(entry.getKey()) != entry.getValue().player);
        // Contact points survive only while the id is still in the barrage pose and still resolves
        // to an entity.
        CONTACTS.keySet().removeIf(id -> PlayerPoses.current(id)
                != nl.dorranor.toji.animation.AbilityPose.GRAPPLE_BARRAGE
                || mc.f_91073_.m_6815_(id) == null);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        // Collects each render type drawn this frame, so each is ended once after the loop instead
        // of once per player.
        Set<RenderType> used = new HashSet<>();

        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            // The threshold on the next line is 64.0 * 64.0 = 4096, compared against the value
            // returned for the camera position.
            if (PlayerPoses.current(player.m_19879_()) != nl.dorranor.toji.animation.AbilityPose.GRAPPLE_BARRAGE
                    || !player.m_6084_() || player.m_20145_()) continue;
            if (player.m_20238_(camera) > 64.0 * 64.0) continue;

            // computeIfAbsent reuses an existing pair, so Effects are built only on the first
            // frame a player is seen in the pose, or after their old pair was retired.
            Pair pair = EFFECTS.computeIfAbsent(player.m_19879_(),
                    id -> new Pair(player, new Effect(player, false), new Effect(player, true)));
            Vec3 pos = player.m_20318_(event.getPartialTick()).m_82546_(camera);
            boolean first = player == mc.f_91074_
                    && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            pose.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Default facing is the interpolated body yaw, and pitch stays 0 unless a usable
            // contact point replaces both.
            float yaw = Mth.m_14189_(event.getPartialTick(),
                    player.f_20884_, player.f_20883_);
            float pitch = 0.0F;
            Vec3 contact = CONTACTS.get(player.m_19879_());
            if (contact != null) {
                Vec3 aim = contact.m_82546_(player.m_20299_(event.getPartialTick()));
                // Aim vectors whose measured value is at most 0.01 keep the default facing. For
                // example, aim (1, 0, 0) gives yaw atan2(-1, 0) = -90 degrees, so the rotation
                // below is 270 degrees.
                if (aim.m_82556_() > 0.01) {
                    yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
                    pitch = (float) Math.toDegrees(Math.atan2(aim.f_82480_, aim.m_165924_()));
                }
            }
            // Face the yaw, then pitch around a point 1.4 blocks above the feet.
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            // Lifting, pitching, then lowering makes the pitch swing around that height; dropping
            // either translation would swing the effect around the wrong point.
            pose.m_85837_(0.0, 1.4, 0.0);
            pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
            pose.m_85837_(0.0, -1.4, 0.0);
            pose.m_85837_(-0.5, -0.51, -0.5);
            // This shift and the 0.8 scale come after all rotations, so they act in the effect's
            // rotated frame rather than in world axes.
            if (first) {
                pose.m_85837_(0.0, -0.25, -0.65);
                pose.m_85841_(0.8F, 0.8F, 0.8F);
            }
            // Each layer gets a render type from its own texture, so the fists, which use the
            // player's skin, and the slashes normally end up in different types.
            for (Effect effect : new Effect[]{pair.fists, pair.slashes}) {
                RenderType type = RenderType.m_110473_(effect.renderer.getTextureLocation(effect));
                used.add(type);
                effect.renderer.render(pose, effect, buffers, type, buffers.m_6299_(type),
                        15728880);
            }
            // Pops the push from the start of this iteration, so transforms never build up across
            // players; players skipped by continue never push.
            pose.m_85849_();
        }
        // Ends each used render type once, flushing what every player's layers wrote this frame.
        for (RenderType type : used) buffers.m_109912_(type);
    }
}
