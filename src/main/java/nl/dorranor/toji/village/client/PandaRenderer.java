/*
 * Draws the school panda as an invisible bone model whose parts carry the animation, with a render
 * layer that draws meshes on those animated parts. Two client event handlers register the renderer
 * for the entity type and the bone layout under LAYER. Each frame, Model.setupAnim-style code in
 * m_6973_ resets every part and then stacks the head look, the walk swing, the idle sway and an
 * action pose. The parent scale and roll then apply to the whole pose. Mesh reads the parent
 * model's parts afterwards, so its drawing follows whatever rotations the model set that frame.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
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
import nl.dorranor.toji.village.SchoolPanda;

/**
 * School Panda renderer: an empty bone model that only carries the animation transforms, plus a
 * layer that draws the authored meshes (normal or gorilla, with a pulsing glow) on those bones.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PandaRenderer extends MobRenderer<SchoolPanda, PandaRenderer.Model> {

    /**
     * The same key is used to register Model::layer and to bake the part tree in the constructor,
     * so the two must stay identical.
     */
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(
        new ResourceLocation("tojisurvival", "school_panda"), "main");

    /**
     * Base size; a gorilla also multiplies by GORILLA_SCALE, so 1.15 × 1.12 ≈ 1.288.
     */
    static final float SCALE = 1.15F;
    static final float GORILLA_SCALE = 1.12F;

    public PandaRenderer(EntityRendererProvider.Context context) {
        // Bakes the empty bone tree from LAYER; 0.92 is the shadow radius.
        super(context, new Model(context.m_174023_(LAYER)), 0.92F);
        // The Mesh layer is the only thing that puts visible geometry on screen, because Model's
        // own draw method does nothing.
        m_115326_(new Mesh(this));
    }

    @Override
    protected void m_7546_(SchoolPanda panda, PoseStack pose, float partialTick) {
        // A normal panda gets s = 1.15; a gorilla gets 1.15 × 1.12 ≈ 1.288, applied equally on all
        // three axes.
        float s = SCALE * (panda.gorilla() ? GORILLA_SCALE : 1.0F);
        pose.m_85841_(s, s, s);
    }

    /** Fainted = the whole body rolls onto its side. */
    @Override
    protected void m_7523_(SchoolPanda panda, PoseStack pose, float bob, float bodyRot, float partialTick) {
        // The base rotations run first, so the faint roll stacks on top of the body's facing.
        super.m_7523_(panda, pose, bob, bodyRot, partialTick);
        if (panda.fainted()) {
            // The translate up, rotate, translate back sequence pivots the -88 degree tip around a
            // point 0.35 above the origin instead of around the origin itself.
            pose.m_85837_(0.0D, 0.35D, 0.0D);
            pose.m_252781_(Axis.f_252529_.m_252977_(-88.0F));
            pose.m_85837_(0.0D, -0.35D, 0.0D);
        }
    }

    @Override
    public ResourceLocation m_5478_(SchoolPanda panda) {
        // One texture path for every state; gorilla and glow looks come from their own meshes.
        return new ResourceLocation("tojisurvival", "textures/entity/school_panda_185.png");
    }

    @SubscribeEvent
    public static void registerPandaRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.SCHOOL_PANDA.get(), PandaRenderer::new);
    }

    @SubscribeEvent
    public static void registerPandaLayer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, Model::layer);
    }

    /**
     * The model holds only pivots. Head and both arms are children of body, so they inherit its
     * rotation, while the legs hang directly from root.
     */
    public static final class Model extends EntityModel<SchoolPanda> {
        final ModelPart body;
        final ModelPart head;
        final ModelPart rightArm;
        final ModelPart leftArm;
        final ModelPart rightLeg;
        final ModelPart leftLeg;

        Model(ModelPart root) {
            body = root.m_171324_("p_body");
            head = body.m_171324_("p_head");
            rightArm = body.m_171324_("p_rarm");
            leftArm = body.m_171324_("p_larm");
            rightLeg = root.m_171324_("p_rleg");
            leftLeg = root.m_171324_("p_lleg");
        }

        /**
         * No part has a cube, so the 16 by 16 texture size is never sampled. Only the pivot
         * offsets matter: for example, the head sits 14 up and 1 forward from the body pivot at y
         * 13.
         */
        static LayerDefinition layer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            PartDefinition body = root.m_171599_("p_body", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 13.0F, 0.0F));
            body.m_171599_("p_head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -14.0F, -1.0F));
            body.m_171599_("p_rarm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-9.0F, -12.0F, 0.0F));
            body.m_171599_("p_larm", CubeListBuilder.m_171558_(), PartPose.m_171419_(9.0F, -12.0F, 0.0F));
            root.m_171599_("p_rleg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.0F, 13.0F, 0.0F));
            root.m_171599_("p_lleg", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.0F, 13.0F, 0.0F));
            return LayerDefinition.m_171565_(mesh, 16, 16);
        }

        @Override
        public void m_6973_(SchoolPanda panda, float walkPos, float walkSpeed, float age, float headYaw,
                            float headPitch) {
            // Every part is zeroed each frame because the action cases set only some axes; without
            // the reset, a value such as head z -0.08 from action 3 would remain after that action
            // ends.
            for (ModelPart part : new ModelPart[]{body, head, rightArm, leftArm, rightLeg, leftLeg}) {
                part.m_171327_(0.0F, 0.0F, 0.0F);
            }
            // Degrees to radians: a head yaw of 90 becomes about 1.571.
            head.f_104204_ = headYaw * 0.017453292F;
            head.f_104203_ = headPitch * 0.017453292F;

            float t = age;
            // Legs swing in opposite directions and each arm swings against its own side's leg at
            // 0.7 of the amplitude. At walkPos 0 and walkSpeed 1, cycle is 1.05, so the right leg
            // is 1.05 and the right arm is -0.735.
            float cycle = Mth.m_14089_(walkPos * 0.6F) * 1.05F * walkSpeed;
            rightLeg.f_104203_ = cycle;
            leftLeg.f_104203_ = -cycle;
            rightArm.f_104203_ = -cycle * 0.7F;
            leftArm.f_104203_ = cycle * 0.7F;
            // The slow sway repeats about every 90 ticks (2π / 0.07) and shifts body pitch, arm
            // spread and head pitch together.
            float idle = Mth.m_14031_(t * 0.07F);
            body.f_104203_ = 0.04F + idle * 0.02F;
            rightArm.f_104205_ = 0.16F + idle * 0.03F;
            leftArm.f_104205_ = -0.16F - idle * 0.03F;
            head.f_104203_ += idle * 0.02F;

            // Fraction of the current tick, used as the partial tick for action progress.
            float ap = t - (float) Math.floor(t);
            // Action poses run last, so they overwrite the walk and idle values on the axes they
            // set; any other axis keeps its earlier value.
            switch (panda.action()) {
                case 1 -> {
                    // sin(progress·π) is 0 at the start and end of the 7-tick swing and 1 halfway
                    // through, where the right arm pitch reaches -1.82.
                    float p = Mth.m_14031_(panda.actionProgress(ap, 7.0F) * 3.1415927F);
                    rightArm.f_104203_ = -1.62F * p - 0.2F;
                    rightArm.f_104204_ = 0.25F * p;
                    rightArm.f_104205_ = 0.1F;
                    body.f_104204_ = -0.35F * p;
                    leftArm.f_104203_ = -0.6F;
                }
                // Mirror of action 1 for the left arm, with the body twisting the other way.
                case 2 -> {
                    float p = Mth.m_14031_(panda.actionProgress(ap, 7.0F) * 3.1415927F);
                    leftArm.f_104203_ = -1.62F * p - 0.2F;
                    leftArm.f_104204_ = -0.25F * p;
                    leftArm.f_104205_ = -0.1F;
                    body.f_104204_ = 0.35F * p;
                    rightArm.f_104203_ = -0.6F;
                }
                case 3 -> {
                    // Raises the arm far to the side and waves it between 2.10 and 2.80 radians of
                    // roll.
                    rightArm.f_104205_ = 2.45F + Mth.m_14031_(age * 0.7F) * 0.35F;
                    rightArm.f_104203_ = -0.15F;
                    head.f_104205_ = -0.08F;
                }
                case 4 -> {
                    float p = panda.actionProgress(ap, 11.0F);
                    // c climbs from 0 to 1 over the first 35% of the 11-tick move and then falls
                    // back to 0. For example, p 0.675 gives 1 − 0.325 / 0.65 = 0.5.
                    float c = p < 0.35F ? p / 0.35F : 1.0F - (p - 0.35F) / 0.65F;
                    rightArm.f_104203_ = -1.7F * c;
                    leftArm.f_104203_ = -1.7F * c;
                    rightArm.f_104205_ = -0.25F * c;
                    leftArm.f_104205_ = 0.25F * c;
                    body.f_104203_ = 0.22F * c;
                    head.f_104203_ -= 0.15F * c;
                }
                case 5 -> {
                    // Arms pump in opposite phase around -1.25 while the head tips back 0.45.
                    float b = Mth.m_14031_(age * 1.4F);
                    rightArm.f_104203_ = -1.25F + b * 0.35F;
                    leftArm.f_104203_ = -1.25F - b * 0.35F;
                    rightArm.f_104204_ = 0.55F;
                    leftArm.f_104204_ = -0.55F;
                    rightArm.f_104205_ = leftArm.f_104205_ = 0.0F;
                    head.f_104203_ -= 0.45F;
                    body.f_104203_ = -0.12F;
                }
                // Action 0 and any unknown value leave the walk and idle pose unchanged.
                default -> {
                }
            }
        }

        /** Meshes draw through the layer below — the parent shows the transforms only. */
        @Override
        public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                            float red, float green, float blue, float alpha) {
        }
    }

    /** The authored meshes draw per model part so they follow every animated part. */
    private static final class Mesh extends RenderLayer<SchoolPanda, Model> {
        /**
         * The normal mesh draws alone; the gorilla mesh replaces it, and the glow is drawn only on
         * top of the gorilla.
         */
        private final AuthoredMesh mesh = new AuthoredMesh("school_panda");
        private final AuthoredMesh gorilla = new AuthoredMesh("school_panda_gorilla");
        private final AuthoredMesh glow = new AuthoredMesh("school_panda_gorilla_glow");

        Mesh(RenderLayerParent<SchoolPanda, Model> parent) {
            super(parent);
        }

        /**
         * Lists parts outermost first, so an arm or head id yields body then that part; any id not
         * matched here falls back to body alone.
         */
        private ModelPart[] chain(String id) {
            Model model = m_117386_();
            return switch (id) {
                case "p_head" -> new ModelPart[]{model.body, model.head};
                case "p_rarm" -> new ModelPart[]{model.body, model.rightArm};
                case "p_larm" -> new ModelPart[]{model.body, model.leftArm};
                case "p_rleg" -> new ModelPart[]{model.rightLeg};
                case "p_lleg" -> new ModelPart[]{model.leftLeg};
                default -> new ModelPart[]{model.body};
            };
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, SchoolPanda panda,
                            float limbSwing, float limbSwingAmount, float partialTick,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            // Invisible pandas draw nothing, not even the glow.
            if (panda.m_20145_()) {
                return;
            }
            // The overlay is computed from the panda with a 0 argument and shared by every mesh
            // drawn below.
            int overlay = LivingEntityRenderer.m_115338_(panda, 0.0F);
            if (!panda.gorilla()) {
                mesh.renderChained(pose, buffers, packedLight, overlay, this::chain);
                return;
            }
            gorilla.renderChained(pose, buffers, packedLight, overlay, this::chain);
            // An empty glow mesh skips the extra buffer and the pulse math entirely.
            if (!glow.isEmpty()) {
                // Full-bright glow whose alpha pulses over time.
                int glint = 200 + (int) (55.0F * Mth.m_14031_(ageInTicks * 0.15F));
                // Alpha is 200 + 55·sin, so it ranges from 145 to 255 and repeats about every 42
                // ticks; packed light 15728880 draws it at full brightness whatever the world
                // light is.
                glow.renderTinted(pose, buffers.m_6299_(RenderType.m_234338_(glow.texture())), 15728880, overlay,
                    this::chain, 255, 255, 255, glint);
            }
        }
    }
}
