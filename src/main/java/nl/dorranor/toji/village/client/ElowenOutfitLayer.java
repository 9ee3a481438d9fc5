/*
 * Draws the companion's visible body as authored meshes attached to the humanoid bones of the
 * parent model. It chooses either a full expression mesh, or a body mesh paired with a separate
 * head mesh. bone maps each mesh group's name to a model part, and unknown names follow the body.
 * Marks are drawn last, over whichever body was chosen.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.SorcererHead;

/** Draws Elowen's body or outfit mesh and, when she is a vessel or possessed, her marks. */
final class ElowenOutfitLayer extends RenderLayer<SorcererHead, SorcererHeadRenderer.Model> {
    private final ExpressionMeshes mesh = new ExpressionMeshes("wise_witch", ExpressionMeshes.COMPANION);
    private final ExpressionMeshes head = new ExpressionMeshes("elowen_head", ExpressionMeshes.COMPANION);
    private final AuthoredMesh cursed = new AuthoredMesh("elowen_cursed_body");
    private final AuthoredMesh kimono = new AuthoredMesh("elowen_kimono_body");
    private final AuthoredMesh marks = new AuthoredMesh("elowen_vessel");

    ElowenOutfitLayer(RenderLayerParent<SorcererHead, SorcererHeadRenderer.Model> parent) {
        super(parent);
    }

    private ModelPart bone(String name) {
        SorcererHeadRenderer.Model model = m_117386_();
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
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, SorcererHead npc,
                        float limb, float speed, float partial, float age, float yaw, float pitch) {
        // Only ElowenCompanion instances are drawn, and none while m_20145_ is true.
        if (!(npc instanceof ElowenCompanion) || npc.m_20145_()) return;
        int overlay = LivingEntityRenderer.m_115338_(npc, 0);
        // Outfit 1 takes precedence over the vessel state, so a vessel wearing outfit 1 still gets
        // the kimono body. Both cases add the head mesh that ExpressionMeshes picks for this npc.
        if (npc.outfit() == 1 || npc.cursedVessel()) {
            (npc.outfit() == 1 ? kimono : cursed).render(pose, buffer, light, overlay, this::bone, false);
            head.get(npc).render(pose, buffer, light, overlay, this::bone, false);
        } else {
            mesh.get(npc).render(pose, buffer, light, overlay, this::bone, false);
        }
        // Vessel and possessed each add the marks, regardless of outfit.
        if (npc.cursedVessel() || npc.possessed())
            marks.render(pose, buffer, light, overlay, this::bone, false);
    }
}
