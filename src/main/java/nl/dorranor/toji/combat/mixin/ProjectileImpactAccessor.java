/*
 * Mixin invoker that lets other code call Projectile's onHit directly with any HitResult it
 * chooses.
 */
package nl.dorranor.toji.combat.mixin;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to {@link Projectile#onHit(HitResult)}. */
@Mixin(Projectile.class)
public interface ProjectileImpactAccessor {
    @Invoker("onHit")
    void toji$impact(HitResult hitResult);
}
