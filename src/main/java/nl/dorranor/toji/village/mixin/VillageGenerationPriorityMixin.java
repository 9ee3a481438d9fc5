package nl.dorranor.toji.village.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import nl.dorranor.toji.village.VillageGenerationPriority;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps other generation's blocks out of a Society's buildings, outdoor paths and roads while a chunk is decorated. */
@Mixin(WorldGenRegion.class)
public abstract class VillageGenerationPriorityMixin {

    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void toji$priority(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> callback) {
        // false reports that the block was not set.
        if (VillageGenerationPriority.block((WorldGenRegion) (Object) this, pos)) {
            callback.setReturnValue(false);
        }
    }
}
