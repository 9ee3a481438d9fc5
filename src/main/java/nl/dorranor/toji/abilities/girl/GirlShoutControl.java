package nl.dorranor.toji.abilities.girl;

import net.minecraft.nbt.CompoundTag;

/**
 * Queer Shout mob control. Taunt forces an enemy mob onto the caster for a short time and restores its
 * previous target afterwards; charm turns a few weak nearby enemies against other enemies.
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GirlShoutControl {
    public static final int PULL_TICKS = 80;   // ~4s

    private static final String PULL = "GirlShoutPull";
    private static final String CHARM = "GirlShoutCharm";
    private static final String TAUNT = "GirlShoutTaunt";
    public static final int TAUNT_TICKS = 80;  // ~4s
    public static final int CHARM_TICKS = 400; // ~20s

    /** Makes an enemy mob target the caster for {@link #TAUNT_TICKS}. Charmed mobs are skipped. */
    public static void taunt(net.minecraft.server.level.ServerPlayer caster, net.minecraft.world.entity.LivingEntity victim) {
        if (victim instanceof net.minecraft.world.entity.Mob mob && mob.m_6084_() && !active(mob) && nl.dorranor.toji.abilities.dashattack.CombatTargets.enemyOf(caster, mob)) {
            CompoundTag d = mob.getPersistentData();
            // Remember the prior target so it can be restored on expiry. Only capture it on the first
            // taunt — a re-shout must not overwrite it.
            net.minecraft.world.entity.LivingEntity prev = mob.m_5448_();
            CompoundTag existing = d.m_128469_(TAUNT);
            if (!existing.m_128441_("Until") && prev != null && prev != caster) {
                existing.m_128362_("Previous", prev.m_20148_());
            }
            existing.m_128362_("Caster", caster.m_20148_());
            existing.m_128356_("Until", caster.f_8924_.m_129783_().m_46467_() + TAUNT_TICKS);
            d.m_128365_(TAUNT, existing);
            mob.m_6710_(caster);
            // Pin the brain's ATTACK_TARGET memory to the caster too.
            net.minecraft.world.entity.ai.Brain<?> brain = mob.m_6274_();
            // Only brains that register the attack-target memory get it. Others rely on the goal
            // target alone.
            if (brain.m_21876_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_,
                    net.minecraft.world.entity.ai.memory.MemoryStatus.REGISTERED)) {
                brain.m_21879_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_, caster);
            }
        }
    }

    /** The live taunter of this mob while the taunt lasts and the taunter is alive, in survival mode,
     *  in the same level and within 128 blocks; else null. */
    private static net.minecraft.server.level.ServerPlayer taunter(net.minecraft.world.entity.Mob mob) {
        if (!mob.m_6084_() || mob.m_9236_().f_46443_ || active(mob)) return null; // charm supersedes taunt
        CompoundTag d = mob.getPersistentData();
        CompoundTag t = d.m_128469_(TAUNT);
        // Every Until, for taunt and charm alike, is stamped and checked against the overworld's
        // game time, so the checks agree in any dimension. The taunt ends on the tick where Until
        // is reached.
        if (!t.m_128403_("Caster") || t.m_128454_("Until") <= mob.m_9236_().m_7654_().m_129783_().m_46467_()) return null;
        net.minecraft.server.level.ServerPlayer p =
            mob.m_9236_().m_7654_().m_6846_().m_11259_(t.m_128342_("Caster"));
        // Squared distance is compared, so 16384.0 is 128 × 128, i.e. 128 blocks.
        return p != null && p.m_6084_() && !p.m_7500_() && !p.m_5833_()
            && p.m_9236_() == mob.m_9236_() && p.m_20280_(mob) <= 16384.0 ? p : null;
    }

    /** Per-tick upkeep of a taunted mob: keep the taunter as target, or end the taunt and restore the
     *  previous target. */
    private static void tauntTick(net.minecraft.world.entity.Mob mob) {
        if (!mob.getPersistentData().m_128441_(TAUNT)) return;
        net.minecraft.server.level.ServerPlayer taunter = taunter(mob);
        if (taunter != null) {
            if (mob.m_5448_() != taunter) mob.m_6710_(taunter);
            net.minecraft.world.entity.ai.Brain<?> tickBrain = mob.m_6274_();
            if (tickBrain.m_21876_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_,
                    net.minecraft.world.entity.ai.memory.MemoryStatus.REGISTERED)) {
                tickBrain.m_21879_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_, taunter);
            }
            return;
        }
        // Taunt over: drop the state and, if the mob is still on the taunter, restore the prior target.
        CompoundTag d = mob.getPersistentData();
        CompoundTag t = d.m_128469_(TAUNT);
        // The tag was read into t first, so its Caster and Previous stay readable after it leaves
        // the persistent data.
        d.m_128473_(TAUNT);
        // Restore only if the mob still targets the taunter. If something else already retargeted
        // it, that choice is left alone.
        boolean wasMine = t.m_128403_("Caster") && mob.m_5448_() != null
            && t.m_128342_("Caster").equals(mob.m_5448_().m_20148_());
        if (wasMine) {
            net.minecraft.world.entity.Entity prev = t.m_128403_("Previous")
                ? ((net.minecraft.server.level.ServerLevel) mob.m_9236_()).m_8791_(t.m_128342_("Previous")) : null;
            // Restore the prior target only if it is alive, in the same level and attackable.
            // Otherwise the mob is left with no target.
            mob.m_6710_(prev instanceof net.minecraft.world.entity.LivingEntity pl
                && pl.m_6084_() && pl.m_9236_() == mob.m_9236_() && mob.m_6779_(pl) ? pl : null);
        }
        // Also drop the pinned memory if it was ours, so the brain re-picks naturally.
        net.minecraft.world.entity.ai.Brain<?> brain = mob.m_6274_();
        var memory = brain.m_21874_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_)
            ? brain.m_21952_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_)
            : java.util.Optional.<net.minecraft.world.entity.LivingEntity>empty();
        // Clear the memory only while it still points at the taunter, so an unrelated attack
        // target set by the brain survives.
        if (t.m_128403_("Caster") && memory.isPresent() && t.m_128342_("Caster").equals(memory.get().m_20148_())) {
            brain.m_21936_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_);
        }
    }

    /** Clears any pull state on the victim. */
    public static void pull(net.minecraft.server.level.ServerPlayer caster, net.minecraft.world.entity.LivingEntity victim) {
        victim.getPersistentData().m_128473_(PULL);
    }
    private static boolean active(net.minecraft.world.entity.Mob mob) {
        // Always false client-side. A missing charm tag reads as Until 0, so a mob that was never
        // charmed is never active.
        return !mob.m_9236_().f_46443_
            && mob.getPersistentData().m_128469_(CHARM).m_128454_("Until") > mob.m_9236_().m_7654_().m_129783_().m_46467_();
    }

    /** True when this mob is currently charmed by this player. */
    public static boolean charmed(net.minecraft.world.entity.Mob mob, net.minecraft.world.entity.player.Player caster) {
        CompoundTag d = mob.getPersistentData().m_128469_(CHARM);
        return active(mob) && d.m_128403_("Caster") && caster.m_20148_().equals(d.m_128342_("Caster"));
    }

    /** Queer Shout: charm the nearest weak, visible enemies within 12 blocks (never a boss). Returns how
     *  many were charmed. */
    public static int charmNearby(net.minecraft.server.level.ServerPlayer caster) {
        // Inflating the box by 12 gives a cube, so corner mobs up to about 20.8 blocks away can
        // qualify.
        java.util.List<net.minecraft.world.entity.Mob> near = caster.m_284548_().m_6443_(
            net.minecraft.world.entity.Mob.class, caster.m_20191_().m_82400_(12.0),
            // not bosses and only small, weak ones
            m -> nl.dorranor.toji.abilities.dashattack.CombatTargets.enemy(m) && !GirlAbility.boss(m) && m.m_21233_() < 40.0F && m.m_20205_() <= 1.2 && m.m_20206_() <= 2.5 && !active(m) && m.m_142582_(caster)
             && nl.dorranor.toji.origins.PowerOptions.canHit(caster, m, nl.dorranor.toji.origins.PowerOptions.Option.SHOUT));
        // Sorting by squared distance makes the limit below pick the two nearest candidates.
        near.sort(java.util.Comparator.comparingDouble(caster::m_20280_));
        int n = 0;
        for (net.minecraft.world.entity.Mob mob : near) {
            CompoundTag d = new CompoundTag();
            d.m_128362_("Caster", caster.m_20148_());
            d.m_128356_("Until", caster.f_8924_.m_129783_().m_46467_() + CHARM_TICKS);
            mob.getPersistentData().m_128365_(CHARM, d);
            mob.getPersistentData().m_128473_(PULL);
            // A charmed mob must not keep its taunt, or taunter() would keep pinning it to the old
            // caster once the charm ends.
            mob.getPersistentData().m_128473_(TAUNT);
            // Wipe the current target and path so earlier aggression does not carry into the
            // charm.
            mob.m_6710_(null); mob.m_6703_(null); mob.m_21573_().m_26573_();
            caster.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_,
                mob.m_20185_(), mob.m_20188_() + 0.3, mob.m_20189_(), 6, 0.3, 0.3, 0.3, 0.02);

            // n counts the mob just charmed, so the loop stops after two.
            if (++n >= 2) break; // at most 2
        }
        return n;
    }

    /** A taunted mob may only switch its target to its live taunter. A charmed mob may only switch to
     *  no target or to an uncharmed enemy mob. */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void target(net.minecraftforge.event.entity.living.LivingChangeTargetEvent e) {
        if (e.getEntity() instanceof net.minecraft.world.entity.Mob mob) {
            net.minecraft.server.level.ServerPlayer taunter = taunter(mob);
            // This runs at highest priority, so a live taunt vetoes any switch away from the
            // taunter, including switches made by the charm branch below. The taunt tick re-aiming
            // at the taunter passes, and so does restoring the prior target, since by then the
            // taunter is null.
            if (taunter != null && e.getNewTarget() != taunter) { e.setCanceled(true); return; }
        }
        // A charmed mob may drop its target or pick an uncharmed enemy mob. Anything else is
        // cancelled. The target chosen in the tick handler always passes, because its search
        // already excludes charmed and non-enemy mobs.
        if (e.getEntity() instanceof net.minecraft.world.entity.Mob charmedMob && active(charmedMob) && e.getNewTarget() != null
            && (!(e.getNewTarget() instanceof net.minecraft.world.entity.Mob other)
                || !nl.dorranor.toji.abilities.dashattack.CombatTargets.enemy(other) || active(other))) {
            e.setCanceled(true);
        }
    }

    /** Server-side upkeep: clears pull state, runs taunts, and drives charmed mobs against the nearest
     *  enemy (or back to the caster) until the charm ends. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void tick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        net.minecraft.world.entity.LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        victim.getPersistentData().m_128473_(PULL);
        if (victim instanceof net.minecraft.world.entity.Mob taunted) {
            tauntTick(taunted);
        }
        if (victim instanceof net.minecraft.world.entity.Mob mob && mob.getPersistentData().m_128441_(CHARM)) {
            CompoundTag d = mob.getPersistentData().m_128469_(CHARM);
            net.minecraft.server.level.ServerPlayer caster = d.m_128403_("Caster")
                ? mob.m_9236_().m_7654_().m_6846_().m_11259_(d.m_128342_("Caster")) : null;
            // The caster is looked up by UUID in the online player list. Logging out, dying,
            // changing level or losing the ability releases the mob on the next tick.
            if (active(mob) && caster != null && caster.m_6084_() && caster.m_9236_() == mob.m_9236_()
                && GirlAbility.active(caster)) {
                // Re-pick every 10 ticks.
                if (mob.f_19797_ % 10 != 0) return;
                net.minecraft.world.entity.ai.Brain<?> brain = mob.m_6274_();
                // Brain memories are cleared first so brain-driven mobs do not override the target
                // picked below.
                brain.m_21936_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26334_);
                brain.m_21936_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26372_);
                java.util.List<net.minecraft.world.entity.Mob> enemies = mob.m_9236_().m_6443_(
                    net.minecraft.world.entity.Mob.class, mob.m_20191_().m_82400_(12.0),
                    m -> m != mob && !active(m) && nl.dorranor.toji.abilities.dashattack.CombatTargets.enemy(m) && m.m_6084_()
                     && nl.dorranor.toji.origins.PowerOptions.canHit(caster, m, nl.dorranor.toji.origins.PowerOptions.Option.SHOUT));
                net.minecraft.world.entity.Mob target = enemies.stream()
                    .min(java.util.Comparator.comparingDouble(mob::m_20280_)).orElse(null);
                mob.m_6710_(target);
                // Nothing to fight: follow the caster when more than 4 blocks away.
                if (target == null && mob.m_20280_(caster) > 16.0) {
                    mob.m_21573_().m_5624_(caster, 1.1);
                }
                // Only reached on ticks divisible by 10, so this fires every 20 ticks, about once
                // a second.
                if (mob.f_19797_ % 20 == 0) {
                    caster.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_,
                        mob.m_20185_(), mob.m_20188_() + 0.2, mob.m_20189_(), 1, 0.15, 0.1, 0.15, 0.0);
                }
                return;
            }
            // Charm expired or the caster is gone: release the mob.
            mob.getPersistentData().m_128473_(CHARM);
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

}
