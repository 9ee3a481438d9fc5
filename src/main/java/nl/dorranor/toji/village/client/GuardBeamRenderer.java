/*
 * Draws a guard beam as two thin crossed strips running from the pose origin out along the beam's
 * ray, plus a row of thin rings spaced along that ray, all written into one buffer from
 * RenderType.m_110502_(). m_7392_ builds a side and an up direction from the ray, then quad and
 * addVertex write four vertices per face through the current pose. Every face shares one colour
 * and an alpha that fades with f_19797_. m_5523_ sizes the visibility test to the whole ray, not
 * to the entity's own box.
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

import nl.dorranor.toji.village.GuardBeam;

public final class GuardBeamRenderer extends EntityRenderer<GuardBeam> {
    public GuardBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(GuardBeam beam) {
        return new ResourceLocation("tojisurvival", "textures/effect/white.png");
    }

    /**
     * Writes one vertex through the current pose matrix with the fixed colour components (0.28,
     * 1.0, 0.5) and the given alpha, so every face here shares that colour.
     */
    private static void addVertex(VertexConsumer consumer, PoseStack poseStack, Vec3 pose, float alpha) {
        consumer.m_252986_(poseStack.m_85850_().m_252922_(), (float) pose.f_82479_, (float) pose.f_82480_, (float) pose.f_82481_)
                .m_85950_(0.28F, 1.0F, 0.5F, alpha)
                .m_5752_();
    }

    /**
     * Writes four vertices in the order given, so callers must pass corners walking around the
     * face's edge rather than crossing it.
     */
    private static void quad(VertexConsumer consumer,
                             PoseStack poseStack,
                             Vec3 a,
                             Vec3 b,
                             Vec3 c,
                             Vec3 d,
                             float alpha) {
        addVertex(consumer, poseStack, a, alpha);
        addVertex(consumer, poseStack, b, alpha);
        addVertex(consumer, poseStack, c, alpha);
        addVertex(consumer, poseStack, d, alpha);
    }

    @Override
    public void m_7392_(GuardBeam beam,
                        float entityYaw,
                        float partialTicks,
                        PoseStack poseStack,
                        MultiBufferSource buffers,
                        int packedLight) {
        Vec3 ray = beam.ray();
        // Rays whose m_82556_ is below 0.01 draw nothing at all.
        if (ray.m_82556_() < 0.01D) {
            return;
        }

        Vec3 direction = ray.m_82541_();
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
        // A vertical beam has no horizontal side vector; fall back to the X axis.
        if (side.m_82556_() < 0.01D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 up = direction.m_82537_(side).m_82541_();

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        // Alpha falls linearly over ten ticks of f_19797_ plus partialTicks. At 5 ticks fade is
        // 0.5, giving strips 0.325 and rings 0.4. From 10 on it clamps at 0 instead of going
        // negative.
        float fade = Math.max(0.0F, 1.0F - (beam.f_19797_ + partialTicks) / 10.0F);

        for (Vec3 offset : new Vec3[]{side, up}) {
            Vec3 w = offset.m_82490_(0.045D);
            // Each strip has corners w and -w at the start and ray+w and ray-w at the end, a band
            // 0.09 wide; one is drawn along side and one along up.
            quad(consumer, poseStack, w, ray.m_82549_(w), ray.m_82546_(w), w.m_82490_(-1.0D), fade * 0.65F);
        }

        // Expanding rings placed along the beam, each built from 12 thin segments.
        for (double distance = 0.5D; distance < ray.m_82553_(); distance += 1.5D) {
            // Ring centres sit at 0.5, 2.0, 3.5 and so on while below the ray's m_82553_. A ray of
            // 4 gets three rings, and one of 0.5 or less gets none.
            Vec3 center = direction.m_82490_(distance);
            // Every ring shares one radius that grows with age, from 0.27 at tick 0 to 0.39 at
            // tick 10; the drawn band is 0.035 thick inside it.
            double radius = 0.27D + (beam.f_19797_ + partialTicks) * 0.012D;
            for (int i = 0; i < 12; i++) {
                // Twelve steps of pi/6 (30 degrees) close the circle at 2 pi; each segment joins
                // the outer and inner points at both of its angles.
                double a1 = Math.PI * i / 6.0D;
                double a2 = Math.PI * (i + 1) / 6.0D;
                Vec3 outer1 = center.m_82549_(side.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
                Vec3 inner1 = center.m_82549_(side.m_82490_(Math.cos(a1) * (radius - 0.035D))).m_82549_(up.m_82490_(Math.sin(a1) * (radius - 0.035D)));
                Vec3 outer2 = center.m_82549_(side.m_82490_(Math.cos(a2) * radius)).m_82549_(up.m_82490_(Math.sin(a2) * radius));
                Vec3 inner2 = center.m_82549_(side.m_82490_(Math.cos(a2) * (radius - 0.035D))).m_82549_(up.m_82490_(Math.sin(a2) * (radius - 0.035D)));
                quad(consumer, poseStack, outer1, outer2, inner2, inner1, fade * 0.8F);
            }
        }
    }

    @Override
    public boolean m_5523_(GuardBeam beam, Frustum frustum, double x, double y, double z) {
        // The culling box spans from m_20182_ to that point offset by the ray, widened by 0.5, so
        // the beam is tested over its whole length, not just its start.
        return frustum.m_113029_(new AABB(beam.m_20182_(), beam.m_20182_().m_82549_(beam.ray())).m_82400_(0.5D));
    }
}
