/*
 * Cancels a wrapped block entity's tick before it runs whenever DomainManager.pauses reports that
 * entity's position as paused. The check runs at the head of the wrapper's tick, so none of the
 * block entity's own tick logic runs while its position stays paused.
 */
package nl.dorranor.toji.domain.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import nl.dorranor.toji.domain.DomainManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the tick of a block entity (vanilla wraps world tickers in
 * {@code LevelChunk.BoundTickingBlockEntity}) while a domain pauses its position.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class DomainBlockEntityTickerMixin {

    /**
     * The block entity this wrapper ticks; it is shadowed so the injected check can read its level
     * and position.
     */
    @Shadow @Final private BlockEntity f_156428_;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void toji$pauseInventory(CallbackInfo ci) {
        // A level that is not a ServerLevel fails this test, so ticks there are never cancelled.
        if (f_156428_.m_58904_() instanceof ServerLevel level
                && DomainManager.pauses(level, f_156428_.m_58899_())) {
            ci.cancel();
        }
    }
}
