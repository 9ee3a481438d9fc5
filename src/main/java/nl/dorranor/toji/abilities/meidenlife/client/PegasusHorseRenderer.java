/*
 * Renders the Meiden horse with the white horse texture, marking and armour layers, and an extra
 * pair of feathered wings. The constructor builds a BodyModel and adds three layers; the Wings
 * layer bakes the left and right parts from the mesh that createWings defines, which MeidenDisplay
 * registers under WINGS. On each frame, the wing layer reads the spread from the PegasusMount and
 * sets both wings' angles as mirror images. It then applies the body's torso transform and draws
 * both wings with the feather texture.
 */
package nl.dorranor.toji.abilities.meidenlife.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HorseArmorLayer;
import net.minecraft.client.renderer.entity.layers.HorseMarkingLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.horse.Horse;

import nl.dorranor.toji.abilities.meidenlife.PegasusMount;

public final class PegasusHorseRenderer extends AbstractHorseRenderer<Horse, HorseModel<Horse>> {
    /**
     * Layer key whose mesh comes from createWings; the constructor bakes the wing parts by this
     * key.
     */
    public static final ModelLayerLocation WINGS = new ModelLayerLocation(
            new ResourceLocation("tojisurvival", "pegasus_wings"), "main");
    private static final ResourceLocation HORSE = new ResourceLocation("textures/entity/horse/horse_white.png");
    private static final ResourceLocation FEATHERS = new ResourceLocation("tojisurvival",
            "textures/entity/pegasus_wings.png");

    public PegasusHorseRenderer(EntityRendererProvider.Context context) {
        // Passing a BodyModel lets the wing layer reach the torso part through m_117386_.
        super(context, new BodyModel(context.m_174023_(ModelLayers.f_171186_)), 1.1F);
        m_115326_(new HorseMarkingLayer(this));
        m_115326_(new HorseArmorLayer(this, context.m_174027_()));
        m_115326_(new Wings(this, context.m_174023_(WINGS)));
    }

    @Override
    public ResourceLocation m_5478_(Horse entity) {
        return HORSE;
    }

    /**
     * HorseModel subclass that exposes the f_102751_ part's transform; the cast in Wings holds
     * because this constructor always supplies this class.
     */
    private static final class BodyModel extends HorseModel<Horse> {
        BodyModel(ModelPart part) {
            super(part);
        }

        /**
         * Applies the torso's transform so the wings follow the body.
         */
        void torso(PoseStack poses) {
            f_102751_.m_104299_(poses);
        }
    }

    private static final class Wings extends RenderLayer<Horse, HorseModel<Horse>> {
        final ModelPart left;
        final ModelPart right;

        Wings(RenderLayerParent<Horse, HorseModel<Horse>> parent, ModelPart root) {
            super(parent);
            // Looks up the children by the names createWings gives them, so the two must stay in
            // step.
            this.left = root.m_171324_("left");
            this.right = root.m_171324_("right");
        }

        @Override
        public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, Horse horse, float walk,
                            float walkAmount, float partialTick, float age, float yaw, float pitch) {
            // Horses that are not a PegasusMount get no wings, and nothing is drawn when m_20145_
            // holds.
            if (!(horse instanceof PegasusMount mount) || horse.m_20145_()) {
                return;
            }
            float spread = mount.wingSpread(partialTick);
            // The flap amplitude scales with spread, so folded wings at spread 0 stay still, while
            // fully spread wings oscillate on age * 0.55 with an amplitude of 0.45.
            float flapping = Mth.m_14031_(age * 0.55F) * 0.45F * spread;
            // The first angle blends from -1.14 at spread 0 to -0.10 at spread 1, giving -0.62 at
            // spread 0.5.
            left.f_104204_ = Mth.m_14179_(spread, -1.14F, -0.10F);
            // The right wing mirrors the left by negating each angle, so only the left values are
            // computed.
            right.f_104204_ = -left.f_104204_;
            left.f_104205_ = Mth.m_14179_(spread, 0.20F, -0.18F) + flapping;
            right.f_104205_ = -left.f_104205_;
            poses.m_85836_();
            ((BodyModel) this.m_117386_()).torso(poses);
            VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(FEATHERS));
            left.m_104301_(poses, vertices, light, OverlayTexture.f_118083_);
            right.m_104301_(poses, vertices, light, OverlayTexture.f_118083_);
            poses.m_85849_();
        }
    }

    /**
     * Builds the wing mesh for side 1 (left) and -1 (right): an arm box mirrored in x, ten
     * feathers and a coverts plate, with the feathers and coverts as children of the arm so they
     * follow its angles.
     */
    public static LayerDefinition createWings() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // side flips x offsets, box origins and feather yaw so that the right wing mirrors the
        // left.
        for (int side : new int[]{1, -1}) {
            PartDefinition arm = root.m_171599_(side > 0 ? "left" : "right",
                    CubeListBuilder.m_171558_().m_171514_(0, 0)
                            .m_171481_(side > 0 ? 0 : -10, -2, -2, 10, 3, 5),
                    PartPose.m_171419_(side * 5.5F, -5, -3));
            // Primary feathers, each a bit shorter and swept further outward and back.
            for (int i = 0; i < 10; i++) {
                int plume = i;
                // Feather 0 is 14 long at x 5 with sweep -2, and feather 9 is 7.25 long at x 19.85
                // with sweep 1.42 and a turn of 0.734 per side.
                float length = 14.0F - plume * 0.75F;
                float x = 5.0F + plume * 1.65F;
                float sweep = -2.0F + plume * 0.38F;
                // Texture offsets cycle over two columns and three rows (v 16, 28, 40) by feather
                // index, so neighbouring feathers sample different areas.
                arm.m_171599_("feather_" + plume,
                        CubeListBuilder.m_171558_().m_171514_((plume % 2) * 24, 16 + (plume % 3) * 12)
                                .m_171481_(side > 0 ? 0 : -3, -0.5F, 0, 3, 1, length),
                        PartPose.m_171423_(side * x, -0.3F + plume * 0.06F, sweep, 0,
                                side * (0.32F + plume * 0.046F), 0));
            }
            // Front coverts over the feather roots.
            arm.m_171599_("coverts", CubeListBuilder.m_171558_().m_171514_(0, 4)
                    .m_171481_(side > 0 ? 2 : -17, -1.7F, -1, 15, 2, 5), PartPose.f_171404_);
        }
        // Declares a 64 by 64 texture size for the whole wing mesh.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
