/*
 * Draws a gold square halo and a pair of slowly swaying white feathered wings on healer sorcerers.
 * The constructor builds one mesh with three named parts, bakes it once at a 16 by 16 texture size
 * and keeps the baked children. Each render call then positions and draws them with block textures
 * from the minecraft namespace.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

import nl.dorranor.toji.village.HorsererHealer;
import nl.dorranor.toji.village.JujutsuSorcerer;

public final class HealerWingsLayer extends RenderLayer<JujutsuSorcerer, HorsererRenderer.Body> {
    private final ModelPart root;
    private final ModelPart halo;
    private final ModelPart left;
    private final ModelPart right;

    public HealerWingsLayer(RenderLayerParent<JujutsuSorcerer, HorsererRenderer.Body> parent) {
        super(parent);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();

        // Four one-unit-thick bars at height -18 form a closed 10 by 10 square ring. The front and
        // back bars span x -5 to 5 at z -5 and z 4, and the side bars fill z -4 to 4 at x -5 and x
        // 4.
        parts.m_171599_("halo", CubeListBuilder.m_171558_().m_171514_(0, 0)
            .m_171481_(-5,-18,-5, 10,1,1).m_171481_(-5,-18,4,10,1,1)
            .m_171481_(-5,-18,-4,1,1,8).m_171481_(4,-18,-4,1,1,8), PartPose.f_171404_);

        // Side -1 builds the left wing and 1 the right. Each next feather sits 3 units further
        // out, starts 1 unit lower and is 2 units shorter, so left feathers start at x -5, -8,
        // -11, -14 and right ones at 2, 5, 8, 11, mirroring around x 0, with heights 12, 10, 8 and
        // 6.
        for (int side : new int[] {-1, 1}) {
            CubeListBuilder feathers = CubeListBuilder.m_171558_().m_171514_(0, 0);
            for (int i = 0; i < 4; i++) {
                feathers.m_171481_(side < 0 ? -5 - i * 3f : 2 + i * 3f,
                    -3 + i, 5, 3, 12 - i * 2, 1);
            }
            parts.m_171599_(side < 0 ? "left" : "right",
                feathers, PartPose.f_171404_);
        }

        root = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
        halo = root.m_171324_("halo");
        left = root.m_171324_("left");
        right = root.m_171324_("right");
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
            JujutsuSorcerer entity, float swing, float speed, float partial, float age,
            float headY, float headX) {
        // Only healers that m_20145_ does not flag are drawn.
        if (!(entity instanceof HorsererHealer) || entity.m_20145_()) return;
        pose.m_85836_();
        m_117386_().f_102810_.m_104299_(pose);
        // Yaw swings between 0.61 and 0.69 radians as age advances, and the right wing takes the
        // negated value so the pair opens symmetrically.
        left.f_104204_ = (float) (0.65 + Math.sin(age * 0.08) * 0.04);
        right.f_104204_ = -left.f_104204_;
        VertexConsumer feathers = buffers.m_6299_(RenderType.m_110458_(
            new ResourceLocation("minecraft", "textures/block/white_concrete.png")));
        left.m_104301_(pose, feathers, light, OverlayTexture.f_118083_);
        right.m_104301_(pose, feathers, light, OverlayTexture.f_118083_);
        // The halo is drawn after the pose is restored, so it follows the entity's base pose
        // rather than the body part's transform.
        pose.m_85849_();
        halo.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(
            new ResourceLocation("minecraft", "textures/block/gold_block.png"))),
            light, OverlayTexture.f_118083_);
    }
}
