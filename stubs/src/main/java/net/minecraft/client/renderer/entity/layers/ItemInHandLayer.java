// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the items an entity holds, in its right and left hand. */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean right = entity.m_5737_() == HumanoidArm.RIGHT;
        ItemStack rightStack = right ? entity.m_21205_() : entity.m_21206_();
        ItemStack leftStack = right ? entity.m_21206_() : entity.m_21205_();
        renderArmWithItem(entity, rightStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, pose,
                buffers, light);
        renderArmWithItem(entity, leftStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, pose,
                buffers, light);
    }

    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
            PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) {
            return;
        }
        pose.m_85836_();
        // A fixed offset stands in for the hand here; the real layer moves to the parent model's
        // arm, rotates the item and draws it through the in-hand renderer, so the arm's pose never
        // moves the item.
        pose.m_252880_(arm == HumanoidArm.RIGHT ? -0.3125f : 0.3125f, 0.75f, -0.125f);
        itemInHandRenderer.itemRenderer().m_269128_(stack, context, light, OverlayTexture.f_118083_, pose, buffers,
                entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
    }
}
