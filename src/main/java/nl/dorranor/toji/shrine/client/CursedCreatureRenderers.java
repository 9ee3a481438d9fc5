/*
 * Supplies the renderers for the cursed spider, cave spider and phantom. Each keeps a vanilla
 * model only for posing and draws an authored mesh, plus an optional glow mesh, along chains of
 * that model's parts. The two spider renderers share SpiderBones, which collects the spider's
 * parts by name, and SpiderMesh, which reaches those parts through a cast of its parent's model;
 * an alpha below 255 switches SpiderMesh to a translucent tinted pass. The phantom renderer swaps
 * in a non-drawing PhantomModel built on a freshly baked root. It also replaces all inherited
 * layers with one anonymous layer whose chains read that same root.
 */
package nl.dorranor.toji.shrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PhantomModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.PhantomRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

import nl.dorranor.toji.shrine.CursedCaveSpider;
import nl.dorranor.toji.shrine.CursedSpider;
import nl.dorranor.toji.village.client.AuthoredMesh;

/**
 * Renderers for the cursed creatures. The vanilla models only supply posed
 * parts; the visible bodies are hand-authored meshes chained onto them.
 */
public final class CursedCreatureRenderers {
	private CursedCreatureRenderers() {}

	/** Spider parts for the authored mesh to chain onto; draws nothing itself. */
	static final class SpiderBones<T extends Mob> extends SpiderModel<T> {
		/**
		 * Every name is fetched from the root at construction, so each must exist as a direct
		 * child in the baked spider layer.
		 */
		private static final String[] NAMES = {"head", "body0", "body1", "right_hind_leg",
				"left_hind_leg", "right_middle_hind_leg", "left_middle_hind_leg",
				"right_middle_front_leg", "left_middle_front_leg", "right_front_leg",
				"left_front_leg"};

		private final Map<String, ModelPart> parts = new HashMap<>();

		SpiderBones(final ModelPart root) {
			super(root);
			for (final String n : NAMES) {
				parts.put(n, root.m_171324_(n));
			}
		}

		/**
		 * The parts were fetched straight from the root, so each chain has a single element; an
		 * unknown bone name falls back to body0.
		 */
		ModelPart[] chain(final String bone) {
			final ModelPart part = parts.get(bone);
			return new ModelPart[] {part != null ? part : parts.get("body0")};
		}

		@Override
		public void m_7695_(final PoseStack pose, final VertexConsumer buffer, final int light,
				final int overlay, final float r, final float g, final float b, final float a) {
			// authored shell renders instead
		}
	}

	/**
	 * Shared by both spider renderers; the alpha fixed at construction chooses between the opaque
	 * pass and a translucent tinted pass.
	 */
	private static final class SpiderMesh<T extends Mob> extends RenderLayer<T, SpiderModel<T>> {
		private final AuthoredMesh mesh;
		private final AuthoredMesh glow;
		private final int alpha;

		SpiderMesh(final RenderLayerParent<T, SpiderModel<T>> parent, final String name, final int alpha) {
			super(parent);
			this.mesh = new AuthoredMesh(name);
			this.glow = new AuthoredMesh(name + "_glow");
			this.alpha = alpha;
		}

		@Override
		public void m_6494_(final PoseStack pose, final MultiBufferSource buffer, final int light,
				final T entity, final float limbSwing, final float limbSwingAmount,
				final float partialTicks, final float ageInTicks, final float netHeadYaw, final float headPitch) {
			// The cast requires the parent's model to be a SpiderBones, which holds for both
			// renderers in this class that add this layer; a parent with a plain SpiderModel would
			// fail here.
			final SpiderBones<T> bones = (SpiderBones<T>) m_117386_();
			final int overlay = LivingEntityRenderer.m_115338_(entity, 0f);

			// At 255 the mesh goes through renderChained with the computed overlay and is skipped
			// for invisible mobs. Below 255 it is tinted to the configured alpha on a translucent
			// render type, using the fixed overlay constant.
			if (alpha >= 255) {
				if (entity.m_20145_()) {
					return; // invisible mobs draw nothing
				}
				mesh.renderChained(pose, buffer, light, overlay, bones::chain);
			} else {
				// translucent body at the configured alpha
				mesh.renderTinted(pose, buffer.m_6299_(RenderType.m_110473_(mesh.texture())),
						light, OverlayTexture.f_118083_, bones::chain, 255, 255, 255, alpha);
			}

			// Glow alpha is 255 for opaque bodies. For translucent ones it is three times the body
			// alpha with a floor of 40: the spider's 13 gives max(39, 40) = 40, and an alpha of 20
			// would give 60.
			if (!glow.isEmpty()) {
				glow.renderTinted(pose, buffer.m_6299_(RenderType.m_234338_(glow.texture())),
						15728880, overlay, bones::chain, 255, 255, 255,
						alpha >= 255 ? 255 : Math.max(alpha * 3, 40));
			}
		}
	}

	/** cursed_spider_185: nearly transparent authored body with its glow layer. */
	public static final class Spider extends MobRenderer<CursedSpider, SpiderModel<CursedSpider>> {
		public Spider(final EntityRendererProvider.Context ctx) {
			super(ctx, new SpiderBones<>(ctx.m_174023_(ModelLayers.f_171245_)), 0.8f);
			// Alpha 13 of 255 is about 5%, so this spider takes SpiderMesh's translucent path and
			// its glow gets the floor alpha of 40.
			m_115326_(new SpiderMesh<>(this, "cursed_spider_185", 13));
		}

		@Override
		public ResourceLocation m_5478_(final CursedSpider spider) {
			return new ResourceLocation("tojisurvival", "textures/entity/cursed_spider_185.png");
		}

		@Override
		protected float m_6441_(final CursedSpider spider) {
			return 180f; // flips over on death like the vanilla spider
		}
	}

	/** cursed_cave_spider_185: opaque authored body at cave-spider scale. */
	public static final class CaveSpider extends MobRenderer<CursedCaveSpider, SpiderModel<CursedCaveSpider>> {
		public CaveSpider(final EntityRendererProvider.Context ctx) {
			// Bakes the cave-spider layer rather than the spider one and uses a shadow radius of
			// 0.56 against the spider's 0.8.
			super(ctx, new SpiderBones<>(ctx.m_174023_(ModelLayers.f_171274_)), 0.56f);
			// Alpha 255 selects SpiderMesh's opaque path, including its invisibility check.
			m_115326_(new SpiderMesh<>(this, "cursed_cave_spider_185", 255));
		}

		@Override
		protected void m_7546_(final CursedCaveSpider spider, final PoseStack pose, final float partialTicks) {
			pose.m_85841_(0.7f, 0.7f, 0.7f); // vanilla cave-spider scale
		}

		@Override
		public ResourceLocation m_5478_(final CursedCaveSpider spider) {
			return new ResourceLocation("tojisurvival", "textures/entity/cursed_cave_spider_185.png");
		}

		@Override
		protected float m_6441_(final CursedCaveSpider spider) {
			return 180f;
		}
	}

	/** cursed_phantom_185: authored wings and eyes instead of the vanilla ghost mesh. */
	public static final class Phantom extends PhantomRenderer {
		/**
		 * Builds the chain for a phantom bone with body first: a tip passes through its base, and
		 * every chain starts at body. Unknown names give body alone. Parts are looked up by name
		 * on each call, not cached.
		 */
		private static ModelPart[] chain(final ModelPart root, final String bone) {
			final ModelPart body = root.m_171324_("body");
			return switch (bone) {
				case "head" -> new ModelPart[] {body, body.m_171324_("head")};
				case "tail_base" -> new ModelPart[] {body, body.m_171324_("tail_base")};
				case "tail_tip" -> new ModelPart[] {body, body.m_171324_("tail_base"),
						body.m_171324_("tail_base").m_171324_("tail_tip")};
				case "left_wing_base" -> new ModelPart[] {body, body.m_171324_("left_wing_base")};
				case "left_wing_tip" -> new ModelPart[] {body, body.m_171324_("left_wing_base"),
						body.m_171324_("left_wing_base").m_171324_("left_wing_tip")};
				case "right_wing_base" -> new ModelPart[] {body, body.m_171324_("right_wing_base")};
				case "right_wing_tip" -> new ModelPart[] {body, body.m_171324_("right_wing_base"),
						body.m_171324_("right_wing_base").m_171324_("right_wing_tip")};
				default -> new ModelPart[] {body};
			};
		}

		public Phantom(final EntityRendererProvider.Context ctx) {
			super(ctx);
			// A second root is baked so that the replacement model and the chain lookups share it;
			// the rotations the model writes onto these parts are the ones the authored meshes
			// follow.
			final ModelPart root = ctx.m_174023_(ModelLayers.f_171204_);
			this.f_115290_ = new PhantomModel<net.minecraft.world.entity.monster.Phantom>(root) {
				@Override
				public void m_7695_(final PoseStack pose, final VertexConsumer buffer, final int light,
						final int overlay, final float r, final float g, final float b, final float a) {
					// authored shell renders instead
				}
			};
			// replace the vanilla layers with the chained authored mesh
			this.f_115291_.clear();
			// Both meshes are created once per renderer and captured by the anonymous layer below.
			final AuthoredMesh mesh = new AuthoredMesh("cursed_phantom_185");
			final AuthoredMesh glow = new AuthoredMesh("cursed_phantom_185_glow");
			this.m_115326_(new RenderLayer<net.minecraft.world.entity.monster.Phantom,
					PhantomModel<net.minecraft.world.entity.monster.Phantom>>(this) {
				@Override
				public void m_6494_(final PoseStack pose, final MultiBufferSource buffer, final int light,
						final net.minecraft.world.entity.monster.Phantom entity, final float limbSwing,
						final float limbSwingAmount, final float partialTicks, final float ageInTicks,
						final float netHeadYaw, final float headPitch) {
					if (entity.m_20145_()) {
						return;
					}
					final int overlay = LivingEntityRenderer.m_115338_(entity, 0f);
					// Each lambda passes the captured root, so bones resolve against the parts of
					// the model that was just posed.
					mesh.renderChained(pose, buffer, light, overlay, bone -> Phantom.chain(root, bone));
					if (!glow.isEmpty()) {
						// The glow uses packed light 15728880 with full white at alpha 255,
						// whatever world light is passed in.
						glow.renderTinted(pose, buffer.m_6299_(RenderType.m_234338_(glow.texture())),
								15728880, overlay, bone -> Phantom.chain(root, bone),
								255, 255, 255, 255);
					}
				}
			});
		}

		@Override
		public ResourceLocation m_5478_(final net.minecraft.world.entity.monster.Phantom phantom) {
			return new ResourceLocation("tojisurvival", "textures/entity/cursed_phantom_185.png");
		}
	}
}
