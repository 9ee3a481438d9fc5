/*
 * Draws a companion weapon projectile as its item stack, turned to point along its current
 * velocity. The whole pose change is wrapped in a push and pop of the pose stack.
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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.village.CompanionWeaponProjectile;

public final class CompanionWeaponRenderer extends EntityRenderer<CompanionWeaponProjectile> {
    private final ItemRenderer items;

    public CompanionWeaponRenderer(EntityRendererProvider.Context context) {
        super(context);
        items = context.m_174025_();
    }

    @Override public ResourceLocation m_5478_(CompanionWeaponProjectile projectile) {
        // Returns the block atlas because the item renderer binds its own textures. This value is
        // only what the base renderer asks for.
        return new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    }

    @Override public void m_7392_(CompanionWeaponProjectile projectile, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffer, int light) {
        Vec3 v = projectile.m_20184_();
        pose.m_85836_();
        // Yaw about Y in radians from the horizontal velocity. For example, a velocity of (1, 0,
        // 0) gives atan2(1, 0) = π/2.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(v.f_82479_, v.f_82481_)));
        // Pitch from the vertical speed against the horizontal speed, negated for the rotation
        // direction. Straight down at (0, -1, 0) gives +π/2.
        pose.m_252781_(Axis.f_252529_.m_252961_(-(float) Math.atan2(v.f_82480_, Math.sqrt(v.m_165925_()))));
        // Extra quarter turn so the flat item lies along the flight direction.
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0f));
        pose.m_85841_(0.8f, 0.8f, 0.8f);
        // The entity id is passed as the render seed, giving each projectile a stable seed.
        items.m_269128_(projectile.stack(), ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
                pose, buffer, projectile.m_9236_(), projectile.m_19879_());
        pose.m_85849_();
    }
}
