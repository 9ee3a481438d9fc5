// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ThrowableProjectile extends Projectile {
    public ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        m_5602_(shooter);
    }

    protected float m_7139_() {
        return 0.03F;
    }

    @Override
    public void tick() {
        super.tick();
        moveAndHit();
        m_20256_(m_20184_().m_82490_(0.99D));
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -m_7139_(), 0.0D));
    }
}
