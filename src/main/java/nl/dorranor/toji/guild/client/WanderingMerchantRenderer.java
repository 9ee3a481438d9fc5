/*
 * Renders the wandering merchant on the client. A humanoid rig whose parts hold no cubes is posed
 * each frame, with a cowering pose in hiding mode. One layer draws a single authored mesh on those
 * posed parts. Two mod-bus handlers register the layer definition and the renderer factory under a
 * shared key, and the constructor bakes that key, so it depends on the definition being
 * registered; no held-item layer is added.
 */
package nl.dorranor.toji.guild.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.WanderingMerchant;
import nl.dorranor.toji.village.client.AuthoredMesh;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WanderingMerchantRenderer extends MobRenderer<WanderingMerchant, WanderingMerchantRenderer.Model> {

    /**
     * Must match the key the layer handler registers, or the constructor's bake finds no model.
     */
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("tojisurvival", "wandering_merchant"), "main");

    public WanderingMerchantRenderer(EntityRendererProvider.Context c) {
        // 0.5 is the shadow radius; the rig itself draws no cubes.
        super(c, new Model(c.m_174023_(LAYER)), 0.5f);
        m_115326_(new Mesh(this));
    }

    @Override
    public ResourceLocation m_5478_(WanderingMerchant entity) {
        // This texture belongs to the empty base model; the visible body comes from the mesh
        // layer.
        return new ResourceLocation("tojisurvival", "textures/entity/wandering_merchant_183.png");
    }

    @SubscribeEvent
    public static void registerMerchantRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.WANDERING_MERCHANT.get(), WanderingMerchantRenderer::new);
    }

    @SubscribeEvent
    public static void registerMerchantLayer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, Model::layer);
    }

    /** Humanoid rig; in mode 0 both arms reach forward with a slight shiver and the head bows. */
    public static final class Model extends HumanoidModel<WanderingMerchant> {

        Model(ModelPart part) {
            super(part);
        }

        static LayerDefinition layer() {
            // Replaces every part of the standard humanoid mesh with an empty cube list at the
            // usual pivot, so the base model renders nothing and serves as a skeleton.
            MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0f);
            PartDefinition root = mesh.m_171576_();
            for (String part : new String[]{"head", "hat", "body"}) {
                root.m_171599_(part, CubeListBuilder.m_171558_(), PartPose.f_171404_);
            }
            root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0f, 2.0f, 0.0f));
            root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0f, 2.0f, 0.0f));
            root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9f, 12.0f, 0.0f));
            root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9f, 12.0f, 0.0f));
            return LayerDefinition.m_171565_(mesh, 64, 64);
        }

        @Override
        public void m_6973_(WanderingMerchant entity, float limb, float speed, float age, float yaw, float pitch) {
            // Base walk and look rotations are applied first; hiding then overwrites the arms and
            // head pitch.
            super.m_6973_(entity, limb, speed, age, yaw, pitch);
            // Hidden again after the base pose is set, since the authored mesh has no overlay
            // cube.
            f_102809_.f_104207_ = false;
            if (entity.mode() == WanderingMerchant.HIDING) {
                // Age is in ticks: the sine repeats about every 5.7 ticks (2π/1.1) and stays
                // within ±0.04 rad, starting at 0 for age 0.
                float shiver = Mth.m_14031_(age * 1.1f) * 0.04f;
                // The shiver is added to the right arm and subtracted from the left, so the arms
                // tremble against each other with mirrored y and z; at a shiver of 0.04 the right
                // arm is at -2.66 rad and the left at -2.74.
                f_102811_.m_171327_(-2.7f + shiver, -0.35f, 0.2f);
                f_102812_.m_171327_(-2.7f - shiver, 0.35f, -0.2f);
                // Overrides the look pitch, so the head stays bowed at 0.45 rad whatever it is
                // looking at.
                f_102808_.f_104203_ = 0.45f;
            }
        }
    }

    private static final class Mesh extends RenderLayer<WanderingMerchant, Model> {

        /**
         * Built once and reused for every merchant this layer draws.
         */
        private final AuthoredMesh mesh = new AuthoredMesh("wandering_merchant");

        Mesh(RenderLayerParent<WanderingMerchant, Model> renderer) {
            super(renderer);
        }

        /**
         * Unmatched bone names, including body and hat, resolve to the body part.
         */
        private ModelPart bone(String name) {
            Model m = m_117386_();
            return switch (name) {
                case "head" -> m.f_102808_;
                case "right_arm" -> m.f_102811_;
                case "left_arm" -> m.f_102812_;
                case "right_leg" -> m.f_102813_;
                case "left_leg" -> m.f_102814_;
                default -> m.f_102810_;
            };
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int light, WanderingMerchant entity,
                            float limb, float speed, float partialTick, float age, float yaw, float pitch) {
            // Invisible merchants draw no mesh.
            if (entity.m_20145_()) return;
            // Passes the entity's overlay so the red hurt tint applies; 0 asks for no white flash.
            mesh.render(poseStack, bufferSource, light, LivingEntityRenderer.m_115338_(entity, 0.0f), this::bone, false);
        }
    }
}
