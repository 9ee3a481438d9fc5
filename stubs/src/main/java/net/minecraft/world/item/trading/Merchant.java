// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

/** Something a player trades with through a merchant menu. */
public interface Merchant {
    void m_7189_(Player player);

    Player m_7962_();

    MerchantOffers m_6616_();

    default void m_6255_(MerchantOffers offers) {
    }

    default void m_6996_(MerchantOffer offer) {
    }

    default void m_7713_(ItemStack stack) {
    }

    default int m_7809_() {
        return 0;
    }

    default void m_6621_(int xp) {
    }

    default boolean m_7826_() {
        return false;
    }

    default SoundEvent m_7596_() {
        return null;
    }

    boolean m_183595_();

    /** Opens the trading menu for the player. */
    default void m_45301_(Player player, Component title, int level) {
        m_7189_(player);
        java.util.OptionalInt id = player.m_5893_(new SimpleMenuProvider((i, inventory, p) -> new MerchantMenu(i, inventory, this), title));
        MerchantOffers offers = m_6616_();
        // The offers follow the menu to the customer's client, as the merchant-offers packet does.
        if (id.isPresent() && offers != null && player instanceof net.minecraft.server.level.ServerPlayer) {
            net.minecraft.nbt.CompoundTag tag = offers.m_45388_();
            net.minecraftforge.network.simple.SimpleChannel.toClient(() -> MerchantMenu.offersArrived(id.getAsInt(), tag));
        }
    }
}
