/*
 * Draws a SpearProjectile as its item stack, turned to face its current motion.
 */
package nl.dorranor.toji.kit.client;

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

import nl.dorranor.toji.kit.SpearProjectile;

public final class SpearRenderer extends EntityRenderer<SpearProjectile> {
	private final ItemRenderer items;

	public SpearRenderer(EntityRendererProvider.Context context) {
		super(context);
		// Fetched once from the context and reused every frame.
		items = context.m_174025_();
	}

	@Override
	public ResourceLocation m_5478_(SpearProjectile entity) {
		return new ResourceLocation("tojisurvival:textures/item/inverted_spear.png");
	}

	@Override
	public void m_7392_(SpearProjectile spear, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		Vec3 motion = spear.m_20184_();
		pose.m_85836_();
		// Zero motion gives atan2 angle 0, leaving only the fixed 90-degree turn.
		pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(motion.f_82479_, motion.f_82481_)));
		// Pitch is the negated angle of f_82480_ against the square root of m_165925_.
		pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(motion.f_82480_, Math.sqrt(motion.m_165925_()))));
		// Fixed 90-degree turn on the pitch axis, then a 0.85 scale, before drawing in the FIXED
		// context.
		pose.m_252781_(Axis.f_252529_.m_252977_(90));
		pose.m_85841_(.85F, .85F, .85F);
		items.m_269128_(spear.stack(), ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
			pose, buffers, spear.m_9236_(), spear.m_19879_());
		// Pops the pushed pose so the rotations and scale do not leak into later renders.
		pose.m_85849_();
	}
}
