/*
 * Post-filters TargetingConditions.test. When the shadowed flag f_148348_ is set and vanilla
 * accepted the target, the result becomes false for a Mob observer and Player target that
 * GirlCharm.charmed reports as a charmed pair.
 */
package nl.dorranor.toji.abilities.girl.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.girl.GirlCharm;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stops combat targeting checks from accepting a player who has charmed the observing mob. */
@Mixin(TargetingConditions.class)
public abstract class GirlTargetingMixin {
    @Shadow @Final private boolean f_148348_;

    /**
     * Injected at RETURN so the vanilla result is computed first. Only a true result can be
     * flipped, and a rejection is never turned into acceptance.
     */
    @Inject(method = "test", at = @At("RETURN"), cancellable = true)
    private void girl$neutral(LivingEntity observer, LivingEntity target, CallbackInfoReturnable<Boolean> ci) {
        // Non-mob observers, non-player targets and conditions with the flag cleared keep the
        // vanilla answer.
        if (this.f_148348_ && ci.getReturnValue() && observer instanceof Mob mob
                && target instanceof Player p && GirlCharm.charmed(mob, p)) {
            ci.setReturnValue(false);
        }
    }
}
