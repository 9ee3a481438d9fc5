/*
 * Defines a guard mob that fights hostile mobs near its home, heals damaged iron golems and heals
 * itself when badly hurt. Each server tick in m_8107_ updates the golem to heal and the
 * selfHealing flag, then either heals the guard itself or calls healTick. The Recover, Combat and
 * HealGolem goals read that same flag and golem field to decide movement and targeting. Combat
 * triggers stomp and shout, each gated by a world-time cooldown field. The synced POSE value and
 * poseTicks drive a timed pose that falls back to 0. Cooldowns, the self-healing flag and the home
 * are saved and loaded with the entity.
 */
package nl.dorranor.toji.village;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;

import org.joml.Vector3f;

public class VillageGuard extends PathfinderMob {
    /**
     * Cooldowns in ticks. Shout and stomp store the world time at which the ability is next
     * allowed, so a shout at time 1000 sets shoutReady to 1120.
     */
    public static final int SHOUT_COOLDOWN = 120;
    public static final int STOMP_COOLDOWN = 100;

    /**
     * Synced pose values set below: 0 idle, 1 shouting, 2 stomping, 3 healing. castPose reads the
     * value.
     */
    private static final EntityDataAccessor<Integer> POSE =
            SynchedEntityData.m_135353_(VillageGuard.class, EntityDataSerializers.f_135028_);

    /**
     * These are absolute world times, not countdowns, so zero means ready at once. meleeReady is
     * not saved, so melee is ready right after loading.
     */
    private long shoutReady;
    private long stompReady;
    private long meleeReady;
    /**
     * Ticks left before the pose resets to 0. Only m_8107_ counts it down, and only on the server.
     */
    private int poseTicks;
    /**
     * The golem chosen for healing, or null. m_8107_ clears it when the golem dies, is at full
     * health or is farther than 16 blocks away.
     */
    private IronGolem healing;
    /**
     * Set when health drops below half and cleared only at full health. While set, it blocks both
     * combat and golem healing.
     */
    private boolean selfHealing;

    public VillageGuard(EntityType<? extends VillageGuard> type, Level level) {
        super(type, level);
        m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40)
                .m_22268_(Attributes.f_22284_, 4)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22281_, 5)
                .m_22268_(Attributes.f_22277_, 32)
                .m_22268_(Attributes.f_22278_, 0.2);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(POSE, 0);
    }

    public int castPose() {
        return f_19804_.m_135370_(POSE);
    }

    /**
     * A later call overwrites both values, so a heal pulse during a shout replaces the shout pose
     * and its timer.
     */
    protected void pose(int pose, int ticks) {
        f_19804_.m_135381_(POSE, pose);
        poseTicks = ticks;
    }

    public boolean selfHealing() {
        return selfHealing;
    }

    protected void navigateTo(Entity target, double speed) {
        m_21573_().m_5624_(target, speed);
    }

    protected void stopNavigation() {
        m_21573_().m_26573_();
    }

    public void villageHome(BlockPos pos) {
        // Restricts the guard to 32 blocks around pos. MoveTowardsRestrictionGoal walks it back
        // when it strays outside.
        m_21446_(pos, 32);
    }

    /**
     * Shared filter for targeting, the beam, the stomp and Combat: alive, an Enemy, and not a
     * spectator.
     */
    public static boolean enemy(LivingEntity entity) {
        return entity.m_6084_() && entity instanceof Enemy && !entity.m_5833_();
    }

    @Override
    protected void m_8099_() {
        // Priorities interleave across the helpers: float 0, Recover 1, Combat 2, HealGolem 3.
        // Self-healing therefore outranks fighting, and fighting outranks golem healing.
        healingGoals();
        f_21345_.m_25352_(2, new Combat());
        f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 0.9));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.6, 160));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        enemyGoals();
    }

    protected final void healingGoals() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new Recover());
        f_21345_.m_25352_(3, new HealGolem());
    }

    protected final void enemyGoals() {
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Mob.class, 10, false, false,
                VillageGuard::enemy));
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12503_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12506_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12505_;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // All state changes happen on the server. The client only renders the synced pose.
        if (m_9236_().f_46443_) return;
        // This runs before the no-AI and alive checks, so a pose still resets when the guard loses
        // its AI or dies.
        if (poseTicks > 0 && --poseTicks == 0) f_19804_.m_135381_(POSE, 0);
        if (m_21525_() || !m_6084_()) return;
        // 256 is 16 squared, compared against the squared distance to the golem.
        if (healing != null && (!healing.m_6084_() || healing.m_21223_() >= healing.m_21233_()
                || m_20280_(healing) > 256)) healing = null;
        // Look for the closest damaged iron golem once per second
        if (healing == null && f_19797_ % 20 == 0) {
            // Looks at golems within 12 blocks of the guard's box that have less than 50 health.
            // The closest by squared distance wins, or null if there is none.
            healing = m_9236_().m_6443_(IronGolem.class, m_20191_().m_82400_(12),
                            golem -> golem.m_6084_() && golem.m_21223_() < 50).stream()
                    .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        }
        // Below half health the guard stops and heals itself until full
        if (m_21223_() < m_21233_() * 0.5F) selfHealing = true;
        // Together with the check above this gives hysteresis. At 40 max health, falling to 19
        // sets the flag, and it stays set through 20 to 39 until health is back to 40.
        if (selfHealing && m_21223_() >= m_21233_()) selfHealing = false;
        if (selfHealing) {
            stopNavigation();
            reverseHeal(this);
        } else healTick();
    }

    protected void reverseHeal(LivingEntity target) {
        // Works only on every fifth tick of the entity's age, so each call site heals 1 health per
        // 5 ticks.
        if (f_19797_ % 5 != 0) return;
        target.m_5634_(1);
        pose(3, 7);
        // The cast holds because every caller has already returned on the client side.
        ServerLevel world = (ServerLevel) m_9236_();
        world.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(),
                2, 0.25, 0.4, 0.25, 0.005);
        world.m_8767_(new DustParticleOptions(new Vector3f(0.35F, 1F, 0.72F), 0.8F), target.m_20185_(),
                target.m_20186_() + 1, target.m_20189_(), 3, 0.3, 0.5, 0.3, 0.01);
    }

    public boolean healTick() {
        // Heals only within 4 blocks (16 squared) and with line of sight. HealGolem stops at 3
        // blocks, inside that range. Returns whether a heal pulse was attempted.
        if (m_9236_().f_46443_ || m_21525_() || healing == null || !healing.m_6084_()
                || healing.m_21223_() >= healing.m_21233_()
                || m_20280_(healing) > 16 || !m_21574_().m_148306_(healing)) return false;
        reverseHeal(healing);
        return true;
    }

    public IronGolem healingTarget() {
        return healing;
    }

    public boolean shout(LivingEntity target) {
        // 900 is 30 squared, matching the 30-block beam length.
        if (m_9236_().f_46443_ || m_21525_() || !enemy(target) || m_20280_(target) > 900
                || m_9236_().m_46467_() < shoutReady) return false;
        // The cooldown is spent before any hit test, so a shout that hits nothing still uses it.
        shoutReady = m_9236_().m_46467_() + SHOUT_COOLDOWN;
        pose(1, 12);
        Vec3 start = m_146892_();
        // Aims from the eyes at the centre of the target's box, normalised and scaled to 30
        // blocks, so the beam runs on past the target.
        Vec3 dir = target.m_20191_().m_82399_().m_82546_(start).m_82541_();
        Vec3 end = start.m_82549_(dir.m_82490_(30));
        // The beam entity is only for looks; the loop below applies the damage.
        GuardBeam visual = TojiContent.GUARD_BEAM.get().m_20615_(m_9236_());
        if (visual != null) {
            visual.endpoints(start, end);
            ((ServerLevel) m_9236_()).m_7967_(visual);
        }
        // Damage enemies along the beam, capped at 48 hits
        int count = 0;
        // The box around the whole segment is coarse for a diagonal beam. The next check keeps
        // only mobs whose box, padded by 0.8, contains the start or is crossed by the segment.
        for (LivingEntity mob : m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(.8), VillageGuard::enemy)) {
            if (!mob.m_20191_().m_82400_(.8).m_82390_(start) && mob.m_20191_().m_82400_(.8).m_82371_(start, end).isEmpty()) continue;
            mob.m_6469_(m_269291_().m_269285_(this), 15);
            if (++count >= 48) break;
        }
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12504_, SoundSource.NEUTRAL, .8F, .65F);
        return true;
    }

    public boolean stomp() {
        // Unlike shout, stomp takes no target and runs even with no enemy nearby.
        if (m_9236_().f_46443_ || m_21525_() || m_9236_().m_46467_() < stompReady) return false;
        stompReady = m_9236_().m_46467_() + STOMP_COOLDOWN;
        pose(2, 12);
        ServerLevel level = (ServerLevel) m_9236_();
        double radius = 4;
        // The box is widened 4 across and 1 up and down. The checks below narrow it to a true
        // 4-block radius (16 squared), at most 1.5 blocks height difference, and line of sight.
        for (LivingEntity mob : level.m_6443_(LivingEntity.class,
                m_20191_().m_82377_(radius, 1, radius), VillageGuard::enemy)) {
            if (m_20280_(mob) > radius * radius) continue;
            if (Math.abs(mob.m_20186_() - m_20186_()) > 1.5) continue;
            if (!m_21574_().m_148306_(mob)) continue;
            // The lift applies only when the damage lands. It is 0.8 times one minus the mob's
            // attribute value, so a value of 0.2 gives 0.64.
            if (mob.m_6469_(m_269291_().m_269333_(this), 8)) {
                mob.m_20256_(mob.m_20184_().m_82520_(0, 0.8 * (1 - mob.m_21133_(
                        Attributes.f_22278_)), 0));
                // Marks the mob's motion as changed so the new velocity takes effect.
                mob.f_19864_ = true;
                mob.f_19812_ = true;
            }
        }
        // With a count of 0 the offset values go to a single particle as motion, which is how
        // radius reaches the shockwave particle.
        level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), m_20185_(), m_20186_() + 0.15, m_20189_(), 0,
                radius, 0, 0, 1);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.GROUND_STOMP.get(),
                SoundSource.NEUTRAL, .8F, 1.1F);
        return true;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData group, CompoundTag data) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, group, data);
        // Every finalized spawn first gets a home at its own block. The spawner then replaces it
        // with the shared village home.
        villageHome(m_20183_());
        return result;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("ReverseSelfHealing", selfHealing);
        // Because cooldowns are absolute world times, the stored values stay correct after a
        // reload.
        tag.m_128356_("ShoutReady", shoutReady);
        tag.m_128356_("StompReady", stompReady);
        // The home is written as a packed long, and only when one is set.
        if (m_21536_()) tag.m_128356_("VillageHome", m_21534_().m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Resets the armor base to 4 on every load, whatever base was stored.
        m_21051_(Attributes.f_22284_).m_22100_(4);
        // A saved self-healing flag is dropped if the guard is already at full health.
        selfHealing = tag.m_128471_("ReverseSelfHealing") && m_21223_() < m_21233_();
        shoutReady = tag.m_128454_("ShoutReady");
        stompReady = tag.m_128454_("StompReady");
        if (tag.m_128441_("VillageHome")) villageHome(BlockPos.m_122022_(tag.m_128454_("VillageHome")));
    }

    /**
     * Holds MOVE and LOOK while self-healing, so the lower-priority Combat and HealGolem goals
     * cannot steer the guard.
     */
    private final class Recover extends Goal {
        Recover() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return selfHealing;
        }

        @Override
        public void m_8037_() {
            stopNavigation();
        }
    }

    private final class Combat extends Goal {
        Combat() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return !selfHealing && m_5448_() != null && enemy(m_5448_());
        }

        @Override
        public boolean m_8045_() {
            // Give up on targets more than 48 blocks from the village home
            return m_8036_() && (!m_21536_()
                    || m_5448_().m_20183_().m_123331_(m_21534_()) <= 2304);
        }

        @Override
        public void m_8041_() {
            stopNavigation();
            // If the goal stopped because of self-healing, the target is kept so combat can resume
            // afterwards.
            if (!selfHealing) m_6710_(null);
        }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null) return;
            m_21563_().m_24960_(target, 30, 30);
            // All distances are squared. The guard walks when farther than 3 blocks, stomps within
            // about 3.46 blocks, shouts within 30 and strikes under about 2.24. Stomp wins when
            // both abilities are ready.
            double distance = m_20280_(target);
            if (distance > 9) navigateTo(target, 1);
            else stopNavigation();
            if (distance <= 12 && m_9236_().m_46467_() >= stompReady) stomp();
            else if (distance <= 900 && m_9236_().m_46467_() >= shoutReady) shout(target);
            if (distance < 5 && m_9236_().m_46467_() >= meleeReady) {
                meleeReady = m_9236_().m_46467_() + 20;
                m_7327_(target);
            }
        }
    }

    private final class HealGolem extends Goal {
        HealGolem() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Requires no enemy target, so the guard heals a golem only when not fighting.
            return !selfHealing && healing != null && healing.m_6084_()
                    && healing.m_21223_() < healing.m_21233_()
                    && (m_5448_() == null || !enemy(m_5448_()));
        }

        @Override
        public boolean m_8045_() {
            return m_8036_() && m_20280_(healing) <= 256;
        }

        @Override
        public void m_8037_() {
            m_21563_().m_24960_(healing, 20, 20);
            // The goal only approaches to within 3 blocks. The actual healing comes from healTick
            // in m_8107_.
            if (m_20280_(healing) > 9) navigateTo(healing, .85);
            else stopNavigation();
        }

        @Override
        public void m_8041_() {
            stopNavigation();
        }
    }
}
