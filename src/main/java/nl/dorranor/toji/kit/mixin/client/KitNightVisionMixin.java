/*
 * Replaces GameRenderer's static night vision scale with 0.35 for the local player when
 * KitVisuals.sixEyes is true and the player lacks MobEffects.f_19611_. In every other case vanilla
 * computes the scale.
 */
package nl.dorranor.toji.kit.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import nl.dorranor.toji.kit.client.KitVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class KitNightVisionMixin {

    // With six eyes active and no real night vision, the local player gets a
    // dim night vision scale.
    @Inject(method = "getNightVisionScale", at = @At("HEAD"), cancellable = true)
    private static void kit$dimVision(LivingEntity player, float partialTicks,
                                      CallbackInfoReturnable<Float> cir) {
        Minecraft mc = Minecraft.m_91087_();
        // Any entity other than mc.f_91074_ keeps the vanilla result.
        if (player != mc.f_91074_) return;
        // A player who already has the effect falls through to vanilla, so the real scale is used
        // instead of the dim one.
        if (!KitVisuals.sixEyes() || player.m_21023_(MobEffects.f_19611_)) return;
        // Setting a return value in a cancellable HEAD injection skips the vanilla body, and the
        // fixed 0.35 does not vary with partialTicks.
        cir.setReturnValue(0.35F);
    }
}
