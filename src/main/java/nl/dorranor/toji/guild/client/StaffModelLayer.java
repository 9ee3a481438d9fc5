/*
 * Draws the guild clerk's visible body for innkeepers and barmaids, asking each entity's mesh set
 * which mesh to use this frame, and adds a hat mesh on the same bones when a barmaid's hat flag is
 * set; other clerks draw nothing here.
 */
package nl.dorranor.toji.guild.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import nl.dorranor.toji.faces.FaceExpression;
import nl.dorranor.toji.guild.Barmaid;
import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.Innkeeper;
import nl.dorranor.toji.village.client.AuthoredMesh;
import nl.dorranor.toji.village.client.ExpressionMeshes;

/**
 * The authored meshes for the innkeeper and the barmaid, picked by facial expression. The barmaid can wear
 * a separate witch-hat mesh.
 */
final class StaffModelLayer extends RenderLayer<GuildClerk, GuildClerkRenderer.Model> {

    /**
     * Each set is given the expressions listed after its name; the barmaid's adds a wink.
     */
    private final ExpressionMeshes innkeeper = new ExpressionMeshes(
            "guild_innkeeper", FaceExpression.TROUBLED, FaceExpression.OVERJOYED);
    private final ExpressionMeshes barmaid = new ExpressionMeshes(
            "guild_barmaid", FaceExpression.TROUBLED, FaceExpression.OVERJOYED, FaceExpression.WINK);
    private final AuthoredMesh hat = new AuthoredMesh("barmaid_witch_hat");

    StaffModelLayer(RenderLayerParent<GuildClerk, GuildClerkRenderer.Model> renderer) {
        super(renderer);
    }

    /**
     * Maps a bone name to the parent model's part; unmatched names, body among them, get the body.
     */
    private ModelPart bone(String name) {
        GuildClerkRenderer.Model m = m_117386_();
        return switch (name) {
            case "head" -> m.f_102808_;
            case "right_arm" -> m.f_102811_;
            case "left_arm" -> m.f_102812_;
            case "right_leg" -> m.f_102813_;
            case "left_leg" -> m.f_102814_;
            default -> m.f_102810_;
        };
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int light,
                        GuildClerk entity, float limb, float speed, float partialTick, float age, float yaw, float pitch) {
        // Non-Innkeeper and invisible entities return before drawing; a Barmaid reaches the next
        // branch only by also being an Innkeeper.
        if (!(entity instanceof Innkeeper) || entity.m_20145_()) return;
        // These meshes get no hurt or flash overlay.
        int overlay = OverlayTexture.f_118083_;
        if (entity instanceof Barmaid mira) {
            barmaid.get(entity).render(poseStack, bufferSource, light, overlay, this::bone, false);
            if (mira.witchHat()) {
                // Drawn after the body mesh with the same light, overlay and bone lookup.
                hat.render(poseStack, bufferSource, light, overlay, this::bone, false);
            }
        } else {
            innkeeper.get(entity).render(poseStack, bufferSource, light, overlay, this::bone, false);
        }
    }
}
