/*
 * Each frame, after GameRenderer has finished rendering the level, KitVisuals.monochrome is called
 * with that frame's partial tick.
 */
package nl.dorranor.toji.kit.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import nl.dorranor.toji.kit.client.KitVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class KitMonochromeMixin {

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void kit$grey(float partialTick, long finishNanos, PoseStack poseStack, CallbackInfo ci) {
        // Because this runs at TAIL of renderLevel, the call comes after the world has been drawn
        // for the frame.
        KitVisuals.monochrome(partialTick);
    }
}
