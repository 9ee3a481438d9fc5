/*
 * Draws a Dismantle projectile each frame as one of two slash shapes through the shared technique
 * ink geometry, oriented along the projectile's velocity and animated by its age plus the partial
 * tick. Max cuts use maxDismantle; other cuts also pass the cut's own axis to travellingDismantle.
 * A colour test picks the red or plain variant, and the culling box grows with the cut's length.
 */
package nl.dorranor.toji.abilities.cursed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.abilities.cursed.DismantleProjectile;
import nl.dorranor.toji.visuals.client.SukunaEffects;
import nl.dorranor.toji.visuals.client.TechniqueInk;
import nl.dorranor.toji.visuals.geometry.SukunaGeometry;

/** Renders a Dismantle projectile as a max slash or a travelling cut. */
public final class DismantleRenderer extends EntityRenderer<DismantleProjectile> {
    public DismantleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(DismantleProjectile entity) {
        return new ResourceLocation("tojisurvival", "textures/effect/white.png");
    }

    /**
     * For colour 0xFF2010, red 255 beats 32 × 1.5 = 48, so the red variant is drawn; for 0x90A000,
     * red 144 is below 160 × 1.5 = 240, so it is not.
     */
    @Override
    public void m_7392_(DismantleProjectile cut, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Red when the red channel clearly outweighs the green channel.
        boolean red = (cut.color() >> 16 & 0xff) > (cut.color() >> 8 & 0xff) * 1.5;
        SukunaGeometry.Sink sink = TechniqueInk.sink(pose, buffers.m_6299_(TechniqueInk.TYPE), new int[]{4096});
        SukunaGeometry.V dir = SukunaEffects.v(cut.m_20184_());
        if (cut.max()) {
            SukunaGeometry.maxDismantle(sink, dir, cut.halfLength(), cut.f_19797_ + partial, red, SukunaEffects.detail());
        } else {
            SukunaGeometry.travellingDismantle(sink, dir, SukunaEffects.v(cut.axis()), cut.halfLength(),
                    cut.f_19797_ + partial, red, SukunaEffects.detail());
        }
    }

    @Override
    public boolean m_5523_(DismantleProjectile entity, Frustum frustum, double x, double y, double z) {
        // Grows the bounding box by twice the half-length plus one on each side, so a halfLength
        // of 3 widens it by 7 and the long slash is not culled while its small entity box is
        // off-screen.
        return frustum.m_113029_(entity.m_20191_().m_82400_(entity.halfLength() * 2.0F + 1.0F));
    }
}
