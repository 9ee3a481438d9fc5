package nl.dorranor.toji.mixintest;

import net.minecraft.world.entity.player.Player;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Names a method the target does not have: the strict config must fail the start. */
@Mixin(Player.class)
public abstract class MissingTargetMixin {
    @Inject(method = "noSuchMethod", at = @At("HEAD"))
    private void toji$noTarget(CallbackInfo ci) {
    }
}
