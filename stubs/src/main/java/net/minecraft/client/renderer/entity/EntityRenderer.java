// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; subclasses override render and the texture. */
public class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;
    protected float f_114478_ = 1.0f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
    }

    public ResourceLocation m_5478_(T entity) {
        return null;
    }
}
