package nl.dorranor.toji.domain.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.realm.client.RealmAtmosphere;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the client sky colour through the realm atmosphere tint.
 */
@Mixin(ClientLevel.class)
public abstract class RealmSkyMixin {

    /**
     * Runs at RETURN so tint sees the finished colour; every sky colour on the client passes
     * through tint, realm or not. Setting a return value ends the method, so an untinted sky is
     * left for the other sky mixin.
     */
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void toji$realmSky(Vec3 at, float partial, CallbackInfoReturnable<Vec3> result) {
        Vec3 sky = RealmAtmosphere.tint(result.getReturnValue());
        if (sky != result.getReturnValue()) result.setReturnValue(sky);
    }

}
