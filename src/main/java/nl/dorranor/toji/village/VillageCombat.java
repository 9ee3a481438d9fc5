/*
 * Shared combat helpers for village fighters: a randomised damage roll, a flat knockback that can
 * queue a stun, and an ally test. knock writes a stun start time and a length into the victim's
 * persistent data. delayedStun runs on every living tick, and once world time reaches that start
 * time it clears both keys and applies the stun through CombatStun. townAlly picks which damaged
 * creatures count as town allies of a sorcerer.
 */
package nl.dorranor.toji.village;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.combat.CombatStun;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageCombat {
    /**
     * Returns half the m_21133_ attack value plus a roll from m_188503_ bounded by max(1, (int)
     * base); the max keeps the bound at 1 or more when the base is below 1.
     */
    public static float golemDamage(Mob mob) {
        float base = (float) mob.m_21133_(Attributes.f_22281_);
        return base / 2.0F + mob.m_217043_().m_188503_(Math.max(1, (int) base));
    }

    public static void knock(Mob source, LivingEntity victim, double power, int stun) {
        // The vertical part is zeroed before normalising, so the push is horizontal only.
        Vec3 direction = victim.m_20182_().m_82546_(source.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        // A resistance attribute of 1 cancels the push entirely. At 0.5 with power 1.8, the victim
        // gets 0.9 horizontal and 0.175 upward.
        double resist = 1.0 - victim.m_21133_(Attributes.f_22278_);
        victim.m_20256_(direction.m_82490_(power * resist).m_82520_(0.0, 0.35 * resist, 0.0));
        victim.f_19864_ = true;
        victim.f_19812_ = true;
        if (stun > 0) {
            // Stun is applied a few ticks later by delayedStun
            victim.getPersistentData().m_128356_("TojiHorseStunAt", victim.m_9236_().m_46467_() + 4L);
            victim.getPersistentData().m_128405_("TojiHorseStunTicks", stun);
        }
    }

    @SubscribeEvent
    public static void delayedStun(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        // Client-side levels and entities without a pending stun leave at once, which keeps this
        // per-tick handler cheap.
        if (!(e.m_9236_() instanceof ServerLevel) || !e.getPersistentData().m_128441_("TojiHorseStunAt")) {
            return;
        }
        if (e.m_9236_().m_46467_() >= e.getPersistentData().m_128454_("TojiHorseStunAt")) {
            int ticks = e.getPersistentData().m_128451_("TojiHorseStunTicks");
            // Both keys are cleared before applying, so each queued stun fires only once.
            e.getPersistentData().m_128473_("TojiHorseStunAt");
            e.getPersistentData().m_128473_("TojiHorseStunTicks");
            // Keys are cleared even for entities failing m_6084_; those simply get no stun.
            if (e.m_6084_()) {
                CombatStun.apply(e, ticks);
            }
        }
    }

    public static boolean townAlly(JujutsuSorcerer source, LivingEntity target) {
        // Rejects the source itself, targets failing m_6084_, and targets whose m_21223_ is
        // already at or above m_21233_.
        if (target == source || !target.m_6084_() || target.m_21223_() >= target.m_21233_()) {
            return false;
        }
        if (target instanceof JujutsuSorcerer ally) {
            // Sorcerers must share the same travel destination. When both pass m_21536_, their
            // m_21534_ positions must also be under 160 apart; if either lacks one, the distance
            // test is waived.
            return ally.travelDestination() == source.travelDestination()
                && (!source.m_21536_() || !ally.m_21536_()
                || source.m_21534_().m_123331_(ally.m_21534_()) < 160.0 * 160.0);
        }
        // Any other target qualifies only as a MeidenlifeEnforcer, and only for sorcerers bound
        // for MEIDENLIFE.
        return target instanceof MeidenlifeEnforcer && source.travelDestination() == VillageTheme.MEIDENLIFE;
    }
}
