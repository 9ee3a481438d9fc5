/*
 * Hooks bamboo feature placement so bamboo cannot grow from or over a Society path. At method
 * entry, placement is refused with false when SocietyPathProtection protects the origin. When
 * placement returns, and only if it succeeded, clearTreeOverlap removes any part that ended up on
 * a path near that origin.
 */
package nl.dorranor.toji.village.mixin;

import net.minecraft.world.level.levelgen.feature.BambooFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.ProbabilityFeatureConfiguration;

import nl.dorranor.toji.village.SocietyPathProtection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BambooFeature.class)
public abstract class SocietyBambooMixin {

    /** Refuses to place bamboo rooted on a protected Society path. */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void toji$root(FeaturePlaceContext<ProbabilityFeatureConfiguration> context, CallbackInfoReturnable<Boolean> callback) {
        if (SocietyPathProtection.protects(context.m_159774_(), context.m_159777_())) {
            callback.setReturnValue(false);
        }
    }

    /** After bamboo is placed, clears whatever of it overlaps a Society path. */
    @Inject(method = "place", at = @At("RETURN"))
    private void toji$clear(FeaturePlaceContext<ProbabilityFeatureConfiguration> context, CallbackInfoReturnable<Boolean> callback) {
        // Only runs when placement reported success, so nothing is cleared after a refused or
        // failed attempt.
        if (callback.getReturnValue()) {
            SocietyPathProtection.clearTreeOverlap(context.m_159774_(), context.m_159777_());
        }
    }
}
