/*
 * Rescales the exhaustion passed to a player's causeFoodExhaustion before the method body uses it.
 * Heavenly players get the configured multiplier, halved again once upgraded, and everyone else is
 * left unchanged.
 */
package nl.dorranor.toji.abilities.endurance.mixin;

import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.origins.OriginState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Player.class)
public abstract class EnduranceMixin {
    @ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"), argsOnly = true)
    private float toji$reduceExhaustion(float exhaustion) {
        // Example: exhaustion 4.0 with a multiplier of 0.5 and the upgrade gives 4.0 × 0.5 × 0.5 =
        // 1.0.
        return OriginState.isHeavenly((Player)(Object)this)
                ? exhaustion
                * TojiConfig.EXHAUSTION_MULTIPLIER.get().floatValue()
                * (OriginState.heavenlyUpgraded((Player)(Object)this) ? .5f : 1)
                : exhaustion;
    }
}
