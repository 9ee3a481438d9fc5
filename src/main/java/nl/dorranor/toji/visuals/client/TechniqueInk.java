/*
 * Turns the quads produced by the geometry classes into vertices in a VertexConsumer. Each factory
 * captures a PoseStack, a consumer and a one-element budget array in a sink callback. Every
 * accepted quad writes four vertices through vertex() and subtracts 4 from budget[0], so sinks
 * that share one array also share one vertex limit. Face normals come from normal() unless the
 * caller supplies per-corner normals.
 */
package nl.dorranor.toji.visuals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.visuals.geometry.DomainBarrierGeometry;
import nl.dorranor.toji.visuals.geometry.FugaExplosionGeometry;
import nl.dorranor.toji.visuals.geometry.SukunaGeometry;

public final class TechniqueInk {
    private static final ResourceLocation WHITE =
            new ResourceLocation("tojisurvival", "textures/visuals/solid_white.png");
    private static final ResourceLocation SKY_TEXTURE =
            new ResourceLocation("tojisurvival", "textures/visuals/malevolent_void_sky.png");
    public static final RenderType TYPE = RenderType.m_234338_(WHITE);
    public static final RenderType SKY = RenderType.m_234338_(SKY_TEXTURE);
    public static final RenderType SHRINE = RenderType.m_110458_(WHITE);
    public static final RenderType BARRIER = RenderType.m_110473_(WHITE);

    /**
     * Quads are dropped, not clipped, once fewer than 4 vertices remain: with budget {10}, two
     * quads are written (10 to 6 to 2) and the third is skipped. Nearly invisible quads (alpha at
     * most 0.002) use none of the budget. Every corner samples the texture at (0.5, 0.5), so only
     * the vertex colour varies across the quad.
     */
    public static SukunaGeometry.Sink sink(PoseStack pose, VertexConsumer out, int[] budget) {
        return (a, b, c, d, color, alpha) -> {
            if (budget[0] < 4 || alpha <= 0.002) return;
            budget[0] -= 4;
            SukunaGeometry.V normal = normal(a, b, c, d);
            vertex(pose, out, a, color, alpha, 0.5F, 0.5F, normal);
            vertex(pose, out, b, color, alpha, 0.5F, 0.5F, normal);
            vertex(pose, out, c, color, alpha, 0.5F, 0.5F, normal);
            vertex(pose, out, d, color, alpha, 0.5F, 0.5F, normal);
        };
    }

    /**
     * Same budget and alpha rules as sink(), but the vertex colour is white and the texture
     * rectangle is spread over the corners: a gets (u0,v0), b (u1,v0), c (u1,v1) and d (u0,v1).
     * The callers' corner order must therefore match this mapping.
     */
    public static DomainBarrierGeometry.SkySink skySink(PoseStack pose, VertexConsumer out, int[] budget) {
        return (a, b, c, d, u0, v0, u1, v1, alpha) -> {
            if (budget[0] < 4 || alpha <= 0.002) return;
            budget[0] -= 4;
            SukunaGeometry.V normal = normal(a, b, c, d);
            vertex(pose, out, a, 0xffffff, alpha, u0, v0, normal);
            vertex(pose, out, b, 0xffffff, alpha, u1, v0, normal);
            vertex(pose, out, c, 0xffffff, alpha, u1, v1, normal);
            vertex(pose, out, d, 0xffffff, alpha, u0, v1, normal);
        };
    }

    public static FugaExplosionGeometry.SurfaceSink surfaceSink(
            PoseStack pose, VertexConsumer out, int[] budget) {
        return new FugaExplosionGeometry.SurfaceSink() {
            // Flat shading: one face normal is used for all four corners, and the budget and alpha
            // checks happen in surface().
            @Override
            public void quad(SukunaGeometry.V a, SukunaGeometry.V b, SukunaGeometry.V c, SukunaGeometry.V d,
                             int color, float alpha) {
                SukunaGeometry.V n = normal(a, b, c, d);
                surface(a, b, c, d, n, n, n, n, color, alpha);
            }

            // Per-corner normals let adjacent quads shade smoothly into each other; each corner
            // still samples the fixed (0.5, 0.5) texture point.
            @Override
            public void surface(SukunaGeometry.V a, SukunaGeometry.V b, SukunaGeometry.V c, SukunaGeometry.V d,
                                SukunaGeometry.V na, SukunaGeometry.V nb, SukunaGeometry.V nc, SukunaGeometry.V nd,
                                int color, float alpha) {
                if (budget[0] < 4 || alpha <= 0.002) return;
                budget[0] -= 4;
                vertex(pose, out, a, color, alpha, 0.5F, 0.5F, na);
                vertex(pose, out, b, color, alpha, 0.5F, 0.5F, nb);
                vertex(pose, out, c, color, alpha, 0.5F, 0.5F, nc);
                vertex(pose, out, d, color, alpha, 0.5F, 0.5F, nd);
            }
        };
    }

    /**
     * The normal follows the winding a-b-c as (b-a)×(c-a). If a and b coincide, or a, b and c are
     * collinear, its length falls under 1e-8 and the triangle a-c-d is tried instead. A quad that
     * is degenerate both ways falls back to V.UP rather than normalising a zero vector.
     */
    private static SukunaGeometry.V normal(SukunaGeometry.V a, SukunaGeometry.V b,
                                            SukunaGeometry.V c, SukunaGeometry.V d) {
        SukunaGeometry.V n = b.sub(a).cross(c.sub(a));
        if (n.length() < 1.0E-8) n = c.sub(a).cross(d.sub(a));
        if (n.length() < 1.0E-8) return SukunaGeometry.V.UP;
        return n.norm();
    }

    /**
     * Position and normal are narrowed to float and transformed by the pose's current position and
     * normal matrices. Packed RGB is split into 0–1 channels, so 0x6B1029 gives 107/255≈0.42,
     * 16/255≈0.06 and 41/255≈0.16. Alpha passes through unchanged, and the overlay and packed
     * light values are the same for every vertex.
     */
    private static void vertex(PoseStack pose, VertexConsumer out, SukunaGeometry.V p, int rgb,
                                float alpha, float u, float v, SukunaGeometry.V normal) {
        out.m_252986_(pose.m_85850_().m_252922_(), (float) p.x(), (float) p.y(), (float) p.z())
                .m_85950_(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F,
                        (rgb & 255) / 255.0F, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0x00F000F0)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.x(), (float) normal.y(), (float) normal.z())
                .m_5752_();
    }

    private TechniqueInk() {
    }
}
