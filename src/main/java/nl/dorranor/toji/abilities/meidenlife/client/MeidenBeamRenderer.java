/*
 * Renders the beam entity as four flat, colour-only ribbons from the beam's start to its end, and
 * culls it by that same segment. The draw method shifts the pose from the entity's interpolated
 * position to the beam start. It then derives two width axes perpendicular to the beam and passes
 * each axis, with a width and a colour, to ribbon. ribbon emits one four-corner quad through
 * vertex.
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

import nl.dorranor.toji.abilities.meidenlife.MeidenBeam;

public final class MeidenBeamRenderer extends EntityRenderer<MeidenBeam> {

    public MeidenBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(MeidenBeam beam) {
        return new ResourceLocation("tojisurvival", "textures/effect/white.png");
    }

    @Override
    public void m_7392_(MeidenBeam beam, float yaw, float partialTick, PoseStack poses, MultiBufferSource buffers,
                        int light) {
        Vec3 start = beam.start(partialTick);
        // offset is the beam start measured from the entity's interpolated position, so after the
        // translation below every ribbon point is relative to the start.
        Vec3 offset = start.m_82546_(beam.m_20318_(partialTick));
        poses.m_85836_();
        poses.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        // ray runs from start to end in that start-relative frame, so it marks the far end of each
        // ribbon.
        Vec3 ray = beam.end().m_82546_(start);
        Vec3 direction = ray.m_82541_();
        Vec3 side = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        // A vertical beam has no horizontal side axis, so fall back to X.
        if (side.m_82556_() < 0.01) {
            side = new Vec3(1, 0, 0);
        }
        Vec3 up = direction.m_82537_(side).m_82541_();
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110502_());
        // Two crossed ribbons for the faint outer glow, then two thinner ones for the bright core.
        ribbon(vertices, poses, ray, side.m_82490_(0.11), 1.0F, 0.18F, 0.62F, 0.45F);
        ribbon(vertices, poses, ray, up.m_82490_(0.11), 1.0F, 0.18F, 0.62F, 0.45F);
        ribbon(vertices, poses, ray, side.m_82490_(0.035), 1.0F, 0.80F, 0.96F, 0.90F);
        ribbon(vertices, poses, ray, up.m_82490_(0.035), 1.0F, 0.80F, 0.96F, 0.90F);
        poses.m_85849_();
    }

    @Override
    public boolean m_5523_(MeidenBeam beam, Frustum frustum, double x, double y, double z) {
        // The visible test uses a box spanning the start at partial tick 1.0 and the end, with a
        // 0.5 margin, rather than the entity's own position.
        return frustum.m_113029_(new AABB(beam.start(1.0F), beam.end()).m_82400_(0.5));
    }

    /**
     * Emits one quad with corners side, ray plus side, ray minus side and minus side, so the
     * ribbon is twice the side length wide and centred on the line from the origin to ray; with
     * side scaled to 0.11 the glow is 0.22 blocks wide.
     */
    private static void ribbon(VertexConsumer vertices, PoseStack poses, Vec3 ray, Vec3 side, float r, float g, float b,
                               float a) {
        vertex(vertices, poses, side, r, g, b, a);
        vertex(vertices, poses, ray.m_82549_(side), r, g, b, a);
        vertex(vertices, poses, ray.m_82546_(side), r, g, b, a);
        vertex(vertices, poses, side.m_82490_(-1.0), r, g, b, a);
    }

    private static void vertex(VertexConsumer vertices, PoseStack poses, Vec3 point, float r, float g, float b,
                               float a) {
        // Each corner gets only a position, transformed by the current pose matrix, and a colour.
        vertices.m_252986_(poses.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_,
                (float) point.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }
}
