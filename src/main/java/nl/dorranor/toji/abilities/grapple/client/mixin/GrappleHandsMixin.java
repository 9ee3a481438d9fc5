/*
 * Changes first-person drawing in ItemInHandRenderer.renderArmWithItem. Every call has its swing
 * value replaced by GrappleHandAnimation.swing for the hand being drawn. A separate HEAD callback
 * skips drawing entirely while PummelVisuals hides the arms. For an empty off-hand under active
 * grapple visuals with a paired loadout, it draws a bare arm through m_109346_ instead of the
 * vanilla path.
 */
package nl.dorranor.toji.abilities.grapple.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.abilities.grapple.GrappleLoadout;
import nl.dorranor.toji.abilities.grapple.client.GrappleHandAnimation;
import nl.dorranor.toji.abilities.grapple.client.PummelVisuals;
import nl.dorranor.toji.client.GrappleVisualState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First person: each hand uses its own swing meter, and with an empty off-hand
 * the second arm is drawn bare while the grapple visuals are active.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class GrappleHandsMixin {

    /**
     * The body is never run, because Mixin binds calls to the target class's own m_109346_ with
     * this signature.
     */
    @Shadow
    private void m_109346_(PoseStack pose, MultiBufferSource buffers, int light, float equipped, float swing,
                           HumanoidArm arm) {
        throw new AssertionError();
    }

    /**
     * Ordinal 2 among the float arguments picks swingProgress, after partialTicks and pitch. The
     * handler receives that value first and then the full argument list.
     */
    @ModifyVariable(
            method = "renderArmWithItem", at = @At("HEAD"), ordinal = 2, argsOnly = true)
    private float toji$independentSwing(float swingProgress, AbstractClientPlayer player,
                                        float partialTicks, float pitch, InteractionHand hand, float redoubled,
                                        ItemStack stack, float equippedProgress,
                                        PoseStack pose,
                                        MultiBufferSource buffers, int light) {
        // The vanilla value is handed to the lookup as its last argument, so any choice to keep it
        // is made inside GrappleHandAnimation.swing.
        return GrappleHandAnimation.swing(player, hand, partialTicks, swingProgress);
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void toji$emptySecondHand(AbstractClientPlayer player,
                                      float partialTicks, float pitch, InteractionHand hand,
                                      float swingProgress, ItemStack stack, float equippedProgress,
                                      PoseStack pose,
                                      MultiBufferSource buffers, int light,
                                      CallbackInfo ci) {
        // Cancelling here drops the draw for whichever hand this call is for, item included.
        if (PummelVisuals.hidesArms(player.m_19879_())) {
            ci.cancel();
            return;
        }
        // Any failing check returns without cancelling, so vanilla draws as usual. m_20145_ must
        // also be false.
        if (hand != InteractionHand.OFF_HAND || !stack.m_41619_() || player.m_20145_()
                || !GrappleVisualState.active(player.m_19879_()) || !GrappleLoadout.paired(player)) return;
        // m_85836_ and m_85849_ bracket the draw so that pose changes made by m_109346_ do not
        // carry into later drawing.
        pose.m_85836_();
        // Draw the bare arm opposite the main arm with the off-hand's swing meter.
        m_109346_(pose, buffers, light, equippedProgress,
                GrappleHandAnimation.swing(player, hand, partialTicks, swingProgress),
                player.m_5737_().m_20828_());
        pose.m_85849_();
        // Cancel so that vanilla does not also run its own off-hand path for the empty stack.
        ci.cancel();
    }
}
