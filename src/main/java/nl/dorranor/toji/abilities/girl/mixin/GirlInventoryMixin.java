/*
 * Two HEAD injections on Player consult GirlAbility.active. When it holds, dropEquipment is
 * cancelled outright and getExperienceReward returns 0 without running the vanilla calculation.
 */
package nl.dorranor.toji.abilities.girl.mixin;

import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.girl.GirlAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents death loot and experience drops for an active girl player. */
@Mixin(Player.class)
public abstract class GirlInventoryMixin {
    @Inject(method = "dropEquipment", at = @At("HEAD"), cancellable = true)
    private void girl$keep(CallbackInfo ci) {
        // Only equipment dropping is cancelled here; inventory contents are covered separately by
        // the dropAll injection on Inventory.
        if (GirlAbility.active((Player)(Object)this)) ci.cancel();
    }

    @Inject(method = "getExperienceReward", at = @At("HEAD"), cancellable = true)
    private void girl$xp(CallbackInfoReturnable<Integer> ci) {
        // Setting a return value on a cancellable callback ends the method at once, so no
        // experience amount is computed for an active player.
        if (GirlAbility.active((Player)(Object)this)) ci.setReturnValue(0);
    }
}
