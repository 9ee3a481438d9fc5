/*
 * Draws the purple projectile as three concentric translucent spheres, with a pink or purple
 * palette chosen by entity.pink(), and, as a client-side mod-bus subscriber, registers the
 * renderers for five entity types. The static sphere routine builds a latitude/longitude mesh and
 * hands each corner to vertex, which turns the angles into a point placed by the current pose
 * matrix. MaxPurpleRenderer uses the same sphere routine.
 */
package nl.dorranor.toji.abilities.gojo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.gojo.PurpleProjectile;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PurpleRenderer extends EntityRenderer<PurpleProjectile> {
    public PurpleRenderer(EntityRendererProvider.Context context) { super(context); }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        // Red projectiles and mimic counters get NoopRenderer, so they draw nothing of their own.
        e.registerEntityRenderer(TojiContent.PURPLE_PROJECTILE.get(), PurpleRenderer::new);
        e.registerEntityRenderer(TojiContent.MAX_PURPLE.get(), MaxPurpleRenderer::new);
        e.registerEntityRenderer(TojiContent.BLUE_PROJECTILE.get(), BlueRenderer::new);
        e.registerEntityRenderer(TojiContent.RED_PROJECTILE.get(), NoopRenderer::new);
        e.registerEntityRenderer(TojiContent.MIMIC_COUNTER.get(), NoopRenderer::new);
    }

    @Override
    public ResourceLocation m_5478_(PurpleProjectile entity) {
        return new ResourceLocation("tojisurvival", "textures/gui/icons/gojo_purple.png");
    }

    @Override
    public void m_7392_(PurpleProjectile entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Paired with m_85849_ at the end of this method, so the two calls must stay balanced.
        pose.m_85836_();
        VertexConsumer out = buffers.m_6299_(RenderType.m_269166_());
        // Both palettes use the same shell sizes (0.50, 0.78 and 1.0 of the radius), with alpha
        // falling toward the outside.
        if (entity.pink()) {
            sphere(out, pose, entity.radius() * 0.50, 1F, 0.70F, 0.84F, 1F);
            sphere(out, pose, entity.radius() * 0.78, 1F, 0.52F, 0.74F, 0.65F);
            sphere(out, pose, entity.radius(), 1F, 0.62F, 0.80F, 0.28F);
        } else {
            sphere(out, pose, entity.radius() * 0.50, 0.68F, 0.2F, 1.0F, 1.0F);
            sphere(out, pose, entity.radius() * 0.78, 0.52F, 0.1F, 0.95F, 0.65F);
            sphere(out, pose, entity.radius(), 0.60F, 0.15F, 1.0F, 0.28F);
        }
        pose.m_85849_();
    }

    // Emits a latitude/longitude sphere as quads, 12 bands by 24 segments
    public static void sphere(VertexConsumer out, PoseStack pose, double radius,
                              float r, float g, float b, float alpha) {
        // Each call emits 12 × 24 = 288 quads, which is 1152 vertices.
        int lat = 12, lon = 24;
        for (int la = 0; la < lat; la++) {
            for (int lo = 0; lo < lon; lo++) {
                // Latitude runs from -π/2 in steps of π/12 (15°), so band 11 ends at a1 = π/2 and
                // the bands cover the sphere from pole to pole.
                double a0 = -Math.PI / 2 + la * Math.PI / lat;
                double a1 = a0 + Math.PI / lat;
                // lon / 2 is integer division (12), so each step is π/12 and segments 0 to 23
                // cover the full circle of 2π; this needs lon to be even.
                double b0 = lo * Math.PI / (lon / 2);
                double b1 = b0 + Math.PI / (lon / 2);
                // Each quad's corners follow one order around it, (a0,b0), (a1,b0), (a1,b1),
                // (a0,b1), so every quad has the same winding.
                vertex(out, pose, radius, a0, b0, r, g, b, alpha);
                vertex(out, pose, radius, a1, b0, r, g, b, alpha);
                vertex(out, pose, radius, a1, b1, r, g, b, alpha);
                vertex(out, pose, radius, a0, b1, r, g, b, alpha);
            }
        }
    }

    private static void vertex(VertexConsumer out, PoseStack pose, double radius,
                               double a, double b, float r, float g, float blue, float alpha) {
        // Spherical to Cartesian with y as the polar axis: for a = 0 and b = 0 the point is
        // (radius, 0, 0), and for a = π/2 it is (0, radius, 0); each vertex gets only a position
        // and a colour before m_5752_ completes it.
        out.m_252986_(pose.m_85850_().m_252922_(),
                (float) (radius * Math.cos(a) * Math.cos(b)),
                (float) (radius * Math.sin(a)),
                (float) (radius * Math.cos(a) * Math.sin(b)))
           .m_85950_(r, g, blue, alpha).m_5752_();
    }
}
