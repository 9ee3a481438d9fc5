/*
 * Hooks the end of BlockEntity's no-argument setChanged so that KitLocations inspects the block
 * entity each time it is marked changed, on whichever side the call runs.
 */
package nl.dorranor.toji.kit.mixin;

import net.minecraft.world.level.block.entity.BlockEntity;

import nl.dorranor.toji.kit.KitLocations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class KitStorageMixin {

    // Inspect every block entity whenever it is marked as changed.
    @Inject(method = "setChanged()V", at = @At("TAIL"))
    private void kit$track(CallbackInfo ci) {
        // Running at TAIL means inspect runs only after the setChanged body has completed.
        KitLocations.inspect((BlockEntity) (Object) this);
    }
}
