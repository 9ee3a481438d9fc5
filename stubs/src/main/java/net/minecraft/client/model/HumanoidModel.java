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

/** Head, hat, body, two arms and two legs; walking swings arms and legs opposite each other. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /** The standard 64x32 humanoid: an 8-pixel head, 4-pixel arms and legs, grown by the deformation. */
    public static MeshDefinition m_170681_(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow),
                PartPose.m_171419_(0, yOffset, 0));
        // The hat here always grows by a fixed 0.5 and ignores grow, while Minecraft extends the
        // given deformation by 0.5, so an armor layer built with grow 1.0 gets a 1.5 hat there but
        // a 0.5 hat in this stub.
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.5f)), PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4, 0, -2, 8, 12, 4, grow),
                PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3, -2, -2, 4, 12, 4, grow),
                PartPose.m_171419_(-5, 2 + yOffset, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                .m_171488_(-1, -2, -2, 4, 12, 4, grow), PartPose.m_171419_(5, 2 + yOffset, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2, 0, -2, 4, 12, 4, grow),
                PartPose.m_171419_(-1.9f, 12 + yOffset, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_()
                .m_171488_(-2, 0, -2, 4, 12, 4, grow), PartPose.m_171419_(1.9f, 12 + yOffset, 0));
        return mesh;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * This stub poses only the head turn and the walking swing, and never reads the entity or
     * ageInTicks; Minecraft's HumanoidModel also poses crouching, riding, arm poses for held
     * items, the attack swing and a slight idle sway of the arms driven by ageInTicks.
     */
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        float toRad = (float) (Math.PI / 180.0);
        f_102808_.f_104204_ = netHeadYaw * toRad;
        f_102808_.f_104203_ = headPitch * toRad;
        float swing = (float) Math.cos(limbSwing * 0.6662f);
        f_102811_.f_104203_ = -swing * limbSwingAmount;
        f_102812_.f_104203_ = swing * limbSwingAmount;
        f_102813_.f_104203_ = swing * 1.4f * limbSwingAmount;
        f_102814_.f_104203_ = -swing * 1.4f * limbSwingAmount;
        f_102811_.f_104205_ = 0;
        f_102812_.f_104205_ = 0;
        f_102809_.f_104203_ = f_102808_.f_104203_;
        f_102809_.f_104204_ = f_102808_.f_104204_;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b,
            float a) {
        for (ModelPart part : new ModelPart[] {f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_}) {
            part.m_104306_(pose, out, light, overlay, r, g, b, a);
        }
    }
}
