/*
 * Renders the staff fighter on the client. A humanoid rig whose parts hold no cubes is posed each
 * frame, with a staff combat pose in one role. A layer then draws an authored mesh on those posed
 * parts, picking the barmaid or innkeeper mesh by the same role check. Two mod-bus handlers
 * register the layer definition and the renderer factory under one shared key. The constructor
 * bakes that key, so it relies on the definition being registered.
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
import nl.dorranor.toji.guild.StaffFighter;
import nl.dorranor.toji.village.client.AuthoredMesh;

/**
 * Two roles from one rig: role 1 uses the barmaid mesh and a staff combat pose, every other role the
 * innkeeper mesh in a plain stance.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StaffFighterRenderer extends MobRenderer<StaffFighter, StaffFighterRenderer.Model> {

    /**
     * Key shared by the layer-definition handler and the constructor's bake; if they differed, the
     * bake would find no model for the layer.
     */
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("tojisurvival", "staff_fighter"), "main");

    public StaffFighterRenderer(EntityRendererProvider.Context c) {
        // The baked rig has no cubes of its own (see layer), so it only supplies part poses; 0.4
        // is the shadow radius.
        super(c, new Model(c.m_174023_(LAYER)), 0.4f);
        // The mesh layer is added before the held-item layer, so held items are drawn after the
        // body mesh.
        m_115326_(new Mesh(this));
        m_115326_(new ItemInHandLayer<>(this, c.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(StaffFighter entity) {
        // One texture is returned whatever the role; the body seen in game comes from the mesh
        // layer.
        return new ResourceLocation("tojisurvival", "textures/entity/guild_innkeeper_1108_neutral.png");
    }

    @SubscribeEvent
    public static void registerStaffFighterRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.STAFF_FIGHTER.get(), StaffFighterRenderer::new);
    }

    @SubscribeEvent
    public static void registerStaffFighterLayer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, Model::layer);
    }

    public static final class Model extends HumanoidModel<StaffFighter> {

        Model(ModelPart part) {
            super(part);
        }

        static LayerDefinition layer() {
            // Starts from the standard humanoid mesh and replaces each part with an empty cube
            // list, so only pivots remain: arms at x ±5, y 2, legs at x ±1.9, y 12, and head, hat
            // and body at the origin.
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
        public void m_6973_(StaffFighter entity, float limb, float speed, float age, float yaw, float pitch) {
            // The base call sets walking, looking and attack rotations first; the lines below
            // override or add to them.
            super.m_6973_(entity, limb, speed, age, yaw, pitch);
            f_102809_.f_104207_ = false; // the overlay cube is not part of the authored mesh
            if (entity.role() == StaffFighter.MIRA) {
                // Follows the attack progress: 0.5 gives sin(π/2)·-2.2 = -2.2 rad, and the value
                // falls back to 0 as progress nears 1; with no attack it is 0.
                float swing = f_102608_ > 0.0f ? Mth.m_14031_(f_102608_ * 3.1415927f) * -2.2f : 0.0f;
                // Sets the right arm's rotation rather than adding to it, so its walk swing is
                // dropped in this role.
                f_102811_.m_171327_(-0.8f, 0.0f, 0.1f);
                f_102812_.f_104203_ += swing; // the left arm swings the staff during an attack
                // Limits the head's turn to ±0.55 rad, so a look of 0.9 rad is drawn at 0.55.
                f_102808_.f_104204_ = Mth.m_14036_(f_102808_.f_104204_, -0.55f, 0.55f);
            }
        }
    }

    private static final class Mesh extends RenderLayer<StaffFighter, Model> {

        /**
         * Both meshes are built once per layer and reused every frame.
         */
        private final AuthoredMesh innkeeper = new AuthoredMesh("guild_innkeeper");
        private final AuthoredMesh barmaid = new AuthoredMesh("guild_barmaid");

        Mesh(RenderLayerParent<StaffFighter, Model> renderer) {
            super(renderer);
        }

        /**
         * Resolves a mesh bone name to the parent model part posed this frame; any other name,
         * body and hat included, falls back to the body.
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
        public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int light, StaffFighter entity,
                            float limb, float speed, float partialTick, float age, float yaw, float pitch) {
            // An invisible fighter draws no mesh.
            if (entity.m_20145_()) return;
            AuthoredMesh mesh = entity.role() == StaffFighter.MIRA ? barmaid : innkeeper;
            // The entity's overlay carries the red hurt tint; the 0 asks for no white flash.
            mesh.render(poseStack, bufferSource, light, LivingEntityRenderer.m_115338_(entity, 0.0f), this::bone, false);
        }
    }
}
