// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the first-person hands: each hand's item, or the bare main arm when it holds nothing. */
public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public ItemRenderer itemRenderer() {
        return itemRenderer;
    }

    /** The first-person pass: the main hand, then the off hand. */
    public void m_109314_(float partialTicks, PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
            int light) {
        float swing = player.f_20911_ ? Math.min(1f, (player.f_20913_ + partialTicks) / 6f) : 0f;
        renderArmWithItem(player, partialTicks, player.m_146909_(), InteractionHand.MAIN_HAND, swing,
                player.m_21205_(), 0f, pose, buffers, light);
        renderArmWithItem(player, partialTicks, player.m_146909_(), InteractionHand.OFF_HAND, 0f,
                player.m_21206_(), 0f, pose, buffers, light);
    }

    private void renderArmWithItem(AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand,
            float swingProgress, ItemStack stack, float equippedProgress, PoseStack pose, MultiBufferSource buffers,
            int light) {
        boolean main = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? player.m_5737_() : player.m_5737_().m_20828_();
        // Forge: a mod may cancel the drawing of a hand.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderHandEvent(hand, pose, buffers,
                light, partialTicks, pitch, swingProgress, equippedProgress, stack))) {
            if (main || !stack.m_41619_()) itemRenderer.drawn().add(hand + " hidden");
            return;
        }
        pose.m_85836_();
        if (stack.m_41619_()) {
            if (main && !player.m_20145_()) {
                m_109346_(pose, buffers, light, equippedProgress, swingProgress, arm);
            }
        } else {
            boolean right = arm == HumanoidArm.RIGHT;
            pose.m_252880_(right ? 0.56f : -0.56f, -0.52f + equippedProgress * -0.6f, -0.72f);
            itemRenderer.m_269128_(stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, light, OverlayTexture.f_118083_, pose, buffers,
                    player.m_9236_(), player.m_19879_());
        }
        pose.m_85849_();
    }

    /** The bare arm, moved down while it is being equipped and forward through the swing. */
    private void m_109346_(PoseStack pose, MultiBufferSource buffers, int light, float equippedProgress,
            float swingProgress, HumanoidArm arm) {
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        pose.m_85836_();
        pose.m_252880_(side * 0.64f, -0.6f + equippedProgress * -0.6f, -0.72f - swingProgress * 0.4f);
        itemRenderer.recordArm(arm, swingProgress, pose);
        pose.m_85849_();
    }
}
