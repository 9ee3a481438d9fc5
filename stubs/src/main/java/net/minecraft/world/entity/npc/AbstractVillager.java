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

    @Override
    public MerchantOffers m_6616_() {
        if (offers == null) offers = new MerchantOffers();
        return offers;
    }

    @Override
    public void m_7189_(Player player) {
        this.tradingPlayer = player;
    }

    @Override
    public Player m_7962_() {
        return tradingPlayer;
    }

    @Override
    public boolean m_183595_() {
        return m_9236_().f_46443_;
    }
}
