/*
 * Registers client rendering for two boss entities and draws each one with an AuthoredMesh layer
 * that is posed by a skeleton of empty model parts. On the mod bus, one handler binds each entity
 * type to its renderer and the other binds each layer location to a layer definition built only
 * from part names and pivots. Each frame the model's pose hooks rotate those parts from entity
 * state. The mesh layer then reads the parts back by name and draws its geometry with their
 * transforms. The Great Curse model works out jaw and stun values in its earlier per-frame hook
 * and keeps them in fields for the pose hook to read.
 */
package nl.dorranor.toji.raids.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.raids.ArchCurseUser;
import nl.dorranor.toji.raids.GreatCurse;
import nl.dorranor.toji.village.client.AuthoredMesh;

/**
 * Client renderers and model layers for the two raid bosses: the Arch Curse
 * User and the Great Curse.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CurseBossRenderers {
    private CurseBossRenderers() {
    }

    /**
     * Both the layer registration and the renderer constructors use these constants, so each
     * renderer bakes the definition that was registered under the same location.
     */
    private static final net.minecraft.client.model.geom.ModelLayerLocation ARCH =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    new net.minecraft.resources.ResourceLocation("tojisurvival", "arch_curse_user"), "main");
    private static final net.minecraft.client.model.geom.ModelLayerLocation BEAST =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    new net.minecraft.resources.ResourceLocation("tojisurvival", "great_curse"), "main");

    @SubscribeEvent
    public static void registerCurseBossRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderer constructors are passed as factories; each one receives the context that it
        // uses to bake its model layer.
        event.registerEntityRenderer(TojiContent.ARCH_CURSE_USER.get(), ArchRenderer::new);
        event.registerEntityRenderer(TojiContent.GREAT_CURSE.get(), BeastRenderer::new);
    }

    @SubscribeEvent
    public static void registerCurseBossLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(ARCH, ArchModel::layer);
        event.registerLayerDefinition(BEAST, BeastModel::layer);
    }

    // ---- Arch Curse User -------------------------------------------------

    static final class ArchModel extends HumanoidModel<ArchCurseUser> {
        ArchModel(ModelPart root) {
            super(root);
        }

        /**
         * Starts from the stock humanoid mesh and then re-adds every part with an empty cube list,
         * which replaces the humanoid part of the same name, so no built-in boxes are drawn. The
         * parts stay only as pivots for the mesh layer. Head, hat and body get a zero pose, the
         * arms pivot at x ±5, y 2, and the legs pivot at x ±1.9, y 12.
         */
        static net.minecraft.client.model.geom.builders.LayerDefinition layer() {
            net.minecraft.client.model.geom.builders.MeshDefinition mesh =
                    HumanoidModel.m_170681_(net.minecraft.client.model.geom.builders.CubeDeformation.f_171458_, 0.0F);
            net.minecraft.client.model.geom.builders.PartDefinition root = mesh.m_171576_();
            for (String part : new String[] {"head", "hat", "body"}) {
                root.m_171599_(part, net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                        net.minecraft.client.model.geom.PartPose.f_171404_);
            }
            root.m_171599_("right_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            root.m_171599_("left_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            root.m_171599_("right_leg", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
            root.m_171599_("left_leg", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(1.9F, 12.0F, 0.0F));
            return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(mesh, 64, 64);
        }

        /**
         * Lets the humanoid superclass compute its walking and looking pose first, then overrides
         * the arms according to castState, and the body too in state 2. The remaining states only
         * nudge the superclass result, so they keep its normal arm swing.
         */
        @Override
        public void m_6973_(ArchCurseUser user, float walk, float speed, float age, float yaw, float pitch) {
            super.m_6973_(user, walk, speed, age, yaw, pitch);
            this.f_102809_.f_104207_ = false;
            if (user.castState() == 1) {
                // Cast state 1: both arms raised forward, swaying slightly.
                float thrust = net.minecraft.util.Mth.m_14031_(age * 0.35F) * 0.12F;
                this.f_102811_.m_171327_(-2.6F + thrust, 0.0F, 0.35F);
                this.f_102812_.m_171327_(-2.6F - thrust, 0.0F, -0.35F);
            } else if (user.castState() == 2) {
                // Cast state 2: both arms raised higher, torso tilted.
                this.f_102811_.m_171327_(-2.9F, 0.0F, 0.15F);
                this.f_102812_.m_171327_(-2.9F, 0.0F, -0.15F);
                // Only state 2 sets this body angle; the other branches keep whatever value the
                // superclass set.
                this.f_102810_.f_104203_ = -0.12F;
            } else {
                // Otherwise the arms are spread slightly outward.
                this.f_102811_.f_104205_ += 0.08F;
                this.f_102812_.f_104205_ -= 0.08F;
            }
        }
    }

    static final class ArchRenderer extends MobRenderer<ArchCurseUser, ArchModel> {
        ArchRenderer(EntityRendererProvider.Context context) {
            // Bakes the layer registered under ARCH; 0.7 is the shadow radius.
            super(context, new ArchModel(context.m_174023_(ARCH)), 0.7F);
            // This layer does all the visible drawing and reads this renderer's model for its bone
            // poses.
            this.m_115326_(new ArchMesh(this));
        }

        @Override
        protected void m_7546_(ArchCurseUser user, PoseStack pose, float partial) {
            // Scales the whole entity, including the mesh layer, to 1.3 times its size.
            pose.m_85841_(1.3F, 1.3F, 1.3F);
        }

        @Override
        public ResourceLocation m_5478_(ArchCurseUser entity) {
            return new ResourceLocation("tojisurvival", "textures/entity/arch_curse_user_183.png");
        }
    }

    private static final class ArchMesh extends RenderLayer<ArchCurseUser, ArchModel> {
        private final AuthoredMesh mesh = new AuthoredMesh("arch_curse_user");

        ArchMesh(RenderLayerParent<ArchCurseUser, ArchModel> parent) {
            super(parent);
        }

        /**
         * Resolves mesh bone names to the model's live parts, so the mesh follows the pose set
         * this frame. Any name not listed, including "body" and "hat", falls back to the body
         * part.
         */
        private ModelPart bone(String name) {
            ArchModel model = this.m_117386_();
            return switch (name) {
                case "head" -> model.f_102808_;
                case "right_arm" -> model.f_102811_;
                case "left_arm" -> model.f_102812_;
                case "right_leg" -> model.f_102813_;
                case "left_leg" -> model.f_102814_;
                default -> model.f_102810_;
            };
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, ArchCurseUser user,
                float walk, float speed, float partial, float age, float yaw, float pitch) {
            // Returns before drawing when m_20145_ reports true, so the mesh is hidden in that
            // state.
            if (user.m_20145_()) {
                return;
            }
            // The overlay value comes from LivingEntityRenderer for this entity with 0 as its
            // second argument; bone lookups happen during this call, after the pose hooks have
            // run.
            this.mesh.render(pose, buffer, light,
                    LivingEntityRenderer.m_115338_(user, 0.0F), this::bone, false);
        }
    }

    // ---- Great Curse -----------------------------------------------------

    static final class BeastModel extends EntityModel<GreatCurse> {
        /**
         * Parts are found by the names that layer() defines, so the constructor and layer() must
         * use the same names.
         */
        final ModelPart body;
        final ModelPart head;
        final ModelPart jaw;
        final ModelPart fr;
        final ModelPart fl;
        final ModelPart hr;
        final ModelPart hl;

        /**
         * open is the jaw angle and stun is a 0-or-1 flag; m_6839_ writes both, and the pose hook
         * reads them in the same frame.
         */
        private float open;
        private float stun;

        BeastModel(ModelPart root) {
            this.body = root.m_171324_("c_body");
            this.head = root.m_171324_("c_head");
            this.jaw = this.head.m_171324_("c_jaw");
            this.fr = root.m_171324_("c_fr");
            this.fl = root.m_171324_("c_fl");
            this.hr = root.m_171324_("c_hr");
            this.hl = root.m_171324_("c_hl");
        }

        /**
         * Builds a bone-only quadruped from a body, a head with the jaw nested inside it, and four
         * legs, all with empty cube lists. Because the jaw is a child of the head, its pivot (0,
         * 5, -1) is relative to the head.
         */
        static net.minecraft.client.model.geom.builders.LayerDefinition layer() {
            net.minecraft.client.model.geom.builders.MeshDefinition mesh =
                    new net.minecraft.client.model.geom.builders.MeshDefinition();
            net.minecraft.client.model.geom.builders.PartDefinition root = mesh.m_171576_();
            root.m_171599_("c_body", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(0.0F, 4.0F, 2.0F));
            net.minecraft.client.model.geom.builders.PartDefinition head = root.m_171599_("c_head",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(0.0F, 0.0F, -11.0F));
            head.m_171599_("c_jaw", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(0.0F, 5.0F, -1.0F));
            root.m_171599_("c_fr", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(-8.5F, 9.0F, -7.0F));
            root.m_171599_("c_fl", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(8.5F, 9.0F, -7.0F));
            root.m_171599_("c_hr", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(-8.5F, 9.0F, 10.0F));
            root.m_171599_("c_hl", net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_(),
                    net.minecraft.client.model.geom.PartPose.m_171419_(8.5F, 9.0F, 10.0F));
            return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(mesh, 64, 64);
        }

        @Override
        public void m_6839_(GreatCurse beast, float walk, float speed, float partial) {
            int attack = beast.m_33362_();
            int roar = beast.m_33366_();
            this.stun = beast.m_33364_() > 0 ? 1.0F : 0.0F;
            // While attacking, the jaw angle rises and falls along a sine arc as (10 - attack +
            // partial) goes from 0 to 10: attack 5 with partial 0 gives sin(0.5π) × 0.75 = 0.75
            // radians, and attack 10 gives 0. Attack takes priority over roar. A roar holds the
            // jaw near 0.65 with a ±0.08 flutter, and at rest it stays slightly open at 0.06.
            this.open = attack > 0
                    ? net.minecraft.util.Mth.m_14031_((10 - attack + partial) / 10.0F * 3.1415927F) * 0.75F
                    : roar > 0 ? 0.65F + net.minecraft.util.Mth.m_14031_((roar - partial) * 0.9F) * 0.08F : 0.06F;
        }

        @Override
        public void m_6973_(GreatCurse beast, float walk, float speed, float age, float yaw, float pitch) {
            // Yaw and pitch arrive in degrees and are converted to radians, then damped to 80% and
            // 60% so the head turns less than the look direction. Stun adds a 0.5 rad tilt, and
            // age adds a ±0.03 idle bob.
            this.head.f_104204_ = yaw * ((float) Math.PI / 180F) * 0.8F;
            this.head.f_104203_ = pitch * ((float) Math.PI / 180F) * 0.6F + this.stun * 0.5F
                    + net.minecraft.util.Mth.m_14031_(age * 0.08F) * 0.03F;
            this.jaw.f_104203_ = this.open;

            // Diagonal legs share a phase, front-right with hind-left and front-left with
            // hind-right, which gives a trot. At speed 0 the amplitude is 0, so the legs rest
            // straight.
            float gait = net.minecraft.util.Mth.m_14089_(walk * 0.6662F) * 1.2F * speed;
            this.fr.f_104203_ = gait;
            this.hl.f_104203_ = gait;
            this.fl.f_104203_ = -gait;
            this.hr.f_104203_ = -gait;

            this.body.f_104203_ = net.minecraft.util.Mth.m_14031_(age * 0.07F) * 0.015F;
        }

        /**
         * Left empty because the parts carry no cubes; BeastMesh draws all the geometry.
         */
        @Override
        public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                float red, float green, float blue, float alpha) {
        }
    }

    static final class BeastRenderer extends MobRenderer<GreatCurse, BeastModel> {
        BeastRenderer(EntityRendererProvider.Context context) {
            // 1.2 is the shadow radius; there is no scale override, so the mesh draws at its
            // authored size.
            super(context, new BeastModel(context.m_174023_(BEAST)), 1.2F);
            this.m_115326_(new BeastMesh(this));
        }

        @Override
        public ResourceLocation m_5478_(GreatCurse entity) {
            return new ResourceLocation("tojisurvival", "textures/entity/great_curse_183.png");
        }
    }

    private static final class BeastMesh extends RenderLayer<GreatCurse, BeastModel> {
        private final AuthoredMesh mesh = new AuthoredMesh("great_curse");

        BeastMesh(RenderLayerParent<GreatCurse, BeastModel> parent) {
            super(parent);
        }

        /**
         * Returns the part chain from the root to the named bone, so the mesh can apply each
         * transform in turn. The jaw needs the head and then the jaw because its pose is relative
         * to the head. Unknown names fall back to the body, and each call builds a new array.
         */
        private ModelPart[] chain(String name) {
            BeastModel model = this.m_117386_();
            return switch (name) {
                case "c_head" -> new ModelPart[] {model.head};
                case "c_jaw" -> new ModelPart[] {model.head, model.jaw};
                case "c_fr" -> new ModelPart[] {model.fr};
                case "c_fl" -> new ModelPart[] {model.fl};
                case "c_hr" -> new ModelPart[] {model.hr};
                case "c_hl" -> new ModelPart[] {model.hl};
                default -> new ModelPart[] {model.body};
            };
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, GreatCurse beast,
                float walk, float speed, float partial, float age, float yaw, float pitch) {
            if (beast.m_20145_()) {
                return;
            }
            // Uses renderChained rather than render so that nested parts pick up their parents'
            // transforms.
            this.mesh.renderChained(pose, buffer, light,
                    LivingEntityRenderer.m_115338_(beast, 0.0F), this::chain);
        }
    }
}
