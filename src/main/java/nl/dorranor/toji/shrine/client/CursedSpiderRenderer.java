/*
 * Draws the cursed spider with the vanilla spider renderer but shows the body only as a faint
 * translucent pass. The constructor clears the inherited layers and adds FaintBody, which renders
 * the parent's model at alpha 0.05 on a translucent render type. The m_7225_ override returns null
 * outside the glowing pass, so the body is not also drawn as a normal opaque pass.
 */
package nl.dorranor.toji.shrine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import nl.dorranor.toji.shrine.CursedSpider;

public final class CursedSpiderRenderer extends SpiderRenderer<CursedSpider> {
	public CursedSpiderRenderer(final EntityRendererProvider.Context ctx) {
		super(ctx);
		// Clearing happens before FaintBody is added, so FaintBody ends up the only layer.
		this.f_115291_.clear(); // the faint body replaces the vanilla layers
		this.m_115326_(new FaintBody(this));
	}

	/** Draws the spider body at 5% alpha. */
	private static final class FaintBody extends RenderLayer<CursedSpider, SpiderModel<CursedSpider>> {
		FaintBody(final RenderLayerParent<CursedSpider, SpiderModel<CursedSpider>> parent) {
			super(parent);
		}

		@Override
		public void m_6494_(final PoseStack pose, final MultiBufferSource buffer, final int light,
				final CursedSpider entity, final float limbSwing, final float limbSwingAmount,
				final float partialTick, final float ageInTicks, final float netHeadYaw, final float headPitch) {
			// The texture comes from m_117347_ for this entity, and the 0.05 alpha is passed to
			// the model's own draw call with the fixed overlay constant.
			m_117386_().m_7695_(pose,
					buffer.m_6299_(RenderType.m_110473_(m_117347_(entity))),
					light, OverlayTexture.f_118083_, 1f, 1f, 1f, 0.05f);
		}
	}

	/**
	 * With null for the non-glowing case, FaintBody's translucent draw is the only body drawn.
	 */
	@Override
	protected RenderType m_7225_(final CursedSpider spider, final boolean visible, final boolean translucent,
			final boolean glow) {
		// the normal body is drawn by FaintBody; only the glowing pass draws here
		return glow ? RenderType.m_110491_(m_5478_(spider)) : null;
	}
}
