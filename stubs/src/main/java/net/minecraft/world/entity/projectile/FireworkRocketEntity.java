// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile implements ItemSupplier {
    private ItemStack item = ItemStack.f_41583_;
    private int life;
    private int lifetime = 30;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        // The stand-in EntityType carries no FIREWORK_ROCKET constant yet.
        this(null, level);
        m_6034_(x, y, z);
        this.item = stack.m_41777_();
        m_20334_(0.0D, 0.05D, 0.0D);
    }

    @Override
    public ItemStack m_7846_() {
        return item;
    }

    @Override
    public void tick() {
        super.tick();
        m_20256_(m_20184_().m_82542_(1.15D, 1.0D, 1.15D).m_82520_(0.0D, 0.04D, 0.0D));
        m_146884_(m_20182_().m_82549_(m_20184_()));
        if (++life > lifetime) m_146870_();
    }
}
