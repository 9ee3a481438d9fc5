package nl.dorranor.toji.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import nl.dorranor.toji.boss.Vessel;

/**
 * Draws a vessel's tattoo marks over the body model, plus an optional flat quad of face marks
 * with a pulsing glow. Nothing is drawn for an invisible entity.
 */
public final class VesselTattooLayer<T extends LivingEntity & Vessel, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    /**
     * A flat quad on the head carrying face marks, with an optional glow texture drawn 0.002
     * in front of it. top is in pixels; halfWidth and z are in block units.
     */
    public record Face(ResourceLocation marks, ResourceLocation glow,
                       float top, float halfWidth, float z) {}

    public static final ResourceLocation SORCERER =
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/vessel_marks_sorcerer.png");
    /** Full-body overlays for the different player model variants. */
    public static final ResourceLocation CLASSIC =
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/possession/sukuna_overlay_classic_512.png");
    public static final ResourceLocation SLIM =
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/possession/sukuna_overlay_slim_512.png");
    public static final ResourceLocation ROXXY =
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/possession/sukuna_overlay_roxxy_512.png");

    /** Face marks for the NPC vessel model. */
    public static final Face NPC_FACE = new Face(
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/vessel_face_marks.png"),
            new ResourceLocation("tojisurvival", "textures/entity/sukuna/vessel_face_glow.png"),
            -10F, 0.25F, -0.2575F);

    private final ResourceLocation body;
    private final Face face;

    /** A null face draws only the body marks. */
    public VesselTattooLayer(RenderLayerParent<T, M> parent, ResourceLocation body, Face face) {
        super(parent);
        this.body = body;
        this.face = face;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        double alpha = entity.vesselTattoos(partialTick);
        // Below 0.01 the marks are skipped entirely instead of being drawn nearly transparent.
        if (alpha <= 0.01 || entity.m_20145_()) return;
        int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
        // White multiplies through untouched, so the textures bring their own ink and we only
        // supply how much of it there is.
        m_117386_().m_7695_(pose, buffers.m_6299_(RenderType.m_110473_(body)), light, overlay,
                1.0F, 1.0F, 1.0F, (float) alpha);

        // A null face ends after the body pass.
        if (face == null) return;
        pose.m_85836_();
        // Quad coordinates are relative to the head part, so the face marks follow head rotation.
        m_117386_().f_102808_.m_104299_(pose);
        VertexConsumer marks = buffers.m_6299_(RenderType.m_110473_(face.marks()));
        quad(pose, marks, light, overlay, face, face.z(), 1.0F, 1.0F, 1.0F, (float) alpha);
        // The glow pulses slowly over time.
        if (face.glow() != null) {
            // The glow swings between 75% and 100% of alpha: alpha 0.8 gives 0.6 to 0.8.
            float glowAlpha = (float) (alpha * (0.75 + 0.25 * Math.sin(ageInTicks * 0.12)));
            VertexConsumer glow = buffers.m_6299_(RenderType.m_110488_(face.glow()));
            // The glow's strength goes on the colour channels with alpha fixed at 1. The 0.002
            // offset keeps it off the marks' plane so the two quads do not fight.
            quad(pose, glow, light, overlay, face, face.z() - 0.002F, glowAlpha, glowAlpha, glowAlpha, 1.0F);
        }
        pose.m_85849_();
    }

    private static void quad(PoseStack pose, VertexConsumer out, int light, int overlay, Face face, float z,
                             float red, float green, float blue, float alpha) {
        PoseStack.Pose last = pose.m_85850_();
        float reach = face.halfWidth();
        // top is in pixels: NPC_FACE's -10 becomes -0.625 blocks, and its half width 0.25 makes
        // the quad 0.5 wide.
        float top = face.top() / 16.0F;
        // Corners go top-left, bottom-left, bottom-right, top-right, with v 0 on the top edge.
        point(out, last, -reach, top, z, 0.0F, 0.0F, light, overlay, red, green, blue, alpha);
        point(out, last, -reach, 0.0F, z, 0.0F, 1.0F, light, overlay, red, green, blue, alpha);
        point(out, last, reach, 0.0F, z, 1.0F, 1.0F, light, overlay, red, green, blue, alpha);
        point(out, last, reach, top, z, 1.0F, 0.0F, light, overlay, red, green, blue, alpha);
    }

    private static void point(VertexConsumer out, PoseStack.Pose last, float x, float y, float z,
                              float u, float v, int light, int overlay,
                              float r, float g, float b, float a) {
        // The normal points along -z, the side the quad is offset to in NPC_FACE.
        out.m_252986_(last.m_252922_(), x, y, z).m_85950_(r, g, b, a).m_7421_(u, v)
           .m_86008_(overlay).m_85969_(light).m_252939_(last.m_252943_(), 0.0F, 0.0F, -1.0F).m_5752_();
    }
}
