// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * The villager trading screen: the list of offers on the left, each its costs and its result, under a
 * button that chooses it; the payment and result slots on the right.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 276;
    }

    /** A button over each offer of the list (the offers' arrival runs this again). */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        for (int i = 0; i < f_97732_.trader().m_6616_().size(); i++) m_142416_(new TradeOfferButton(f_97735_ + 5, f_97736_ + 16 + i * 20, i));
    }

    /** Choosing an offer: its price goes into the payment slots, on this side and on the server's. */
    private void choose(int index) {
        f_97732_.setSelectionHint(index);
        f_97732_.tryMoveItems(index);
        f_96541_.m_91403_().sendSelectTrade(index);
    }

    /** The button of one offer, its row drawn by the screen. */
    public class TradeOfferButton extends net.minecraft.client.gui.components.Button {
        public final int index;

        TradeOfferButton(int x, int y, int index) {
            super(x, y, 88, 20, Component.m_237119_(), b -> choose(index), f_252438_);
            this.index = index;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int y = f_97736_ + 18;
        for (MerchantOffer offer : f_97732_.trader().m_6616_()) {
            g.m_280480_(offer.m_45358_(), f_97735_ + 5, y);
            if (!offer.costB().m_41619_()) g.m_280480_(offer.costB(), f_97735_ + 35, y);
            g.m_280480_(offer.result(), f_97735_ + 68, y);
            if (offer.outOfStock()) g.m_280056_(f_96547_, "out of stock", f_97735_ + 88, y + 4, 0xFF5555, false);
            y += 20;
        }
    }
}
