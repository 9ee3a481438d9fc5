/*
 * Draws the Fuga arrow along the projectile's velocity with the shared ink geometry, animated by
 * age plus partial tick at scale 1.0. Drawing and culling use the same m_20145_ check, so a
 * projectile that fails it is neither drawn nor counted as in view.
 */
package nl.dorranor.toji.abilities.cursed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.abilities.cursed.FugaProjectile;
import nl.dorranor.toji.visuals.client.SukunaEffects;
import nl.dorranor.toji.visuals.client.TechniqueInk;
import nl.dorranor.toji.visuals.geometry.SukunaGeometry;

/** Renders the Fuga arrow while the projectile is visible. */
public final class FugaRenderer extends EntityRenderer<FugaProjectile> {
    public FugaRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(FugaProjectile entity) {
        return new ResourceLocation("tojisurvival", "textures/effect/white.png");
    }

    @Override
    public void m_7392_(FugaProjectile projectile, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (projectile.m_20145_()) {
            return;
        }
        SukunaGeometry.Sink sink = TechniqueInk.sink(pose, buffers.m_6299_(TechniqueInk.TYPE), new int[]{4096});
        SukunaGeometry.arrow(sink, SukunaEffects.v(projectile.m_20184_()), projectile.f_19797_ + partial,
                1.0D, SukunaEffects.detail());
    }

    @Override
    public boolean m_5523_(FugaProjectile entity, Frustum frustum, double x, double y, double z) {
        // A fixed 4.0 growth on each side, unlike Dismantle's length-based one, keeps the arrow
        // shape in view near the screen edge.
        return !entity.m_20145_() && frustum.m_113029_(entity.m_20191_().m_82400_(4.0D));
    }
}
