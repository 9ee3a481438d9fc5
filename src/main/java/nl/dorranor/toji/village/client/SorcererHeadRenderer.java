/*
 * Draws the sorcerer-type NPCs with a humanoid model whose parts carry no cubes and are moved
 * every frame according to cast pose, plus stacked layers for outfits, curios, held item and
 * armor. Two mod-bus handlers wire it up: one registers this renderer for three entity types
 * (Lizzy through the flag that picks her layer definition) alongside other renderers, and the
 * other registers the two layer definitions the constructor bakes. Each frame castPose and
 * visualPoseAge decide whether the entity is drawn at all, how far Lizzy is lifted and how her
 * culling box is widened in the return pose, and which angles and offsets Model's animation method
 * applies.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.CompanionWeaponProjectile;
import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.RoxxyReturn;
import nl.dorranor.toji.village.SorcererHead;

import top.theillusivec4.curios.client.render.CuriosLayer;

/** Renderer for the sorcerer NPCs (also used for Lizzy and Elowen), with outfit, curios, item and armor layers. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SorcererHeadRenderer extends MobRenderer<SorcererHead, SorcererHeadRenderer.Model> {
    /**
     * Layer location baked for every entity except Lizzy; its definition comes from layer(false).
     */
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("tojisurvival", "sorcerer_head"), "main");
    /**
     * Lizzy's layer location, paired with layer(true), whose arm pivots sit one unit further out.
     */
    private static final ModelLayerLocation LIZZY_LAYER = new ModelLayerLocation(new ResourceLocation("tojisurvival", "lizzy"), "main");
    private static final ResourceLocation SKIN = new ResourceLocation("tojisurvival", "textures/entity/isa.png");

    /**
     * Default constructor, used by the sorcerer and Elowen registrations; it bakes LAYER.
     */
    public SorcererHeadRenderer(EntityRendererProvider.Context context) {
        this(context, false);
    }

    public SorcererHeadRenderer(EntityRendererProvider.Context context, boolean lizzy) {
        // The flag picks which layer location is baked, so both must be registered in layers();
        // 0.4F is the shadow radius MobRenderer takes.
        super(context, new Model(context.m_174023_(lizzy ? LIZZY_LAYER : LAYER)), 0.4F);
        // Layers are added in this order, so the outfits are drawn before the curios, held item
        // and armor.
        m_115326_(new LizzyOutfitLayer(this));
        m_115326_(new RoxxyOutfitLayer(this));
        m_115326_(new ElowenOutfitLayer(this));
        m_115326_(new CuriosLayer<>(this));
        // Held item is hidden in cast poses 5 and 6, and for Lizzy while her weapon is in flight.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()) {
            @Override
            public void m_6494_(PoseStack p, MultiBufferSource b, int r, SorcererHead e, float l, float sp, float pt, float a, float y, float x) {
                if (e.castPose() == 5 || e.castPose() == 6
                        || (e instanceof Lizzy && CompanionWeaponProjectile.flying(e.m_21205_()))) return;
                // Any other pose, and Lizzy with her weapon in hand, falls through to the normal
                // held-item drawing.
                super.m_6494_(p, b, r, e, l, sp, pt, a, y, x);
            }
        });
        // Armor layer built from the player's inner and outer armor models.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public void m_7392_(SorcererHead entity, float yaw, float partial, PoseStack poses,
                       MultiBufferSource buffers, int light) {
        // Hidden once the kneel pose has lasted 25 ticks.
        if (entity.castPose() == 5 && entity.visualPoseAge() >= 25) return;
        // Lizzy's return pose (9): hidden from age 28, and before that drawn raised by
        // lizzyHeight; adding partial gives a height between ticks, e.g. age 10 with partial 0.5
        // asks for the height at 10.5.
        if (entity instanceof Lizzy && entity.castPose() == 9) {
            if (entity.visualPoseAge() >= 28) return;
            // The pushed pose is popped after drawing, so the vertical offset reaches only this
            // entity's model and layers.
            poses.m_85836_();
            poses.m_85837_(0.0D, RoxxyReturn.lizzyHeight(entity.visualPoseAge() + partial), 0.0D);
            super.m_7392_(entity, yaw, partial, poses, buffers, light);
            poses.m_85849_();
            return;
        }
        // All other entities and poses render unchanged, including the kneel before its 25th tick.
        super.m_7392_(entity, yaw, partial, poses, buffers, light);
    }

    @Override
    public boolean m_5523_(SorcererHead entity, Frustum camera, double x, double y, double z) {
        // In Lizzy's return pose the culling test uses a box built from her bounding box with 20
        // added upward and 1 all round, rather than the default check, because pose 9 translates
        // her model upward by lizzyHeight.
        if (entity instanceof Lizzy && entity.castPose() == 9) {
            return camera.m_113029_(entity.m_20191_().m_82363_(0.0D, 20.0D, 0.0D).m_82400_(1.0D));
        }
        return super.m_5523_(entity, camera, x, y, z);
    }

    @Override
    public ResourceLocation m_5478_(SorcererHead entity) {
        // Every entity drawn here, Lizzy and Elowen included, gets this same texture.
        return SKIN;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Lizzy gets the lizzy flag, while the sorcerer head and Elowen use the default
        // constructor and so share LAYER.
        event.registerEntityRenderer(TojiContent.HORSERER_AXE.get(), HorsererAxeRenderer::new);
        event.registerEntityRenderer(TojiContent.LIZZY.get(), c -> new SorcererHeadRenderer(c, true));
        event.registerEntityRenderer(TojiContent.COMPANION_WEAPON.get(), CompanionWeaponRenderer::new);
        event.registerEntityRenderer(TojiContent.SORCERER_HEAD.get(), SorcererHeadRenderer::new);
        event.registerEntityRenderer(TojiContent.ELOWEN.get(), SorcererHeadRenderer::new);
        event.registerEntityRenderer(TojiContent.SORCERER_DOG.get(), CursedDogRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each location baked in the constructor needs a definition here; Model::layer resolves to
        // the no-argument overload, which is layer(false).
        event.registerLayerDefinition(LAYER, Model::layer);
        event.registerLayerDefinition(LIZZY_LAYER, () -> Model.layer(true));
    }

    /** Humanoid model whose parts carry no cubes, posed per cast pose. */
    public static final class Model extends HumanoidModel<SorcererHead> {
        Model(ModelPart root) {
            super(root);
        }

        /**
         * Shorthand for the regular sorcerer layer.
         */
        public static LayerDefinition layer() {
            return layer(false);
        }

        public static LayerDefinition layer(boolean lizzy) {
            // Starts from the standard humanoid mesh; parts added again below under the same name
            // replace the earlier definitions.
            MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
            PartDefinition root = mesh.m_171576_();
            root.m_171597_("head");
            root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                            .m_171481_(-2.0F, -2.0F, -2.0F, 3.0F, 12.0F, 4.0F), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                            .m_171481_(-1.0F, -2.0F, -2.0F, 3.0F, 12.0F, 4.0F), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            // Both branches add the same seven parts with empty cube lists and differ only in arm
            // pivots: ±6 for Lizzy against ±5 otherwise, so her arms hang one unit wider.
            if (lizzy) {
                root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
                root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
                root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-6.0F, 2.0F, 0.0F));
                root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(6.0F, 2.0F, 0.0F));
                root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
                root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
                root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
            }
            if (!lizzy) {
            root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
            root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        }
            // The texture space is declared as 64 by 64.
            return LayerDefinition.m_171565_(mesh, 64, 64);
        }

        @Override
        public void m_6973_(SorcererHead entity, float limb, float speed, float age, float yaw, float pitch) {
            // The parent animation runs first; everything below overrides its positions and
            // angles.
            super.m_6973_(entity, limb, speed, age, yaw, pitch);
            // Show the bust only when neither the chest slot nor cosmetic slot 1 holds an item.
            if (this.f_102810_.m_233562_("bust")) {
                this.f_102810_.m_171324_("bust").f_104207_ = entity.m_6844_(EquipmentSlot.CHEST).m_41619_()
                        && entity.cosmetic(1).m_41619_();
            }
            // Reset body, head, arm and leg offsets before applying a cast pose.
            this.f_102810_.f_104203_ = 0.0F;
            // The model instance is shared by every entity this renderer draws, so without this
            // reset one entity's pose offsets would carry over to the next; 2 and 12 are the arm
            // and leg pivot heights from layer().
            this.f_102810_.f_104204_ = 0.0F;
            this.f_102809_.f_104201_ = this.f_102808_.f_104201_ = this.f_102810_.f_104201_ = 0.0F;
            this.f_102811_.f_104201_ = this.f_102812_.f_104201_ = 2.0F; // standard arm position
            this.f_102813_.f_104201_ = this.f_102814_.f_104201_ = 12.0F;
            this.f_102811_.f_104204_ = this.f_102812_.f_104204_ = 0.0F;
            this.f_102811_.f_104205_ = this.f_102812_.f_104205_ = 0.0F;
            // Lizzy's return pose: crouch first, then arms raised overhead.
            if (entity instanceof Lizzy && entity.castPose() == 9) {
                // Two phases: k=min(1,a/7) scales a crouch, so at a=3.5 k=0.5 and the body drops 2
                // units, the arms move to y 4 and the legs to y 13; ages 7 up to 10 hold the full
                // crouch, and from 10 the arms snap to -2.8 overhead.
                float a = entity.visualPoseAge();
                if (a < 10.0F) {
                    float k = Math.min(1.0F, a / 7.0F);
                    this.f_102810_.f_104201_ = this.f_102808_.f_104201_ = this.f_102809_.f_104201_ = 4.0F * k;
                    this.f_102810_.f_104203_ = 0.15F * k;
                    this.f_102811_.f_104201_ = this.f_102812_.f_104201_ = 2.0F + 4.0F * k;
                    this.f_102813_.f_104201_ = this.f_102814_.f_104201_ = 12.0F + 2.0F * k;
                    this.f_102813_.f_104203_ = this.f_102814_.f_104203_ = -1.0F * k;
                    this.f_102811_.f_104203_ = this.f_102812_.f_104203_ = 0.55F * k;
                } else {
                    this.f_102811_.f_104203_ = this.f_102812_.f_104203_ = -2.8F;
                    this.f_102813_.f_104203_ = 0.12F;
                    this.f_102814_.f_104203_ = -0.12F;
                    this.f_102810_.f_104203_ = -0.08F;
                }
            } else if (entity instanceof Lizzy && entity.castPose() == 7) {
                // Forward lean with arms swung back and legs spread.
                this.f_102810_.f_104203_ = 0.28F;
                // Fixed angles with no age ramp, so the pose appears at once.
                this.f_102811_.f_104203_ = this.f_102812_.f_104203_ = 0.65F;
                this.f_102811_.f_104205_ = -0.15F;
                this.f_102812_.f_104205_ = 0.15F;
                this.f_102813_.f_104203_ = -0.35F;
                this.f_102814_.f_104203_ = 0.35F;
            } else if (entity instanceof Lizzy && entity.castPose() == 8) {
                // Right arm raised high, then lowered to the front as the body turns.
                float k = Math.min(1.0F, entity.visualPoseAge() / 6.0F);
                // k reaches 0.7 at age 4.2, so below that the arm is held high at -2.7 and the
                // body yawed -0.4, then both jump to -1.57 and 0.2; there is no blend between the
                // two steps.
                this.f_102811_.f_104203_ = k < 0.7F ? -2.7F : -1.57F;
                this.f_102811_.f_104204_ = -0.2F;
                this.f_102812_.f_104203_ = -0.6F;
                this.f_102810_.f_104204_ = k < 0.7F ? -0.4F : 0.2F;
                this.f_102810_.f_104203_ = 0.12F;
            } else if (entity.castPose() == 1) {
                // Right arm raised forward and angled in.
                this.f_102811_.f_104203_ = -1.35F;
                this.f_102811_.f_104205_ = -0.12F;
                this.f_102812_.f_104203_ = -0.2F;
            } else if (entity.castPose() == 3) {
                // Both arms raised forward.
                this.f_102811_.f_104203_ = -1.1F;
                this.f_102811_.f_104204_ = -0.2F;
                this.f_102812_.f_104203_ = -0.4F;
            } else if (entity.castPose() == 5) {
                // Kneel.
                float k = Math.min(1.0F, entity.visualPoseAge() / 8.0F);
                // k reaches 1 at age 8; at age 4, k=0.5, so body, head and hat drop 2.5, the arms
                // sit at 4.5 and the legs at 13.5, with leg angles -0.7 and -0.575.
                this.f_102810_.f_104201_ = this.f_102808_.f_104201_ = this.f_102809_.f_104201_ = 5.0F * k;
                this.f_102810_.f_104203_ = 0.18F * k;
                this.f_102811_.f_104201_ = this.f_102812_.f_104201_ = 2.0F + 5.0F * k;
                this.f_102813_.f_104201_ = this.f_102814_.f_104201_ = 12.0F + 3.0F * k;
                this.f_102813_.f_104203_ = -1.4F * k;
                this.f_102814_.f_104203_ = -1.15F * k;
                this.f_102811_.f_104203_ = this.f_102812_.f_104203_ = -0.55F * k; // arms forward
            } else if (entity.castPose() == 6) {
                // Wind-up: right arm rising to the front.
                float k = Math.min(1.0F, entity.visualPoseAge() / 10.0F);
                // The arm rises linearly over 10 ages to -1.57, about a right angle, while the
                // left arm and body twist are fixed from the start; the held item stays hidden
                // through this pose.
                this.f_102811_.f_104203_ = -1.57F * k;
                this.f_102811_.f_104204_ = -0.12F;
                this.f_102812_.f_104203_ = -0.9F;
                this.f_102810_.f_104204_ = -0.2F;
                this.f_102810_.f_104203_ = 0.08F;
            } else if (entity.castPose() == 4) {
                // Throw: right arm raised, left arm forward.
                this.f_102811_.f_104203_ = -1.6F;
                this.f_102811_.f_104204_ = -0.18F;
                this.f_102811_.f_104205_ = -0.13F;
                this.f_102812_.f_104203_ = -0.45F;
                this.f_102810_.f_104204_ = -0.12F;
                this.f_102810_.f_104203_ = 0.08F;
            } else if (entity.castPose() == 10) {
                // Head tilted back, arms spread to the sides with a slight tremble.
                float k = Math.min(1.0F, entity.visualPoseAge() / 10.0F);
                // The tremble is sin(age·1.9) with amplitude 0.06·k, added to the right arm and
                // subtracted from the left so they move in opposite directions; from age 10 k=1,
                // and the arms sit at -0.3 ± 0.06 while spread to a roll of ±0.6.
                float hum = (float) Math.sin(entity.visualPoseAge() * 1.9F) * 0.06F * k;
                this.f_102808_.f_104203_ = this.f_102809_.f_104203_ = -0.6F * k; // chin up
                this.f_102810_.f_104203_ = -0.10F * k;
                this.f_102811_.f_104203_ = -0.3F * k + hum;
                this.f_102812_.f_104203_ = -0.3F * k - hum;
                this.f_102811_.f_104205_ = 0.6F * k;
                this.f_102812_.f_104205_ = -0.6F * k;
                this.f_102813_.f_104203_ = -0.18F * k;
                this.f_102814_.f_104203_ = 0.12F * k;
                // At full k the legs rise 0.4 units, from 12 to 11.6.
                this.f_102813_.f_104201_ = this.f_102814_.f_104201_ = 12.0F - 0.4F * k;
            }
        }
    }
}
