/*
 * Defines a healer variant of Horserer that never attacks. It registers hold, healing, sleep,
 * restriction-return and stroll goals, and it can always heal itself. It heals town allies, or
 * players the guild service allows, within range 24, ranking them by a score that mixes a target
 * ratio with distance.
 */
package nl.dorranor.toji.village;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.guild.GuildService;

public final class HorsererHealer extends Horserer {
    public HorsererHealer(EntityType<? extends HorsererHealer> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        // Slot 0 gives the dialogue hold goal the lowest number of any goal added here; the
        // movement goals take slots 5 and 6.
        f_21345_.m_25352_(0, SorcererDialogue.holdGoal(this));
        healingGoals();
        sleepGoal();
        f_21345_.m_25352_(5, new MoveTowardsRestrictionGoal(this, 0.9D));
        f_21345_.m_25352_(6, new RandomStrollGoal(this, 0.6D));
    }

    @Override
    protected int allyHealRange() {
        return 24;
    }

    @Override
    protected boolean canSelfHeal() {
        return true;
    }

    @Override
    protected boolean canContinueSelfHealing() {
        return true;
    }

    @Override
    protected float reverseHealingAmount() {
        return 6.0F;
    }

    @Override
    protected boolean canHealAlly(LivingEntity target) {
        // Because && binds tighter than ||, a target that is not a town ally qualifies only if it
        // is a ServerPlayer that GuildService allows.
        return VillageCombat.townAlly(this, target) || target instanceof ServerPlayer p
                && GuildService.canHealPlayer(this, p);
    }

    @Override
    protected double healingPriority(LivingEntity target) {
        // Example: a ratio of 10/20 gives 50.0, and a distance value of 400 adds 4.0, for a score
        // of 54.0.
        return target.m_21223_() / target.m_21233_() * 100.0F + m_20280_(target) * 0.01D;
    }

    @Override
    public boolean combatAttack(LivingEntity target) {
        return false;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // After the parent tick, while the level flag is false, any non-empty main-hand stack is
        // replaced, so nothing stays held.
        if (!m_9236_().f_46443_ && !m_21205_().m_41619_()) {
            m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }
}
