/*
 * A villager-like pathfinding mob that lives around a home point, heals itself and nearby allies,
 * fights hostile entities with a cooldown-gated beam, a ground stomp and a punch, flees when weak,
 * and takes part in a shared raid-defence scheme. The server-side tick in m_8107_ refreshes shared
 * fields on fixed tick intervals: raid state every 20 ticks, flee state every 10, and the ally
 * heal target every 20. The goal classes registered in m_8099_ only read those fields (fleeing,
 * threat, selfHealing, healing, raidDefending, raidPost, assignedBed) to decide which of them may
 * run. Subclasses change damage, healing, fleeing and home behaviour through the protected hook
 * methods. Cooldowns, home, bed, child status and a pending bed offset survive saving through
 * m_7380_ and m_7378_.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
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
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.compat.VillagerNamesCompat;
import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.guild.InnLife;
import nl.dorranor.toji.raids.SocietyDefense;
import nl.dorranor.toji.raids.SocietyRaidData;
import nl.dorranor.toji.raids.SocietyRaids;

import org.joml.Vector3f;

/**
 * The tick logic owns the shared state, and the inner goals act on it, so changing a field's
 * meaning affects both sides.
 */
public class JujutsuSorcerer extends PathfinderMob {
    /**
     * Cooldowns are added to the m_46467_ game-time counter, so they count in that counter's
     * units, not in wall time.
     */
    public static final int SHOUT_COOLDOWN = 120;
    public static final int STOMP_COOLDOWN = 100;
    /**
     * Synced cast-pose id. The code sets 1 for shout, 2 for stomp and 3 for healing, and m_8107_
     * puts it back to 0 when poseTicks runs out.
     */
    private static final EntityDataAccessor<Integer> POSE = SynchedEntityData.m_135353_(JujutsuSorcerer.class, EntityDataSerializers.f_135028_);

    /**
     * Synced child flag. m_7350_ reacts when it changes, so the size is recomputed on every side
     * that receives the update.
     */
    private static final EntityDataAccessor<Boolean> CHILD =
            SynchedEntityData.m_135353_(JujutsuSorcerer.class, EntityDataSerializers.f_135035_);
    /**
     * Also enforced as the max-health base on load whenever residentNerf() holds, so saved
     * entities cannot keep a different value.
     */
    public static final float RESIDENT_HEALTH = 20f;
    /**
     * fleeing and threat are written only by updateFlee and read by the Flee goal. updateFlee
     * clears both together.
     */
    private boolean fleeing;
    private LivingEntity threat;
    /**
     * Game time at which growUp() runs. It is only meaningful while child() is true.
     */
    private long growUpAt;
    /**
     * Game time from which each attack may fire again. meleeReady is not saved, so a reload resets
     * the punch cooldown.
     */
    private long shoutReady;
    private long meleeReady;
    protected long stompReady;
    public static final float BEAM_DAMAGE = 15f;

    /**
     * Remaining ticks before the pose returns to 0. It counts down only on the server.
     */
    private int poseTicks;
    /**
     * Current heal target. It is re-chosen every 20 ticks in m_8107_ and dropped when it is out of
     * range or no longer healable.
     */
    private LivingEntity healing;
    private boolean selfHealing;
    private BlockPos assignedBed;
    /**
     * raidDefending marks an active raid near home. raidReturning adds hysteresis for walking
     * back. raidPost is the outdoor spot to hold.
     */
    private boolean raidDefending;
    private boolean raidReturning;
    private BlockPos raidPost;
    /**
     * Earliest game time for the next post lookup, so SocietyDefense.outdoorPost runs at most once
     * per 100 ticks.
     */
    private long raidPostRetry;
    /**
     * Throttle state for navigateTo: when repathing is next allowed, and the destination used last
     * time.
     */
    private long nextCombatPath;
    private Vec3 combatDestination;
    /**
     * Three-int bed offset read from the tag. resolveSocietyBed turns it into assignedBed once,
     * then clears it.
     */
    private int[] pendingSocietyBedOffset;
    private boolean societyResident;

    /**
     * Default true. It halves technique damage, doubles the heal interval, enables fleeing and
     * pins max health to RESIDENT_HEALTH on load.
     */
    protected boolean residentNerf() { return true; }

    /**
     * With the default nerf, the beam deals 15 × 0.5 = 7.5 and the stomp deals 8 × 0.5 = 4.
     */
    protected float techniqueScale() {
        return residentNerf() ? 0.5f : 1f;
    }

    /**
     * reverseHeal only acts on ticks divisible by this value, so a nerfed resident heals every 10
     * ticks instead of every 5.
     */
    protected int healInterval() {
        return residentNerf() ? 10 : 5;
    }

    public boolean fleeing() {
        return fleeing;
    }

    public boolean child() {
        return f_19804_.m_135370_(CHILD);
    }

    /**
     * until is an absolute game time, compared against m_46467_ in m_8107_.
     */
    public void makeChild(long until) {
        f_19804_.m_135381_(CHILD, true);
        growUpAt = until;
        m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // CHILD changes arrive through synced data, so the recompute has to happen here as well as
        // in makeChild and growUp.
        if (CHILD.equals(key)) m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions size = super.m_6972_(pose);
        // Children get their base dimensions scaled by 0.55.
        return child() ? size.m_20388_(0.55f) : size;
    }

    /** Subclasses override these knobs for other techniques. */
    protected float beamDamage() { return BEAM_DAMAGE; }
    /**
     * Combat compares this against a squared distance, so 9 means the sorcerer stops approaching
     * at 3 blocks.
     */
    protected double combatStopDistance(LivingEntity target) { return 9d; }
    protected boolean redBeam() { return false; }
    protected boolean whiteBeam() { return false; }
    protected SoundEvent beamSound() { return SoundEvents.f_12504_; }
    protected boolean hostile(LivingEntity target) { return enemy(target); }

    public boolean raidDefending() { return raidDefending; }
    public boolean raidReturning() { return raidReturning; }
    public BlockPos raidDefensePost() { return raidPost; }
    protected boolean allowedDefenseTarget(LivingEntity target) { return SocietyDefense.targetAllowed(this, target); }
    protected boolean roamDuringRaid() { return false; }
    protected boolean homeActivitiesAllowed() { return true; }
    public boolean schoolMember() { return false; }
    protected double punchDamage() { return 2.0; }
    /**
     * Shares priority 2 with Combat, and both take MOVE and LOOK, so only one of them runs at a
     * time.
     */
    protected final void raidGoal() { f_21345_.m_25352_(2, new RaidPost()); }

    /**
     * Runs every 20 ticks. Children, and subclasses without home activities, always leave raid
     * duty. A held post is released in SocietyRaidData whenever duty ends.
     */
    private void updateRaidDefense() {
        if (!homeActivitiesAllowed() || child()) {
            if (raidDefending) SocietyRaidData.get((ServerLevel) m_9236_()).releasePost(m_20148_());
            raidReturning = raidDefending = false;
            raidPost = null;
            return;
        }
        // Registered on every call, even when no raid is active, so raidFor can locate this
        // resident.
        SocietyRaids.registerResident(this);

        boolean active = SocietyRaids.raidFor(this) != null;

        if (!active) {
            if (raidDefending) SocietyRaidData.get((ServerLevel) m_9236_()).releasePost(m_20148_());
            raidReturning = raidDefending = false;
            raidPost = null;
            return;
        }
        raidDefending = true;
        // The thresholds are squared distances: start returning beyond 40 blocks (1600), stop
        // within 24. Between the two, raidReturning keeps its previous value.
        double distance = SocietyDefense.homeDistance(this, m_20183_());
        if (roamDuringRaid()) raidReturning = false;
        else if (distance > 1_600d) raidReturning = true;
        else if (distance <= 24d * 24d) raidReturning = false;

        // A current target outside the allowed defence set is dropped, and movement toward it
        // stops.
        if (m_5448_() != null && !allowedDefenseTarget(m_5448_())) {
            m_6710_(null);
            stopNavigation();
        }
        if (m_5803_()) m_5796_();
        // A new post is looked up when none exists or the block under it fails the m_280296_
        // check, limited by raidPostRetry.
        if ((raidPost == null || !m_9236_().m_8055_(raidPost.m_7495_()).m_280296_())
                && m_9236_().m_46467_() >= raidPostRetry) {
            raidPostRetry = m_9236_().m_46467_() + 100L;

            raidPost = SocietyDefense.outdoorPost(this);
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Only KILLED and DISCARDED remove the resident record. Other removal reasons leave it in
        // SocietyRaidData.
        if (m_9236_() instanceof ServerLevel world
                && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED))
            SocietyRaidData.get(world).removeResident(m_20148_());
        super.m_142687_(reason);
    }

    public JujutsuSorcerer(EntityType<? extends JujutsuSorcerer> type, Level level) {
        super(type, level);
        m_21530_();
        if (m_21573_() instanceof GroundPathNavigation navigation) navigation.m_26477_(true);
    }

    /**
     * Every navigation call in this class goes through the SorcererNavigation returned here.
     */
    @Override protected PathNavigation m_6037_(Level level) {
        return new SorcererNavigation(this, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Base attribute values. m_7378_ re-applies f_22284_ as 4 and f_22281_ as punchDamage() on
        // every load, overriding whatever the save held.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, RESIDENT_HEALTH).m_22268_(Attributes.f_22284_, 4d)
                .m_22268_(Attributes.f_22279_, 0.336).m_22268_(Attributes.f_22281_, 2d)
                .m_22268_(Attributes.f_22277_, 32d)
                .m_22268_(Attributes.f_22278_, 0.2);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        // Both synced entries must be defined here with their defaults before child() or
        // castPose() read them.
        f_19804_.m_135372_(POSE, 0);
        f_19804_.m_135372_(CHILD, false);
    }
    public int castPose() { return f_19804_.m_135370_(POSE); }
    /**
     * For example, pose(1, 12) shows pose 1 for 12 server ticks before m_8107_ restores 0.
     */
    protected void pose(int value, int ticks) { f_19804_.m_135381_(POSE, value); poseTicks = ticks; }
    public boolean selfHealing() { return selfHealing; }
    public boolean townActivityBusy() {
        // True when any of these holds: a target, raid duty, self-healing, fleeing, being a child,
        // an ally to heal, a positive f_20916_, or m_20159_ without an inn seat.
        return m_5448_() != null || raidDefending || selfHealing || fleeing || child()
                || healing != null || f_20916_ > 0
                || m_20159_() && !InnLife.seated(this);
    }
    protected final void beginSelfHealing() {
        // selfHealingStarted fires only on the false-to-true transition, never on repeated calls.
        if (!selfHealing) selfHealingStarted();
        selfHealing = true;
    }
    protected void selfHealingStarted() {}
    protected boolean canContinueSelfHealing() { return true; }
    /**
     * For example, with max 20 this becomes true below 10 health. It lets self-healing start even
     * while under attack.
     */
    protected boolean combatHealingNeeded() { return m_21223_() < m_21233_() * 0.50F; }
    protected boolean canSelfHeal() { return true; }
    protected float reverseHealingAmount() { return 2.0F; }
    protected void recoverTick() { stopNavigation(); reverseHeal(this); }
    protected boolean canHealAlly(LivingEntity target) {
        // Players count only through the guild check. Every other entity must pass healAlly.
        return healAlly(target)
                || target instanceof ServerPlayer player && GuildService.canHealPlayer(this, player);
    }

    /**
     * Lower is preferred. The default is squared distance, so the nearest candidate wins.
     */
    protected double healingPriority(LivingEntity target) { return m_20280_(target); }
    protected int allyHealRange() { return 12; }

    /**
     * Repathing is skipped for 15 ticks while the target stays within 2 blocks (squared 4) of the
     * last destination. For example, a target that moved 1.5 blocks within 10 ticks keeps the old
     * path.
     */
    protected void navigateTo(Entity target, double speed) {
        Vec3 destination = target.m_20182_();
        long gameTime = m_9236_().m_46467_();
        if (gameTime < nextCombatPath && combatDestination != null
                && combatDestination.m_82557_(destination) < 4.0) return;
        nextCombatPath = gameTime + 15L;
        combatDestination = destination;
        m_21573_().m_5624_(target, speed);
    }

    protected void navigateToPosition(BlockPos at, double speed) {
        // Aims at the middle of the block's x/z cell.
        m_21573_().m_26519_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, speed);
    }

    protected void stopNavigation() { m_21573_().m_26573_(); }

    /**
     * Home point with a radius of 32. This also feeds the home-distance check in Combat.
     */
    public void villageHome(BlockPos pos) { m_21446_(pos, 32); }
    public void assignBed(BlockPos bed) { assignedBed = bed.m_7949_(); }
    public BlockPos assignedBed() { return assignedBed; }
    public boolean societyResident() { return societyResident; }
    public VillageTheme travelDestination() { return VillageTheme.JUJUTSU; }
    /**
     * Only the server resolves the pending bed and applies naming.
     */
    @Override public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!m_9236_().f_46443_) {
            if (societyResident) m_21573_().m_26529_(4f);
            resolveSocietyBed();
            VillagerNamesCompat.name(this);
        }
    }

    /**
     * Runs once: the offset is cleared after use. It is also called from m_8107_ in case it was
     * not resolved on add.
     */
    private void resolveSocietyBed() {
        if (pendingSocietyBedOffset == null) return;
        int[] o = pendingSocietyBedOffset;
        int x = o[0], z = o[2];
        // Rotate the stored offset by the entity's yaw in quarter turns.
        int turns = Math.floorMod(Math.round(m_146908_() / 90f), 4);
        for (int i = 0; i < turns; i++) { int nextX = -z, nextZ = x; x = nextX; z = nextZ; }
        assignedBed = m_20183_().m_7918_(x, o[1], z).m_7949_();
        villageHome(assignedBed);
        pendingSocietyBedOffset = null;
    }

    public static boolean enemy(LivingEntity entity) {
        // Null-tolerant. Beyond the liveness checks, it requires the Enemy marker interface.
        return entity != null && entity.m_6084_() && entity instanceof Enemy && !entity.m_5833_();
    }

    /**
     * Not null-tolerant. Entities already at full health are never valid targets.
     */
    public static boolean healAlly(LivingEntity entity) {
        if (!entity.m_6084_() || entity.m_21223_() >= entity.m_21233_()) return false;
        if (entity instanceof Villager || entity instanceof IronGolem
                || entity instanceof JujutsuSorcerer || UniversalMobs.healable(entity)) return true;

        // Fallback by registry id: only the listed namespace and path pairs count as guards.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) return false;
        String namespace = id.m_135827_();
        String path = id.m_135815_();
        return (namespace.equals("guardvillagers") || namespace.equals("villagerguards"))
                && (path.equals("guard") || path.equals("villager_guard") || path.equals("village_guard"));
    }

    /**
     * Checked in order: raid duty or a hostile target, then an active vanilla raid at this
     * position, then any hostile within a 12-block inflated box.
     */
    protected boolean underAttack() {
        if (raidDefending || m_5448_() != null && hostile(m_5448_())) return true;
        if (m_9236_() instanceof ServerLevel world) {
            Raid raid = world.m_8832_(m_20183_());
            if (raid != null && raid.m_37782_()) return true;
        }
        return !m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(12d), this::hostile).isEmpty();
    }

    protected boolean externalSleepAllowed() { return false; }

    protected boolean midday() {
        // Day time wraps every 24000, so the window 4500–8000 repeats each day.
        long time = m_9236_().m_46468_() % 24000L;
        return time >= 4_500L && time <= 8_000L;
    }

    /**
     * Lower priority numbers win. Goals sharing a number and a flag (such as MiddayRest and
     * InnLife at 4) compete on start conditions.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, SorcererDialogue.holdGoal(this));
        healingGoals(); raidGoal(); f_21345_.m_25352_(2, new Combat());
        f_21345_.m_25352_(3, VillageTraining.goal(this));
        sleepGoal(); f_21345_.m_25352_(4, InnLife.goal(this));
        f_21345_.m_25352_(5, new MoveTowardsRestrictionGoal(this, 1.0) {
            // Both wandering goals stay off during raid duty or when home activities are disabled.
            @Override public boolean m_8036_() { return homeActivitiesAllowed() && !raidDefending && super.m_8036_(); }
        });
        f_21345_.m_25352_(6, new RandomStrollGoal(this, 0.72, 160) {
            @Override public boolean m_8036_() { return homeActivitiesAllowed() && !raidDefending && super.m_8036_(); }
        });
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        enemyGoals();
    }

    protected final void sleepGoal() {
        f_21345_.m_25352_(4, new MiddayRest());
    }

    /**
     * Floating, door handling, fleeing, self-recovery, player aid, ally healing and breeding.
     * Flee, Recover and TownPlayerAid share priority 1.
     */
    protected final void healingGoals() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(0, new SorcererDoorGoal(this));
        f_21345_.m_25352_(1, new Flee());
        f_21345_.m_25352_(1, new Recover());
        f_21345_.m_25352_(1, new TownPlayerAid());
        f_21345_.m_25352_(3, new HealAlly());
        f_21345_.m_25352_(3, SorcererBreeding.goal(this));
    }

    protected final void enemyGoals() {
        // Rechecked on an interval of 10. Children never pick targets, and every candidate must
        // pass the raid-defence filter.
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Mob.class, 10, false, false,
                entity -> !child() && enemy(entity) && allowedDefenseTarget(entity)));
    }

    /**
     * On the server, feeding takes precedence, and only when it fails does the travel screen open.
     * On the client, success is predicted for adults holding food.
     */
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_6084_()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) {
            if (SorcererBreeding.feed(this, server, hand)) return InteractionResult.SUCCESS;
            SorcererTravel.open(this, server);
        } else if (SorcererBreeding.food(player.m_21120_(hand)) > 0 && !child()) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12503_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12506_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12505_; }

    @Override public void m_8107_() {
        // Server work before super: pending bed, raid state every 20 ticks, flee state every 10,
        // growing up, and breeding on the 7th tick of each 20.
        if (!m_9236_().f_46443_) {
            resolveSocietyBed();
            if (f_19797_ % 20 == 0) updateRaidDefense();
            if (f_19797_ % 10 == 0) updateFlee();
            if (child() && m_9236_().m_46467_() >= growUpAt) growUp();
            if (f_19797_ % 20 == 7) SorcererBreeding.tick(this);
        }
        super.m_8107_();
        if (m_9236_().f_46443_) return;
        // Pre-decrement: the pose resets on the tick the countdown reaches exactly 0.
        if (poseTicks > 0 && --poseTicks == 0) f_19804_.m_135381_(POSE, 0);
        if (m_21525_() || !m_6084_()) return;
        ServerLevel world = (ServerLevel) m_9236_();
        InnLife.entityTick(this);
        // Every 200 ticks, a new bed within 12 is looked up when there is none, or when the bed
        // position passes m_46805_ and the bed is gone or, outside the m_5803_ state, no longer
        // valid.
        if (homeActivitiesAllowed() && f_19797_ % 200 == 0 && (assignedBed == null
                || world.m_46805_(assignedBed)
                && (!SorcererBeds.exists(world, assignedBed)
                || !m_5803_() && !SorcererBeds.valid(world, assignedBed))))
            assignedBed = SorcererBeds.findAvailable(world, m_20183_(), 12);
        // Leaves the m_5803_ state outside midday or when any duty is pending, unless a subclass
        // allows it elsewhere.
        if (m_5803_() && !externalSleepAllowed()
                && (!midday() || underAttack() || selfHealing || healing != null || assignedBed == null))
            m_5796_();
        if (f_19797_ % 20 == 0) {
            // The keep-range is max(16, allyHealRange()) blocks. With the default 12 that is 16
            // blocks, or 256 squared.
            if (healing != null && (!canHealAlly(healing)
                    || m_20280_(healing) > Math.pow(Math.max(16, allyHealRange()), 2)))
                healing = null;
            // Picks the candidate with the lowest healingPriority inside a box grown by
            // allyHealRange(), excluding this entity.
            if (healing == null)
                healing = world.m_6443_(LivingEntity.class,
                                m_20191_().m_82400_(allyHealRange()),
                                entity -> entity != this && canHealAlly(entity))
                        .stream().min(Comparator.comparingDouble(this::healingPriority)).orElse(null);
        }


        // Fleeing always cancels self-healing first, so a fleeing sorcerer never stands still to
        // recover.
        if (selfHealing && (!canContinueSelfHealing() || fleeing)) selfHealing = false;
        // Starts at any missing health when not under attack, and only below half health when
        // under attack.
        if (canSelfHeal() && !fleeing && m_21223_() < m_21233_()
                && (!underAttack() || combatHealingNeeded())) beginSelfHealing();
        if (selfHealing && m_21223_() >= m_21233_()) selfHealing = false;

        // Self-healing uses recoverTick. Otherwise the ally heal runs, but only outside the
        // m_5803_ state.
        if (selfHealing) { if (m_5803_()) m_5796_(); recoverTick(); }
        else if (!m_5803_()) healTick();
    }

    /**
     * For example, a nerfed resident restores 2 health every 10 ticks, which is 4 per 20 ticks.
     */
    protected void reverseHeal(LivingEntity target) {
        if (f_19797_ % healInterval() != 0) return;
        target.m_5634_(reverseHealingAmount());
        pose(3, 7);
        ServerLevel world = (ServerLevel) m_9236_();
        var blue = new DustParticleOptions(new Vector3f(0.17F, 0.57F, 1F), 1.15F);
        for (int i = 0; i < 12; i++) {
            // Twelve points 30 degrees apart, rotating 0.12 radians per tick, with a vertical
            // wobble at twice the angle.
            double theta = i * Math.PI / 6D + f_19797_ * 0.12D;
            world.m_8767_(blue, target.m_20185_() + Math.cos(theta) * .55D,
                    target.m_20186_() + 1.1D + Math.sin(theta * 2D) * .25D,
                    target.m_20189_() + Math.sin(theta) * .55D, 1, 0, 0, 0, 0);
        }
        world.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + 1.1D,
                target.m_20189_(), 3, .35D, .35D, .35D, .015D);
    }

    public boolean healTick() {
        // Ally heals need the target within 4 blocks (squared 16) and a passing m_148306_ check.
        // Otherwise nothing happens and false is returned.
        if (m_9236_().f_46443_ || m_21525_() || healing == null || !canHealAlly(healing)
                || m_20280_(healing) > 16D || !m_21574_().m_148306_(healing)) return false;
        reverseHeal(healing);
        return true;
    }

    public LivingEntity healingTarget() { return healing; }

    /**
     * Needs the target hostile, allowed, closer than √5 (about 2.24) blocks, and the 20-tick
     * cooldown elapsed.
     */
    public boolean punch(LivingEntity target) {
        if (m_9236_().f_46443_ || m_21525_() || !m_6084_() || selfHealing || child()
                || !hostile(target) || !allowedDefenseTarget(target) || m_20280_(target) >= 5D
                || !m_21574_().m_148306_(target) || m_9236_().m_46467_() < meleeReady) return false;
        meleeReady = m_9236_().m_46467_() + 20L;
        m_21011_(InteractionHand.MAIN_HAND, true);
        return m_7327_(target);
    }

    /**
     * Stomp is tried first when within √12 (about 3.46) blocks, then the beam within 30 blocks,
     * and the punch only when neither fired. A stomp consumes the turn even if it hits nothing.
     */
    public boolean combatAttack(LivingEntity target) {
        double distance = m_20280_(target);
        boolean cast = distance <= 12d && stomp();
        if (!cast && distance <= 30d * 30d) cast = shout(target);
        return cast || punch(target);
    }

    public boolean shout(LivingEntity target) {
        // Once off cooldown the beam always fires and returns true, even if no entity is hit.
        if (m_9236_().f_46443_ || m_21525_() || child() || !hostile(target)
                || m_20280_(target) > 30d * 30d || m_9236_().m_46467_() < shoutReady) return false;
        shoutReady = m_9236_().m_46467_() + SHOUT_COOLDOWN;
        pose(1, 12);
        Vec3 eye = m_146892_();
        // The beam runs 30 blocks from the eye toward the centre of the target's box, whatever the
        // target's actual distance.
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(eye).m_82541_();
        Vec3 end = eye.m_82549_(direction.m_82490_(30d));
        SorcererBeam line = TojiContent.SORCERER_BEAM.get().m_20615_(m_9236_());
        if (line != null) {
            line.endpoints(eye, end);
            line.red(redBeam());
            line.white(whiteBeam());
            ((ServerLevel) m_9236_()).m_7967_(line);
        }
        int count = 0;
        // Hostiles count as hit when their box, grown by 0.8, contains the eye or is crossed by
        // the eye-to-end segment. At most 48 are damaged.
        for (LivingEntity mob : m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(0.8d), this::hostile))
            if (mob.m_20191_().m_82400_(0.8d).m_82390_(eye)
                    || mob.m_20191_().m_82400_(0.8d).m_82371_(eye, end).isPresent()) {
                mob.m_6469_(m_269291_().m_269285_(this), beamDamage() * techniqueScale());
                if (++count >= 48) break;
            }
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                beamSound(),
                SoundSource.NEUTRAL, .8F, .65F);
        return true;
    }

    public boolean stomp() {
        // Not gated on any target: it hits every hostile nearby and starts the cooldown even when
        // nothing is in range.
        if (m_9236_().f_46443_ || m_21525_() || child() || m_9236_().m_46467_() < stompReady) return false;
        stompReady = m_9236_().m_46467_() + STOMP_COOLDOWN;
        pose(2, 12);
        ServerLevel level = (ServerLevel) m_9236_();
        double radius = 4.0;
        for (LivingEntity mob : level.m_6443_(LivingEntity.class,
                m_20191_().m_82377_(radius, 1d, radius), this::hostile)) {
            // The query box is only a prefilter. Hits also need a distance of 4 or less, vertical
            // offset within 1.5, and a passing m_148306_ check.
            if (m_20280_(mob) > radius * radius || Math.abs(mob.m_20186_() - m_20186_()) > 1.5
                    || !m_21574_().m_148306_(mob)) continue;
            // Only mobs that actually took damage are launched. The upward push is 0.8 × (1 −
            // their f_22278_ value), for example 0.8 when that value is 0.
            if (!mob.m_6469_(m_269291_().m_269333_(this), 8F * techniqueScale())) continue;
            mob.m_20256_(mob.m_20184_().m_82520_(0d, .8d * (1d - mob.m_21133_(Attributes.f_22278_)), 0d));
            mob.f_19864_ = mob.f_19812_ = true;
        }
        level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), m_20185_(), m_20186_() + .15d, m_20189_(), 0, radius, 0, 0, 1);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.GROUND_STOMP.get(), SoundSource.NEUTRAL, .8F, 1.1F);
        return true;
    }

    @Override public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType reason, SpawnGroupData group, CompoundTag data) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, group, data);
        // The spawn position becomes the home point.
        villageHome(m_20183_());
        return result;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Fleeing, threat, meleeReady, poseTicks and raid fields are not saved. They rebuild from
        // the tick logic after loading.
        tag.m_128379_("ReverseSelfHealing", selfHealing);
        tag.m_128356_("ShoutReady", shoutReady);
        tag.m_128356_("StompReady", stompReady);
        if (m_21536_()) tag.m_128356_("VillageHome", m_21534_().m_121878_());
        if (assignedBed != null) tag.m_128356_("JujutsuBed", assignedBed.m_121878_());
        if (societyResident) tag.m_128379_("SocietyResident", true);
        if (pendingSocietyBedOffset != null) tag.m_128385_("SocietyBedOffset", pendingSocietyBedOffset);
        if (child()) {
            tag.m_128379_("TojiChild", true);
            tag.m_128356_("TojiGrowUp", growUpAt);
        }
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        // Attribute bases are reset on every load, so subclasses change punch damage through
        // punchDamage(), not through saved data.
        m_21051_(Attributes.f_22284_).m_22100_(4d);
        m_21051_(Attributes.f_22281_).m_22100_(punchDamage());
        // A saved self-healing flag is kept only while health is still below max.
        selfHealing = tag.m_128471_("ReverseSelfHealing") && m_21223_() < m_21233_();
        shoutReady = tag.m_128454_("ShoutReady");
        stompReady = tag.m_128454_("StompReady");
        if (tag.m_128441_("VillageHome")) villageHome(BlockPos.m_122022_(tag.m_128454_("VillageHome")));
        assignedBed = tag.m_128441_("JujutsuBed") ? BlockPos.m_122022_(tag.m_128454_("JujutsuBed")) : null;
        societyResident = tag.m_128471_("SocietyResident");
        int[] offset = tag.m_128465_("SocietyBedOffset");
        // The offset is accepted only for society residents with exactly three entries.
        pendingSocietyBedOffset = societyResident && offset.length == 3 ? offset : null;
        if (tag.m_128471_("TojiChild")) makeChild(tag.m_128454_("TojiGrowUp"));
        if (residentNerf()) {
            // The max-health base is forced back to RESIDENT_HEALTH, and current health is clamped
            // if it now exceeds the max.
            if (m_21051_(Attributes.f_22276_).m_22115_() != RESIDENT_HEALTH) {
                m_21051_(Attributes.f_22276_).m_22100_(RESIDENT_HEALTH);
                if (m_21223_() > m_21233_()) m_21153_(m_21233_());
            }
        }
    }

    /**
     * Clears the synced flag and recomputes size. The particles appear only on the server side.
     */
    private void growUp() {
        f_19804_.m_135381_(CHILD, false);
        m_6210_();
        if (m_9236_() instanceof ServerLevel world)
            world.m_8767_(ParticleTypes.f_123748_, m_20185_(), m_20186_() + 1, m_20189_(),
                    10, .4d, .6d, .4d, 0d);
    }

    /** Nearest hostile within {@code range}, or null. */
    private LivingEntity nearestThreat(double range) {
        return m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(range), this::hostile)
                .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    /**
     * Residents only. Low means being a child or below 35% of max health (7 of 20).
     */
    private void updateFlee() {
        if (!residentNerf() || m_21525_()) {
            fleeing = false;
            threat = null;
            return;
        }
        boolean low = child() || m_21223_() < m_21233_() * 0.35f;
        // Children look 10 blocks out for a threat, adults 8.
        LivingEntity near = low ? nearestThreat(child() ? 10d : 8d) : null;
        if (near != null) {
            if (!fleeing && m_9236_() instanceof ServerLevel world)
                world.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + m_20206_() + .2d, m_20189_(),
                        6, .2d, .1d, .2d, 0d);
            fleeing = true;
            threat = near;
            // Starting to flee drops any combat target.
            if (m_5448_() != null) m_6710_(null);
        } else if (fleeing && (!low || threat == null || !threat.m_6084_()
                || m_20280_(threat) > 196d)) {
            fleeing = false;
            threat = null;
            stopNavigation();
        }
    }

    private final class Flee extends Goal {
        private long nextPath;

        Flee() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean m_8036_() { return fleeing && threat != null; }
        @Override public boolean m_8045_() { return m_8036_(); }

        @Override public void m_8056_() {
            nextPath = 0L;
            if (m_5803_()) m_5796_();
            if (m_20159_()) m_8127_();
        }

        /**
         * Repaths every 10 ticks, or sooner when the navigation reports m_26571_.
         */
        @Override public void m_8037_() {
            if (threat == null) return;
            long gameTime = m_9236_().m_46467_();
            if (gameTime < nextPath && !m_21573_().m_26571_()) return;
            nextPath = gameTime + 10L;
            Vec3 away = DefaultRandomPos.m_148407_(JujutsuSorcerer.this, 16, 7, threat.m_20182_());
            if (away == null) {
                // When no random position is found, it runs 10 blocks directly away on the
                // horizontal plane, using +x if the sorcerer stands on the threat.
                Vec3 direction = m_20182_().m_82546_(threat.m_20182_()).m_82542_(1d, 0d, 1d);
                if (direction.m_82556_() < 1.0E-4d) direction = new Vec3(1d, 0d, 0d);
                direction = direction.m_82541_().m_82490_(10d);
                away = m_20182_().m_82549_(direction);
            }
            m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.35);
        }

        @Override public void m_8041_() {
            stopNavigation();
        }
    }

    /**
     * Holds the MOVE and LOOK flags while self-healing so lower-priority movers stay off. The
     * healing itself happens in m_8107_.
     */
    private final class Recover extends Goal {
        Recover() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean m_8036_() { return selfHealing; }
        @Override public void m_8037_() {}
    }

    private final class Combat extends Goal {
        Combat() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean m_8036_() {
            return !selfHealing && !fleeing && !child() && m_5448_() != null
                    && hostile(m_5448_()) && allowedDefenseTarget(m_5448_());
        }

        @Override public boolean m_8045_() {
            // Pursuit is cut off once the target is more than 48 blocks from home, unless on raid
            // duty, without a home, or without home activities.
            return m_8036_() && (!homeActivitiesAllowed() || raidDefending || !m_21536_()
                    || m_5448_().m_20183_().m_123331_(m_21534_()) <= 48d * 48d);
        }

        @Override public void m_8041_() {
            stopNavigation();
            // When self-healing interrupted the fight, the target is kept so Combat can resume
            // afterwards.
            if (!selfHealing) m_6710_(null);
        }

        @Override public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null) return;
            m_21563_().m_24960_(target, 30f, 30f);
            double distance = m_20280_(target);
            // A ranged attack is attempted every tick. Range checks and cooldowns live in
            // combatAttack.
            if (distance > combatStopDistance(target)) navigateTo(target, 1.20);
            else stopNavigation();
            combatAttack(target);
        }
    }

    private final class TownPlayerAid extends Goal {
        TownPlayerAid() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * Runs only for a player heal target that the guild check still allows. It keeps the
         * player within 3 blocks for healTick.
         */
        @Override public boolean m_8036_() {
            return !selfHealing && !fleeing && healing instanceof ServerPlayer player
                    && GuildService.canHealPlayer(JujutsuSorcerer.this, player);
        }

        @Override public boolean m_8045_() { return m_8036_(); }

        @Override public void m_8037_() {
            if (healing == null) return;
            m_21563_().m_24960_(healing, 25f, 25f);
            if (m_20280_(healing) > 9d) navigateTo(healing, 1.10);
            else stopNavigation();
        }

        @Override public void m_8041_() { stopNavigation(); }
    }

    private final class HealAlly extends Goal {
        HealAlly() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * Yields to combat: it does not start while holding a hostile target.
         */
        @Override public boolean m_8036_() {
            return !selfHealing && !fleeing && healing != null && canHealAlly(healing)
                    && (m_5448_() == null || !hostile(m_5448_()));
        }

        @Override public boolean m_8045_() {
            // Continues only while the ally is within max(16, allyHealRange()) blocks, matching
            // the drop rule in m_8107_.
            return m_8036_() && m_20280_(healing)
                    <= Math.pow(Math.max(16, allyHealRange()), 2);
        }

        @Override public void m_8037_() {
            m_21563_().m_24960_(healing, 20f, 20f);
            if (m_20280_(healing) > 9d) navigateTo(healing, 1.02);
            else stopNavigation();
        }

        @Override public void m_8041_() { stopNavigation(); }
    }

    private final class RaidPost extends Goal {
        private long nextMove;

        RaidPost() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean m_8036_() {
            // Holds the post when there is no target. While returning, the post overrides an
            // existing target.
            return raidDefending && !selfHealing && raidPost != null
                    && (m_5448_() == null || raidReturning);
        }

        @Override public boolean m_8045_() { return m_8036_(); }

        @Override public void m_8037_() {
            if (raidPost == null) return;
            // Counts as arrived within 2 blocks (squared 4), and repaths at most every 20 ticks.
            if (m_20238_(Vec3.m_82539_(raidPost)) < 4d) {
                stopNavigation();
                return;
            }
            if (m_9236_().m_46467_() < nextMove) return;
            nextMove = m_9236_().m_46467_() + 20L;
            navigateToPosition(raidPost, 1.05);
        }

        @Override public void m_8041_() { stopNavigation(); }
    }

    private final class MiddayRest extends Goal {
        MiddayRest() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * Needs a bed at a position passing m_46805_, the midday window, no inn assignment, no
         * healing work, no threat, and no m_20159_.
         */
        @Override public boolean m_8036_() {
            return homeActivitiesAllowed() && assignedBed != null
                    && m_9236_().m_46805_(assignedBed) && midday() && !InnLife.assigned(JujutsuSorcerer.this)
                    && !selfHealing && healing == null && !underAttack() && !m_20159_();
        }

        @Override public boolean m_8045_() { return m_8036_(); }

        @Override public void m_8037_() {
            if (assignedBed == null) return;
            // A missing bed, or an invalid one while outside the m_5803_ state, clears the
            // assignment so m_8107_ can find another.
            if (!SorcererBeds.exists((ServerLevel) m_9236_(), assignedBed)
                    || !(m_5803_() || SorcererBeds.valid((ServerLevel) m_9236_(), assignedBed))) {
                if (m_5803_()) m_5796_();
                assignedBed = null;
                return;
            }
            // Approaches to within 2 blocks of the bed centre, then stops and calls m_5802_ on the
            // bed.
            if (m_20238_(Vec3.m_82512_(assignedBed)) > 4d) {
                m_21573_().m_26519_(assignedBed.m_123341_() + .5d, assignedBed.m_123342_(), assignedBed.m_123343_() + .5d, 1d);
            } else if (!m_5803_()) {
                m_21573_().m_26573_();
                m_5802_(assignedBed);
            }
        }

        @Override public void m_8041_() {
            // Ends the m_5803_ state on stop unless a subclass allows it to continue outside this
            // goal.
            if (m_5803_() && !externalSleepAllowed()) m_5796_();
            stopNavigation();
        }
    }
}
