/*
 * Makes a player appear to have a mob effect whenever HumanUpgradeAbility.grants says so, without
 * storing a real effect on the entity. Both injections run after LivingEntity's own lookup has
 * returned. They only supply an answer when that lookup found nothing, so a real effect the player
 * actually has always wins.
 */
package nl.dorranor.toji.abilities.human.mixin;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.human.HumanUpgradeAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class HiddenHumanEffectsMixin {

    /**
     * Runs at RETURN so the vanilla answer is already known. Non-players and true results pass
     * through unchanged.
     */
    @Inject(method = "hasEffect", at = @At("RETURN"), cancellable = true)
    private void toji$passiveEffect(MobEffect effect, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue() || !((Object) this instanceof Player p)) {
            return;
        }
        if (HumanUpgradeAbility.grants(p, effect)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getEffect", at = @At("RETURN"), cancellable = true)
    private void toji$passiveLevel(MobEffect effect, CallbackInfoReturnable<MobEffectInstance> cir) {
        if (cir.getReturnValue() != null || !((Object) this instanceof Player p)) {
            return;
        }
        if (HumanUpgradeAbility.grants(p, effect)) {
            // A new instance is built on every call and never stored. Amplifier 0 is the lowest
            // level; the booleans set ambient on and hide both particles and icon.
            cir.setReturnValue(new MobEffectInstance(effect, -1, 0, true, false, false));
        }
    }
}
