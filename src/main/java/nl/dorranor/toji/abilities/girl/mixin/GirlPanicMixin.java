/*
 * Forces PanicGoal's canUse and canContinueToUse to return false whenever GirlCharm.authority
 * holds for the goal's mob. The goal cannot start, and a panic already running stops at its next
 * continuation check.
 */
package nl.dorranor.toji.abilities.girl.mixin;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.PanicGoal;

import nl.dorranor.toji.abilities.girl.GirlCharm;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents mobs under the girl's authority from entering (or continuing) a panic flee. */
@Mixin(PanicGoal.class)
public abstract class GirlPanicMixin {
    /**
     * Shadows the goal's own PathfinderMob field, so both checks ask about the mob that runs this
     * goal.
     */
    @Shadow @Final protected PathfinderMob f_25684_;

    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void girl$calm(CallbackInfoReturnable<Boolean> ci) {
        if (GirlCharm.authority(this.f_25684_)) ci.setReturnValue(false);
    }

    @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true)
    private void girl$stay(CallbackInfoReturnable<Boolean> ci) {
        // Returning false here is what ends a panic that is already in progress once authority
        // applies mid-flee.
        if (GirlCharm.authority(this.f_25684_)) ci.setReturnValue(false);
    }
}
