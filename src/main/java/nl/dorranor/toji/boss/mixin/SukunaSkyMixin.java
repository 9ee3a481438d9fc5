package nl.dorranor.toji.boss.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.boss.client.SukunaAtmosphere;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints the sky and cloud colours. Purely cosmetic, so the original return value is tinted and replaced.
 */
@Mixin(ClientLevel.class)
public abstract class SukunaSkyMixin {

    /**
     * Injecting at RETURN means the vanilla colour is already computed, so every return path gets
     * tinted. setReturnValue needs cancellable = true.
     */
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void toji$redSky(Vec3 pos, float partial, CallbackInfoReturnable<Vec3> cir) {
        // Setting a return value ends the method here, so an untinted sky is left for the realm's tint.
        Vec3 sky = SukunaAtmosphere.tintSky(cir.getReturnValue(), partial);
        if (sky != cir.getReturnValue()) cir.setReturnValue(sky);
    }

    /**
     * Same pattern as the sky. The cloud colour from vanilla is tinted and handed back in place of
     * the original.
     */
    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void toji$redClouds(float partial, CallbackInfoReturnable<Vec3> cir) {
        cir.setReturnValue(SukunaAtmosphere.tintClouds(cir.getReturnValue(), partial));
    }
}
