/*
 * Hooks tree feature placement so trees cannot be rooted on or hang over a Society path. At method
 * entry, placement is refused with false when SocietyPathProtection protects the origin. When
 * placement returns, and only if it succeeded, clearTreeOverlap removes trunk or canopy blocks
 * overlapping a path near the origin.
 */
package nl.dorranor.toji.village.mixin;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

import nl.dorranor.toji.village.SocietyPathProtection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TreeFeature.class)
public abstract class SocietyTreeMixin {

    /** Refuses to plant a tree rooted on a protected Society path. */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void toji$root(FeaturePlaceContext<TreeConfiguration> context,
                           CallbackInfoReturnable<Boolean> callback) {
        if (SocietyPathProtection.protects(context.m_159774_(), context.m_159777_())) {
            callback.setReturnValue(false);
        }
    }

    /** After a tree is placed, clears whatever of it overlaps a Society path. */
    @Inject(method = "place", at = @At("RETURN"))
    private void toji$canopy(FeaturePlaceContext<TreeConfiguration> context,
                             CallbackInfoReturnable<Boolean> callback) {
        if (callback.getReturnValue()) {
            // Skipped when placement returned false, so refused or failed trees leave nothing to
            // clear.
            SocietyPathProtection.clearTreeOverlap(context.m_159774_(), context.m_159777_());
        }
    }
}
