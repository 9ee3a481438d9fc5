/*
 * Renders the cursed ravager as an upright humanoid. A HumanoidModel supplies only posable bones:
 * their pivots are moved for a taller frame, and its own cube drawing is left empty. Each frame
 * the model's setup method sets bone angles from the walk cycle and from the entity's counters.
 * MeshLayer then draws the authored mesh, passing bone() so that the mesh can look up each
 * animated part by name. The renderer joins the model and the layer and returns one fixed skin
 * texture.
 */
package nl.dorranor.toji.shrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import nl.dorranor.toji.shrine.CursedRavager;
import nl.dorranor.toji.village.client.AuthoredMesh;

public final class UprightRavagerRenderer extends MobRenderer<CursedRavager, UprightRavagerRenderer.Model> {
    private static final ResourceLocation SKIN = new ResourceLocation(
        "tojisurvival",
        "textures/entity/cursed_ravager_166.png"
    );

    public static final class Model extends HumanoidModel<CursedRavager> {
        Model(ModelPart root) {
            super(root);
            /* Pivots for the tall upright frame. */
            f_102808_.m_104227_(0.0f, -17.0f, 0.0f);
            f_102810_.m_104227_(0.0f, 0.0f, 0.0f);
            f_102811_.m_104227_(-13.0f, -11.0f, 0.0f);
            f_102812_.m_104227_(13.0f, -11.0f, 0.0f);
            f_102813_.m_104227_(-5.0f, 7.0f, 0.0f);
            f_102814_.m_104227_(5.0f, 7.0f, 0.0f);
        }

        /**
         * Angles here are radians; the head yaw and pitch come in as degrees and are converted
         * with the π/180 factor.
         */
        @Override
        public void m_6973_(
            CursedRavager e,
            float limb,
            float amount,
            float age,
            float yaw,
            float pitch
        ) {
            f_102808_.f_104204_ = yaw * 0.017453292f;
            f_102808_.f_104203_ = pitch * 0.017453292f;
            f_102810_.f_104203_ = 0.0f;
            // Each leg swings by the cosine of limb·0.55, scaled by amount; the left leg adds π,
            // so it runs half a cycle behind, e.g. right at +0.65·amount while left is at
            // -0.65·amount.
            f_102813_.f_104203_ = Mth.m_14089_(limb * 0.55f) * 0.65f * amount;
            f_102814_.f_104203_ = Mth.m_14089_(limb * 0.55f + 3.1415927f) * 0.65f * amount;
            /* Arms swing against the legs. */
            f_102811_.f_104203_ = -f_102813_.f_104203_ * 0.6f;
            f_102812_.f_104203_ = -f_102814_.f_104203_ * 0.6f;
            // A small fixed outward roll of ±0.06 rad that the m_33366_ pose below replaces.
            f_102811_.f_104205_ = 0.06f;
            f_102812_.f_104205_ = -0.06f;
            // Later blocks overwrite earlier angles, so order matters: when both counters are
            // positive, the m_33366_ pose wins for both arms and the head pitch.
            if (e.m_33362_() > 0) {
                // A counter of 10 gives sin(0)=0, 5 gives sin(π/2)=1 (right arm at -1.7 rad, left
                // at -1.4), and 1 gives sin(0.9π)≈0.31.
                float swing = Mth.m_14031_(
                    (1.0f - e.m_33362_() / 10.0f) * 3.1415927f
                );
                f_102811_.f_104203_ = -1.7f * swing;
                f_102812_.f_104203_ = -1.4f * swing;
                f_102810_.f_104203_ = 0.1f * swing;
            }
            if (e.m_33366_() > 0) {
                f_102808_.f_104203_ = -0.35f;
                f_102811_.f_104203_ = -1.2f;
                f_102812_.f_104203_ = -1.2f;
                f_102811_.f_104205_ = 0.3f;
                f_102812_.f_104205_ = -0.3f;
            }
            // The head rolls with age at an amplitude of 0.12 rad; otherwise the roll is reset to
            // 0, because the part keeps its last angle between frames.
            if (e.m_33364_() > 0) {
                f_102808_.f_104205_ = Mth.m_14031_(age * 0.7f) * 0.12f;
            } else {
                f_102808_.f_104205_ = 0.0f;
            }
        }

        /* The authored mesh is the body. */
        @Override
        public void m_7695_(
            PoseStack p,
            VertexConsumer v,
            int l,
            int o,
            float r,
            float g,
            float b,
            float a
        ) {}

        /**
         * Any name other than the five listed falls back to the body part.
         */
        ModelPart bone(String name) {
            return switch (name) {
                case "head" -> f_102808_;
                case "right_arm" -> f_102811_;
                case "left_arm" -> f_102812_;
                case "right_leg" -> f_102813_;
                case "left_leg" -> f_102814_;
                default -> f_102810_;
            };
        }
    }

    private static final class MeshLayer extends RenderLayer<CursedRavager, Model> {
        /**
         * Each layer instance owns one mesh, built from the name "cursed_ravager".
         */
        private final AuthoredMesh mesh = new AuthoredMesh("cursed_ravager");

        MeshLayer(RenderLayerParent<CursedRavager, Model> parent) { super(parent); }

        @Override
        public void m_6494_(
            PoseStack p,
            MultiBufferSource buffers,
            int l,
            CursedRavager e,
            float limb,
            float amount,
            float partial,
            float age,
            float yaw,
            float pitch
        ) {
            // Nothing is drawn while e.m_20145_() is true.
            if (e.m_20145_()) return;
            // The bone lookup uses the parent's current Model, the same instance whose angles
            // setup has just written, so the mesh follows the pose.
            mesh.render(
                p,
                buffers,
                l,
                LivingEntityRenderer.m_115338_(e, 0.0f),
                m_117386_()::bone,
                false
            );
        }
    }

    public UprightRavagerRenderer(EntityRendererProvider.Context context) {
        // The model's pivots are overwritten in its constructor; 0.85f is the shadow radius.
        super(context, new Model(context.m_174023_(ModelLayers.f_171162_)), 0.85f);
        m_115326_(new MeshLayer(this));
    }

    /**
     * Every entity of this type uses the same skin.
     */
    @Override
    public ResourceLocation m_5478_(CursedRavager e) { return SKIN; }
}
