/*
 * Renders a ChargeOrb as two nested spheres through PurpleRenderer.sphere. Their colour comes from
 * the pink flag or the colour index, and their size comes from a pulse that grows in from spawn.
 */
package nl.dorranor.toji.kit.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.abilities.gojo.client.PurpleRenderer;
import nl.dorranor.toji.kit.ChargeOrb;

public final class ChargeOrbRenderer extends EntityRenderer<ChargeOrb> {
	public ChargeOrbRenderer(EntityRendererProvider.Context context) { super(context); }
	@Override
	public ResourceLocation m_5478_(ChargeOrb entity) { return new ResourceLocation("tojisurvival:textures/gui/icons/gojo_purple.png"); }

	@Override
	public void m_7392_(ChargeOrb entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		// pink() takes priority over color(); any index other than 1, 2 or 3 falls to the default
		// blue.
		float[] c = entity.pink() ? new float[] {1F, .58F, .78F} :
			switch (entity.color()) {
				case 1 -> new float[] {1F, .15F, .22F};
				case 2 -> new float[] {.65F, .2F, 1F};
				case 3 -> new float[] {.5F, 1F, .7F};
				default -> new float[] {.2F, .65F, 1F};
			};
		VertexConsumer line = buffers.m_6299_(RenderType.m_269166_());
		double pulse = 1 + .035 * Math.sin((entity.f_19797_ + partialTick) * .6);
		// Grow-in: at age 0 the scale is 0.04, and it reaches 1 once age plus partialTick passes
		// 7.68. After that only the ±3.5% wobble remains.
		pulse *= Math.min(1, .04 + (entity.f_19797_ + partialTick) / 8);
		// Inner sphere at 55% radius is nearly opaque; the outer one at full radius uses alpha
		// 0.25.
		PurpleRenderer.sphere(line, pose, entity.radius() * .55 * pulse, c[0], c[1], c[2], .95F);
		PurpleRenderer.sphere(line, pose, entity.radius() * pulse, c[0], c[1], c[2], .25F);
	}
}
