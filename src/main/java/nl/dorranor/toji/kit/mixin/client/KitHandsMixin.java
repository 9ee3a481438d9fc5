/*
 * Cancels ItemInHandLayer's per-arm item drawing before anything is rendered. It does so either
 * for an entity whose id PummelVisuals reports as hiding arms, or for a SpearItem stack that
 * SpearItem.flying marks as in flight.
 */
package nl.dorranor.toji.kit.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.abilities.grapple.client.PummelVisuals;
import nl.dorranor.toji.kit.SpearItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class KitHandsMixin {

    /**
     * The layer calls this method separately for each arm. The pummel check hides both hands
     * because it depends only on the entity, while the spear check hides only the hand holding the
     * flying spear.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void kit$hide(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                          HumanoidArm arm, PoseStack pose, MultiBufferSource buffers,
                          int light, CallbackInfo ci) {
        // No held item while the pummel visuals hide the arms...
        if (PummelVisuals.hidesArms(entity.m_19879_())
                // ...or while the spear is in flight.
                || (stack.m_41720_() instanceof SpearItem && SpearItem.flying(stack))) {
            // Cancelling at HEAD skips the whole method, so nothing is pushed onto the pose stack
            // and nothing needs to be restored.
            ci.cancel();
        }
    }
}
