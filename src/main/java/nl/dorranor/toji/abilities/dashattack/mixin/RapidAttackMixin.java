/*
 * Makes a player's attack strength scale return 1 whenever CombatAttack.special is true for them,
 * skipping the vanilla calculation. Otherwise the vanilla calculation runs as normal.
 */
package nl.dorranor.toji.abilities.dashattack.mixin;

import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.dashattack.CombatAttack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class RapidAttackMixin {
    @Inject(method = "getAttackStrengthScale", at = @At("HEAD"), cancellable = true)
    private void toji$rapidStrength(float partialTick, CallbackInfoReturnable<Float> cir) {
        // The double cast turns the mixin instance into its Player target, because the mixin class
        // does not extend Player.
        if (CombatAttack.special((Player)(Object)this)) cir.setReturnValue(1f);
    }
}
