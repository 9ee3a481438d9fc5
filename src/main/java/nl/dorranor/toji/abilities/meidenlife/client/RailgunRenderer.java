/*
 * Draws a short-lived railgun shot from the visual entity's position to its end point. It fades
 * crossed ribbons near the end of LIFE_TICKS, draws rings along the path during the first 8 ticks,
 * and moves a bright head along the path during the first 4. All geometry is built in the entity's
 * local frame from two axes perpendicular to the shot, and every shape passes through ribbon, quad
 * and vertex, which write colour-only four-corner quads. Culling uses the start-to-end segment.
 */
package nl.dorranor.toji.abilities.meidenlife.client;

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

import nl.dorranor.toji.abilities.meidenlife.RailgunVisual;

public final class RailgunRenderer extends EntityRenderer<RailgunVisual> {
    public RailgunRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(RailgunVisual visual) {
        return new ResourceLocation("tojisurvival", "textures/effect/white.png");
    }

    @Override
    public void m_7392_(RailgunVisual visual, float yaw, float partialTick, PoseStack poses, MultiBufferSource buffers,
                        int light) {
        // relative is the end measured from the entity's position, so geometry needs no pose
        // translation.
        Vec3 relative = visual.end().m_82546_(visual.m_20182_());
        double length = relative.m_82553_();
        // Skips shots of near-zero length, whose direction could not be normalised.
        if (length < 0.001) {
            return;
        }
        Vec3 direction = relative.m_82541_();
        Vec3 side = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (side.m_82556_() < 0.01) {
            side = new Vec3(1, 0, 0);
        }
        Vec3 up = direction.m_82537_(side).m_82541_();
        float age = visual.age(partialTick);
        // fade stays 1 until 8 ticks before LIFE_TICKS, then falls linearly to 0; with 3 ticks
        // left it is 0.375.
        float fade = Math.max(0, Math.min(1, (RailgunVisual.LIFE_TICKS - age) / 8.0F));
        // flash falls from 1 at age 0 to 0 at age 8 and dims only the rings.
        float flash = Math.max(0, 1.0F - age / 8.0F);
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110502_());
        // The glow, middle and centre ribbons are 0.14, 0.048 and 0.016 wide; the middle one lies
        // on the up axis, crossing the other two.
        ribbon(vertices, poses, Vec3.f_82478_, relative, side.m_82490_(0.07), 1.0F, 0.24F, 0.68F, fade * 0.18F);
        ribbon(vertices, poses, Vec3.f_82478_, relative, up.m_82490_(0.024), 1.0F, 0.80F, 0.95F, fade * 0.65F);
        ribbon(vertices, poses, Vec3.f_82478_, relative, side.m_82490_(0.008), 1.0F, 1.0F, 0.99F, fade * 0.85F);

        // Slowly widening rings every 8 blocks along the beam during the first 8 ticks.
        for (double ringDistance = 1.0; ringDistance < length && age < 8.0F; ringDistance += 8.0) {
            // Rings sit 1, 9, 17 and so on blocks from the start, so a shot shorter than 1 block
            // gets none.
            Vec3 position = direction.m_82490_(ringDistance);
            // The radius grows 0.008 per tick from 0.14 and caps at 0.20 from age 7.5; each ring
            // is a band 0.014 wide.
            double ringRadius = 0.14 + Math.min(0.06, age * 0.008);
            for (int segment = 0; segment < 12; segment++) {
                // Twelve segments of pi/6 each close the full circle.
                double a0 = Math.PI * segment / 6.0;
                double a1 = Math.PI * (segment + 1) / 6.0;
                Vec3 inner0 = side.m_82490_(Math.cos(a0) * (ringRadius - 0.014)).m_82549_(up.m_82490_(Math.sin(a0) * (ringRadius - 0.014)));
                Vec3 outer0 = side.m_82490_(Math.cos(a0) * ringRadius).m_82549_(up.m_82490_(Math.sin(a0) * ringRadius));
                Vec3 inner1 = side.m_82490_(Math.cos(a1) * (ringRadius - 0.014)).m_82549_(up.m_82490_(Math.sin(a1) * (ringRadius - 0.014)));
                Vec3 outer1 = side.m_82490_(Math.cos(a1) * ringRadius).m_82549_(up.m_82490_(Math.sin(a1) * ringRadius));
                quad(vertices, poses,
                        position.m_82549_(inner0), position.m_82549_(outer0),
                        position.m_82549_(outer1), position.m_82549_(inner1),
                        1.0F, 0.45F, 0.79F, flash * 0.38F);
            }
        }

        // Bright head that travels along the beam over the first ticks.
        Vec3 head = direction.m_82490_(Math.min(length, length * Math.min(1.0, age / 3.0)));
        // The head reaches the end at age 3 (halfway at age 1.5), and the head shapes are drawn
        // only before age 4.
        if (age < 4.0F) {
            // back lies 0.9 behind the head and the tip 0.30 ahead, giving a diamond 0.22 wide on
            // each axis.
            Vec3 back = head.m_82546_(direction.m_82490_(0.9));
            for (Vec3 axis : new Vec3[]{side, up}) {
                quad(vertices, poses, head.m_82549_(direction.m_82490_(0.30)), head.m_82549_(axis.m_82490_(0.11)),
                        back, head.m_82546_(axis.m_82490_(0.11)), 1.0F, 0.78F, 0.96F, fade);
                // Adds a fainter trail 1.8 long behind the head on each axis.
                ribbon(vertices, poses, head.m_82546_(direction.m_82490_(1.8)), head, axis.m_82490_(0.025),
                        1.0F, 0.30F, 0.72F, fade * 0.7F);
            }
        }
    }

    @Override
    public boolean m_5523_(RailgunVisual visual, Frustum frustum, double x, double y, double z) {
        // The visible test uses a box spanning the entity's position and the end, with a 0.3
        // margin.
        return frustum.m_113029_(new AABB(visual.m_20182_(), visual.end()).m_82400_(0.3));
    }

    private static void ribbon(VertexConsumer vertices, PoseStack poses, Vec3 start, Vec3 end, Vec3 side,
                               float red, float green, float blue, float alpha) {
        // Takes both end points, so segments such as the head trail need not start at the origin.
        quad(vertices, poses, start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), start.m_82546_(side),
                red, green, blue, alpha);
    }

    private static void quad(VertexConsumer vertices, PoseStack poses, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3,
                             float red, float green, float blue, float alpha) {
        vertex(vertices, poses, v0, red, green, blue, alpha);
        vertex(vertices, poses, v1, red, green, blue, alpha);
        vertex(vertices, poses, v2, red, green, blue, alpha);
        vertex(vertices, poses, v3, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer vertices, PoseStack poses, Vec3 point, float red, float green,
                               float blue, float alpha) {
        vertices.m_252986_(poses.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_,
                (float) point.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
    }
}
