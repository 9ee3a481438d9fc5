// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.npc;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** Prices drop back to base before a trade session; the mod's mixin adjusts them at TAIL. */
    private void updateSpecialPrices(Player player) {
        for (MerchantOffer offer : m_6616_()) offer.m_45359_(0);
    }

    private void startTrading(Player player) {
        updateSpecialPrices(player);
        m_7189_(player);
        m_45301_(player, m_5446_(), 1);
    }

    /** Right-click: an adult villager with offers opens its trades to the player. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_6084_() || m_7962_() != null || m_6162_()) return InteractionResult.PASS;
        if (!m_9236_().f_46443_ && !m_6616_().isEmpty()) startTrading(player);
        return InteractionResult.SUCCESS;
    }
}
