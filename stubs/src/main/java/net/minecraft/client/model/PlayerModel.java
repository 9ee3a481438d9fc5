// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/** The player model: the humanoid parts plus sleeves that follow the arms, slim or wide. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.f_103374_ = root.m_171324_("left_sleeve");
        this.f_103375_ = root.m_171324_("right_sleeve");
    }

    /** The humanoid parts (arms 3 pixels wide when slim) with a sleeve over each arm. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(grow, 0);
        PartDefinition root = mesh.m_171576_();
        float width = slim ? 3 : 4;
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(1 - width, -2, -2, width, 12, 4, grow),
                PartPose.m_171419_(-5, 2, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48).m_171488_(-1, -2, -2, width, 12, 4, grow),
                PartPose.m_171419_(5, 2, 0));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(1 - width, -2, -2, width, 12, 4,
                grow.extend(0.25f)), PartPose.m_171419_(-5, 2, 0));
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171488_(-1, -2, -2, width, 12, 4,
                grow.extend(0.25f)), PartPose.m_171419_(5, 2, 0));
        return mesh;
    }

    /** The humanoid parts, then the two sleeves over the arms. */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        super.m_7695_(pose, out, light, overlay, r, g, b, a);
        f_103375_.m_104306_(pose, out, light, overlay, r, g, b, a);
        f_103374_.m_104306_(pose, out, light, overlay, r, g, b, a);
    }

    public boolean slim() {
        return slim;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.m_171327_(f_102812_.f_104203_, f_102812_.f_104204_, f_102812_.f_104205_);
        f_103375_.m_171327_(f_102811_.f_104203_, f_102811_.f_104204_, f_102811_.f_104205_);
    }
}
