/*
 * Draws the specialist villagers as a humanoid model whose built-in cubes are emptied or skipped,
 * with a kind-specific AuthoredMesh layer and a held-item layer on top. The model's animation
 * override poses the parts first (damped walk, clamped head, idle and cast arm poses). The Mesh
 * layer then reads those parts back by name through bone(). While barrier() is positive, the
 * renderer also draws a scrolling translucent dome around barrierCenterSynced and bypasses the
 * frustum check so the dome stays visible. Two client-side mod-bus events register the renderer
 * factory and the layer definition that the constructor bakes.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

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
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.SchoolSpecialist;

/**
 * Renders the school specialists with their authored meshes, and Kaede's barrier dome while it is up.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SchoolSpecialistRenderer extends MobRenderer<SchoolSpecialist, SchoolSpecialistRenderer.Model> {
    /**
     * Model layer key shared by the constructor, which bakes it, and layer(), which registers its
     * definition under it; both must use this same location.
     */
    private static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("tojisurvival", "school_specialist"), "main");

    public SchoolSpecialistRenderer(EntityRendererProvider.Context context) {
        // The model is baked from LAYER, and 0.42 is passed alongside it as the shadow radius.
        super(context, new Model(context.m_174023_(LAYER)), 0.42F);
        // The authored mesh layer is added before the held-item layer, so it runs first each
        // frame.
        m_115326_(new Mesh(this));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(SchoolSpecialist entity) {
        // The texture name is built from the kind's model string, so a kind whose model is "x"
        // loads textures/entity/specialist_x.png.
        return new ResourceLocation("tojisurvival", "textures/entity/specialist_" + entity.kind().model + ".png");
    }

    @Override
    protected void m_7523_(SchoolSpecialist entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick) {
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        // A fainted specialist is tipped almost flat: lifting 0.25 first makes the -86 degree turn
        // about Axis.f_252529_ pivot above the feet, and the -0.9 shift then runs along the
        // rotated vertical axis.
        if (entity.fainted()) {
            poseStack.m_85837_(0.0, 0.25, 0.0);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-86.0F));
            poseStack.m_85837_(0.0, -0.9, 0.0);
        }
    }

    @Override
    public boolean m_5523_(SchoolSpecialist entity, Frustum frustum, double camX, double camY, double camZ) {
        // While the barrier radius is positive the frustum test is skipped, because the dome can
        // be on screen when the specialist itself is not.
        return entity.barrier() > 0.0F || super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    @Override
    public void m_7392_(SchoolSpecialist entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The body is drawn only when m_6084_ is true, and when m_20145_ is also true only while
        // the barrier is up; the dome below does not depend on this check.
        if (entity.m_6084_() && (!entity.m_20145_() || entity.barrier() > 0.0F)) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
        // barrier() doubles as the dome radius in world units; zero or less means no dome.
        float radius = entity.barrier();
        if (radius > 0.0F) {
            dome(entity, partialTick, poseStack, buffer, radius);
        }
    }

    // Translucent, double-sided render type for the barrier dome.
    static final class KaedeBarrierInk extends RenderType {
        /**
         * Built once and shared by every dome; its vertex format must accept the sequence vertex()
         * writes: position, color, UV, overlay, light and normal.
         */
        static final RenderType DOME = m_173215_(
                "tojisurvival_kaede_barrier", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256 * 1024, false, true, RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(new ResourceLocation("tojisurvival",
                                "textures/entity/kaede_barrier.png"), false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110677_(f_110154_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        private KaedeBarrierInk() {
            super("tojisurvival_kaede_barrier_ink", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                    256, false, false, () -> {}, () -> {});
        }
    }

    /**
     * Base dome opacity; vertex() multiplies it by 0.60 at the lower edge, giving 0.102 there.
     */
    public static final float BARRIER_ALPHA = 0.17F;

    /**
     * Tessellates the dome as an 18 by 64 grid of quads centered on the synced barrier block,
     * which can differ from where the specialist stands.
     */
    private static void dome(SchoolSpecialist entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                             float radius) {
        BlockPos center = entity.barrierCenterSynced();
        // The pose stack is positioned at the specialist's interpolated position, so the same
        // interpolation is repeated here to cancel it out.
        double entityX = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double entityY = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double entityZ = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        poseStack.m_85836_();
        // Moves the origin to the middle of the center block's floor; with the center at (10, 64,
        // 10) and the entity at (12.3, 64.0, 9.5), the shift is (-1.8, 0.0, 1.0).
        poseStack.m_85837_(center.m_123341_() + 0.5 - entityX, center.m_123342_() - entityY, center.m_123343_() + 0.5 - entityZ);
        VertexConsumer out = buffer.m_6299_(KaedeBarrierInk.DOME);
        PoseStack.Pose pose = poseStack.m_85850_();
        int lat = 18;
        int lon = 64;
        // Texture scroll: 0.002 per tick moves u by one full texture width every 500 ticks.
        float time = (entity.f_19797_ + partialTick) * 0.002F;
        // Latitude bands run from 14 degrees below the horizon up to the pole.
        for (int i = 0; i < lat; i++) {
            // Each band spans 104/18, about 5.8 degrees; band 0 starts at -14 and band 17 ends at
            // 90, the top.
            double a0 = Math.toRadians(-14.0 + 104.0 * i / lat);
            double a1 = Math.toRadians(-14.0 + 104.0 * (i + 1) / lat);
            for (int j = 0; j < lon; j++) {
                // Each of the 64 slices covers 5.625 degrees, so the last one closes at 2 pi.
                double b0 = Math.PI * 2.0 * j / lon;
                double b1 = Math.PI * 2.0 * (j + 1) / lon;
                // u repeats the texture 8 times around the dome and v repeats it 3 times from
                // bottom to top.
                float u0 = j * 8.0F / lon + time;
                float u1 = (j + 1) * 8.0F / lon + time;
                float v0 = i * 3.0F / lat;
                float v1 = (i + 1) * 3.0F / lat;
                // Corners go lower-left, upper-left, upper-right, lower-right, so every quad in
                // the grid has the same winding.
                vertex(out, pose, radius, a0, b0, u0, v0);
                vertex(out, pose, radius, a1, b0, u0, v1);
                vertex(out, pose, radius, a1, b1, u1, v1);
                vertex(out, pose, radius, a0, b1, u1, v0);
            }
        }
        // Pops the push made before the translation, restoring the entity-relative pose.
        poseStack.m_85849_();
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float radius, double lat, double lon, float u, float v) {
        // Spherical to Cartesian with y up: lat 0 lies on a horizontal circle of the given radius
        // and lat pi/2 at the top point (0, radius, 0).
        float x = (float) (Math.cos(lat) * Math.cos(lon) * radius);
        float y = (float) (Math.sin(lat) * radius);
        float z = (float) (Math.cos(lat) * Math.sin(lon) * radius);
        // Vertices near and below the horizon are drawn fainter.
        float edge = lat < 0.05 ? 0.60F : 1.0F;
        // The normal is the position divided by radius, a unit vector pointing away from the
        // center; radius is positive here because dome() is only called when it is above zero.
        out.m_252986_(pose.m_252922_(), x, y, z).m_85950_(0.86F, 0.78F, 1.0F, BARRIER_ALPHA * edge).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15_728_880)
                .m_252939_(pose.m_252943_(), x / radius, y / radius, z / radius).m_5752_();
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the specialist entity type to this class's constructor as its renderer factory.
        event.registerEntityRenderer(TojiContent.SCHOOL_SPECIALIST.get(), SchoolSpecialistRenderer::new);
    }

    @SubscribeEvent
    public static void layer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Supplies the mesh the constructor later bakes from LAYER.
        event.registerLayerDefinition(LAYER, Model::layer);
    }

    public static final class Model extends HumanoidModel<SchoolSpecialist> {
        Model(ModelPart root) {
            super(root);
        }

        static LayerDefinition layer() {
            // Starts from the stock humanoid mesh, then replaces head and hat with parts that have
            // no cubes and swaps in arms 3 wide, while the other parts keep their stock cubes.
            MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0F);
            PartDefinition root = mesh.m_171576_();
            root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            // Both arms take texture from (40, 16); the right arm box spans x -2 to 1 around a
            // pivot at x -5.
            root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                    .m_171481_(-2F, -2F, -2F, 3F, 12F, 4F), PartPose.m_171419_(-5F, 2F, 0F));
            // The left arm box spans x -1 to 2 around a pivot at x 5, the mirror of the right arm.
            root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                    .m_171481_(-1F, -2F, -2F, 3F, 12F, 4F), PartPose.m_171419_(5F, 2F, 0F));
            // The 64 by 64 texture size must match the specialist textures.
            return LayerDefinition.m_171565_(mesh, 64, 64);
        }

        @Override
        public void m_6973_(SchoolSpecialist entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            // Limb swing is damped to 80% before the stock pose is computed; the lines below then
            // overwrite parts of that pose.
            super.m_6973_(entity, limbSwing, limbSwingAmount * 0.8F, ageInTicks, netHeadYaw, headPitch);
            // The vanilla body and limbs are skipped; the authored mesh layer draws them.
            f_102814_.f_233556_ = true;
            // Skipped parts are still posed, so the mesh layer keeps using their rotations through
            // bone().
            f_102813_.f_233556_ = true;
            f_102812_.f_233556_ = true;
            f_102811_.f_233556_ = true;
            f_102810_.f_233556_ = true;
            f_102809_.f_104207_ = false;
            // Head turn limit depends on the specialist's kind.
            float limit = entity.kind() == SchoolSpecialist.Kind.TOOLS ? 0.90F : 0.55F;
            // f_104204_ is clamped to plus or minus the limit and f_104203_ to -0.35..0.40; a
            // value of 1.05 on a non-TOOLS kind becomes 0.55.
            f_102808_.f_104204_ = Mth.m_14036_(f_102808_.f_104204_, -limit, limit);
            f_102808_.f_104203_ = Mth.m_14036_(f_102808_.f_104203_, -0.35F, 0.40F);
            // Arm overrides apply only while f_102608_ is at or below zero.
            if (f_102608_ <= 0.0F) {
                // When nearly still, the arms' f_104205_ values are pushed 0.07 apart in opposite
                // directions.
                if (limbSwingAmount < 0.05F) {
                    f_102811_.f_104205_ += 0.07F;
                    f_102812_.f_104205_ -= 0.07F;
                }
                // castPose 1 sets the right arm with a small change to the left arm; castPose 3
                // sets both arms with opposite f_104204_ values.
                if (entity.castPose() == 1) {
                    f_102811_.f_104203_ = -1.45F;
                    f_102811_.f_104204_ = -0.10F;
                    f_102812_.f_104203_ = -0.20F;
                }
                if (entity.castPose() == 3) {
                    f_102811_.f_104203_ = -1.20F;
                    f_102811_.f_104204_ = -0.25F;
                    f_102812_.f_104203_ = -1.00F;
                    f_102812_.f_104204_ = 0.25F;
                }
                // Both arms are raised while Kaede's barrier is up.
                if (entity.kind() == SchoolSpecialist.Kind.BARRIER && entity.barrier() > 0.0F) {
                    // This block runs last, so it replaces any cast pose and clears the idle
                    // f_104205_ offset.
                    f_102811_.f_104203_ = f_102812_.f_104203_ = -1.05F;
                    f_102811_.f_104204_ = -0.55F;
                    f_102812_.f_104204_ = 0.55F;
                    f_102811_.f_104205_ = f_102812_.f_104205_ = 0.0F;
                }
            }
        }
    }

    private static final class Mesh extends RenderLayer<SchoolSpecialist, Model> {
        /**
         * Indexed by Kind ordinal, so the order here must match the Kind constants and there must
         * be an entry for every kind, or the lookup throws.
         */
        private final AuthoredMesh[] meshes = {
                new AuthoredMesh("specialist_kaede"), new AuthoredMesh("specialist_itsuki"),
                new AuthoredMesh("specialist_akane")};

        Mesh(RenderLayerParent<SchoolSpecialist, Model> parent) {
            super(parent);
        }

        /**
         * Maps bone names from the authored mesh to model parts; any name not listed falls back to
         * f_102810_.
         */
        private ModelPart bone(String name) {
            Model model = m_117386_();
            return switch (name) {
                case "head" -> model.f_102808_;
                case "right_arm" -> model.f_102811_;
                case "left_arm" -> model.f_102812_;
                case "right_leg" -> model.f_102813_;
                case "left_leg" -> model.f_102814_;
                default -> model.f_102810_;
            };
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, SchoolSpecialist entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                           float headPitch) {
            // When m_20145_ is true the mesh is not drawn, even while the barrier keeps the base
            // model rendering.
            if (entity.m_20145_()) {
                return;
            }
            AuthoredMesh mesh = meshes[entity.kind().ordinal()];
            // Bones are resolved through bone() on each call, so the mesh follows the pose the
            // model set up this frame.
            mesh.render(poseStack, bufferSource, packedLight, LivingEntityRenderer.m_115338_(entity, 0.0F),
                    this::bone, false);
        }
    }
}
