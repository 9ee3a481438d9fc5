/*
 * Renders the dog by posing a skeleton of eight bones that hold no cubes, then letting a render
 * layer draw an authored mesh and an optional glow mesh attached to those bones. registerDogLayer
 * must register the layer definition before the constructor bakes LAYER. Each frame, Model.m_6839_
 * reads the dog's state, stores its bite and roll values, and sets positions and base rotations.
 * Model.m_6973_ then adds head look, the stored rolls and an idle sway. The renderer scales the
 * dog and tilts it while biting, and because Model.m_7695_ draws nothing, all visible geometry
 * comes from the Mesh layer.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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

import nl.dorranor.toji.village.SorcererDog;

/** Renders the cursed dog: an empty bone skeleton posed here, with the authored mesh drawn on top. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CursedDogRenderer extends MobRenderer<SorcererDog, CursedDogRenderer.Model> {
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("tojisurvival", "cursed_dog_185"), "main");

    public CursedDogRenderer(EntityRendererProvider.Context context) {
        // 0.7f is the MobRenderer shadow radius. The Mesh layer added next is the only thing that
        // draws the dog's geometry.
        super(context, new Model(context.m_174023_(LAYER)), 0.7f);
        m_115326_(new Mesh(this));
    }

    @Override
    public ResourceLocation m_5478_(SorcererDog dog) {
        return new ResourceLocation("tojisurvival", "textures/entity/cursed_dog_187.png");
    }

    @Override
    protected void m_7546_(SorcererDog dog, PoseStack pose, float partial) {
        // Scales the whole dog by 1.2 on all three axes.
        pose.m_85841_(1.2f, 1.2f, 1.2f);
    }

    @SubscribeEvent
    public static void registerDogLayer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, Model::layer);
    }

    @Override
    protected void m_7523_(SorcererDog dog, PoseStack pose, float age, float yaw, float partialTick) {
        super.m_7523_(dog, pose, age, yaw, partialTick);
        float bite = dog.biteProgress(partialTick);
        // Applied after the base rotations, so the lunge follows the dog's facing. At bite 0.5 the
        // dog shifts by -0.1 on z and turns by -4 around Axis.f_252529_; at bite 0 nothing
        // changes.
        pose.m_252880_(0, 0, -0.2f * bite);
        pose.m_252781_(Axis.f_252529_.m_252977_(-8f * bite));
    }

    public static final class Model extends EntityModel<SorcererDog> {
        /**
         * Package-visible so Mesh.chain can pass these parts to the authored mesh.
         */
        final ModelPart body;
        final ModelPart head;
        final ModelPart jaw;
        final ModelPart tail;
        final ModelPart frontRight;
        final ModelPart frontLeft;
        final ModelPart hindRight;
        final ModelPart hindLeft;

        /**
         * Computed in m_6839_, which has the partial tick, and reused in m_6973_, which does not
         * receive it, so m_6839_ must run first each frame.
         */
        private float bite;
        private float headRoll;
        private float bodyRoll;
        private float tailRoll;
        private boolean sitting;

        Model(ModelPart root) {
            body = root.m_171324_("d_body");
            head = body.m_171324_("d_head");
            jaw = head.m_171324_("d_jaw");
            tail = body.m_171324_("d_tail");
            frontRight = root.m_171324_("d_fr");
            frontLeft = root.m_171324_("d_fl");
            hindRight = root.m_171324_("d_hr");
            hindLeft = root.m_171324_("d_hl");
        }

        /**
         * Bone names here must match the lookups in the constructor and in Mesh.chain. The jaw
         * sits under the head, and the head and tail sit under the body, so they inherit the
         * body's movement, while the four legs hang from the root. These offsets are the standing
         * pose that m_6839_ writes back each frame.
         */
        static LayerDefinition layer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            PartDefinition body = root.m_171599_("d_body", CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(0f, 12f, 1f));
            PartDefinition head = body.m_171599_("d_head", CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(0f, -3f, -9f));
            head.m_171599_("d_jaw", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, 2.5f, -4f));
            body.m_171599_("d_tail", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, -2f, 8f));
            root.m_171599_("d_fr", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.5f, 14f, -5f));
            root.m_171599_("d_fl", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.5f, 14f, -5f));
            root.m_171599_("d_hr", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.5f, 14f, 7f));
            root.m_171599_("d_hl", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.5f, 14f, 7f));
            return LayerDefinition.m_171565_(mesh, 16, 16);
        }

        @Override
        public void m_6839_(SorcererDog dog, float limb, float speed, float partial) {
            sitting = dog.m_21825_();
            bite = dog.biteProgress(partial);
            headRoll = dog.m_30448_(partial) + dog.m_30432_(partial, 0f);
            bodyRoll = dog.m_30432_(partial, -0.16f);
            tailRoll = dog.m_30432_(partial, -0.2f);
            // Every part first gets m_171327_ with zeros, so rotations written for one posture on
            // an earlier frame do not carry into the other.
            for (ModelPart part : new ModelPart[]{body, head, jaw, tail, frontRight, frontLeft, hindRight, hindLeft})
                part.m_171327_(0, 0, 0);
            if (sitting) {
                // Sitting lowers and pitches the body, folds the hind legs to -1.2, and spreads
                // the hind legs slightly wider than when standing (2.6 instead of 2.5).
                body.m_104227_(0f, 15.5f, 2f);
                body.f_104203_ = -0.5f;
                frontRight.m_104227_(-2.5f, 13.5f, -4.5f);
                frontLeft.m_104227_(2.5f, 13.5f, -4.5f);
                hindRight.m_104227_(-2.6f, 18.5f, 6.5f);
                hindLeft.m_104227_(2.6f, 18.5f, 6.5f);
                hindRight.f_104203_ = hindLeft.f_104203_ = -1.2f;
            } else {
                body.m_104227_(0f, 12f, 1f);
                frontRight.m_104227_(-2.5f, 14f, -5f);
                frontLeft.m_104227_(2.5f, 14f, -5f);
                hindRight.m_104227_(-2.5f, 14f, 7f);
                hindLeft.m_104227_(2.5f, 14f, 7f);
                // Diagonal legs share a sign: with a swing of 0.4, front right and hind left get
                // 0.4, while front left and hind right get -0.4. The swing scales with speed, so
                // at speed 0 every leg stays at zero.
                float swing = Mth.m_14089_(limb * 0.6662f) * 1.3f * speed;
                frontRight.f_104203_ = hindLeft.f_104203_ = swing;
                frontLeft.f_104203_ = hindRight.f_104203_ = -swing;
            }
            // Sitting adds 0.35 to the tail's base angle. The tail swings sideways only while
            // standing, using the same limb phase as the legs with a factor of 1.2.
            tail.f_104203_ = dog.m_30427_() - 0.6f + (sitting ? 0.35f : 0f);
            tail.f_104204_ = sitting ? 0f : Mth.m_14089_(limb * 0.6662f) * 1.2f * speed;
            // The jaw stays at or above a floor: 0.35 when m_21660_ is true, 0.05 otherwise. The
            // bite takes over once 0.75 * bite passes that floor. For example, bite 0.8 gives 0.6,
            // while bite 0.2 gives 0.15, so the floor wins.
            jaw.f_104203_ = Math.max(dog.m_21660_() ? 0.35f : 0.05f, 0.75f * bite);
        }

        @Override
        public void m_6973_(SorcererDog dog, float limb, float speed, float age, float yaw, float pitch) {
            // 0.017453292 is pi / 180, converting yaw and pitch from degrees to radians. Sitting
            // adds 0.5 to the head pitch, and a full bite subtracts 0.3.
            head.f_104204_ = yaw * 0.017453292f;
            head.f_104203_ = pitch * 0.017453292f + (sitting ? 0.5f : 0f) - 0.3f * bite;
            head.f_104205_ = headRoll;
            body.f_104205_ = bodyRoll;
            tail.f_104205_ = tailRoll;
            // The sway applies only when standing almost still. While walking or sitting, the body
            // keeps the pitch set in m_6839_ (zero or -0.5).
            if (!sitting && speed < 0.05f)
                body.f_104203_ = Mth.m_14031_(age * 0.08f) * 0.015f;
        }

        /**
         * Draws nothing, because the bones hold no cubes; the Mesh layer supplies the geometry.
         */
        @Override
        public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                            float red, float green, float blue, float alpha) {}
    }

    /**
     * Draws the authored meshes over the posed skeleton, mapping each mesh group's bone name to
     * the chain of parts it must follow.
     */
    private static final class Mesh extends RenderLayer<SorcererDog, Model> {
        private final AuthoredMesh mesh = new AuthoredMesh("cursed_dog_187");
        private final AuthoredMesh glow = new AuthoredMesh("cursed_dog_187_glow");

        Mesh(RenderLayerParent<SorcererDog, Model> parent) {
            super(parent);
        }

        /**
         * Returns the parts from outermost to innermost, so nested bones are applied in order; for
         * example, the jaw follows body, then head, then jaw. Any unlisted name, including d_body
         * itself, follows the body alone.
         */
        private ModelPart[] chain(String name) {
            Model model = m_117386_();
            return switch (name) {
                case "d_head" -> new ModelPart[]{model.body, model.head};
                case "d_jaw" -> new ModelPart[]{model.body, model.head, model.jaw};
                case "d_tail" -> new ModelPart[]{model.body, model.tail};
                case "d_fr" -> new ModelPart[]{model.frontRight};
                case "d_fl" -> new ModelPart[]{model.frontLeft};
                case "d_hr" -> new ModelPart[]{model.hindRight};
                case "d_hl" -> new ModelPart[]{model.hindLeft};
                default -> new ModelPart[]{model.body};
            };
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, SorcererDog dog,
                            float limb, float speed, float partial, float age, float yaw, float pitch) {
            // Nothing is drawn while m_20145_ is true. The overlay passes 0 as the second argument
            // of m_115338_.
            if (dog.m_20145_()) return;
            int overlay = LivingEntityRenderer.m_115338_(dog, 0);
            mesh.renderChained(pose, buffer, light, overlay, this::chain);
            // The glow mesh is drawn at full brightness.
            if (!glow.isEmpty())
                glow.renderTinted(pose, buffer.m_6299_(RenderType.m_234338_(glow.texture())),
                        15728880, overlay, this::chain, 255, 255, 255, 255);
        }
    }
}
