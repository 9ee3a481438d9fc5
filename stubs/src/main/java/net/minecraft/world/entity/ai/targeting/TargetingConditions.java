// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Whether an observer may target (or notice) an entity: range, visibility, line of sight, alliance, a selector. */
public class TargetingConditions {
    private final boolean f_148348_;
    private double f_26873_ = -1.0;
    private boolean f_26876_ = true;
    private boolean f_26878_ = true;
    private Predicate<LivingEntity> f_26879_;

    private TargetingConditions(boolean combat) {
        this.f_148348_ = combat;
    }

    public static TargetingConditions m_148352_() {
        return new TargetingConditions(true);
    }

    public TargetingConditions m_26883_(double range) {
        this.f_26873_ = range;
        return this;
    }

    public TargetingConditions m_148355_() {
        this.f_26876_ = false;
        return this;
    }

    public TargetingConditions m_26893_() {
        this.f_26878_ = false;
        return this;
    }

    public TargetingConditions m_26888_(Predicate<LivingEntity> selector) {
        this.f_26879_ = selector;
        return this;
    }

    public boolean m_26885_(LivingEntity observer, LivingEntity target) {
        return test(observer, target);
    }

    public boolean test(LivingEntity observer, LivingEntity target) {
        if (observer == target || !target.m_6084_() || target.m_5833_()) return false;
        if (f_26879_ != null && !f_26879_.test(target)) return false;
        if (observer == null) return !f_148348_ || !target.m_20147_();
        if (f_148348_ && (!observer.m_6779_(target) || observer.m_7307_(target))) return false;
        if (f_26873_ > 0.0) {
            double visibility = f_26878_ ? target.m_20968_(observer) : 1.0;
            double max = Math.max(f_26873_ * visibility, 2.0);
            if (observer.m_20280_(target) > max * max) return false;
        }
        return !f_26876_ || !(observer instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
