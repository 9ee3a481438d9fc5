/*
 * Injects at the head of Block's popResource and popResourceFromFace and cancels the call whenever
 * TechniqueLoot.suppress() returns true; otherwise the original method runs unchanged.
 */
package nl.dorranor.toji.abilities.loot.mixin;

import net.minecraft.world.level.block.Block;

import nl.dorranor.toji.effects.TechniqueLoot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While technique loot is suppressed, blocks pop no resources. */
@Mixin(Block.class)
public abstract class TechniqueDropMixin {
	@Inject(method = {"popResource", "popResourceFromFace"}, at = @At("HEAD"), cancellable = true)
	private static void toji$eraseWithoutLoot(CallbackInfo ci) {
		// Cancelling at HEAD skips the whole method body, so no part of the drop logic runs while
		// suppression holds.
		if (TechniqueLoot.suppress()) ci.cancel();
	}
}
