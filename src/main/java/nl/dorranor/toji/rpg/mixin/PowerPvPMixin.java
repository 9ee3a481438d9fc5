/*
 * Runs at the start of PowerPvP.allowed so that RpgHooks.pvp decides first. Any non-null answer,
 * true or false, becomes the result, and the original body is skipped.
 */
package nl.dorranor.toji.rpg.mixin;

import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.origins.PowerPvP;
import nl.dorranor.toji.rpg.RpgHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Duels. {@link RpgHooks#pvp} answers the PvP question first; a null answer
 * falls through to the original check.
 */
@Mixin(value = PowerPvP.class, remap = false)
public abstract class PowerPvPMixin {

    @Inject(method = "allowed(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/player/Player;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void tojiRpg$duel(Player attacker, Player target,
                                     CallbackInfoReturnable<Boolean> cir) {
        // The answer is a boxed Boolean so that null can mean the hook has no opinion; unboxing it
        // before the null check would throw in that case.
        Boolean duel = RpgHooks.pvp(attacker, target);
        if (duel != null) {
            cir.setReturnValue(duel);
        }
    }
}
