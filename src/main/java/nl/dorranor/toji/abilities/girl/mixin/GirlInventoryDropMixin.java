/*
 * Cancels Inventory.dropAll at its start whenever GirlAbility.active holds for the inventory's
 * f_35978_ field, so every item stays in place.
 */
package nl.dorranor.toji.abilities.girl.mixin;

import net.minecraft.world.entity.player.Inventory;

import nl.dorranor.toji.abilities.girl.GirlAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps an active girl player's inventory by cancelling the generic drop-all. */
@Mixin(Inventory.class)
public abstract class GirlInventoryDropMixin {
    @Inject(method = "dropAll", at = @At("HEAD"), cancellable = true)
    private void girl$keep(CallbackInfo ci) {
        // The check runs at HEAD, so nothing has dropped yet when the call is cancelled. When the
        // ability is inactive, the vanilla drop runs unchanged.
        if (GirlAbility.active(((Inventory)(Object)this).f_35978_)) ci.cancel();
    }
}
