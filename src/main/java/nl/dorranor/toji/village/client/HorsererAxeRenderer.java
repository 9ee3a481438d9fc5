/*
 * Renders a thrown axe entity as its item stack drawn on the block atlas, turned to face its
 * direction of travel and spun end over end as it flies, before the base renderer's own drawing.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.village.HorsererAxe;

public final class HorsererAxeRenderer extends EntityRenderer<HorsererAxe> {
    private final ItemRenderer items;

    public HorsererAxeRenderer(EntityRendererProvider.Context c) {
        super(c);
        items = c.m_174025_();
    }

    @Override
    public ResourceLocation m_5478_(HorsererAxe e) {
        return InventoryMenu.f_39692_;
    }

    @Override
    public void m_7392_(HorsererAxe e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // 12.25 is 3.5 squared, so an axe younger than two ticks is hidden while within 3.5 blocks
        // of the camera's entity.
        if (e.f_19797_ < 2 && f_114476_.f_114358_.m_90592_().m_20280_(e) < 12.25) return;
        Vec3 v = e.m_20184_();
        pose.m_85836_();
        pose.m_85837_(0, .15, 0);
        // atan2 of x over z turns the horizontal motion into a heading in radians; for example,
        // motion (1, 0, 0) gives π/2.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(v.f_82479_, v.f_82481_)));
        // The spin is 38 degrees per tick, smoothed by the partial tick: tick 10 at partial 0.5
        // gives 399 degrees.
        pose.m_252781_(Axis.f_252529_.m_252977_((e.f_19797_ + partial) * 38));
        pose.m_252781_(Axis.f_252436_.m_252977_(90));
        pose.m_85841_(.75f, .75f, .75f);
        items.m_269128_(e.m_7846_(), ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_, pose, buffers, e.m_9236_(), e.m_19879_());
        // The pose is popped before the superclass draws, so its output is not rotated or scaled
        // with the axe.
        pose.m_85849_();
        super.m_7392_(e, yaw, partial, pose, buffers, light);
    }
}
