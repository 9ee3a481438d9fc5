/*
 * A village sorcerer fights from a horse it spawns and owns, healing allies and defending the
 * town. Each server tick, aiStep expires the bubble, mounts or dismounts by duty and time of day,
 * raises the bubble when hard pressed, drives the laser and draws bubble particles. Goals at set
 * priorities handle rescue, mounted combat and patrol. CavalryCombat prefers laser() and falls
 * back to punch(). The horse is linked only by horseId and is resolved through horse() on every
 * use. The navigation overrides steer the horse instead of the sorcerer while mounted. Cooldowns
 * are absolute game times that are saved. The bubble state is a synced flag that clients can read.
 */
package nl.dorranor.toji.village;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.meidenlife.MeidenBeam;
import nl.dorranor.toji.guild.InnLife;

import org.joml.Vector3f;

public final class MeidenlifeSorcerer extends JujutsuSorcerer {
    @Override
    public VillageTheme travelDestination() { return VillageTheme.MEIDENLIFE; }
    /**
     * Synced boolean for the bubble, so clients see the same state. It defaults to false and is
     * defined in the synched-data setup below.
     */
    private static final EntityDataAccessor<Boolean> BUBBLE =
            SynchedEntityData.m_135353_(MeidenlifeSorcerer.class, EntityDataSerializers.f_135035_);
    /**
     * Only the horse's UUID is kept. horse() looks it up again each time, so a removed or foreign
     * horse resolves to null.
     */
    private UUID horseId;
    /**
     * These ready times and ends are absolute game-time ticks, compared with the level's current
     * game time.
     */
    private long horseReady;
    private long laserReady;
    private long bubbleReady;
    private long bubbleUntil;
    private long laserUntil;
    private long meleeReady;
    /**
     * Set by laser() and cleared by laserTick() when the laser ends. Null means no laser is
     * active.
     */
    private LivingEntity laserTarget;
    private MeidenBeam beam;
    /**
     * UUIDs already hit by the current laser. The set is cleared each time a new laser starts.
     */
    private final Set<UUID> laserHits = new HashSet<>();

    public MeidenlifeSorcerer(EntityType<? extends MeidenlifeSorcerer> type, Level level) {
        super(type, level);
        m_8061_(EquipmentSlot.MAINHAND, new ItemStack((ItemLike) TojiContent.GIRLY_STICK.get()));
        // A drop chance of 0 means the stick given above never drops on death.
        m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The default must be registered here, or reading the flag in glitterProtected() would
        // fail.
        f_19804_.m_135372_(BUBBLE, false);
    }

    @Override
    protected void m_8099_() {
        // A lower number wins when goals compete for the same flags. RescueTownmate at 1 outranks
        // CavalryCombat at 2, so reaching a hurt ally comes before fighting.
        f_21345_.m_25352_(0, SorcererDialogue.holdGoal(this));
        healingGoals();
        raidGoal();
        sleepGoal();
        enemyGoals();
        f_21345_.m_25352_(3, VillageTraining.goal(this));
        f_21345_.m_25352_(4, InnLife.goal(this));
        f_21345_.m_25352_(1, new RescueTownmate());
        f_21345_.m_25352_(2, new CavalryCombat());
        f_21345_.m_25352_(4, new Patrol());
        f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    protected int allyHealRange() {
        // The healing reach doubles from 16 to 32 while the sorcerer defends a raid.
        return raidDefending() ? 32 : 16;
    }

    @Override
    protected boolean canHealAlly(LivingEntity target) {
        return VillageCombat.townAlly(this, target) || super.canHealAlly(target);
    }

    @Override
    protected double healingPriority(LivingEntity target) {
        // Health share counts as 0 to 100, plus 1 per 100 squared distance. Example: an ally at 10
        // of 20 health and 10 blocks away scores 50 + 100 × 0.01 = 51. Distance therefore only
        // separates allies whose health shares are close.
        return target.m_21223_() / target.m_21233_() * 100.0F + m_20280_(target) * 0.01;
    }

    private final class RescueTownmate extends Goal {
        RescueTownmate() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean m_8036_() {
            // It runs only during a raid or while the sorcerer has a target, and never while it is
            // healing itself.
            return !selfHealing() && healingTarget() != null && canHealAlly(healingTarget()) && (raidDefending() || m_5448_() != null);
        }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public void m_8037_() {
            LivingEntity target = healingTarget();
            if (target == null) return;
            m_21563_().m_24960_(target, 30.0F, 30.0F);
            // 9.0 is 3 blocks squared. The sorcerer closes in at speed 1.3, then holds still once
            // within 3 blocks.
            if (m_20280_(target) > 9.0) navigateTo(target, 1.3);
            else stopNavigation();
        }
        @Override public void m_8041_() { stopNavigation(); }
    }

    public SorcererHorse horse() {
        // Returns null on the client, when no id is held, when the entity is missing or is not a
        // SorcererHorse, or when the horse's owner is not this sorcerer.
        if (m_9236_() instanceof ServerLevel level && horseId != null
                && level.m_8791_(horseId) instanceof SorcererHorse horse
                && m_20148_().equals(horse.m_21805_())) {
            return horse;
        }
        return null;
    }

    public boolean glitterProtected() {
        return f_19804_.m_135370_(BUBBLE);
    }

    public void horseDied(SorcererHorse horse) {
        // Only the linked horse clears the link. A new horse may spawn 1200 ticks after it dies.
        if (horse.m_20148_().equals(horseId)) {
            horseId = null;
            horseReady = m_9236_().m_46467_() + 1200L;
        }
    }

    private void mount() {
        SorcererHorse horse = horse();
        if (horse != null) {
            // Remounting an existing horse needs it alive, not already ridden by this sorcerer,
            // and within 3 blocks.
            if (horse.m_6084_() && m_20202_() != horse && m_20280_(horse) < 9.0) m_20329_(horse);
            return;
        }
        // No new horse is spawned while an id is still held but cannot be resolved, while riding
        // something, or before horseReady.
        if (horseId != null || m_20159_() || m_9236_().m_46467_() < horseReady) return;
        ServerLevel world = (ServerLevel) m_9236_();
        // Try to spawn a new horse on one of the 3x3 blocks around the sorcerer
        for (int i = 0; i < 9; i++) {
            // The index maps onto a 3×3 ring of offsets: i=0 gives (-1,-1), i=4 gives the centre
            // (0,0), and i=8 gives (+1,+1).
            BlockPos at = m_20183_().m_7918_(i % 3 - 1, 0, i / 3 - 1);
            // A spot needs a loaded position, a solid block beneath and no fluid.
            if (!world.m_46805_(at) || !world.m_8055_(at.m_7495_()).m_280296_()
                    || !world.m_6425_(at).m_76178_()) continue;
            SorcererHorse created = (SorcererHorse) ((EntityType) TojiContent.SORCERER_HORSE.get()).m_20615_(world);
            // If the entity cannot be created, the method returns before setting horseReady, so it
            // tries again on the next tick.
            if (created == null) return;
            created.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            created.initialize(this);
            // The id is stored and the sorcerer mounts only if the horse fits without collision
            // and was added to the world.
            if (world.m_45786_(created) && world.m_7967_(created)) {
                horseId = created.m_20148_();
                m_20329_(created);
                return;
            }
        }
        // When all nine spots fail, the next spawn attempt waits 40 ticks.
        horseReady = m_9236_().m_46467_() + 40L;
    }

    @Override
    protected void navigateTo(Entity target, double speed) {
        SorcererHorse horse = horse();
        // While mounted, the horse paths to the target at the requested speed times its
        // speedFactor, and the sorcerer's own navigation is left alone.
        if (horse != null && m_20202_() == horse) horse.m_21573_().m_5624_(target, speed * horse.speedFactor());
        else super.navigateTo(target, speed);
    }

    @Override
    protected void navigateToPosition(BlockPos at, double speed) {
        SorcererHorse horse = horse();
        if (horse != null && m_20202_() == horse) {
            horse.m_21573_().m_26519_(at.m_123341_() + 0.5, at.m_123342_(),
                    at.m_123343_() + 0.5, speed * horse.speedFactor());
        } else super.navigateToPosition(at, speed);
    }

    @Override
    protected void stopNavigation() {
        super.stopNavigation();
        SorcererHorse horse = horse();
        // The horse is stopped too, whether or not it is ridden, so a stop also halts the mount.
        if (horse != null) horse.m_21573_().m_26573_();
    }

    public boolean bubble() {
        long now = m_9236_().m_46467_();
        // The bubble is refused on the client, without AI, when dead, or during its cooldown.
        if (m_9236_().f_46443_ || m_21525_() || !m_6084_() || now < bubbleReady) return false;
        // Example: raised at tick 1000, it lasts until 1080 and can be raised again at 1300.
        bubbleReady = now + 300L;
        bubbleUntil = now + 80L;
        f_19804_.m_135381_(BUBBLE, true);
        return true;
    }

    public boolean laser(LivingEntity target) {
        SorcererHorse horse = horse();
        long now = m_9236_().m_46467_();
        // The laser needs the sorcerer mounted on its own horse, a valid enemy within 32 blocks
        // (1024 squared), and the horse's line of sight to that enemy.
        if (m_9236_().f_46443_ || m_21525_() || !m_6084_() || horse == null || m_20202_() != horse
                || !enemy(target) || m_20280_(target) > 1024.0 || !horse.m_21574_().m_148306_(target)
                || now < laserReady) return false;
        // The beam lives for 16 ticks. The next laser may start 80 ticks after this one began.
        laserReady = now + 80L;
        laserUntil = now + 16L;
        laserTarget = target;
        laserHits.clear();
        pose(1, 16);
        return true;
    }

    private void laserTick() {
        SorcererHorse horse = horse();
        // When any condition fails, the beam entity is discarded and the target cleared. This tick
        // then deals no damage.
        if (laserTarget == null || horse == null || m_20202_() != horse || !enemy(laserTarget)
                || m_9236_().m_46467_() >= laserUntil || m_21525_() || selfHealing()) {
            if (beam != null) beam.m_146870_();
            beam = null;
            laserTarget = null;
            return;
        }
        ServerLevel world = (ServerLevel) m_9236_();
        horse.m_21563_().m_24960_(laserTarget, 45.0F, 45.0F);
        Vec3 start = horse.mouthPosition(1.0F);
        // The ray runs from the horse's mouth toward the centre of the target's box, 32 blocks
        // long. It is cut short at the first colliding block.
        Vec3 direction = laserTarget.m_20191_().m_82399_().m_82546_(start).m_82541_();
        Vec3 end = start.m_82549_(direction.m_82490_(32.0));
        BlockHitResult block = world.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        // A living beam is moved to the new endpoints. A removed or missing beam is replaced by a
        // newly spawned one.
        if (beam == null || beam.m_213877_()) {
            beam = (MeidenBeam) ((EntityType) TojiContent.MEIDEN_BEAM.get()).m_20615_(world);
            // If the beam cannot be created, the method returns before the damage loop, so no one
            // is hit this tick.
            if (beam == null) return;
            beam.endpoints(start, end, horse.m_19879_());
            world.m_7967_(beam);
        } else beam.endpoints(start, end, horse.m_19879_());
        // Each enemy is hit at most once per laser, up to 48 in total
        for (LivingEntity mob : (List<LivingEntity>) (List) world.m_6443_(LivingEntity.class,
                new AABB(start, end).m_82400_(0.55), JujutsuSorcerer::enemy)) {
            if (laserHits.size() >= 48) break;
            if (laserHits.contains(mob.m_20148_())
                    || mob.m_20191_().m_82400_(0.55).m_82371_(start, end).isEmpty()) continue;
            laserHits.add(mob.m_20148_());
            // Each mob takes 8 damage, with the beam as the direct source and this sorcerer as the
            // cause.
            mob.m_6469_(m_269291_().m_269104_(beam, this), 8.0F);
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Everything below runs on the server only, and only while the sorcerer is alive.
        if (m_9236_().f_46443_ || !m_6084_()) return;
        long now = m_9236_().m_46467_();
        // The flag is cleared before the no-AI return, so the bubble still expires on a sorcerer
        // without AI.
        if (glitterProtected() && now >= bubbleUntil) f_19804_.m_135381_(BUBBLE, false);
        if (m_21525_()) return;
        boolean training = VillageTraining.assigned(this);
        boolean hospitality = InnLife.assigned(this) || InnLife.seated(this);
        // The sorcerer dismounts for training or inn duty, or at midday when not under attack.
        if ((training || hospitality || midday() && !underAttack()) && m_20202_() instanceof SorcererHorse) m_8127_();
        // This is the reverse of the dismount rule, and also skips sleeping. mount() then either
        // boards the linked horse or spawns one.
        if (!training && !hospitality && !m_5803_() && (!midday() || underAttack())) mount();
        // The bubble is tried when fighting an enemy while self-healing, or when two or more
        // enemies are within 5 blocks. bubble() still enforces its own cooldown.
        if (m_5448_() != null && enemy(m_5448_()) && (selfHealing()
                || m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(5.0), JujutsuSorcerer::enemy).size() >= 2)) {
            bubble();
        }
        laserTick();
        // Every 5 ticks during the bubble, a ring is drawn around the horse if one exists,
        // otherwise around the sorcerer.
        if (glitterProtected() && f_19797_ % 5 == 0) {
            SorcererHorse horse = horse();
            Vec3 at = horse != null ? horse.m_20182_() : m_20182_();
            ServerLevel world = (ServerLevel) m_9236_();
            for (int i = 0; i < 10; i++) {
                // There are ten points 36° apart on a ring of radius 2.1. The ring turns 0.06 rad
                // per tick, so it shifts 0.3 rad between bursts.
                double angle = i * Math.PI / 5.0 + f_19797_ * 0.06;
                world.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.42F, 0.8F), 0.85F),
                        at.f_82479_ + Math.cos(angle) * 2.1, at.f_82480_ + 0.5 + f_19796_.m_188500_() * 2.0,
                        at.f_82481_ + Math.sin(angle) * 2.1, 1, 0.0, 0.0, 0.0, 0.0);
            }
            world.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.7, at.f_82481_, 3, 1.0, 0.6, 1.0, 0.015);
        }
    }

    private final class CavalryCombat extends Goal {
        private Vec3 pass;
        private long passUntil;
        CavalryCombat() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean m_8036_() { return !selfHealing() && m_5448_() != null && enemy(m_5448_()) && allowedDefenseTarget(m_5448_()); }
        /**
         * Once started, combat stops if the target strays beyond 48 blocks (2304 squared) from the
         * home restriction. This limit does not apply during a raid or when no restriction is set.
         */
        @Override public boolean m_8045_() { return m_8036_() && (raidDefending() || !m_21536_() || m_5448_().m_20183_().m_123331_(m_21534_()) < 2304.0); }
        @Override public void m_8041_() { stopNavigation(); pass = null; }
        @Override public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null) return;
            m_21563_().m_24960_(target, 35.0F, 35.0F);
            SorcererHorse horse = horse();
            long now = m_9236_().m_46467_();
            // Without its horse, the sorcerer walks to the target and only punches. It never fires
            // the laser on foot.
            if (horse == null || m_20202_() != horse) {
                navigateTo(target, 1.0);
                punch(target);
                return;
            }
            horse.m_21563_().m_24960_(target, 40.0F, 40.0F);
            // When close, charge through the target to a point behind it
            if (pass != null && now < passUntil) {
                horse.m_21573_().m_26519_(pass.f_82479_, pass.f_82480_, pass.f_82481_, 1.1 * horse.speedFactor());
            } else if (horse.m_20280_(target) < 9.0) {
                // The direction is flattened by zeroing y. Example: horse at (0,0,0) and target at
                // (2,0,0) give a pass point at (6,0,0), 4 blocks beyond the target.
                Vec3 dir = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
                pass = target.m_20182_().m_82549_(dir.m_82490_(4.0));
                passUntil = now + 12L;
                horse.m_21573_().m_26519_(pass.f_82479_, pass.f_82480_, pass.f_82481_, 1.1 * horse.speedFactor());
            } else {
                pass = null;
                navigateTo(target, 1.1);
            }
            // The laser is tried first, and punch() runs only when laser() refuses, for example
            // during the laser cooldown.
            if (!laser(target)) punch(target);
        }
    }

    private final class Patrol extends Goal {
        private Vec3 point;
        Patrol() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }
        // The horse walks the patrol while ridden, the sorcerer on foot otherwise.
        private Mob walker() { return m_20202_() == horse() ? horse() : MeidenlifeSorcerer.this; }
        @Override public boolean m_8036_() {
            // Patrol needs a horse and an idle, unhurried sorcerer, and even then starts on only
            // about 1 in 160 checks.
            if (raidDefending() || midday() || m_5803_() || selfHealing() || healingTarget() != null
                    || m_5448_() != null || horse() == null || f_19796_.m_188503_(160) != 0) return false;
            SorcererHorse horse = horse();
            // The point is a random position within 8 blocks horizontally and 3 vertically of the
            // horse. It may be null, which stops the goal from starting.
            point = DefaultRandomPos.m_148403_(horse, 8, 3);
            // More than 32 blocks (1024 squared) from home, the patrol heads back to the home
            // centre instead.
            if (m_21536_() && m_20183_().m_123331_(m_21534_()) > 1024.0) point = Vec3.m_82512_(m_21534_());
            // Unmounted, the sorcerer walks back to the horse instead, and mount() gets on there.
            if (m_20202_() != horse) point = horse.m_20182_();
            return point != null;
        }
        /**
         * Patrol continues until the walker's path is done, a target appears, the sorcerer starts
         * self-healing or the horse is lost.
         */
        @Override public boolean m_8045_() { return !selfHealing() && m_5448_() == null && horse() != null && !walker().m_21573_().m_26571_(); }
        @Override public void m_8056_() { walker().m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 0.6); }
        @Override public void m_8041_() { stopNavigation(); }
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // This damage type is ignored entirely while the sorcerer rides any horse.
        if (source.m_276093_(DamageTypes.f_268612_) && m_20202_() instanceof AbstractHorse) return false;
        // The bubble cuts damage to 40%, except for sources in the given tag. Example: 10 damage
        // becomes 4.
        return super.m_6469_(source, glitterProtected() && !source.m_269533_(DamageTypeTags.f_268738_) ? amount * 0.4F : amount);
    }

    @Override public void m_142687_(Entity.RemovalReason reason) {
        // Only on death or discard does the sorcerer take its horse and beam with it. Other
        // removal reasons leave them in place.
        if (!m_9236_().f_46443_ && (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED)) {
            SorcererHorse horse = horse();
            if (horse != null) horse.m_146870_();
            if (beam != null) beam.m_146870_();
        }
        super.m_142687_(reason);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the link and the three cooldowns are saved. The bubble and laser end times and the
        // laser target are not.
        if (horseId != null) tag.m_128362_("SorcererHorse", horseId);
        tag.m_128356_("HorseReady", horseReady);
        tag.m_128356_("LaserReady", laserReady);
        tag.m_128356_("BubbleReady", bubbleReady);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // "GuardHorse" is read as a fallback key for the horse id
        horseId = tag.m_128403_("SorcererHorse") ? tag.m_128342_("SorcererHorse")
                : tag.m_128403_("GuardHorse") ? tag.m_128342_("GuardHorse") : null;
        horseReady = tag.m_128454_("HorseReady");
        laserReady = tag.m_128454_("LaserReady");
        bubbleReady = tag.m_128454_("BubbleReady");
        // The bubble is reset after loading, because bubbleUntil is not saved and could not end it
        // otherwise.
        f_19804_.m_135381_(BUBBLE, false);
    }
}
