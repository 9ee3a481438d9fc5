// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.m_41499_(tier.m_6609_()));
        this.tier = tier;
    }

    @Override
    public int m_6473_() {
        return tier.m_6601_();
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return tier.m_6282_().test(repair) || super.m_6832_(stack, repair);
    }
}
