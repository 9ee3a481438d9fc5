/*
 * Draws the MaxPurple entity as three nested translucent spheres whose size follows
 * entity.visualRadius at the current partial tick, building the geometry with
 * PurpleRenderer.sphere. The frustum test uses the entity's box widened by MaxPurple.RADIUS, so
 * the entity can stay drawn while only its sphere reaches into view.
 */
package nl.dorranor.toji.abilities.gojo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.abilities.gojo.MaxPurple;

public final class MaxPurpleRenderer extends EntityRenderer<MaxPurple> {
    public MaxPurpleRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public ResourceLocation m_5478_(MaxPurple entity) {
        return new ResourceLocation("tojisurvival", "textures/effect/white.png");
    }

    @Override
    public void m_7392_(MaxPurple entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        double radius = entity.visualRadius(partial);
        VertexConsumer v = buffers.m_6299_(RenderType.m_269166_());
        // Shells go from inside out at half, 0.8 and full radius, with alpha 0.95, 0.50 and 0.25,
        // all into one buffer; a radius of 4 gives shells of 2, 3.2 and 4.
        PurpleRenderer.sphere(v, pose, radius * 0.50, 0.68F, 0.2F, 1.0F, 0.95F);
        PurpleRenderer.sphere(v, pose, radius * 0.80, 0.55F, 0.1F, 0.95F, 0.50F);
        PurpleRenderer.sphere(v, pose, radius, 0.70F, 0.2F, 1.0F, 0.25F);
    }

    @Override
    public boolean m_5523_(MaxPurple entity, Frustum frustum, double x, double y, double z) {
        return frustum.m_113029_(entity.m_20191_().m_82400_(MaxPurple.RADIUS));
    }
}
