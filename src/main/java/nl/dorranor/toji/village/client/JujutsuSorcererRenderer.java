/*
 * Draws the three sorcerer villager kinds on a humanoid model and registers the renderers and
 * layer definition for them with the client mod event bus. The layer() handler registers the mesh
 * that SorcererModel.layer() builds under LAYER, and each renderer bakes its model from that
 * location when it is constructed. Per entity, m_7546_ scales children and students, m_5478_ picks
 * a texture, SorcererModel.m_6973_ bends the limbs for the current castPose(), and the anonymous
 * layer then draws an NpcFace on the head. The register handler also wires the horse and beam
 * entity types to their own renderers.
 */
package nl.dorranor.toji.village.client;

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
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.meidenlife.client.PegasusHorseRenderer;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.MeidenlifeSorcerer;
import nl.dorranor.toji.village.SchoolSorcerer;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class JujutsuSorcererRenderer extends MobRenderer<JujutsuSorcerer, JujutsuSorcererRenderer.SorcererModel> {
    /**
     * Shared key between layer(), which registers the mesh under it, and the constructor, which
     * bakes the model from it; both must use the same location.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("tojisurvival", "jujutsu_sorcerer"), "main");

    public JujutsuSorcererRenderer(EntityRendererProvider.Context context) {
        // The 0.45F is the shadow radius passed to MobRenderer.
        super(context, new SorcererModel(context.m_174023_(LAYER)), 0.45F);
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        // Adds a second layer after the item layer that draws a procedural face on the head
        // instead of relying on the skin texture.
        m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, JujutsuSorcerer entity,
                                float limb, float speed, float partial, float age, float yaw, float pitch) {
                // When m_20145_() is true no face is drawn at all, so the face never appears apart
                // from the body.
                if (entity.m_20145_()) {
                    return;
                }
                pose.m_85836_();
                // Applies the f_102808_ part transform to the pose so the face tracks head
                // rotation; the matching call after drawing restores the pose stack for later
                // layers.
                m_117386_().f_102808_.m_104299_(pose);
                // Picks one of six face sets, 3 through 8, from the hash of m_20148_(); for
                // example a hash of -1 gives floorMod 5 and set 8, and floorMod keeps negative
                // hashes in range.
                int set = 3 + Math.floorMod(entity.m_20148_().hashCode(), 6);
                NpcFace.draw(pose, buffers, light, set, -10F);
                pose.m_85849_();
            }
        });
    }

    @Override
    protected void m_7546_(JujutsuSorcerer entity, PoseStack pose, float partial) {
        super.m_7546_(entity, pose, partial);
        // Scaling runs after super so it multiplies whatever super applied; a child wins over a
        // student, giving 0.55 rather than 0.93.
        if (entity.child()) {
            pose.m_85841_(0.55F, 0.55F, 0.55F);
        } else if (entity instanceof SchoolSorcerer school && school.student()) {
            pose.m_85841_(0.93F, 0.93F, 0.93F);
        }
    }

    @Override
    public ResourceLocation m_5478_(JujutsuSorcerer entity) {
        if (entity instanceof SchoolSorcerer school) {
            // look() is clamped into the five-entry table, so -3 selects index 0 and 9 selects
            // index 4 (school_librarian).
            return SCHOOL[Math.max(0, Math.min(SCHOOL.length - 1, school.look()))];
        }
        // Every non-school sorcerer uses one of two fixed textures, chosen by whether it is a
        // MeidenlifeSorcerer.
        return new ResourceLocation("tojisurvival", entity instanceof MeidenlifeSorcerer
                ? "textures/entity/meidenlife_sorcerer.png" : "textures/entity/jujutsu_sorcerer.png");
    }

    /** School sorcerer textures, indexed by look(). */
    private static final ResourceLocation[] SCHOOL = {
            new ResourceLocation("tojisurvival", "textures/entity/school_student.png"),
            new ResourceLocation("tojisurvival", "textures/entity/school_student_skirt.png"),
            new ResourceLocation("tojisurvival", "textures/entity/school_teacher.png"),
            new ResourceLocation("tojisurvival", "textures/entity/school_coach.png"),
            new ResourceLocation("tojisurvival", "textures/entity/school_librarian.png")};

    /**
     * Humanoid model with a taller head, a nose and an optional bow; f_102809_ stays hidden.
     */
    public static final class SorcererModel extends HumanoidModel<JujutsuSorcerer> {
        SorcererModel(ModelPart root) {
            super(root);
            // Hidden at construction, and m_6973_ sets it false again on every call as well.
            this.f_102809_.f_104207_ = false;
        }

        public static LayerDefinition layer() {
            // Starts from the standard humanoid mesh, then adds "head" as a taller 8x10x8 cube
            // whose UVs start at (0, 32), leaving room for the nose at (52, 0) and the bow at (48,
            // 40).
            MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0F);
            PartDefinition root = mesh.m_171576_();
            PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
                    .m_171514_(0, 32).m_171481_(-4F, -10F, -4F, 8F, 10F, 8F), PartPose.f_171404_);
            // Nose and bow are children of the head, so they inherit its rotation; the nose sits 6
            // units in front of the head centre.
            head.m_171599_("nose", CubeListBuilder.m_171558_()
                    .m_171514_(52, 0).m_171481_(-1F, -4F, -6F, 2F, 4F, 2F), PartPose.f_171404_);
            head.m_171599_("bow", CubeListBuilder.m_171558_()
                    .m_171514_(48, 40).m_171481_(1F, -10.8F, -3F, 2F, 1.5F, 1F)
                    .m_171481_(4F, -10.8F, -3F, 2F, 1.5F, 1F)
                    .m_171481_(3F, -10.5F, -3.3F, 1F, 1F, 1.5F), PartPose.f_171404_);
            // UV offsets above assume this 64 by 64 texture size.
            return LayerDefinition.m_171565_(mesh, 64, 64);
        }

        @Override
        public void m_6973_(JujutsuSorcerer entity, float limb, float speed, float age, float yaw, float pitch) {
            super.m_6973_(entity, limb, speed, age, yaw, pitch);
            this.f_102809_.f_104207_ = false;
            // The bow shows only on MeidenlifeSorcerer; setting it every call keeps one shared
            // model correct for all entity kinds.
            this.f_102808_.m_171324_("bow").f_104207_ = entity instanceof MeidenlifeSorcerer;
            // Pose 1 and pose 3 only overwrite angles after super has set them; these ifs and the
            // switch below are independent, and each tests castPose() afresh.
            if (entity.castPose() == 1) {
                this.f_102811_.f_104203_ = -1.35F;
                this.f_102812_.f_104203_ = -0.2F;
                this.f_102811_.f_104205_ = -0.12F;
            }
            // Pose 2 raises f_102813_ to y 9 and tilts f_102810_; since the model keeps field
            // values between entities, every other pose writes 12 and 0 back so the crouch does
            // not leak onto the next entity drawn.
            if (entity.castPose() == 2) {
                this.f_102813_.f_104203_ = -0.75F;
                this.f_102813_.f_104201_ = 9F;
                this.f_102810_.f_104203_ = 0.12F;
            } else {
                this.f_102813_.f_104201_ = 12F;
                this.f_102810_.f_104203_ = 0F;
            }
            if (entity.castPose() == 3) {
                this.f_102811_.f_104203_ = -1.1F;
                this.f_102811_.f_104204_ = -0.2F;
                this.f_102812_.f_104203_ = -0.4F;
            }
            // Poses 4 to 8 set fixed angles; 4, 6 and 8 add a small sine or cosine oscillation
            // driven by age, so the pose moves while it is held.
            switch (entity.castPose()) {
                case 4 -> {
                    this.f_102811_.f_104203_ = -2.85F;
                    // With age 0 the sine term is 0 and z stays at -0.12; the 0.06 amplitude keeps
                    // the sway within -0.18 to -0.06.
                    this.f_102811_.f_104205_ = -0.12F + Mth.m_14031_(age * 0.35F) * 0.06F;
                }
                case 5 -> {
                    this.f_102811_.f_104203_ = -0.95F;
                    this.f_102812_.f_104203_ = -0.95F;
                    this.f_102811_.f_104204_ = -0.32F;
                    this.f_102812_.f_104204_ = 0.32F;
                    this.f_102808_.f_104203_ = 0.42F;
                }
                case 6 -> {
                    this.f_102811_.f_104203_ = -0.75F + Mth.m_14031_(age * 1.3F) * 0.08F;
                    this.f_102811_.f_104204_ = -0.25F + Mth.m_14089_(age * 1.1F) * 0.08F;
                    this.f_102812_.f_104203_ = -0.55F;
                    this.f_102812_.f_104204_ = 0.30F;
                    this.f_102808_.f_104203_ = 0.55F;
                }
                case 7 -> {
                    this.f_102811_.f_104203_ = -2.1F;
                    this.f_102811_.f_104204_ = 0.45F;
                    this.f_102811_.f_104205_ = -0.15F;
                    this.f_102812_.f_104203_ = -0.15F;
                }
                case 8 -> {
                    this.f_102811_.f_104203_ = -1.25F;
                    this.f_102812_.f_104203_ = -1.35F;
                    this.f_102811_.f_104204_ = -0.45F;
                    this.f_102812_.f_104204_ = 0.55F;
                    this.f_102810_.f_104204_ = Mth.m_14031_(age * 0.25F) * 0.12F;
                }
                // Any other castPose() value, including 0, leaves super's angles in place apart
                // from the resets above.
                default -> {
                }
            }
        }
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Both sorcerer entity types share this renderer; m_5478_ tells them apart by instanceof.
        event.registerEntityRenderer((EntityType) TojiContent.JUJUTSU_SORCERER.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer((EntityType) TojiContent.SCHOOL_SORCERER.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer((EntityType) TojiContent.SORCERER_HORSE.get(), PegasusHorseRenderer::new);
        event.registerEntityRenderer((EntityType) TojiContent.SORCERER_BEAM.get(), SorcererBeamRenderer::new);
    }

    @SubscribeEvent
    public static void layer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Supplies the mesh baked by the constructor through LAYER.
        event.registerLayerDefinition(LAYER, JujutsuSorcererRenderer.SorcererModel::layer);
    }
}
