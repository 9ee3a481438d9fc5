/*
 * Puts mobs near a GIRL-branch player in brief fear of him and enforces it through three hooks.
 * tick stores the player's UUID and an expiry game time in each mob's persistent data. owner()
 * reads that data back, and the Flee goal, the target-change veto and the golem attack veto all
 * depend on its result.
 */
package nl.dorranor.toji.abilities.cursed;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiSurvival;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SukunaProgress;
import nl.dorranor.toji.village.CursedCompanions;
import nl.dorranor.toji.village.SorcererHead;

/**
 * Sukuna intimidation: nearby enemies, villagers and iron golems are marked as fearing the player
 * for a short time. Marked mobs drop him as a target and cannot retarget him; pathfinding mobs
 * (other than villagers, iron golems and Sorcerer-Heads) run away from him, and iron golems
 * cannot attack him.
 */
@Mod.EventBusSubscriber(modid = TojiSurvival.ID)
public final class CursedFear {
    /**
     * Returns null on the client, when no owner is stored, once the expiry is reached (expiry
     * equal to now counts as expired), or when the stored player is offline, dead, in another
     * level or no longer on the GIRL branch.
     */
    private static ServerPlayer owner(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128403_("CursedFearOwner") || mob.m_9236_().f_46443_
                || data.m_128454_("CursedFearUntil") <= mob.m_9236_().m_46467_()) return null;
        ServerPlayer player =
                ((ServerLevel) mob.m_9236_()).m_7654_().m_6846_().m_11259_(data.m_128342_("CursedFearOwner"));
        return player != null && player.m_6084_() && player.m_9236_() == mob.m_9236_()
                && SukunaProgress.branch(player, OriginState.GIRL) ? player : null;
    }

    /** Every 5 ticks, marks qualifying mobs within 16 blocks as fearing the player for 20 ticks. */
    public static void tick(ServerPlayer player) {
        // Each mark lasts 20 game ticks and is renewed every 5 player ticks. A mob that stays in
        // range therefore never lapses, while one that leaves loses its fear up to 20 ticks later.
        if (player.f_19797_ % 5 != 0 || !CeTechniques.permitted(player,
                new ResourceLocation(TojiSurvival.ID, "sukuna_intimidation"))) return;
        // The player's bounding box is inflated by 16 on every side, so the reach is a cube, not a
        // sphere.
        for (Mob mob : player.m_284548_().m_45976_(Mob.class,
                player.m_20191_().m_82400_(16.0))) {
            // Skips Sorcerer-Heads, cursed companions, bosses and protected companions. Of the
            // rest, only the player's enemies, villagers and iron golems are marked.
            if (mob instanceof SorcererHead || CursedCompanions.isCursed(mob) || GirlAbility.boss(mob)
                    || !(CombatTargets.enemyOf(player, mob) || mob instanceof Villager
                            || mob instanceof IronGolem)
                    || UniversalMobs.protectedCompanion(player, mob)) continue;
            CompoundTag data = mob.getPersistentData();
            // Overwrites any earlier owner, so the last qualifying player to pass near a mob owns
            // its fear.
            data.m_128362_("CursedFearOwner", player.m_20148_());
            data.m_128356_("CursedFearUntil", player.m_9236_().m_46467_() + 20);
            // A feared mob loses any Girl authority or buff mark it had.
            data.m_128473_("GirlAuthorityUntil");
            data.m_128473_("GirlBuffUntil");
            // Clears the player as current target and as last attacker so the mob stops pursuing
            // him at once. The target event hook then keeps him from being picked again.
            if (mob.m_5448_() == player) mob.m_6710_(null);
            if (mob.m_21188_() == player) mob.m_6703_(null);
            Brain<?> brain = mob.m_6274_();
            // Brain-driven mobs keep targets in memory rather than in the goal target. The first
            // memory is cleared only when it holds this player, the second whenever it is present.
            if (brain.m_21874_(MemoryModuleType.f_26372_)
                    && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) == player)
                brain.m_21936_(MemoryModuleType.f_26372_);
            if (brain.m_21874_(MemoryModuleType.f_26334_)) brain.m_21936_(MemoryModuleType.f_26334_);
            // Particles appear only on ticks divisible by 20, one in four of the 5-tick runs: 5
            // particles just above the mob's eyes.
            if (player.f_19797_ % 20 == 0) player.m_284548_().m_8767_(ParticleTypes.f_123769_,
                    mob.m_20185_(), mob.m_20188_() + 0.2, mob.m_20189_(), 5, 0.25, 0.2, 0.25, 0.02);
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        // Adds Flee at priority 0 to every server-side pathfinding mob as it joins, villagers and
        // golems included. The goal's start check filters those out, so it stays idle until the
        // mob is marked.
        if (!e.getLevel().f_46443_ && e.getEntity() instanceof PathfinderMob mob)
            mob.f_21345_.m_25352_(0, new Flee(mob));
    }

    /** Moves the mob to a random position away from the player it fears, while the fear lasts. */
    private static final class Flee extends Goal {
        private final PathfinderMob mob;

        Flee(PathfinderMob mob) {
            this.mob = mob;
            // Claims only the MOVE flag, so it preempts movement goals while look and target goals
            // keep running.
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        /**
         * Villagers, iron golems and Sorcerer-Heads never flee; fear only takes the player away as
         * their target.
         */
        @Override
        public boolean m_8036_() {
            return !(mob instanceof Villager) && !(mob instanceof IronGolem)
                    && !(mob instanceof SorcererHead) && owner(mob) != null;
        }

        /**
         * Keeps running exactly as long as it could start, so it stops on the first tick the fear
         * expires or the owner no longer qualifies.
         */
        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            run();
        }

        @Override
        public void m_8037_() {
            // Repaths every 8 mob ticks, or as soon as the current path is done, so the escape
            // point follows the player as he moves.
            if (mob.f_19797_ % 8 == 0 || mob.m_21573_().m_26571_()) run();
        }

        private void run() {
            ServerPlayer owner = owner(mob);
            if (owner == null) return;
            // Picks a random spot up to 14 blocks horizontally and 5 vertically, away from the
            // owner, and moves there at speed 1.3. If none is found, the mob keeps its current
            // path and retries later.
            Vec3 away = DefaultRandomPos.m_148407_(mob, 14, 5, owner.m_20182_());
            if (away != null) mob.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.3);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent e) {
        // Cancels only a switch to the fear owner. The null check stops a null owner from matching
        // a cleared target (null == null), which would otherwise block the mob from dropping its
        // target.
        if (e.getEntity() instanceof Mob mob && e.getNewTarget() == owner(mob) && e.getNewTarget() != null)
            e.setCanceled(true);
    }

    /** An iron golem that fears the player cannot attack him. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noRetaliation(LivingAttackEvent e) {
        // Only iron golem attacks on the owner are vetoed. Other feared mobs are kept from
        // targeting him but are not blocked here.
        if (e.getSource().m_7639_() instanceof IronGolem golem && e.getEntity() == owner(golem))
            e.setCanceled(true);
    }

    private CursedFear() {
    }
}
