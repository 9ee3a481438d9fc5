// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** The horse model: its body part is kept for layers to follow; it draws the whole part tree. */
public class HorseModel<T extends Entity> extends EntityModel<T> {
    protected final ModelPart f_102751_;
    private final ModelPart root;

    public HorseModel(ModelPart root) {
        this.root = root;
        this.f_102751_ = root.m_171324_("body");
    }

    /** The head parts: the "head_parts" child when the layer has one. */
    public Iterable<ModelPart> m_5607_() {
        return root.m_233562_("head_parts") ? List.of(root.m_171324_("head_parts")) : List.of();
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b,
            float a) {
        root.m_104306_(pose, out, light, overlay, r, g, b, a);
    }
}
