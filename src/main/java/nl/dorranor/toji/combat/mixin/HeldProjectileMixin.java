/*
 * Injects at the head of tick for arrows, throwable projectiles and hurting projectiles. It
 * cancels the entire tick whenever BlueProjectile.suspended reports the projectile as held.
 */
package nl.dorranor.toji.combat.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;

import nl.dorranor.toji.abilities.gojo.BlueProjectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips ticking projectiles that {@link BlueProjectile} reports as suspended. */
@Mixin({AbstractArrow.class, ThrowableProjectile.class, AbstractHurtingProjectile.class})
public abstract class HeldProjectileMixin {
    // cancellable = true is what allows ci.cancel() below.
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void toji$holdProjectile(CallbackInfo ci) {
        // The cast through Object is needed because this mixin class is not a Projectile at
        // compile time.
        if (BlueProjectile.suspended((Projectile) (Object) this)) ci.cancel();
    }
}
