package nl.dorranor.toji.abilities.girl.mixin;

import net.minecraft.server.level.ServerPlayer;

import nl.dorranor.toji.abilities.girl.GirlKeepInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restores kept items when the vanilla player data is transferred to the respawned player. */
@Mixin(ServerPlayer.class)
public abstract class GirlRespawnMixin {
    /**
     * Runs at TAIL, after the vanilla copy from the old player, so the vanilla transfer cannot
     * overwrite what is restored here. keepEverything is passed through unchanged.
     */
    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void girl$restore(ServerPlayer old, boolean keepEverything, CallbackInfo ci) {
        GirlKeepInventory.restore((ServerPlayer)(Object)this, old, keepEverything);
    }
}
