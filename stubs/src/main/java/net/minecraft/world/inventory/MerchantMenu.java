// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.Merchant;

/** The trading menu of a merchant. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;

    public MerchantMenu(int id, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, id);
        this.trader = trader;
    }

    /** The client's copy: a trader that only holds the offers the server sends. */
    public MerchantMenu(int id, Inventory inventory) {
        this(id, inventory, new ClientSideMerchant(inventory.f_35978_));
    }

    /** The offers reach the client's open menu of that id, as the merchant-offers packet would bring them. */
    public static void offersArrived(int id, net.minecraft.nbt.CompoundTag offers) {
        net.minecraft.world.entity.player.Player me = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (me != null && me.f_36096_ instanceof MerchantMenu menu && menu.f_38840_ == id) {
            menu.trader.m_6255_(new net.minecraft.world.item.trading.MerchantOffers(offers));
        }
    }

    private static final class ClientSideMerchant implements Merchant {
        private final net.minecraft.world.entity.player.Player customer;
        private net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();

        ClientSideMerchant(net.minecraft.world.entity.player.Player customer) {
            this.customer = customer;
        }

        @Override public void m_7189_(net.minecraft.world.entity.player.Player player) { }
        @Override public net.minecraft.world.entity.player.Player m_7962_() { return customer; }
        @Override public net.minecraft.world.item.trading.MerchantOffers m_6616_() { return offers; }
        @Override public void m_6255_(net.minecraft.world.item.trading.MerchantOffers offers) { this.offers = offers; }
        @Override public boolean m_183595_() { return true; }
    }

    public Merchant trader() {
        return trader;
    }

    /** Closing the menu ends the trade: the merchant has no customer any more. */
    @Override
    public void m_6877_(net.minecraft.world.entity.player.Player player) {
        super.m_6877_(player);
        trader.m_7189_(null);
    }
}
