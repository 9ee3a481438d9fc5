/*
 * Cancels a block state's random tick at its head whenever DomainManager.pauses reports that
 * position as paused, so none of the block's random-tick behaviour runs there.
 */
package nl.dorranor.toji.domain.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;

import nl.dorranor.toji.domain.DomainManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips random ticks (such as growth) at positions a domain pauses.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class DomainRandomTicksMixin {

    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void toji$pauseGrowth(ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        // This uses pauses, as the block entity mixin does, while the scheduled-tick mixin uses
        // protects.
        if (DomainManager.pauses(level, pos)) ci.cancel();
    }
}
