/*
 * A render layer that adds horns, a forehead seal and a neck ruff to the wolf model. The three
 * parts are built once in the constructor from boxes on a 16x16 texture grid, with zero poses.
 * Each frame, the horns and seal are placed at the head and turned by the head's yaw and pitch.
 * The ruff is drawn in a separate push and pop at the neck without that rotation. Existing block
 * textures serve as flat colours.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

/** Horns, a glowing forehead seal and a neck ruff drawn over the wolf model. */
final class CursedDogDetails extends RenderLayer<Wolf, WolfModel<Wolf>> {
    private final ModelPart horns;
    private final ModelPart ruff;
    private final ModelPart seal;

    CursedDogDetails(RenderLayerParent<Wolf, WolfModel<Wolf>> parent) {
        super(parent);
        // Boxes are given as origin and size in model pixels. The mesh is baked with texture size
        // 16x16 and the parts are looked up by the names they were added under.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("horns", CubeListBuilder.m_171558_()
                .m_171481_(-3.7F, -4.4F, 0.0F, 1.1F, 2.8F, 1.2F)
                .m_171481_(2.6F, -4.4F, 0.0F, 1.1F, 2.8F, 1.2F)
                .m_171481_(-3.6F, -5.2F, 0.1F, 0.85F, 1.0F, 0.9F)
                .m_171481_(2.75F, -5.2F, 0.1F, 0.85F, 1.0F, 0.9F), PartPose.f_171404_);
        root.m_171599_("ruff", CubeListBuilder.m_171558_()
                .m_171481_(-4.2F, -0.7F, -3.7F, 8.4F, 2.4F, 7.4F)
                .m_171481_(-4.8F, 1.0F, -2.7F, 1.2F, 3.0F, 4.4F)
                .m_171481_(3.6F, 1.0F, -2.7F, 1.2F, 3.0F, 4.4F), PartPose.f_171404_);
        root.m_171599_("seal", CubeListBuilder.m_171558_()
                .m_171481_(-0.8F, -3.0F, -2.55F, 1.6F, 0.6F, 0.15F)
                .m_171481_(-0.3F, -3.55F, -2.56F, 0.6F, 1.7F, 0.15F), PartPose.f_171404_);
        ModelPart parsed = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
        horns = parsed.m_171324_("horns");
        ruff = parsed.m_171324_("ruff");
        seal = parsed.m_171324_("seal");
    }

    @Override public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, Wolf wolf,
                                  float limbSwing, float limbSwingAmount, float partialTick,
                                  float ageInTicks, float yaw, float pitch) {
        // Invisible wolves get no extra parts.
        if (wolf.m_20145_()) return;
        pose.m_85836_();
        // Moves to the head in model units of 1/16 block. The head point is 9/16 when sitting and
        // 13.5/16 otherwise, and 7/16 forward.
        pose.m_85837_(0, (wolf.m_21825_() ? 9 : 13.5) / 16.0, -7.0 / 16.0);
        // Yaw and pitch are the head angles passed to the layer, in degrees, so the horns and seal
        // follow the head.
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        horns.m_104301_(pose, buffer.m_6299_(RenderType.m_110458_(
                new ResourceLocation("minecraft", "textures/block/black_concrete.png"))),
                light, OverlayTexture.f_118083_);
        // The seal uses a different render type and packed light 0xF000F0, the maximum block and
        // sky light, so it glows whatever the light level.
        seal.m_104301_(pose, buffer.m_6299_(RenderType.m_110488_(
                new ResourceLocation("minecraft", "textures/block/purple_concrete.png"))),
                0xF000F0, OverlayTexture.f_118083_);
        pose.m_85849_();

        pose.m_85836_();
        // The ruff anchor is 16/16 when sitting and 14/16 standing, 3/16 forward. No head rotation
        // applies, so the ruff stays fixed to the body.
        pose.m_85837_(0, (wolf.m_21825_() ? 16 : 14) / 16.0, -3.0 / 16.0);
        ruff.m_104301_(pose, buffer.m_6299_(RenderType.m_110458_(
                new ResourceLocation("minecraft", "textures/block/gray_wool.png"))),
                light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
