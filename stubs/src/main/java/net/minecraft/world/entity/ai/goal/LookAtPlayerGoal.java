// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then looks at the nearest entity of a type within range, for a couple of seconds. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected Entity f_25513_;
    protected final float f_25514_;
    private int lookTime;
    protected final float f_25516_;
    private final boolean onlyHorizontal;
    protected final Class<? extends LivingEntity> f_25517_;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float range) {
        this(mob, type, range, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float range, float probability) {
        this(mob, type, range, probability, false);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float range, float probability, boolean onlyHorizontal) {
        this.f_25512_ = mob;
        this.f_25517_ = type;
        this.f_25514_ = range;
        this.f_25516_ = probability;
        this.onlyHorizontal = onlyHorizontal;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (f_25512_.m_217043_().m_188501_() >= f_25516_) return false;
        if (f_25512_.m_5448_() != null) f_25513_ = f_25512_.m_5448_();
        else {
            f_25513_ = null;
            double best = Double.MAX_VALUE;
            // Any live, non-spectator entity of the type inside the box qualifies here. The game
            // also filters candidates with a non-combat targeting condition limited to this range,
            // which this stub leaves out.
            for (LivingEntity candidate : f_25512_.m_9236_().m_6443_(f_25517_,
                    f_25512_.m_20191_().m_82377_(f_25514_, 3.0, f_25514_), e -> e != f_25512_ && e.m_6084_() && !e.m_5833_())) {
                double d = candidate.m_20280_(f_25512_);
                if (d < best) {
                    best = d;
                    f_25513_ = candidate;
                }
            }
        }
        return f_25513_ != null;
    }

    @Override
    public boolean m_8045_() {
        return f_25513_.m_6084_() && f_25512_.m_20280_(f_25513_) <= f_25514_ * f_25514_ && lookTime > 0;
    }

    @Override
    public void m_8056_() {
        lookTime = m_183277_(40 + f_25512_.m_217043_().m_188503_(40));
    }

    @Override
    public void m_8041_() {
        f_25513_ = null;
    }

    @Override
    public void m_8037_() {
        if (!f_25513_.m_6084_()) return;
        double y = onlyHorizontal ? f_25512_.m_20188_() : f_25513_.m_20188_();
        f_25512_.m_21563_().m_24950_(f_25513_.m_20185_(), y, f_25513_.m_20189_(), 10.0F, f_25512_.m_8132_());
        lookTime--;
    }
}
