package nl.dorranor.toji.kit.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import nl.dorranor.toji.abilities.meidenlife.MeidenHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While riding a Meiden horse, the inventory key opens the player's own
// inventory before any other keybind handling sees the press.
@Mixin(Minecraft.class)
public abstract class MeidenInventoryMixin {

    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void toji$riderInventory(CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;                          // in-world, no screen open
        if (!(mc.f_91074_.m_20202_() instanceof MeidenHorse)) return;                    // riding Meiden
        // Draining every queued press here stops the vanilla handling later in this method from
        // reacting to the same key and opening a second screen.
        if (mc.f_91066_.f_92092_.m_90859_()) {
            while (mc.f_91066_.f_92092_.m_90859_()) {}                  // consume the remaining clicks
            mc.m_91152_(new InventoryScreen(mc.f_91074_));    // open your own inventory
        }
    }
}
