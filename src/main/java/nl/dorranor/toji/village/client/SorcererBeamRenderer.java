/*
 * Draws a SorcererBeam as position-and-color geometry along its ray vector: two thin crossed
 * strips from the entity to the ray's end, plus flat twelve-segment rings spaced along it. The
 * rings widen with age while everything fades out over the first ten ticks. Color comes from the
 * entity's white() and red() flags. white is kept in a static field that the vertex helper reads,
 * so it is set before any quad is emitted. Culling tests a box spanning the whole ray rather than
 * the entity alone.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.village.SorcererBeam;

public final class SorcererBeamRenderer extends EntityRenderer<SorcererBeam> {
    public SorcererBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(SorcererBeam entity) {
        return new ResourceLocation("tojisurvival", "textures/effect/white.png");
    }

    /**
     * Shared by all beams: render sets it from the entity before emitting vertices, and v() reads
     * it.
     */
    private static boolean white;

    /**
     * Writes only position and color; white overrides the palette, otherwise red gives (1, 0.07,
     * 0.11) and not red gives (0.28, 1, 0.5).
     */
    private static void v(VertexConsumer out, PoseStack pose, Vec3 point, float alpha, boolean red) {
        if (white) {
            out.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(1F, 1F, 1F, alpha).m_5752_();
        } else {
            out.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(red ? 1F : 0.28F, red ? 0.07F : 1F, red ? 0.11F : 0.5F, alpha).m_5752_();
        }
    }

    private static void quad(VertexConsumer out, PoseStack pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha,
                             boolean red) {
        v(out, pose, a, alpha, red); v(out, pose, b, alpha, red); v(out, pose, c, alpha, red); v(out, pose, d, alpha, red);
    }

    @Override
    public void m_7392_(SorcererBeam entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Vec3 ray = entity.ray();
        // A ray shorter than 0.1 (squared length below 0.01) draws nothing.
        if (ray.m_82556_() < 0.01) return;
        Vec3 forward = ray.m_82541_();
        // right and up complete a frame around forward; a vertical forward makes the cross product
        // with world up vanish, so the X axis is used instead.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (right.m_82556_() < 0.01) right = new Vec3(1, 0, 0);
        Vec3 up = forward.m_82537_(right).m_82541_();
        VertexConsumer out = buffer.m_6299_(RenderType.m_110502_());
        white = entity.white();
        // Fades linearly from 1 to 0 over the first 10 ticks; at tick 5 pulse is 0.5, giving strip
        // alpha 0.325 and ring alpha 0.4.
        float pulse = Math.max(0F, 1F - (entity.f_19797_ + partialTick) / 10F);
        // Each strip is 0.09 wide and runs from the entity origin to the ray's end, and the two
        // axes make a cross in section.
        for (Vec3 axis : new Vec3[]{right, up}) {
            Vec3 half = axis.m_82490_(0.045);
            quad(out, poseStack, half, ray.m_82549_(half), ray.m_82546_(half), half.m_82490_(-1), pulse * 0.65F, entity.red());
        }
        // Rings sit every 1.5 along the ray starting at 0.5, so a ray of length 4 gets rings at
        // 0.5, 2.0 and 3.5.
        for (double s = 0.5; s < ray.m_82553_(); s += 1.5) {
            Vec3 c = forward.m_82490_(s);
            // Ring radius grows 0.012 per tick from 0.27, reaching 0.39 at tick 10; each ring band
            // is 0.035 thick.
            double r = 0.27 + (entity.f_19797_ + partialTick) * 0.012;
            // Twelve 30 degree segments, each a quad between the outer and inner circles.
            for (int k = 0; k < 12; ++k) {
                double a0 = k * Math.PI / 6, a1 = (k + 1) * Math.PI / 6;
                Vec3 o0 = c.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
                Vec3 i0 = c.m_82549_(right.m_82490_(Math.cos(a0) * (r - 0.035))).m_82549_(up.m_82490_(Math.sin(a0) * (r - 0.035)));
                Vec3 o1 = c.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
                Vec3 i1 = c.m_82549_(right.m_82490_(Math.cos(a1) * (r - 0.035))).m_82549_(up.m_82490_(Math.sin(a1) * (r - 0.035)));
                quad(out, poseStack, o0, o1, i1, i0, pulse * 0.8F, entity.red());
            }
        }
    }

    @Override
    public boolean m_5523_(SorcererBeam entity, Frustum frustum, double x, double y, double z) {
        // The box spans the whole ray, padded by 0.5 on each side, so a beam whose origin is off
        // screen still draws when its body is visible.
        return frustum.m_113029_(new AABB(entity.m_20182_(), entity.m_20182_().m_82549_(entity.ray())).m_82400_(0.5));
    }
}
