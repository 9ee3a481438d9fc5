/*
 * Runs at the start of every DomainManager.canStart call and asks RpgHooks.domainRejection about
 * the player and the requested radius. A non-null reason is passed to RpgHooks.refuse, and
 * canStart then returns false without running its own body. A null reason lets the original check
 * run unchanged; the domain type argument is never looked at.
 */
package nl.dorranor.toji.rpg.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import nl.dorranor.toji.domain.DomainManager;
import nl.dorranor.toji.rpg.RpgHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link RpgHooks} veto a domain before it starts, telling the player why.
 */
@Mixin(value = DomainManager.class, remap = false)
public abstract class DomainManagerMixin {

    @Inject(method = "canStart(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceLocation;D)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void tojiRpg$canStart(ServerPlayer player, ResourceLocation type, double radius,
                                         CallbackInfoReturnable<Boolean> cir) {
        String reason = RpgHooks.domainRejection(player, radius);
        if (reason != null) {
            RpgHooks.refuse(player, reason);
            cir.setReturnValue(false);
        }
    }
}
