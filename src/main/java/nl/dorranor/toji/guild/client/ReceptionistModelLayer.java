/*
 * Adds a render layer to the GuildClerk model that draws an ExpressionMeshes mesh named
 * guild_receptionist, attaching each mesh part to a bone of the parent model looked up by name
 * through bone. Each clerk's mesh comes from mesh.get(entity), with FaceExpression.TROUBLED given
 * to the constructor.
 */
package nl.dorranor.toji.guild.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import nl.dorranor.toji.faces.FaceExpression;
import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.Innkeeper;
import nl.dorranor.toji.village.client.ExpressionMeshes;

/** Renders the receptionist's expression mesh on the clerk model's bones. */
final class ReceptionistModelLayer
        extends RenderLayer<GuildClerk, GuildClerkRenderer.Model> {
    /**
     * One ExpressionMeshes instance per layer, used for every clerk this layer renders.
     */
    private final ExpressionMeshes mesh =
            new ExpressionMeshes("guild_receptionist", FaceExpression.TROUBLED);

    ReceptionistModelLayer(RenderLayerParent<GuildClerk,
            GuildClerkRenderer.Model> parent) {
        super(parent);
    }

    /**
     * Any name other than the five listed falls back to f_102810_, so an unknown bone name renders
     * on that part instead of failing.
     */
    private ModelPart bone(String name) {
        GuildClerkRenderer.Model model = m_117386_();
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
    public void m_6494_(PoseStack pose, MultiBufferSource source, int light,
                       GuildClerk entity, float limbSwing, float limbSpeed,
                       float partialTick, float ageInTicks, float netYaw,
                       float netPitch) {
        // Innkeepers and invisible clerks don't get the receptionist mesh.
        if (entity instanceof Innkeeper || entity.m_20145_()) return;
        // bone is passed as a method reference and reads the model from m_117386_ on each call, so
        // parts follow the parent model's current bones.
        mesh.get(entity).render(pose, source, light, OverlayTexture.f_118083_,
                this::bone, false);
    }
}
