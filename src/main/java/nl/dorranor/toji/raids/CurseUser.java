/*
 * Drives an illager boss through an attack state machine held in synced entity data. A combat goal
 * picks an action only while the boss is idle, and the server-side AI step moves each state on
 * when its game-time deadline passes. A summon casts for 20 ticks, then places a ring of five
 * small curses and leases each one to this caster in the per-world raid data. A slam winds up for
 * 12 ticks, charges along a fixed horizontal heading for up to 18 ticks, then recovers before the
 * boss returns to idle. Both cooldown timestamps are saved with the entity, while loading and
 * dying reset the state to idle.
 */
package nl.dorranor.toji.raids;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.JujutsuSorcerer;

/** Society curse-user boss: summons small curses and performs a charging slam. */
public final class CurseUser extends AbstractIllager {
    /**
     * Attack states stored in STATE. Each state except IDLE lasts until the game time in until,
     * after which the AI step moves it on, for example SUMMON to RECOVER to IDLE.
     */
    public static final int IDLE = 0, SUMMON = 1, WINDUP = 2, CHARGE = 3, RECOVER = 4;
    /**
     * Registered on CurseUser so the value is synced to clients, where attackState chooses the arm
     * pose.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.m_135353_(CurseUser.class, EntityDataSerializers.f_135028_);
    /**
     * A fixed modifier id lets state remove the slam brace by id before it adds the brace again.
     */
    private static final UUID BRACE = UUID.fromString("a61d1a35-9ab3-4ef3-9352-0fd9ab2c6319");
    /**
     * Game time at which the current state ends; state sets it to now plus the duration.
     */
    private long until;
    /**
     * Cooldown marks in game time: an action may start only once world time reaches its mark.
     */
    private long summonReady;
    private long slamReady;
    /**
     * Not saved, so melee is available again straight after a reload.
     */
    private long meleeReady;
    /**
     * Next game time the combat goal may issue a new path order.
     */
    private long nextPath;
    /**
     * Horizontal unit heading fixed when the windup ends; the charge keeps it and does not track
     * the target.
     */
    private Vec3 direction = Vec3.f_82478_;
    /**
     * UUIDs already struck by the current slam. The set is cleared when a slam starts, so each
     * victim takes the charge hit at most once per slam.
     */
    private final Set<UUID> hit = new HashSet<>();

    public CurseUser(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
        m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        // Overrides the monster defaults with 30 max health, 4 armor, 0.30 movement speed, 4
        // attack damage and 40 follow range.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 30).m_22268_(Attributes.f_22284_, 4).m_22268_(Attributes.f_22279_, 0.30).m_22268_(Attributes.f_22281_, 4).m_22268_(Attributes.f_22277_, 40);
    }

    /**
     * IDLE is the default, so a new entity starts idle.
     */
    @Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(STATE, IDLE); }
    public int attackState() { return this.f_19804_.m_135370_(STATE); }

    /**
     * Switches state and sets its deadline. It also rebuilds the knockback-resistance brace, so
     * the +1 modifier is present only while charging.
     */
    private void state(int value, int duration) {
        this.f_19804_.m_135381_(STATE, value);
        this.until = this.m_9236_().m_46467_() + duration;
        AttributeInstance knockback = this.m_21051_(Attributes.f_22278_);
        // Removing by id first leaves at most one brace modifier on the attribute, whichever state
        // is entered.
        knockback.m_22120_(BRACE);
        if (value == CHARGE) knockback.m_22118_(new AttributeModifier(BRACE, "Slam brace", 1, AttributeModifier.Operation.ADDITION));
        // Every state except CHARGE stops navigation, so casting, windup and recovery happen in
        // place.
        if (value != CHARGE) this.m_21573_().m_26573_();
    }

    /**
     * SUMMON shows the spellcasting pose and IDLE shows crossed arms. WINDUP, CHARGE and RECOVER
     * all show the attacking pose.
     */
    public IllagerArmPose m_6768_() { return this.attackState() == SUMMON ? IllagerArmPose.SPELLCASTING : this.attackState() == IDLE ? IllagerArmPose.CROSSED : IllagerArmPose.ATTACKING; }
    /**
     * Lower numbers run first. Floating comes first, then CurseCombat, then wandering and looking
     * at players. Targeting answers attackers (not raiders), then seeks players, sorcerers, and
     * villagers or golems at equal priority.
     */
    @Override protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new CurseCombat());
        this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Raider.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, JujutsuSorcerer.class, true));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, true));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }
    /**
     * Raiders and small curses count as allies, and the targeting check below rejects allies, so
     * the boss never targets its own summons.
     */
    @Override public boolean m_7307_(Entity other) { return other instanceof Raider || other instanceof SmallCurse || super.m_7307_(other); }
    @Override public boolean m_6779_(LivingEntity target) { return !this.m_7307_(target) && super.m_6779_(target); }

    /**
     * Succeeds only on the server, from IDLE, once summonReady has passed, and only if canSummon
     * allows this caster in its raid. It sets a 300-tick cooldown and a 20-tick SUMMON state; the
     * curses appear when that state expires.
     */
    public boolean startSummon() {
        if (!(this.m_9236_() instanceof ServerLevel world) || this.attackState() != IDLE || world.m_46467_() < this.summonReady) return false;
        // -1 is the key for "no raid"; summon and SmallCurse use the same convention.
        int raid = this.m_37885_() == null ? -1 : this.m_37885_().m_37781_();
        if (!SocietyRaidData.get(world).canSummon(this.m_20148_(), raid, world.m_46467_())) return false;
        this.summonReady = world.m_46467_() + 300; this.state(SUMMON, 20);
        world.m_5594_(null, this.m_20183_(), SoundEvents.f_11868_, SoundSource.HOSTILE, 0.8F, 0.8F);
        return true;
    }
    /**
     * Called when the SUMMON state expires. It checks canSummon again because the allowance may
     * have changed during the cast. All five curses are built and placed before any is added, so a
     * placement failure adds nothing and returns false.
     */
    private boolean summon() {
        ServerLevel world = (ServerLevel) this.m_9236_();
        int raid = this.m_37885_() == null ? -1 : this.m_37885_().m_37781_();
        SocietyRaidData data = SocietyRaidData.get(world);
        if (!data.canSummon(this.m_20148_(), raid, world.m_46467_())) return false;
        ArrayList<SmallCurse> group = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            SmallCurse curse = TojiContent.SMALL_CURSE.get().m_20615_(world);
            if (curse == null) return false;
            boolean found = false;
            for (int y = 0; y < 3 && !found; y++) {
                // Curse i sits at angle 2πi/5 on a 1.8-block circle, so i = 1 is at 72 degrees.
                // Heights 0.8, 1.8 and 2.8 above the feet are tried until the block is loaded and
                // the curse fits without collision.
                double a = Math.PI * 2 * i / 5;
                curse.m_7678_(this.m_20185_() + Math.cos(a) * 1.8, this.m_20186_() + 0.8 + y, this.m_20189_() + Math.sin(a) * 1.8, 0, 0);
                found = world.m_46805_(curse.m_20183_()) && world.m_45786_(curse);
            }
            if (!found) return false;
            curse.initialize(this); group.add(curse);
        }
        ArrayList<SmallCurse> added = new ArrayList<>();
        for (SmallCurse curse : group) {
            // If adding a curse fails, the ones already added are dissolved, so the group appears
            // whole or not at all. Each added curse is leased to this caster for 600 ticks.
            if (!world.m_7967_(curse)) { added.forEach(SmallCurse::dissolve); return false; }
            added.add(curse); data.lease(curse.m_20148_(), this.m_20148_(), raid, world.m_46467_() + 600);
        }
        world.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 25, 1, 0.7, 1, 0.03);
        return true;
    }

    /**
     * Needs the server side, IDLE, an expired slamReady, and an attackable target that is visible
     * and within 12 blocks (squared distance 144). It then locks that target, sets a 160-tick
     * cooldown, clears the hit set and winds up for 12 ticks.
     */
    public boolean startSlam(LivingEntity target) {
        if (this.m_9236_().f_46443_ || this.attackState() != IDLE || this.m_9236_().m_46467_() < this.slamReady || target == null || !this.m_6779_(target) || this.m_20280_(target) > 144 || !this.m_21574_().m_148306_(target)) return false;
        this.m_6710_(target); this.slamReady = this.m_9236_().m_46467_() + 160; this.hit.clear(); this.state(WINDUP, 12);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 0.65F, 0.7F);
        return true;
    }

    /**
     * Runs only on the server while alive and AI-enabled. Each branch acts at its deadline, except
     * CHARGE, which works every tick.
     */
    @Override public void m_8107_() {
        if (!this.m_9236_().f_46443_ && this.m_6084_() && !this.m_21525_()) {
            long now = this.m_9236_().m_46467_();
            int state = this.attackState();
            ServerLevel world = (ServerLevel) this.m_9236_();
            if (state == SUMMON) {
                if (this.f_19797_ % 4 == 0) world.m_8767_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 5, 0.5, 0.5, 0.5, 0.01);
                // A failed summon retries after 40 ticks instead of the 300-tick cooldown set at
                // start. Either way the boss recovers for 12 ticks.
                if (now >= this.until) { if (!this.summon()) this.summonReady = now + 40; this.state(RECOVER, 12); }
            } else if (state == WINDUP && now >= this.until) {
                // Heading is the horizontal offset to the target, normalised. An offset of 3 on x
                // and 4 on z gives (0.6, 0, 0.8). If the target is gone or dead, the boss recovers
                // instead of charging.
                if (this.m_5448_() != null && this.m_5448_().m_6084_()) { this.direction = this.m_5448_().m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1).m_82541_(); this.state(CHARGE, 18); }
                else this.state(RECOVER, 12);
            } else if (state == CHARGE) {
                // The charge ends at its deadline, or earlier if the boss collides horizontally.
                if (now < this.until && !this.f_19862_) {
                    // Moves 0.9 blocks per tick along the heading and keeps the current vertical
                    // velocity.
                    this.m_20334_(this.direction.f_82479_ * 0.9, this.m_20184_().f_82480_, this.direction.f_82481_ * 0.9);
                    // Victims come from the bounding box stretched 0.9 ahead and grown by 0.2,
                    // filtered by m_6779_. The UUID is added before the 8 damage is tried, so a
                    // victim whose damage is refused is not tried again in this slam.
                    for (LivingEntity victim : world.m_6443_(LivingEntity.class, this.m_20191_().m_82369_(this.direction.m_82490_(0.9)).m_82400_(0.2), this::m_6779_)) {
                        if (this.m_21574_().m_148306_(victim) && this.hit.add(victim.m_20148_()) && victim.m_6469_(this.m_269291_().m_269333_(this), 8)) { victim.m_147240_(0.7, -this.direction.f_82479_, -this.direction.f_82481_); this.impact(world); }
                    }
                    if (this.f_19797_ % 3 == 0) world.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 3, 0.3, 0.05, 0.3, 0.01);
                } else { this.impact(world); this.state(RECOVER, 16); this.m_20334_(0,this.m_20184_().f_82480_,0); }
            } else if (state == RECOVER && now >= this.until) this.state(IDLE, 0);
        }
        // The parent AI step runs every tick on both sides, after the state logic.
        super.m_8107_();
    }
    /**
     * Shockwave particle and stomp sound at the feet, played on each charge hit and once when the
     * charge ends.
     */
    private void impact(ServerLevel world) {
        world.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 0, 2.5, 0, 0, 1);
        world.m_5594_(null, this.m_20183_(), AbilitySounds.GROUND_STOMP.get(), SoundSource.HOSTILE, 1, 0.7F);
    }
    /**
     * On death, the raid data releases this owner's leases. Forcing IDLE also removes the brace.
     */
    @Override public void m_6667_(DamageSource source) { if (this.m_9236_() instanceof ServerLevel world) SocietyRaidData.get(world).releaseOwner(world, this.m_20148_()); this.state(IDLE, 0); super.m_6667_(source); }
    /**
     * The empty body makes this raid-wave call do nothing.
     */
    @Override public void m_7895_(int i, boolean b) {}
    @Override public SoundEvent m_7930_() { return SoundEvents.f_11863_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11866_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11864_; }
    /**
     * Only the two cooldowns are saved; the state and its deadline are not.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128356_("CurseSummonReady", this.summonReady); tag.m_128356_("CurseSlamReady", this.slamReady); }
    /**
     * Forcing IDLE after load clears the brace and stops navigation.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.summonReady = tag.m_128454_("CurseSummonReady"); this.slamReady = tag.m_128454_("CurseSlamReady"); this.state(IDLE,0); }
    /**
     * Holds movement and look control while the target is alive and attackable, and picks one
     * action per tick.
     */
    private final class CurseCombat extends Goal {
        CurseCombat() { this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean m_8036_() { return CurseUser.this.m_5448_() != null && CurseUser.this.m_5448_().m_6084_() && CurseUser.this.m_6779_(CurseUser.this.m_5448_()); }
        @Override public void m_8037_() {
            LivingEntity target = CurseUser.this.m_5448_(); if (target == null) return; CurseUser.this.m_21563_().m_24960_(target, 30, 30);
            // New actions are only chosen while idle; running attacks finish on their own timers.
            if (CurseUser.this.attackState() != IDLE) return;
            double distance = CurseUser.this.m_20280_(target); long now = CurseUser.this.m_9236_().m_46467_();
            // Summon is tried first and needs line of sight, then slam. Otherwise the boss melees
            // targets within about 2.2 blocks (squared 5) every 20 ticks.
            if (CurseUser.this.m_21574_().m_148306_(target) && CurseUser.this.startSummon()) return;
            if (distance <= 144 && CurseUser.this.startSlam(target)) return;
            // At most every 15 ticks, the boss paths toward a target more than 4 blocks away
            // (squared 16) and stops when it is closer.
            if (now >= CurseUser.this.nextPath) { CurseUser.this.nextPath = now + 15; if (distance > 16) CurseUser.this.m_21573_().m_5624_(target, 1); else CurseUser.this.m_21573_().m_26573_(); }
            if (distance < 5 && now >= CurseUser.this.meleeReady) { CurseUser.this.meleeReady = now + 20; CurseUser.this.m_7327_(target); }
        }
    }
}
