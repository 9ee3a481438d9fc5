// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trading menu of a merchant: two payment slots and a result slot (0, 1, 2), then the player's
 * inventory. The result is the chosen offer's (or else the first offer's) that the payment holds the
 * price of and that is in stock; taking it pays the price and tells the merchant of the trade.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final SimpleContainer payment = new SimpleContainer(2) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            updateResult();
        }
    };
    private final SimpleContainer result = new SimpleContainer(1);
    private int selectionHint = -1;
    private MerchantOffer active;

    public MerchantMenu(int id, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, id);
        this.trader = trader;
        m_38897_(new Slot(payment, 0, 136, 37));
        m_38897_(new Slot(payment, 1, 162, 37));
        m_38897_(new Slot(result, 0, 220, 37) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public void m_142406_(Player player, ItemStack stack) {
                pay();
            }
        });
        for (int i = 0; i < 27; i++) m_38897_(new Slot(inventory, 9 + i, 108 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 108 + i * 18, 142));
    }

    /** The client's copy: a trader that only holds the offers the server sends. */
    public MerchantMenu(int id, Inventory inventory) {
        this(id, inventory, new ClientSideMerchant(inventory.f_35978_));
    }

    /** The offers reach the client's open menu of that id, as the merchant-offers packet would bring them, and its screen's buttons. */
    public static void offersArrived(int id, net.minecraft.nbt.CompoundTag offers) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.world.entity.player.Player me = mc.f_91074_;
        if (me != null && me.f_36096_ instanceof MerchantMenu menu && menu.f_38840_ == id) {
            menu.trader.m_6255_(new net.minecraft.world.item.trading.MerchantOffers(offers));
            if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.MerchantScreen screen) screen.m_6575_(mc, screen.f_96543_, screen.f_96544_);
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
        @Override public void m_6996_(MerchantOffer offer) { offer.m_45374_(); }
        @Override public boolean m_183595_() { return true; }
    }

    public Merchant trader() {
        return trader;
    }

    /** The offer chosen on the screen, whose result comes first when the payment holds several prices. */
    public void setSelectionHint(int index) {
        this.selectionHint = index;
    }

    /**
     * Choosing an offer: what the payment slots hold goes back to the inventory (if it all fits), then
     * the offer's price comes from the inventory into them, as much of each as a stack holds.
     */
    public void tryMoveItems(int index) {
        for (int i = 0; i < 2; i++) {
            ItemStack back = payment.m_8020_(i);
            m_38903_(back, 3, f_38839_.size(), false);
            if (!back.m_41619_()) return;
            payment.m_6836_(i, ItemStack.f_41583_);
        }
        MerchantOffers offers = trader.m_6616_();
        if (index < 0 || index >= offers.size()) return;
        fill(0, offers.get(index).m_45358_());
        fill(1, offers.get(index).costB());
    }

    /** Moves stacks of the cost's item from the inventory into the payment slot, up to a full stack. */
    private void fill(int slot, ItemStack cost) {
        for (int i = 3; i < f_38839_.size() && !cost.m_41619_(); i++) {
            ItemStack in = f_38839_.get(i).m_7993_();
            ItemStack paid = payment.m_8020_(slot);
            int room = cost.m_41741_() - paid.m_41613_();
            if (room <= 0 || !in.m_150930_(cost.m_41720_())) continue;
            ItemStack moved = f_38839_.get(i).m_6201_(Math.min(room, in.m_41613_()));
            moved.m_41769_(paid.m_41613_());
            payment.m_6836_(slot, moved);
        }
    }

    /** The result of the offer the payment pays for, when it is in stock. */
    private void updateResult() {
        MerchantOffers offers = trader.m_6616_();
        ItemStack a = payment.m_8020_(0);
        ItemStack b = payment.m_8020_(1);
        active = null;
        for (int i = -1; i < offers.size() && active == null; i++) {
            int n = i < 0 ? selectionHint : i;
            if (n >= 0 && n < offers.size() && offers.get(n).satisfiedBy(a, b)) active = offers.get(n);
        }
        result.m_6836_(0, active == null || active.outOfStock() ? ItemStack.f_41583_ : active.result().m_41777_());
    }

    /** The result was taken: the price goes from the payment slots, and the merchant hears of the trade. */
    private void pay() {
        if (active != null && active.take(payment.m_8020_(0), payment.m_8020_(1))) trader.m_6996_(active);
        updateResult();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index >= 3) return ItemStack.f_41583_;
        ItemStack moved = quickMove(index, stack -> m_38903_(stack, 3, f_38839_.size(), true));
        if (index == 2 && !moved.m_41619_()) f_38839_.get(index).m_142406_(player, moved);
        return moved;
    }

    /** Closing the menu ends the trade: the merchant has no customer any more, and the payment goes back. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        trader.m_7189_(null);
        m_150411_(player, payment);
    }
}
