package nl.dorranor.toji.abilities.grapple.client.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.client.GrappleVisualState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shortens the swing animation of players whose grapple visuals are active.
 */
@Mixin(LivingEntity.class)
public abstract class FastSwingMixin {

    /** Caps the swing duration at three ticks while the grapple visuals are active. */
    @Inject(method = "getCurrentSwingDuration", at = @At("RETURN"), cancellable = true)
    private void toji$rapidHands(CallbackInfoReturnable<Integer> cir) {
        // The cast through Object lets the mixin class test itself against Player. Only players
        // with active grapple visuals get the cap.
        if ((Object) this instanceof Player p && GrappleVisualState.active(p.m_19879_())) {
            // Math.min never lengthens a swing: a duration of 6 becomes 3, and 2 stays 2.
            cir.setReturnValue(Math.min(3, cir.getReturnValue()));
        }
    }
}
