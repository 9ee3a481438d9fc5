// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    public MerchantOffers(CompoundTag tag) {
        ListTag list = tag.m_128437_("Recipes", 10);
        for (int i = 0; i < list.size(); i++) add(new MerchantOffer(list.m_128728_(i)));
    }

    public CompoundTag m_45388_() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (MerchantOffer offer : this) list.add(offer.m_45384_());
        tag.m_128365_("Recipes", list);
        return tag;
    }
}
