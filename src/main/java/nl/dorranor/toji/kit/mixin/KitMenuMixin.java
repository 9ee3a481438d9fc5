/*
 * Hooks the end of each container menu click so that, for a server-side player, KitInventory
 * snapshots that player and KitLocations inspects each block entity behind the menu's slots.
 */
package nl.dorranor.toji.kit.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;

import nl.dorranor.toji.kit.KitInventory;
import nl.dorranor.toji.kit.KitLocations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class KitMenuMixin {

    // After every click on the server, re-snapshot the player's inventory and
    // inspect each block entity backing one of the menu's slots.
    @Inject(method = "clicked", at = @At("TAIL"))
    private void kit$track(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        // Only a ServerPlayer passes this pattern check, so client-side clicks skip both the
        // snapshot and the inspection.
        if (player instanceof ServerPlayer sp) {
            KitInventory.snapshot(sp);
            // The cast through Object is how Mixin code refers to the target instance it is merged
            // into.
            AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
            // There is no deduplication, so when several slots share one block entity, inspect
            // runs once per such slot and must tolerate repeated calls within one click.
            for (Slot slot : menu.f_38839_) {
                if (slot.f_40218_ instanceof BlockEntity be) KitLocations.inspect(be);
            }
        }
    }
}
