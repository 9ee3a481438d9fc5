/*
 * Draws the enforcer entity as an upright body with a horse head and hooves, coloured by the
 * entity's coat index. The Body model is built from the layer definition registered under LAYER.
 * Each frame, m_6839_ stores the coat and the partial value, m_6973_ angles the legs and arms from
 * the walk and attack state, and m_7695_ draws every part multiplied by the coat tint. The Head
 * and Hooves layers take the Body as their parent, reading its arm parts and the same coat index,
 * which must be 0, 1 or 2 to fit both COATS and HORSES. The two static handlers register the
 * renderer and its layer definition on the client mod bus.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.MeidenlifeEnforcer;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MeidenlifeEnforcerRenderer
        extends MobRenderer<MeidenlifeEnforcer, MeidenlifeEnforcerRenderer.Body> {
    /**
     * One texture serves all coats; the colour differences come only from the COATS tint applied
     * in Body.
     */
    private static final ResourceLocation BODY =
            new ResourceLocation("tojisurvival", "textures/entity/meidenlife_enforcer_body.png");
    /**
     * The Head layer uses this for both the collar and the horse head, indexed by the same coat
     * value as COATS.
     */
    private static final ResourceLocation[] HORSES = {
            new ResourceLocation("textures/entity/horse/horse_white.png"),
            new ResourceLocation("textures/entity/horse/horse_brown.png"),
            new ResourceLocation("textures/entity/horse/horse_black.png")
    };
    // Body tint per coat, in the same order as HORSES.
    private static final float[][] COATS = {
            {1.00F, 0.98F, 0.92F},
            {0.64F, 0.42F, 0.27F},
            {0.23F, 0.24F, 0.25F},
    };
    /**
     * layers() registers Body::layer under this key and the constructor bakes it, so both must use
     * this same location.
     */
    private static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("tojisurvival", "enforcer_muscles"), "main");

    public MeidenlifeEnforcerRenderer(EntityRendererProvider.Context context) {
        super(context, new Body(context.m_174023_(LAYER)), 0.7F);
        // Head receives the part baked from ModelLayers.f_171186_, which HorseHead passes to
        // HorseModel.
        m_115326_(new Head(this, context.m_174023_(ModelLayers.f_171186_)));
        // Hooves takes no part from the context, because it builds its own mesh.
        m_115326_(new Hooves(this));
    }

    @Override
    public ResourceLocation m_5478_(MeidenlifeEnforcer entity) {
        // Returned for every entity, whatever its coat.
        return BODY;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor is the factory, so each renderer made this way bakes LAYER from the
        // context it is given.
        event.registerEntityRenderer(TojiContent.MEIDENLIFE_ENFORCER.get(), MeidenlifeEnforcerRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, Body::layer);
    }

    /**
     * The coat and partial values are set per entity in m_6839_, and m_6973_ and m_7695_ read
     * whatever the latest m_6839_ call stored.
     */
    public static final class Body extends EntityModel<MeidenlifeEnforcer> {
        /**
         * This tint is used until the first m_6839_ call replaces it with the entity's coat.
         */
        private float[] coat = COATS[0];

        public static LayerDefinition layer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            // The head part has no cubes; it exists so the constructor can find a part by that
            // name and set its f_104207_ flag.
            root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            // With the -7 offset, the upper torso spans y -9 to 3 and the lower block spans y 3 to
            // 9, so the legs, which start at y 8, overlap it by one unit.
            root.m_171599_("body", CubeListBuilder.m_171558_()
                            .m_171514_(0, 0).m_171481_(-9.0F, -2.0F, -5.5F, 18.0F, 12.0F, 11.0F)
                            .m_171514_(0, 28).m_171481_(-5.0F, 10.0F, -4.0F, 10.0F, 6.0F, 8.0F),
                    PartPose.m_171419_(0.0F, -7.0F, 0.0F));
            // The pivot at x -12 puts the upper cube at x -15 to -9, flush with the torso edge at
            // -9; the two cubes together reach from y -7 to 17.
            root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                            .m_171514_(64, 0).m_171481_(-3.0F, -2.0F, -4.0F, 6.0F, 12.0F, 8.0F)
                            // Narrower lower arm.
                            .m_171514_(64, 24).m_171481_(-2.5F, 10.0F, -3.5F, 5.0F, 12.0F, 7.0F),
                    PartPose.m_171419_(-12.0F, -5.0F, 0.0F));
            // Same cubes as the right arm, with m_171480_ added and the offset mirrored to x 12.
            root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171480_()
                            .m_171514_(64, 0).m_171481_(-3.0F, -2.0F, -4.0F, 6.0F, 12.0F, 8.0F)
                            .m_171514_(64, 24).m_171481_(-2.5F, 10.0F, -3.5F, 5.0F, 12.0F, 7.0F),
                    PartPose.m_171419_(12.0F, -5.0F, 0.0F));
            root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                            .m_171514_(0, 52).m_171481_(-3.0F, 0.0F, -3.0F, 6.0F, 16.0F, 6.0F),
                    PartPose.m_171419_(-4.5F, 8.0F, 0.0F));
            root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171480_()
                            .m_171514_(0, 52).m_171481_(-3.0F, 0.0F, -3.0F, 6.0F, 16.0F, 6.0F),
                    PartPose.m_171419_(4.5F, 8.0F, 0.0F));
            // The texture size is 128 by 128, which is large enough for the UV offsets above, such
            // as 64 for the arms and 52 for the legs.
            return LayerDefinition.m_171565_(mesh, 128, 128);
        }

        private final ModelPart root;
        private final ModelPart rightArm;
        private final ModelPart leftArm;
        private final ModelPart rightLeg;
        private final ModelPart leftLeg;
        /**
         * Written by m_6839_ and read by the attack swing in m_6973_.
         */
        private float partial;

        Body(ModelPart root) {
            this.root = root;
            root.m_171324_("head").f_104207_ = false;
            rightArm = root.m_171324_("right_arm");
            leftArm = root.m_171324_("left_arm");
            rightLeg = root.m_171324_("right_leg");
            leftLeg = root.m_171324_("left_leg");
        }

        @Override
        public void m_6839_(MeidenlifeEnforcer entity, float limb, float speed, float partial) {
            this.partial = partial;
            // coat() must return 0 to 2; any other value makes this index throw
            // ArrayIndexOutOfBoundsException.
            coat = COATS[entity.coat()];
        }

        @Override
        public void m_6973_(MeidenlifeEnforcer entity, float limb, float speed, float age, float yaw, float pitch) {
            // The angle scales with speed, so an entity with speed 0 gets 0 on both legs.
            rightLeg.f_104203_ = -1.5F * Mth.m_14156_(limb, 13.0F) * speed;
            // The left leg mirrors the right: 0.3 on the right gives -0.3 on the left.
            leftLeg.f_104203_ = -rightLeg.f_104203_;
            // An attack overrides walking for both arms; with attackTicks 5 and partial 0.25 the
            // function receives 4.75, so the swing also moves between ticks.
            if (entity.attackTicks() > 0) {
                // Both arms swing together while attacking.
                rightArm.f_104203_ = leftArm.f_104203_ = -2.0F
                        + 1.5F * Mth.m_14156_(entity.attackTicks() - partial, 10.0F);
            } else {
                // The whole expression is multiplied by speed, so at speed 0 both arms get 0, not
                // -0.2; the opposite signs on the function term make the arms alternate.
                rightArm.f_104203_ = (-0.2F + 1.5F * Mth.m_14156_(limb, 13.0F)) * speed;
                leftArm.f_104203_ = (-0.2F - 1.5F * Mth.m_14156_(limb, 13.0F)) * speed;
            }
        }

        @Override
        public void m_7695_(PoseStack poses, VertexConsumer vertices, int light, int overlay,
                            float red, float green, float blue, float alpha) {
            // Each channel is scaled by the coat: with an incoming 1.0 and the brown coat, the
            // body is drawn at 0.64, 0.42 and 0.27.
            root.m_104306_(poses, vertices, light, overlay,
                    red * coat[0], green * coat[1], blue * coat[2], alpha);
        }
    }

    /** Black hooves drawn at the ends of both arms. */
    private static final class Hooves extends RenderLayer<MeidenlifeEnforcer, Body> {
        /**
         * Baked once in the constructor and drawn again for each arm.
         */
        private final ModelPart hoof;

        Hooves(RenderLayerParent<MeidenlifeEnforcer, Body> parent) {
            super(parent);
            MeshDefinition mesh = new MeshDefinition();
            // The box spans y 19 to 23 in arm space, overlapping the lower arm's end at 22, and is
            // 0.2 wider on each side in x and z than that arm's 5 by 7 section.
            mesh.m_171576_().m_171599_("hoof", CubeListBuilder.m_171558_()
                            .m_171481_(-2.7F, 19.0F, -3.7F, 5.4F, 4.0F, 7.4F),
                    PartPose.f_171404_);
            // The texture size is 16 with no UV offset, and the black concrete texture is drawn
            // onto it.
            hoof = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_().m_171324_("hoof");
        }

        @Override
        public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, MeidenlifeEnforcer entity,
                            float limb, float speed, float partial, float age, float yaw, float pitch) {
            // When m_20145_ is true, this layer draws nothing.
            if (entity.m_20145_()) return;
            // These are the parent Body's arm parts, the same ones m_6973_ sets.
            for (ModelPart arm : new ModelPart[]{m_117386_().rightArm, m_117386_().leftArm}) {
                // m_85836_ here and m_85849_ below bracket each arm's m_104299_ call and hoof
                // draw, leaving the stack as it was for the next arm.
                poses.m_85836_();
                arm.m_104299_(poses);
                hoof.m_104301_(poses, buffers.m_6299_(RenderType.m_110458_(
                        new ResourceLocation("minecraft", "textures/block/black_concrete.png"))),
                        light, OverlayTexture.f_118083_);
                poses.m_85849_();
            }
        }
    }

    /** A horse head with a collar, plus a blindfold when the entity is boundless. */
    private static final class Head extends RenderLayer<MeidenlifeEnforcer, Body> {
        /**
         * A HorseModel subclass that is set up again each frame and drawn shifted onto the body.
         */
        private final HorseHead model;
        private final ModelPart collar;
        private final ModelPart blindfold;

        Head(RenderLayerParent<MeidenlifeEnforcer, Body> parent, ModelPart horse) {
            super(parent);
            model = new HorseHead(horse);
            MeshDefinition mesh = new MeshDefinition();
            // The collar box spans y -13 to -8 at UV 0,35 on a 64 by 64 sheet, and it is drawn
            // with the coat's horse texture.
            mesh.m_171576_().m_171599_("collar", CubeListBuilder.m_171558_()
                            .m_171514_(0, 35).m_171481_(-3.0F, -13.0F, -2.0F, 6.0F, 5.0F, 6.0F),
                    PartPose.f_171404_);
            collar = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_().m_171324_("collar");
            MeshDefinition band = new MeshDefinition();
            band.m_171576_().m_171599_("band", CubeListBuilder.m_171558_()
                            // The band around the head and a hanging tail.
                            .m_171481_(-3.14F, -10.1F, -2.14F, 6.28F, 2.2F, 7.28F)
                            .m_171481_(2.9F, -9.5F, 3.5F, 0.7F, 5.0F, 1.1F),
                    PartPose.f_171404_);
            // A texture size of 32 is given, but the band is drawn with the black wool texture.
            blindfold = LayerDefinition.m_171565_(band, 32, 32).m_171564_().m_171324_("band");
        }

        @Override
        public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, MeidenlifeEnforcer entity,
                            float limb, float speed, float partial, float age, float yaw, float pitch) {
            // m_20145_ hides the whole head layer, including the collar and the blindfold.
            if (entity.m_20145_()) return;
            // Set on every frame before the two calls below.
            model.f_102610_ = false;
            // Limb and speed are passed as 0; only partial, age, yaw and pitch come from the
            // current frame.
            model.m_6839_(entity, 0, 0, partial);
            model.m_6973_(entity, 0, 0, age, yaw, pitch);
            // The collar is drawn before the shift below, so it stays at the layer's unshifted
            // pose.
            collar.m_104301_(poses, buffers.m_6299_(RenderType.m_110458_(HORSES[entity.coat()])),
                    light, OverlayTexture.f_118083_);
            // Shift the horse head onto the body.
            poses.m_85836_();
            // The offset is 0 in x, -0.65 in y and 0.48 in z, and it is undone at m_85849_ along
            // with anything attach adds.
            poses.m_85837_(0.0, -0.65, 0.48);
            model.draw(poses, buffers.m_6299_(RenderType.m_110458_(HORSES[entity.coat()])), light);
            // Only for boundless entities; attach runs after the head is drawn and inside the same
            // bracket, so the blindfold is placed relative to the neck.
            if (entity.boundless()) {
                model.attach(poses);
                blindfold.m_104301_(poses, buffers.m_6299_(RenderType.m_110458_(
                        new ResourceLocation("minecraft", "textures/block/black_wool.png"))),
                        light, OverlayTexture.f_118083_);
            }
            // Closes the bracket opened before the shift.
            poses.m_85849_();
        }
    }

    /**
     * Built from the horse part and used for the head parts its m_5607_ returns.
     */
    private static final class HorseHead extends HorseModel<MeidenlifeEnforcer> {
        private final ModelPart neck;

        HorseHead(ModelPart root) {
            super(root);
            // Kept so that attach can apply this part to the stack the blindfold is drawn with.
            neck = root.m_171324_("head_parts");
            // Draw the neck itself but hide the mane.
            neck.f_233556_ = false;
            // The child is checked for first, so a root without a mane skips the lookup.
            if (neck.m_233562_("mane")) neck.m_171324_("mane").f_104207_ = false;
        }

        void attach(PoseStack poses) {
            neck.m_104299_(poses);
        }

        /**
         * Draws each part from m_5607_ with one vertex buffer and the fixed overlay f_118083_,
         * without the colour arguments that m_7695_ takes.
         */
        void draw(PoseStack poses, VertexConsumer vertices, int light) {
            for (ModelPart part : m_5607_()) {
                part.m_104301_(poses, vertices, light, OverlayTexture.f_118083_);
            }
        }
    }
}
