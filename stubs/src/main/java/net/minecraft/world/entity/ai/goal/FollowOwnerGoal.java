// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** Follows the owner when farther than the start distance; teleports next to it beyond 12 blocks. */
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private LivingEntity owner;
    private final double speedModifier;
    private final float startDistance;
    private final float stopDistance;
    private int timeToRecalcPath;

    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance, boolean canFly) {
        this.tamable = tamable;
        this.speedModifier = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity candidate = tamable.m_269323_();
        if (candidate == null || candidate.m_5833_() || tamable.m_21827_() || tamable.m_20159_()) return false;
        if (tamable.m_20280_(candidate) < startDistance * startDistance) return false;
        owner = candidate;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return !tamable.m_21573_().m_26571_() && !tamable.m_21827_() && tamable.m_20280_(owner) > stopDistance * stopDistance;
    }

    @Override
    public void m_8056_() {
        timeToRecalcPath = 0;
    }

    @Override
    public void m_8041_() {
        owner = null;
        tamable.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        tamable.m_21563_().m_24960_(owner, 10.0F, tamable.m_8132_());
        if (--timeToRecalcPath > 0) return;
        timeToRecalcPath = m_183277_(10);
        if (tamable.m_20280_(owner) >= 144.0) {
            tamable.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), tamable.m_146908_(), tamable.m_146909_());
            tamable.m_21573_().m_26573_();
        } else {
            tamable.m_21573_().m_5624_(owner, speedModifier);
        }
    }
}
