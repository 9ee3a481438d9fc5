/*
 * Draws the Cursed Brute in two stages: each frame it poses an invisible seven-part skeleton, then
 * draws an authored mesh and its glow mesh along chains of those posed parts. registerBruteLayer
 * binds LAYER to Model.layer. The constructor bakes that same location into the Model and attaches
 * the Mesh layer. Model.m_6973_ then writes rotations that Mesh.chain hands to the meshes bone by
 * bone. The part names in layer(), the lookups in the Model constructor and the cases in chain
 * must all agree; a bone name that chain does not list follows the body.
 */
package nl.dorranor.toji.shrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.shrine.CursedRavager;
import nl.dorranor.toji.village.client.AuthoredMesh;

/**
 * Renders the Cursed Brute through its hand-authored mesh.
 *
 * <p>An invisible model holds the part hierarchy and is posed each frame;
 * the authored mesh and its glow layer are drawn along the chains of those
 * posed parts.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CursedBruteRenderer extends MobRenderer<CursedRavager, CursedBruteRenderer.Model> {
	/**
	 * Shared by the constructor's bake and registerBruteLayer; both must use this one location, or
	 * the baked root will not contain the r_ parts that Model looks up.
	 */
	private static final ModelLayerLocation LAYER = new ModelLayerLocation(
			new ResourceLocation("tojisurvival", "cursed_ravager_185"), "main");

	static final float SCALE = 1.6f;

	public CursedBruteRenderer(final EntityRendererProvider.Context ctx) {
		// The Model wraps the root baked for LAYER, and the Mesh layer gets this renderer as its
		// parent so it can reach that same posed Model.
		super(ctx, new Model(ctx.m_174023_(LAYER)), 1.5f);
		m_115326_(new Mesh(this));
	}

	@Override
	public ResourceLocation m_5478_(final CursedRavager brute) {
		return new ResourceLocation("tojisurvival", "textures/entity/cursed_ravager_185.png");
	}

	@Override
	protected void m_7546_(final CursedRavager brute, final PoseStack pose, final float partialTick) {
		pose.m_85841_(SCALE, SCALE, SCALE);
	}

	@SubscribeEvent
	public static void registerBruteLayer(final EntityRenderersEvent.RegisterLayerDefinitions event) {
		// Binds LAYER to Model.layer so the bake in the constructor finds the r_ parts.
		event.registerLayerDefinition(LAYER, Model::layer);
	}

	/**
	 * Invisible part hierarchy with no cubes; it only carries the animated
	 * poses that the authored mesh layer follows.
	 */
	public static final class Model extends EntityModel<CursedRavager> {
		final ModelPart body;
		final ModelPart head;
		final ModelPart jaw;
		final ModelPart rightArm;
		final ModelPart leftArm;
		final ModelPart rightLeg;
		final ModelPart leftLeg;

		/**
		 * Lookups follow the nesting built in layer(): head and arms hang from body, jaw from
		 * head, and both legs sit on the root beside body. Renaming a part means renaming it here,
		 * in layer() and in Mesh.chain.
		 */
		Model(final ModelPart root) {
			body = root.m_171324_("r_body");
			head = body.m_171324_("r_head");
			jaw = head.m_171324_("r_jaw");
			rightArm = body.m_171324_("r_rarm");
			leftArm = body.m_171324_("r_larm");
			rightLeg = root.m_171324_("r_rleg");
			leftLeg = root.m_171324_("r_lleg");
		}

		/**
		 * Every part has an empty cube list, so only the pivot offsets matter, each relative to
		 * its parent. Example: the jaw pivot is body (0, 6, 2) plus head (0, -16, -11) plus jaw
		 * (0, 4, -6), giving (0, -6, -15) before rotations.
		 */
		static LayerDefinition layer() {
			final MeshDefinition mesh = new MeshDefinition();
			final PartDefinition root = mesh.m_171576_();

			// hierarchy mirrors the authored mesh's r_ bones
			final PartDefinition body = root.m_171599_("r_body",
					CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, 6f, 2f));
			final PartDefinition head = body.m_171599_("r_head",
					CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, -16f, -11f));
			head.m_171599_("r_jaw", CubeListBuilder.m_171558_(),
					PartPose.m_171419_(0f, 4f, -6f));
			// The arms mirror each other at x = -11 and 11 on the body; the legs below mirror at x
			// = -5 and 5 on the root.
			body.m_171599_("r_rarm", CubeListBuilder.m_171558_(),
					PartPose.m_171419_(-11f, -14f, -4f));
			body.m_171599_("r_larm", CubeListBuilder.m_171558_(),
					PartPose.m_171419_(11f, -14f, -4f));
			root.m_171599_("r_rleg", CubeListBuilder.m_171558_(),
					PartPose.m_171419_(-5f, 8f, 3f));
			root.m_171599_("r_lleg", CubeListBuilder.m_171558_(),
					PartPose.m_171419_(5f, 8f, 3f));

			return LayerDefinition.m_171565_(mesh, 16, 16);
		}

		/**
		 * Poses in layers: reset, look-at, gait, breathing, then the attack, roar and stun
		 * overrides. Each later block overwrites fields that an earlier one set. So when several
		 * timers are positive at once, stun wins over roar, and roar over attack, for the fields
		 * they share.
		 */
		@Override
		public void m_6973_(final CursedRavager brute, final float limbSwing, final float limbSwingAmount,
				final float ageInTicks, final float netHeadYaw, final float headPitch) {
			// zero every rotation before posing
			for (final ModelPart part : new ModelPart[] {
					body, head, jaw, rightArm, leftArm, rightLeg, leftLeg}) {
				// The one Model built in the constructor is posed for every brute in turn, and
				// some fields, such as head.f_104205_ (written only when stunned), are not set
				// every frame. Without this reset they would carry over from the previous brute or
				// frame.
				part.m_171327_(0f, 0f, 0f);
			}

			// look-at
			head.f_104204_ = Mth.m_14036_(netHeadYaw, -40f, 40f) * 0.017453292f;
			// Yaw is bounded to -40..40 degrees before the π/180 factor turns it into radians.
			// Pitch is applied at 60%; for example, 30 degrees gives 30 × 0.017453292 × 0.6 ≈
			// 0.314.
			head.f_104203_ = headPitch * 0.017453292f * 0.6f;

			// gait
			final float swing = Mth.m_14089_(limbSwing * 0.42f) * 0.75f * limbSwingAmount;
			// limbSwingAmount scales the whole stride, so a brute standing still has swing 0 and
			// its legs rest; the two legs take opposite signs.
			rightLeg.f_104203_ = swing;
			leftLeg.f_104203_ = -swing;
			// arms brace forward, swinging gently with the stride
			rightArm.f_104203_ = -swing * 0.55f - 0.1f;
			// The arms swing against their own side's leg at 55% of the stride, with a -0.1
			// forward bias. Example: swing 0.75 gives the right arm -0.5125 and the left arm
			// 0.3125.
			leftArm.f_104203_ = swing * 0.55f - 0.1f;
			rightArm.f_104205_ = 0.12f;
			leftArm.f_104205_ = -0.12f;

			// idle breathing and stride sway
			final float breathe = Mth.m_14031_(ageInTicks * 0.06f);
			// The body keeps a 0.18 base lean, and breathing moves it by at most 0.025 either way.
			body.f_104203_ = 0.18f + breathe * 0.025f;
			body.f_104205_ = Mth.m_14031_(limbSwing * 0.21f) * 0.04f * limbSwingAmount;

			// jaw opens slightly on each breath
			jaw.f_104203_ = 0.08f + Math.max(0f, breathe) * 0.06f;

			// melee: wind-up, then the strike crashes down
			final int attack = brute.m_33362_();
			// Each counter is taken as active while positive, and each drives one of the override
			// blocks below.
			final int roar = brute.m_33366_();
			final int stun = brute.m_33364_();

			// The blend below assumes attack lies in 1..10, where 10 is the first frame of the
			// swing.
			if (attack > 0) {
				final float t = 1f - attack / 10f; // 0 fresh, 1 done
				// up ramps from 0 to 1 over the first 40% of the swing (wind-up) and back to 0
				// over the remaining 60% (strike). Example: attack 6 gives t 0.4 and up 1, with
				// the arms fully raised at -2.7. Attack 4 gives t 0.6 and up ≈ 0.667, so the arms
				// are at -2.7 × 0.667 - 0.4 × 0.333 ≈ -1.93.
				final float up = t < 0.4f
						? t / 0.4f
						: 1f - (t - 0.4f) / 0.6f;
				rightArm.f_104203_ = -2.7f * up - 0.4f * (1f - up);
				leftArm.f_104203_ = -2.7f * up - 0.4f * (1f - up);
				rightArm.f_104205_ = -0.2f * up;
				leftArm.f_104205_ = 0.2f * up;
				body.f_104203_ = 0.18f + 0.3f * (1f - up) * Mth.m_14031_(t * 3.1415927f);
				jaw.f_104203_ = 0.55f; // open for the impact
			}

			// roar: head up, arms out
			if (roar > 0) {
				// roar / 20 is capped at 1 before it is scaled by π, so every roar of 20 or more
				// feeds the same argument π, while roar 10 feeds π/2. The resulting t scales head
				// tilt, jaw, arm spread and body lean together.
				final float t = Mth.m_14031_(Math.min(1f, roar / 20f) * 3.1415927f);
				head.f_104203_ = -0.65f * t;
				jaw.f_104203_ = 1.0f * t + 0.08f;
				rightArm.f_104205_ = 0.9f * t;
				leftArm.f_104205_ = -0.9f * t;
				rightArm.f_104203_ = -0.5f * t;
				leftArm.f_104203_ = -0.5f * t;
				body.f_104203_ = 0.18f - 0.25f * t;
			}

			// stunned: head wobble
			if (stun > 0) {
				// The wobble is driven by ageInTicks rather than by the stun count, so it keeps
				// oscillating for as long as stun stays positive.
				head.f_104205_ = Mth.m_14031_(ageInTicks * 0.7f) * 0.18f;
				head.f_104203_ = 0.35f;
				rightArm.f_104203_ = 0.1f;
				leftArm.f_104203_ = 0.1f;
				jaw.f_104203_ = 0.4f;
			}
		}

		@Override
		public void m_7695_(final PoseStack pose, final VertexConsumer buffer, final int light,
				final int overlay, final float r, final float g, final float b, final float a) {
			// the authored layer wears the mesh — dummy renders nothing
		}
	}

	/**
	 * Render layer that draws two authored meshes and chains each bone onto the parent's posed
	 * Model; the glow mesh is looked up under the body mesh's name plus _glow.
	 */
	private static final class Mesh extends RenderLayer<CursedRavager, Model> {
		private final AuthoredMesh mesh = new AuthoredMesh("cursed_ravager_185");
		private final AuthoredMesh glow = new AuthoredMesh("cursed_ravager_185_glow");

		Mesh(final RenderLayerParent<CursedRavager, Model> parent) {
			super(parent);
		}

		/**
		 * Maps a mesh bone name to the posed parts from the top of its chain down to that bone,
		 * mirroring the nesting in Model.layer(). Any unlisted name, r_body included, falls back
		 * to body alone. The legs start at their own part because they hang from the root, not
		 * from body. Each call builds a new array.
		 */
		private ModelPart[] chain(final String bone) {
			final Model m = m_117386_();
			return switch (bone) {
				case "r_head" -> new ModelPart[] {m.body, m.head};
				case "r_jaw" -> new ModelPart[] {m.body, m.head, m.jaw};
				case "r_rarm" -> new ModelPart[] {m.body, m.rightArm};
				case "r_larm" -> new ModelPart[] {m.body, m.leftArm};
				case "r_rleg" -> new ModelPart[] {m.rightLeg};
				case "r_lleg" -> new ModelPart[] {m.leftLeg};
				default -> new ModelPart[] {m.body};
			};
		}

		@Override
		public void m_6494_(final PoseStack pose, final MultiBufferSource buffer, final int light,
				final CursedRavager brute, final float limbSwing, final float limbSwingAmount,
				final float partialTicks, final float ageInTicks, final float netHeadYaw, final float headPitch) {
			if (brute.m_20145_()) {
				return; // invisible brutes draw nothing
			}

			final int overlay = LivingEntityRenderer.m_115338_(brute, 0f);
			// The body mesh uses the world light passed in, and the same overlay value is reused
			// for the glow mesh below.
			mesh.renderChained(pose, buffer, light, overlay, this::chain);
			// full-bright glow layer
			if (!glow.isEmpty()) {
				// The glow mesh is skipped when empty. Otherwise it is drawn with its own texture
				// and packed light 15728880 instead of the world light, at full white and alpha
				// 255.
				glow.renderTinted(pose, buffer.m_6299_(RenderType.m_234338_(glow.texture())),
						15728880, overlay, this::chain, 255, 255, 255, 255);
			}
		}
	}
}
