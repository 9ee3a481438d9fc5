package nl.dorranor.toji.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import nl.dorranor.toji.boss.Vessel;

/**
 * Draws a vessel's second pair of arms, tinted with its skin colour, with the tattoo marks
 * faded in over them. Nothing is drawn while the arms have not grown or the entity is invisible.
 */
public final class VesselArmsLayer<T extends LivingEntity & Vessel, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    public static final ResourceLocation SKIN =
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/vessel_arms.png");
    public static final ResourceLocation MARKS =
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/vessel_arms_marks.png");

    private final VesselArms arms;

    public VesselArmsLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        // One model per layer, shared by all entities it renders, so all per-entity state must be
        // rewritten each frame.
        this.arms = new VesselArms(models.m_171103_(VesselArms.LAYER));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        if (entity.m_20145_()) return;
        double growth = entity.vesselArms(partialTick);
        if (growth <= 0.0) return;

        // Reset first so a pose set for a previous entity does not carry over. The poser may then
        // override it.
        arms.rest();
        if (m_117386_() instanceof Poser<?> poser) {
            @SuppressWarnings("unchecked") Poser<T> typed = (Poser<T>) poser;
            typed.poseVesselArms(arms, entity, partialTick);
        }
        // Must follow the poser, because apply() reads the target pose it may have set.
        arms.apply(growth, ageInTicks);

        // Moves into the body part so the arms follow its movement; popped after both passes.
        pose.m_85836_();
        ((HumanoidModel<?>) m_117386_()).f_102810_.m_104299_(pose);

        int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
        int skin = entity.vesselSkin();
        // skin is 0xRRGGBB and its top byte is ignored: 0xC08060 gives r 0.753, g 0.502, b 0.376.
        float r = ((skin >> 16) & 0xFF) / 255.0F;
        float g = ((skin >> 8) & 0xFF) / 255.0F;
        float b = (skin & 0xFF) / 255.0F;
        arms.root.m_104306_(pose, buffers.m_6299_(RenderType.m_110458_(SKIN)), light, overlay, r, g, b, 1.0F);

        // The marks fade in together with the vessel's tattoos.
        double marks = entity.vesselTattoos(partialTick);
        // Same 0.01 cutoff as the tattoo layer, so the arm marks and body marks appear together.
        if (marks > 0.01) {
            arms.root.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(MARKS)), light, overlay,
                    1.0F, 1.0F, 1.0F, (float) marks);
        }

        pose.m_85849_();
    }

    /** Implemented by models that set the arms' target pose for the entity they render. */
    public interface Poser<E> {
        void poseVesselArms(VesselArms arms, E entity, float partialTick);
    }
}
