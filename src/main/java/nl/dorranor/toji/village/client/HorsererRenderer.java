/*
 * Renders the sorcerer mobs as a humanoid body topped by a horse head, neck and collar, with
 * held-item, wing, clothing and armour layers added after it. The MOD-bus methods register this
 * renderer for three entity types and register the humanoid layer definition under LAYER, which
 * the constructor bakes its Body from. For each entity, Body.m_6839_ stores whether it is a
 * Horserer and its coat index, and m_7695_ then uses them to tint the body. The Head layer chooses
 * the horse texture from the same coat index, or from a UUID hash for other sorcerers.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.Horserer;
import nl.dorranor.toji.village.JujutsuSorcerer;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HorsererRenderer extends MobRenderer<JujutsuSorcerer, HorsererRenderer.Body> {
    /**
     * Texture for every sorcerer that is not a Horserer; a Horserer uses white terracotta instead,
     * which Body tints by coat.
     */
    private static final ResourceLocation OUTFIT = new ResourceLocation("tojisurvival", "textures/entity/meidenlife_sorcerer.png");
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("tojisurvival", "horserer"), "main");

    public HorsererRenderer(EntityRendererProvider.Context context) {
        // The .45 is the shadow radius passed to the mob renderer.
        super(context, new Body(context.m_174023_(LAYER)), .45f);
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        // The head_parts subtree of this baked vanilla layer becomes the horse head that the Head
        // layer draws.
        m_115326_(new Head(this, context.m_174023_(ModelLayers.f_171186_).m_171324_("head_parts")));
        m_115326_(new HealerWingsLayer(this));
        m_115326_(new HorseClothesLayer(this));
        m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)), context.m_266367_()));
    }

    @Override
    protected void m_7546_(JujutsuSorcerer entity, PoseStack pose, float partial) {
        super.m_7546_(entity, pose, partial);
        // Child sorcerers are scaled to 55% on top of whatever scaling the superclass applies.
        if (entity.child()) pose.m_85841_(.55f, .55f, .55f);
    }

    @Override
    public ResourceLocation m_5478_(JujutsuSorcerer entity) {
        return entity instanceof Horserer ? new ResourceLocation("minecraft", "textures/block/white_terracotta.png") : OUTFIT;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.HORSERER.get(), HorsererRenderer::new);
        event.registerEntityRenderer(TojiContent.HORSERER_HEALER.get(), HorsererRenderer::new);
        event.registerEntityRenderer(TojiContent.MEIDENLIFE_SORCERER.get(), HorsererRenderer::new);
    }

    @SubscribeEvent
    public static void layer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // A 64x64 humanoid mesh with no cube inflation and a y offset of zero.
        event.registerLayerDefinition(LAYER, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0), 64, 64));
    }

    public static final class Body extends HumanoidModel<JujutsuSorcerer> {
        /**
         * Both are written per entity in m_6839_ and read in m_7695_; coat stays 0 for any entity
         * that is not a Horserer.
         */
        private boolean bare;
        private int coat;

        Body(ModelPart root) {
            super(root);
        }

        @Override
        public void m_6839_(JujutsuSorcerer entity, float limb, float speed, float partial) {
            super.m_6839_(entity, limb, speed, partial);
            bare = entity instanceof Horserer;
            coat = entity instanceof Horserer h ? h.coat() : 0;
        }

        @Override
        public void m_7695_(PoseStack poses, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {
            // There are seven RGB multipliers, one per coat index, in the same order as COATS, so
            // coat must lie in 0..6 or the array lookup throws.
            float[][] colors = {{1f,.97f,.91f},{.95f,.85f,.61f},{.75f,.4f,.24f},{.6f,.39f,.23f},{.22f,.22f,.24f},{.65f,.65f,.65f},{.35f,.25f,.19f}};
            float[] c = colors[coat];
            // Only bare bodies are tinted; coat 4 turns a white input of (1, 1, 1) into (.22, .22,
            // .24).
            super.m_7695_(poses, vertices, light, overlay, bare ? r * c[0] : r, bare ? g * c[1] : g, bare ? b * c[2] : b, a);
        }

        @Override
        public void m_6973_(JujutsuSorcerer entity, float limb, float speed, float age, float yaw, float pitch) {
            super.m_6973_(entity, limb, speed, age, yaw, pitch);
            // The humanoid head and hat are hidden so that only the Head layer's horse head shows.
            f_102809_.f_104207_ = f_102808_.f_104207_ = false;
            // These overrides run after the superclass animation, so they replace its arm angles:
            // pose 1 raises the right arm nearly level (−1.35 rad) and turns it slightly, and
            // lifts the left arm a little.
            if (entity.castPose() == 1) {
                f_102811_.f_104203_ = -1.35f;
                f_102812_.f_104203_ = -.2f;
                f_102811_.f_104205_ = -.12f;
            }
            // Pose 2 swings the right leg forward, raises its pivot from y 12 to 9 and leans the
            // body forward; every other pose writes back y 12 and a body pitch of 0.
            if (entity.castPose() == 2) {
                f_102813_.f_104203_ = -.75f;
                f_102813_.f_104201_ = 9f;
                f_102810_.f_104203_ = .12f;
            } else {
                f_102813_.f_104201_ = 12f;
                f_102810_.f_104203_ = 0;
            }
            // Pose 3 raises and turns the right arm less than pose 1 and lifts the left arm
            // further.
            if (entity.castPose() == 3) {
                f_102811_.f_104203_ = -1.1f;
                f_102811_.f_104204_ = -.2f;
                f_102812_.f_104203_ = -.4f;
            }
        }
    }

    /**
     * Draws the horse head from the vanilla parts, plus a neck and a collar baked here from the
     * horse texture's UV area at (0, 35).
     */
    private static final class Head extends RenderLayer<JujutsuSorcerer, Body> {
        private final ModelPart horse, neck, collar;

        Head(RenderLayerParent<JujutsuSorcerer, Body> parent, ModelPart horse) {
            super(parent);
            this.horse = horse;
            horse.f_233556_ = true;
            MeshDefinition mesh = new MeshDefinition();
            mesh.m_171576_().m_171599_("neck", CubeListBuilder.m_171558_()
                    .m_171514_(0, 35)
                    .m_171481_(-2, -11.5f, -2.3f, 4, 12, 4.6f), PartPose.f_171404_);
            // The neck is baked from its own 64x64 mesh, separate from the horse parts.
            neck = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_().m_171324_("neck");
            // The mane is hidden only when present, because fetching a missing child throws.
            if (horse.m_233562_("mane")) horse.m_171324_("mane").f_104207_ = false;
            MeshDefinition collarMesh = new MeshDefinition();
            collarMesh.m_171576_().m_171599_("collar", CubeListBuilder.m_171558_()
                    .m_171514_(0, 35)
                    .m_171481_(-2.15f, -.15f, -1.5f, 4.3f, 3.4f, 4.8f), PartPose.f_171404_);
            collar = LayerDefinition.m_171565_(collarMesh, 64, 64).m_171564_().m_171324_("collar");
            // The saddle parts are checked one by one, so any that are absent are skipped rather
            // than fetched.
            for (String name : new String[]{"left_saddle_mouth", "right_saddle_mouth", "left_saddle_line", "right_saddle_line", "head_saddle"})
                if (horse.m_233562_(name)) horse.m_171324_(name).f_104207_ = false;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, JujutsuSorcerer entity,
                            float limb, float speed, float partial, float age, float yaw, float pitch) {
            // Invisible entities get no head, neck or collar.
            if (entity.m_20145_()) return;
            // The head's pivot is reset every frame before its angles are set.
            horse.m_104227_(0, 2, 1);
            // Pitch is clamped to −20..25 degrees before conversion, so a pitch of 40 becomes 25°,
            // about 0.436 rad; yaw below is not clamped.
            horse.f_104203_ = Mth.m_14036_(pitch, -20, 25) * ((float) Math.PI / 180);
            horse.f_104204_ = yaw * ((float) Math.PI / 180);
            horse.f_104205_ = 0;
            pose.m_85836_();
            // When m_5803_ holds, the whole head assembly is lowered by 0.05.
            if (entity.m_5803_()) pose.m_85837_(0, -.05, 0);
            // A Horserer uses its own coat; other entities take their UUID hash mod 7, and
            // floorMod keeps negative hashes in range, so a hash of −3 gives index 4 (gray).
            ResourceLocation texture = new ResourceLocation("minecraft", "textures/entity/horse/horse_"
                    + COATS[entity instanceof Horserer h ? h.coat() : Math.floorMod(entity.m_20148_().hashCode(), 7)] + ".png");
            // The collar is drawn before the head transform, so it stays with the body while the
            // neck turns.
            collar.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(texture)), light, OverlayTexture.f_118083_);
            pose.m_85836_();
            // This applies the head's pivot and rotation so the neck follows the head; the inner
            // push and pop keep that transform off the horse parts, which apply it themselves.
            horse.m_104299_(pose);
            neck.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(texture)), light, OverlayTexture.f_118083_);
            pose.m_85849_();
            // This rebuilds the same texture path as above from the same coat index.
            horse.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/entity/horse/horse_"
                    + COATS[entity instanceof Horserer h ? h.coat() : Math.floorMod(entity.m_20148_().hashCode(), 7)] + ".png"))), light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }

    /**
     * The order matches Body's colour table, index for index.
     */
    private static final String[] COATS = {"white", "creamy", "chestnut", "brown", "black", "gray", "darkbrown"};
}
