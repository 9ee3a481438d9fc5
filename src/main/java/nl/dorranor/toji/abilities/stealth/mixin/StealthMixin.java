/*
 * Tightens mob targeting of heavenly players after TargetingConditions.test has already accepted a
 * target. The injection rebuilds the range from the shadowed f_26873_, scaled by m_20968_ when
 * f_26878_ is set and floored at 2.0, then subtracts the configured STEALTH_DISTANCE. It turns the
 * result to false when m_20280_ exceeds the square of that shorter range.
 */
package nl.dorranor.toji.abilities.stealth.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.origins.OriginState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TargetingConditions.class)
public abstract class StealthMixin {
    @Shadow private double f_26873_;
    @Shadow private boolean f_26878_;

    @Inject(method = "test", at = @At("RETURN"), cancellable = true)
    private void toji$shorterDetection(LivingEntity observer, LivingEntity target,
                                       CallbackInfoReturnable<Boolean> cir) {
        // Only narrows an accepted result; a rejection, a non-Mob observer, a target that is not a
        // heavenly Player, or a non-positive f_26873_ keeps the vanilla answer.
        if (!cir.getReturnValue() || !(observer instanceof Mob)
                || !(target instanceof Player p) || !OriginState.isHeavenly(p) || f_26873_ <= 0) return;

        double visibility = f_26878_ ? target.m_20968_(observer) : 1.0;
        double vanillaDistance = Math.max(f_26873_ * visibility, 2.0);
        // Clamped at zero: a range of 16 with stealth 4 gives a threshold of 144, while stealth 20
        // gives 0, so any positive m_20280_ fails.
        double shortenedDistance = Math.max(0.0, vanillaDistance - TojiConfig.STEALTH_DISTANCE.get());
        if (observer.m_20280_(target) > shortenedDistance * shortenedDistance) cir.setReturnValue(false);
    }
}
