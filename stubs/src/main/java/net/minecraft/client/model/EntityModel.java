// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

/** A model posed from an entity each frame and then written to a vertex buffer. */
public class EntityModel<T extends Entity> {
    public float f_102608_;
    public boolean f_102610_;

    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
    }

    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }

    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b,
            float a) {
    }
}
