/*
 * Raises the step height from Entity.maxUpStep for heavenly players while m_20142_ holds and
 * m_20159_ does not, keeping the larger of the vanilla value and the configured STEP_HEIGHT.
 */
package nl.dorranor.toji.abilities.step.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.origins.OriginState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class StepHeightMixin {
    @Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
    private void toji$sprintStep(CallbackInfoReturnable<Float> cir) {
        if (!((Object) this instanceof Player p)) return;
        if (p.m_20142_() && !p.m_20159_() && OriginState.isHeavenly(p)) {
            // The configured value has a floor of 1.5, so a setting of 1.0 still yields 1.5; a
            // vanilla value above both is kept.
            cir.setReturnValue(Math.max(cir.getReturnValue(), Math.max(1.5F, TojiConfig.STEP_HEIGHT.get().floatValue())));
        }
    }
}
