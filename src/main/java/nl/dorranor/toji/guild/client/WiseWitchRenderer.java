/*
 * Renders the wise witch on the client. A humanoid rig whose parts hold no cubes is posed each
 * frame, and casting takes precedence over drinking. A layer draws, on those posed parts, the mesh
 * the witch's expression set picks for the entity, followed by a held-item layer. Two mod-bus
 * handlers register the layer definition and the renderer factory under a shared key, and the
 * constructor bakes that key, so it relies on that registration.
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
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.WiseWitch;
import nl.dorranor.toji.village.client.ExpressionMeshes;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WiseWitchRenderer extends MobRenderer<WiseWitch, WiseWitchRenderer.Model> {

    /**
     * Shared by the definition handler and the constructor's bake; both must use it.
     */
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("tojisurvival", "wise_witch"), "main");

    /** Texture of the base model; the visible body is drawn by the expression mesh layer. */
    private static final ResourceLocation TEXTURE = new ResourceLocation("tojisurvival",
            "textures/entity/wise_witch_1108_neutral.png");

    public WiseWitchRenderer(EntityRendererProvider.Context c) {
        // 0.45 is the shadow radius.
        super(c, new Model(c.m_174023_(LAYER)), 0.45f);
        // Added before the held-item layer, so held items are drawn after the body mesh.
        m_115326_(new Mesh(this));
        m_115326_(new ItemInHandLayer<>(this, c.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(WiseWitch entity) {
        // One constant is returned for every witch, whatever its state.
        return TEXTURE;
    }

    @SubscribeEvent
    public static void registerWitchRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.WISE_WITCH.get(), WiseWitchRenderer::new);
    }

    @SubscribeEvent
    public static void registerWitchLayer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, Model::layer);
    }

    /** Humanoid rig; casting raises the right arm and sways the left, drinking lifts the right arm and tips the head back. */
    public static final class Model extends HumanoidModel<WiseWitch> {

        Model(ModelPart part) {
            super(part);
        }

        static LayerDefinition layer() {
            // Every humanoid part is replaced by an empty cube list at its usual pivot, leaving a
            // skeleton for the mesh layer.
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
        public void m_6973_(WiseWitch entity, float limb, float speed, float age, float yaw, float pitch) {
            // Base rotations come first; the branches below overwrite parts of them.
            super.m_6973_(entity, limb, speed, age, yaw, pitch);
            f_102809_.f_104207_ = false;
            // Casting is checked first, so a witch flagged as both casting and drinking takes the
            // casting pose.
            if (entity.casting()) {
                // Raises the right arm to -2.75 rad pitch with a 0.22 rad roll.
                f_102811_.m_171327_(-2.75f, 0.0f, 0.22f);
                // The left arm's pitch sways between -0.68 and -0.52 rad, repeating about every
                // 15.7 ticks (2π/0.4).
                f_102812_.m_171327_(-0.6f + Mth.m_14031_(age * 0.4f) * 0.08f, 0.0f, -0.45f);
            } else if (entity.drinking()) {
                f_102811_.m_171327_(-1.8f, -0.45f, 0.0f);
                // Keeps the head tipped back by at least 0.3 rad: a look pitch of 0.2 becomes
                // -0.3, while -0.5 stays -0.5.
                f_102808_.f_104203_ = Math.min(f_102808_.f_104203_, -0.3f);
            }
        }
    }

    private static final class Mesh extends RenderLayer<WiseWitch, Model> {

        /**
         * The mesh set is built once, and each frame it is asked which mesh fits the entity.
         */
        private final ExpressionMeshes mesh = new ExpressionMeshes("wise_witch", ExpressionMeshes.COMPANION);

        Mesh(RenderLayerParent<WiseWitch, Model> renderer) {
            super(renderer);
        }

        /**
         * Names other than the head and four limbs, body among them, map to the body part.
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
        public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int light, WiseWitch entity,
                            float limb, float speed, float partialTick, float age, float yaw, float pitch) {
            // Invisible witches skip the mesh.
            if (entity.m_20145_()) return;
            // Passes the entity's overlay so the red hurt tint shows; 0 asks for no white flash.
            mesh.get(entity).render(poseStack, bufferSource, light, LivingEntityRenderer.m_115338_(entity, 0.0f),
                    this::bone, false);
        }
    }
}
