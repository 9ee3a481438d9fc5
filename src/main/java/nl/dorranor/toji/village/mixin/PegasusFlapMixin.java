package nl.dorranor.toji.village.mixin;

import net.minecraft.world.entity.animal.horse.AbstractHorse;

import nl.dorranor.toji.village.Pegasus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the normal horse jump with a pegasus flap when the pegasus handles it. */
@Mixin(AbstractHorse.class)
public abstract class PegasusFlapMixin {
    /**
     * Runs before the vanilla jump start for every horse. If Pegasus.flap handles it, the vanilla
     * jump is cancelled. Otherwise the normal jump runs.
     */
    @Inject(method = "handleStartJump", at = @At("HEAD"), cancellable = true)
    private void toji$pegasusFlap(int power, CallbackInfo ci) {
        if (Pegasus.flap((AbstractHorse) (Object) this, power)) {
            ci.cancel();
        }
    }
}
