// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.Merchant;

/** The trading menu of a merchant. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;

    public MerchantMenu(int id, Inventory inventory, Merchant trader) {
        super(null, id);
        this.trader = trader;
    }

    public Merchant trader() {
        return trader;
    }
}
