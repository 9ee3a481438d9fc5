/*
 * Draws outfit meshes on the sorcerer-head model's humanoid parts, leaving out Lizzy,
 * ElowenCompanion and invisible sorcerers. For outfit 1 it draws a kimono body plus a separate
 * expression head mesh; for any other outfit it draws one expression mesh for the whole body.
 * Vessel marks are added on top when the sorcerer is cursed or possessed. Every mesh looks up its
 * parts through bone, so it follows the parent model's current pose.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;

import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.SorcererHead;

/**
 * Authored outfit geometry over the sorcerer-head model: the default mesh, or the kimono body with
 * a separate head mesh for outfit 1, plus vessel marks when cursed or possessed.
 */
final class RoxxyOutfitLayer extends RenderLayer<SorcererHead, SorcererHeadRenderer.Model> {
    /**
     * The two expression meshes give a variant per sorcerer through get, while kimono and marks
     * are fixed meshes.
     */
    private final ExpressionMeshes mesh = new ExpressionMeshes("roxxy_185",
        ExpressionMeshes.COMPANION);
    private final ExpressionMeshes head = new ExpressionMeshes("roxxy_head",
        ExpressionMeshes.COMPANION);
    private final AuthoredMesh kimono = new AuthoredMesh("roxxy_kimono_body");
    private final AuthoredMesh marks = new AuthoredMesh("roxxy_vessel");

    RoxxyOutfitLayer(RenderLayerParent<SorcererHead, SorcererHeadRenderer.Model> parent) {
        super(parent);
    }

    /**
     * Unmatched bone ids, including a body id, resolve to the final fallback part.
     */
    private ModelPart bone(String boneId) {
        SorcererHeadRenderer.Model model = m_117386_();
        return switch (boneId) {
            case "head" -> model.f_102808_;
            case "left_arm" -> model.f_102812_;
            case "left_leg" -> model.f_102814_;
            case "right_leg" -> model.f_102813_;
            case "right_arm" -> model.f_102811_;
            default -> model.f_102810_;
        };
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int lightLevel, SorcererHead sorcerer,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // These two types and invisible sorcerers get no outfit geometry at all.
        if (sorcerer instanceof Lizzy || sorcerer instanceof ElowenCompanion || sorcerer.m_20145_()) {
            return;
        }
        // Set when chest armour or cosmetic slot 1 is worn.
        boolean wager = !sorcerer.m_6844_(EquipmentSlot.CHEST).m_41619_()
            || !sorcerer.cosmetic(1).m_41619_();
        // Outfit 1 needs two draws because the kimono has no head of its own; the wager flag
        // reaches both.
        if (sorcerer.outfit() == 1) {
            kimono.render(pose, buffers, lightLevel, OverlayTexture.f_118083_, this::bone, wager);
            head.get(sorcerer).render(pose, buffers, lightLevel, OverlayTexture.f_118083_, this::bone,
                wager);
        } else {
            mesh.get(sorcerer).render(pose, buffers, lightLevel, OverlayTexture.f_118083_, this::bone,
                wager);
        }
        // The marks always receive false for the flag, whatever is worn.
        if (sorcerer.cursedVessel() || sorcerer.possessed()) {
            marks.render(pose, buffers, lightLevel, OverlayTexture.f_118083_, this::bone, false);
        }
    }
}
