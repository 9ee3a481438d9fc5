// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** A vanilla model built on its baked layer; it draws the whole part tree. */
public class WolfModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;

    public WolfModel(ModelPart root) {
        this.root = root;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b,
            float a) {
        root.m_104306_(pose, out, light, overlay, r, g, b, a);
    }
}
