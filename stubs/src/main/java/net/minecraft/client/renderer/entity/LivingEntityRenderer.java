// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity's model turned to its body yaw, then each layer on top. */
public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // Gives null here, so render skips the model pass; the real class leaves the texture to
        // each subclass.
        return null;
    }

    /** The overlay: u from the white-flash amount, v 3 (red tint) while hurt or dying, else 10. */
    public static int m_115338_(LivingEntity entity, float whiteFlash) {
        boolean hurt = entity.f_20916_ > 0 || entity.f_20919_ > 0;
        return (int) (whiteFlash * 15f) | (hurt ? 3 : 10) << 16;
    }

    protected float m_6441_(T entity) {
        return 90f;
    }

    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick) {
        // Only the body yaw is applied here; the real renderer also tilts a dying entity by the
        // flip degrees and turns sleeping entities.
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180f - bodyYaw)));
    }

    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
    }

    protected RenderType m_7225_(T entity, boolean visible, boolean translucent, boolean glowing) {
        ResourceLocation texture = m_5478_(entity);
        if (texture == null) {
            return null;
        }
        return translucent ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
        pose.m_85836_();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.f_19859_);
        float age = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, age, bodyYaw, partialTick);
        pose.m_85841_(-1f, -1f, 1f);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0f, -1.501f, 0f);
        f_115290_.f_102608_ = entity.f_20911_ ? Math.min(1f, (entity.f_20913_ + partialTick) / 6f) : 0f;
        f_115290_.f_102610_ = entity.m_6162_();
        // Limb swing and its amount are always 0 here, unlike the real renderer, which reads them
        // from the walk animation.
        f_115290_.m_6839_(entity, 0f, 0f, partialTick);
        f_115290_.m_6973_(entity, 0f, 0f, age, headYaw - bodyYaw, pitch);
        RenderType type = m_7225_(entity, true, false, false);
        if (type != null) {
            drawer(buffers, "model " + f_115290_.getClass().getSimpleName());
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(entity, 0f), 1f, 1f, 1f, 1f);
        }
        for (RenderLayer<T, M> layer : f_115291_) {
            drawer(buffers, "layer " + layer.getClass().getName().replaceAll(".*\\.", ""));
            layer.m_6494_(pose, buffers, light, entity, 0f, 0f, partialTick, age, headYaw - bodyYaw, pitch);
        }
        drawer(buffers, "renderer");
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    /** Names the model or layer that draws next, for the frame's record. */
    private static void drawer(MultiBufferSource buffers, String name) {
        if (buffers instanceof MultiBufferSource.BufferSource source) source.drawer(name);
    }
}
