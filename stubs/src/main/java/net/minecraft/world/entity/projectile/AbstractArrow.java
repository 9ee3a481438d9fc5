// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private boolean critArrow;
    private boolean inGround;
    private double baseDamage = 2.0D;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void m_36790_(boolean crit) {
        this.critArrow = crit;
    }

    public boolean m_36797_() {
        return f_19794_;
    }

    /** Damage grows with speed; a hit that lands removes the arrow, a blocked one bounces back. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity owner = m_19749_();
        float damage = (float) Math.ceil(m_20184_().m_82553_() * baseDamage);
        if (critArrow) damage += f_19796_.m_188503_((int) damage / 2 + 2);
        if (hit.m_82443_().m_6469_(m_269291_().source("arrow", this, owner == null ? this : owner), damage)) m_146870_();
        else m_20256_(m_20184_().m_82490_(-0.1D));
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        inGround = true;
        m_20256_(Vec3.f_82478_);
        m_146884_(hit.m_82450_());
    }

    @Override
    public void tick() {
        super.tick();
        if (inGround) return;
        moveAndHit();
        if (!m_20068_()) m_20256_(m_20184_().m_82490_(0.99D).m_82520_(0.0D, -0.05D, 0.0D));
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
