// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

/** Now and then picks the nearest entity of a type that the conditions accept as target. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    protected LivingEntity f_26050_;
    protected TargetingConditions f_26051_;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) {
        this(mob, type, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, type, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach,
            Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.f_26048_ = type;
        this.f_26049_ = m_186073_(interval);
        m_7021_(EnumSet.of(Flag.TARGET));
        this.f_26051_ = TargetingConditions.m_148352_().m_26883_(m_7623_()).m_26888_(selector);
        if (!mustSee) f_26051_.m_148355_();
    }

    @Override
    public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        m_26073_();
        return f_26050_ != null;
    }

    protected AABB m_7255_(double range) {
        return f_26135_.m_20191_().m_82377_(range, 4.0, range);
    }

    protected void m_26073_() {
        f_26050_ = null;
        double best = Double.MAX_VALUE;
        for (T candidate : f_26135_.m_9236_().m_6443_(f_26048_, m_7255_(m_7623_()), e -> true)) {
            if (!f_26051_.m_26885_(f_26135_, candidate)) continue;
            double d = candidate.m_20280_(f_26135_);
            if (d < best) {
                best = d;
                f_26050_ = candidate;
            }
        }
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        f_26137_ = f_26050_;
    }
}
