/*
 * Makes a mob sprint at its current target and strike once on contact, then wait out a cooldown
 * before charging again. m_8036_ allows a start only when the target is an enemy inside a distance
 * window, passes the m_148306_ check, and the world time has reached a ready stamp kept in the
 * mob's persistent data. m_8056_ fixes the target, gives the charge a 40-tick budget and writes
 * the next ready stamp. m_8037_ counts down, repaths and hits once in reach, ending the charge by
 * zeroing ticks; m_8041_ stops navigation and drops the target.
 */
package nl.dorranor.toji.village;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public final class VillageChargeGoal extends Goal {
    private final PathfinderMob mob;
    /**
     * Selects the faster speed, longer cooldown, golem damage roll, hit particles and sound, and a
     * knockback with no stun.
     */
    private final boolean enforcer;
    private LivingEntity target;
    /**
     * Remaining charge ticks; m_8045_ keeps the goal running only while this is positive.
     */
    private int ticks;

    public VillageChargeGoal(PathfinderMob mob, boolean enforcer) {
        this.mob = mob;
        this.enforcer = enforcer;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = mob.m_5448_();
        // The m_20280_ value must lie strictly between 9.0 and 576 (24 squared).
        return t != null && JujutsuSorcerer.enemy(t)
            && mob.m_20280_(t) > 9.0 && mob.m_20280_(t) < 24.0 * 24.0
            && mob.m_21574_().m_148306_(t)
            && mob.m_9236_().m_46467_() >= mob.getPersistentData().m_128454_("VillageChargeReady");
    }

    @Override
    public boolean m_8045_() {
        return ticks > 0 && target != null && JujutsuSorcerer.enemy(target);
    }

    @Override
    public void m_8056_() {
        target = mob.m_5448_();
        ticks = 40;
        // Cooldown before the next charge may start
        mob.getPersistentData().m_128356_("VillageChargeReady",
            mob.m_9236_().m_46467_() + (enforcer ? 160 : 120));
        mob.m_5496_(SoundEvents.f_11972_, 1.0F, 0.8F);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        target = null;
    }

    @Override
    public void m_8037_() {
        if (target == null) {
            return;
        }
        // Counting down before the checks means a charge with no hit ends after 40 calls.
        ticks--;
        mob.m_21563_().m_24960_(target, 35.0F, 35.0F);
        // Repaths on the counts 35, 30, …, 5 and 0 after the decrement, so the path follows a
        // moving target.
        if (ticks % 5 == 0) {
            mob.m_21573_().m_5624_(target, enforcer ? 2.6 : 2.3);
        }
        // Reach is the two m_20205_ values plus 0.65, squared: two widths of 0.6 give 1.85
        // squared, about 3.42.
        if (mob.m_20280_(target) <= Math.pow(mob.m_20205_() + target.m_20205_() + 0.65, 2.0)
            && mob.m_21574_().m_148306_(target)) {
            float damage = enforcer
                ? VillageCombat.golemDamage(mob) * 1.5F
                : (float) mob.m_21133_(Attributes.f_22281_);
            // Knockback follows only when the m_6469_ call returns true; the swing and enforcer
            // effects run either way.
            if (target.m_6469_(mob.m_269291_().m_269333_(mob), damage)) {
                // Non-enforcers queue a 30-tick stun; the enforcer's 0 makes knock skip the stun.
                VillageCombat.knock(mob, target, 1.8, enforcer ? 0 : 30);
            }
            mob.m_21011_(InteractionHand.MAIN_HAND, true);
            if (enforcer && mob.m_9236_() instanceof ServerLevel world) {
                world.m_8767_(ParticleTypes.f_123813_, target.m_20185_(),
                    target.m_20186_() + 0.8, target.m_20189_(), 3, 0.6, 0.4, 0.6, 0.0);
                world.m_5594_(null, mob.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.NEUTRAL, 0.6F, 1.15F);
            }
            // Zeroing ticks makes m_8045_ false, so each charge lands at most one hit.
            ticks = 0;
        }
    }
}
