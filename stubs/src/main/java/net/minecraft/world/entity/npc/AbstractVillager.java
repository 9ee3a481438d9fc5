// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class AbstractVillager extends AgeableMob implements Npc, Merchant {
    private MerchantOffers offers;
    private Player tradingPlayer;

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /** getOffers: made on first asking, with the trades that updateTrades draws. */
    @Override
    public MerchantOffers m_6616_() {
        if (offers == null) {
            offers = new MerchantOffers();
            m_7604_();
        }
        return offers;
    }

    /** updateTrades: draws this merchant's trades into its offers. */
    protected void m_7604_() {
    }

    /** The offers are saved with the merchant, and come back from its tag (a summon's too). */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        if (offers != null && !offers.isEmpty()) tag.m_128365_("Offers", offers.m_45388_());
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Offers")) offers = new MerchantOffers(tag.m_128469_("Offers"));
    }

    @Override
    public void m_7189_(Player player) {
        this.tradingPlayer = player;
    }

    @Override
    public Player m_7962_() {
        return tradingPlayer;
    }

    /** notifyTrade: a trade counts one use of the offer. */
    @Override
    public void m_6996_(net.minecraft.world.item.trading.MerchantOffer offer) {
        offer.m_45374_();
    }

    @Override
    public boolean m_183595_() {
        return m_9236_().f_46443_;
    }
}
