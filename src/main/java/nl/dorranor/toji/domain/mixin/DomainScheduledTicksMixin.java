/*
 * Cancels ServerLevel's scheduled block ticks and fluid ticks at their head wherever
 * DomainManager.protects reports the position. Both injections apply the same test, so a protected
 * position gets neither kind of scheduled tick.
 */
package nl.dorranor.toji.domain.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import nl.dorranor.toji.domain.DomainManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips scheduled block ticks and fluid ticks at positions a domain protects.
 */
@Mixin(ServerLevel.class)
public abstract class DomainScheduledTicksMixin {

    @Inject(method = "tickBlock", at = @At("HEAD"), cancellable = true)
    private void toji$pauseBlock(BlockPos pos, Block block, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // ServerLevel; at runtime this is the level itself.
        if (DomainManager.protects((ServerLevel) (Object) this, pos)) ci.cancel();
    }

    @Inject(method = "tickFluid", at = @At("HEAD"), cancellable = true)
    private void toji$pauseFluid(BlockPos pos, Fluid fluid, CallbackInfo ci) {
        // Fluid ticks go through the same protects check, so fluids at a protected position stop
        // flowing as well.
        if (DomainManager.protects((ServerLevel) (Object) this, pos)) ci.cancel();
    }
}
