/*
 * Draws the Blue projectile as three nested spheres from PurpleRenderer. All three share a scale
 * that follows BlueField.radius of the entity's age, so the orb grows smoothly between ticks.
 */
package nl.dorranor.toji.abilities.gojo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.abilities.gojo.BlueField;
import nl.dorranor.toji.abilities.gojo.BlueProjectile;

public final class BlueRenderer extends EntityRenderer<BlueProjectile> {
    public BlueRenderer(EntityRendererProvider.Context c) { super(c); }
    @Override public ResourceLocation m_5478_(BlueProjectile e) { return new ResourceLocation("tojisurvival", "textures/gui/icons/gojo_blue.png"); }

    @Override public void m_7392_(BlueProjectile e, float yaw, float partial, PoseStack s, MultiBufferSource b, int light) {
        // The push and the matching pop keep the scale from leaking into later renders.
        s.m_85836_();
        float radius = (float) BlueField.radius(e.f_19797_ + partial);
        s.m_85841_(radius, radius, radius);
        var c = b.m_6299_(RenderType.m_269166_());
        // Sphere sizes 0.45, 0.72 and 1.0 are fractions of the scaled radius.
        PurpleRenderer.sphere(c, s, 0.45D, 0.16F, 0.55F, 1.0F, 1.0F);
        PurpleRenderer.sphere(c, s, 0.72D, 0.08F, 0.34F, 0.95F, 0.65F);
        PurpleRenderer.sphere(c, s, 1.0D, 0.15F, 0.55F, 1.0F, 0.25F);
        s.m_85849_();
    }
}
