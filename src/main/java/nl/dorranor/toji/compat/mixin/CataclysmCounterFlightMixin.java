/*
 * Adds a cancellable hook at the start of tick on several Cataclysm projectiles and a Scylla
 * entity. Each tick, CataclysmCounters gets the first say. When it returns true, the class's own
 * tick logic is skipped for that tick.
 */
package nl.dorranor.toji.compat.mixin;

import net.minecraft.world.entity.projectile.Projectile;

import nl.dorranor.toji.compat.CataclysmCounters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Soft-referenced Cataclysm compatibility mixin. If Cataclysm is absent the targets are skipped;
 * if present, the listed classes pick up the cancellable tick hook below.
 */
@Mixin(targets = {
        "com.github.L_Ender.cataclysm.entity.projectile.Ender_Guardian_Bullet_Entity",
        "com.github.L_Ender.cataclysm.entity.projectile.Wither_Missile_Entity",
        "com.github.L_Ender.cataclysm.entity.projectile.Wither_Homing_Missile_Entity",
        "com.github.L_Ender.cataclysm.entity.projectile.Phantom_Arrow_Entity",
        "com.github.L_Ender.cataclysm.entity.projectile.Elemental_Spear_Entity",
        "com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Scylla.Scylla_Ceraunus_Entity"
}, remap = false)
@Pseudo
public abstract class CataclysmCounterFlightMixin {
    // Both tick names are listed with remapping turned off, so the hook matches whichever name the
    // target class actually has.
    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void toji$counterFlight(CallbackInfo callback) {
        // The cast goes through Object because this mixin class does not extend Projectile at
        // compile time.
        if (CataclysmCounters.tick((Projectile) (Object) this)) {
            callback.cancel();
        }
    }
}
