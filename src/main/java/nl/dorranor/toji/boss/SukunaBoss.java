/*
 * Runs a boss monster whose behaviour is a state machine held in synced entity data. INTRO plays a
 * timed incarnation sequence, WAITING and COMBAT pick targets and start one timed action at a
 * time, SHRINE hovers while a SukunaShrine runs, REST pauses, and RESETTING waits for the arena to
 * be restored. m_8119_ keeps the boss inside its arena, tracks which players are present, watches
 * for a lost attempt and refreshes the boss bar and arena packets, while m_8024_ dispatches on the
 * current state. Each action is timed from ACTION_START and ends through endAction, which
 * schedules the next choice. Arena geometry comes from the SukunaFight record returned by
 * record(), and most methods skip their work when that record is absent.
 */
package nl.dorranor.toji.boss;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.cursed.BossTechniqueCaster;
import nl.dorranor.toji.abilities.cursed.CursedAbility;
import nl.dorranor.toji.abilities.cursed.DismantleProjectile;
import nl.dorranor.toji.abilities.cursed.FugaProjectile;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.boss.arena.ArenaPlan;
import nl.dorranor.toji.boss.arena.ArenaWrites;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.effects.TechniqueTerrain;
import nl.dorranor.toji.network.CursedVisualPacket;
import nl.dorranor.toji.network.SukunaArenaPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.visuals.TechniqueVisuals;

import org.joml.Vector3f;

public final class SukunaBoss extends Monster implements Vessel, BossTechniqueCaster {
    /**
     * Values of the STATE byte. m_7378_ writes a saved byte back unchanged, except that SHRINE
     * becomes REST.
     */
    public static final byte INTRO = 0;
    public static final byte WAITING = 1;
    public static final byte COMBAT = 2;
    public static final byte SHRINE = 3;
    public static final byte REST = 4;
    public static final byte RESETTING = 5;

    /**
     * Values of the ACTION byte, where NONE means no action is running. chooseAction only starts
     * MELEE, DISMANTLE, CLEAVE and LEAP; FUGA is started from shrineTick.
     */
    public static final byte NONE = 0;
    public static final byte MELEE = 1;
    public static final byte DISMANTLE = 2;
    public static final byte CLEAVE = 3;
    public static final byte FUGA = 4;
    public static final byte LEAP = 5;

    /**
     * Synced fields read by the accessors below. STATE_START and ACTION_START hold level times
     * from m_46467_, so elapsed time is always now minus the stored value. VARIANT holds
     * per-action bits, such as the Dismantle hand bit and carve bit.
     */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> PHASE = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> ACTION = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> STATE_START = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> FACE = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Component> VESSEL = SynchedEntityData.m_135353_(SukunaBoss.class, EntityDataSerializers.f_135031_);

    /**
     * Particle options used only in client-side branches: clientTick and the client part of
     * m_6153_.
     */
    private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.55F, 0.02F, 0.05F), 1.1F);
    private static final DustParticleOptions INK = new DustParticleOptions(new Vector3f(0.03F, 0.02F, 0.03F), 0.7F);
    private static final DustParticleOptions AURA = new DustParticleOptions(new Vector3f(0.85F, 0.06F, 0.12F), 0.8F);

    /**
     * The anonymous subclass makes m_18860_ return the boss's own m_20148_ id, so the bar's id
     * matches the entity's id.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("boss.tojisurvival.sukuna"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10) {
        @Override
        public UUID m_18860_() {
            return SukunaBoss.this.m_20148_();
        }
    };
    /**
     * UUIDs of the Dismantle and Fuga shots this boss launched. Ids whose entity can no longer be
     * found are pruned every 20 steps in m_8119_, and the rest are discarded on reset, death or
     * discard.
     */
    private final Set<UUID> projectiles = new HashSet<>();
    /**
     * Players credited with the attempt, in the order first seen, with repeats ignored. Filled by
     * incarnate, by hits in either direction, by watchAttempt and by the killing blow. Cleared
     * only when a reset completes or on load, and copied for rewards and guide flags on death.
     */
    private final Set<UUID> participants = new LinkedHashSet<>();

    /**
     * Arena centre, floor height and seed, copied from the ArenaPlan at incarnation and saved with
     * the entity, so SukunaFight.adopt can rebuild a missing record.
     */
    private int arenaX;
    private int arenaY;
    private int arenaZ;
    private long arenaSeed;
    /**
     * Set only by incarnate or by loading; a boss without it is removed on its first server
     * update.
     */
    private boolean incarnated;
    /**
     * Server-side copy of the phase; the PHASE byte mirrors it for clients.
     */
    private boolean phaseTwo;
    /**
     * engaged means a non-m_7500_ player is inside the arena margin; arenaOccupied means any arena
     * player is. Both are recomputed by updatePresence, before and again during each m_8119_.
     */
    private boolean engaged;
    private boolean arenaOccupied;
    /**
     * Target height for the shrine hover, set when a shrine begins.
     */
    private double hoverY;
    /**
     * Absolute level times at which each ability may be chosen again; zero means ready
     * immediately.
     */
    private long dismantleReady;
    private long cleaveReady;
    private long fugaReady;
    private long meleeReady;
    private long leapReady;
    private long shrineReady;
    /**
     * nextAction spaces out action choices, nextPath throttles re-pathing in chase, and nextTarget
     * throttles full target scans in selectTarget.
     */
    private long nextAction;
    private long nextPath;
    private long nextTarget;
    /**
     * -1 marks a timer that is not running. lostSince starts when no arena player remains;
     * stuckSince starts when the boss drops below the floor.
     */
    private long lostSince = -1L;
    private long stuckSince = -1L;
    /**
     * Last tracked target and its position, used in m_8024_ to derive targetVelocity as the
     * movement since the previous call.
     */
    private UUID lastTargetId;
    /**
     * Fuga aim point, refreshed while Fuga charges and used when it fires.
     */
    private Vec3 aim = Vec3.f_82478_;
    /**
     * Goal of the last path request. chase compares it with the new goal to skip re-pathing when
     * the goal moved by no more than 2 blocks.
     */
    private Vec3 lastGoal;
    private Vec3 lastTargetPos;
    private Vec3 targetVelocity = Vec3.f_82478_;
    /**
     * Running shrine, or null outside SHRINE; it is stopped and cleared whenever the state leaves
     * SHRINE.
     */
    private SukunaShrine shrine;

    public SukunaBoss(EntityType<? extends SukunaBoss> type, Level level) {
        super(type, level);
        this.f_21364_ = 50;
        this.m_21530_();
        this.m_274367_(1.1F);
        this.bar.m_7003_(true);
    }

    /**
     * All base values come from SukunaTuning. m_21133_ below recomputes the attribute set from
     * MAX_HEALTH.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, SukunaTuning.MAX_HEALTH)
                .m_22268_(Attributes.f_22284_, SukunaTuning.ARMOR)
                .m_22268_(Attributes.f_22285_, SukunaTuning.TOUGHNESS)
                .m_22268_(Attributes.f_22279_, SukunaTuning.SPEED)
                .m_22268_(Attributes.f_22281_, SukunaTuning.MELEE_LIGHT)
                .m_22268_(Attributes.f_22277_, SukunaTuning.FOLLOW_RANGE)
                .m_22268_(Attributes.f_22278_, SukunaTuning.KNOCKBACK_RESISTANCE);
    }

    @Override
    public double m_21133_(Attribute attribute) {
        // Only the attribute built from SukunaTuning.MAX_HEALTH is recomputed here. Every other
        // attribute, and a missing instance, fall back to super.
        if (attribute != Attributes.f_22276_) { return super.m_21133_(attribute); }
        var instance = m_21051_(attribute);
        if (instance == null) { return super.m_21133_(attribute); }
        // Recomputes the value from the base and its modifiers in three passes. First additions go
        // into the base; then each MULTIPLY_BASE adds base times its amount; then each
        // MULTIPLY_TOTAL scales the running total. Example: base 600 with a +100 addition gives
        // 700, a 0.5 MULTIPLY_BASE adds 350 for 1050, and a 0.1 MULTIPLY_TOTAL gives 1155.
        double base = instance.m_22115_();
        for (var modifier : instance.m_22104_(AttributeModifier.Operation.ADDITION)) { base += modifier.m_22218_(); }
        double value = base;
        for (var modifier : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) { value += base * modifier.m_22218_(); }
        for (var modifier : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) { value *= 1.0 + modifier.m_22218_(); }
        // NaN becomes 1, and the result is clamped between 1 and Float.MAX_VALUE, so no modifier
        // stack can bring this value to zero or below.
        return Double.isNaN(value) ? 1.0 : Mth.m_14008_(value, 1.0, Float.MAX_VALUE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults for a fresh entity: INTRO, phase 1, no action, face 3 and an empty vessel name.
        // incarnate and m_7378_ overwrite them.
        this.f_19804_.m_135372_(STATE, INTRO);
        this.f_19804_.m_135372_(PHASE, (byte) 1);
        this.f_19804_.m_135372_(ACTION, NONE);
        this.f_19804_.m_135372_(VARIANT, (byte) 0);
        this.f_19804_.m_135372_(STATE_START, 0L);
        this.f_19804_.m_135372_(ACTION_START, 0L);
        this.f_19804_.m_135372_(FACE, 3);
        this.f_19804_.m_135372_(VESSEL, Component.m_237119_());
    }

    @Override
    protected void m_8099_() {
        // The target goals only propose targets; selectTarget decides the one actually used in
        // WAITING, COMBAT and SHRINE. The nearest-target goal is filtered by validTarget, so it
        // ignores anything outside the arena margin.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, e -> {
            var level = this.m_9236_();
            return level instanceof ServerLevel server && validTarget(server, e);
        }));
    }

    public byte state() { return this.f_19804_.m_135370_(STATE); }
    public long stateStart() { return this.f_19804_.m_135370_(STATE_START); }
    public byte action() { return this.f_19804_.m_135370_(ACTION); }
    public long actionStart() { return this.f_19804_.m_135370_(ACTION_START); }
    public byte variant() { return this.f_19804_.m_135370_(VARIANT); }
    public byte phase() { return this.f_19804_.m_135370_(PHASE); }
    public int face() { return this.f_19804_.m_135370_(FACE); }
    public Component vesselName() { return this.f_19804_.m_135370_(VESSEL); }
    /**
     * During INTRO this returns the time since the state began plus the partial step, never below
     * zero. In every other state it returns 300.
     */
    @Override public double vesselAge(float partial) { return state() == INTRO ? Math.max(0.0F, m_9236_().m_46467_() + partial - stateStart()) : 300.0; }
    @Override public int vesselSkin() { return 12030323; }

    /**
     * Looks up the fight record for this boss. It is null when SukunaFight has none, and most
     * methods then do nothing.
     */
    SukunaFight.Record record() { return SukunaFight.of(this); }

    /**
     * Copies the face, name and arena coordinates and marks the boss incarnated. It credits the
     * giver if there is one, restarts INTRO at the current time and fills health to maximum.
     */
    void incarnate(int face, ArenaPlan plan, Component name, ServerPlayer giver) {
        this.f_19804_.m_135381_(FACE, face);
        this.f_19804_.m_135381_(VESSEL, name);
        this.arenaX = plan.cx;
        this.arenaY = plan.floorY;
        this.arenaZ = plan.cz;
        this.arenaSeed = plan.seed;
        this.incarnated = true;
        if (giver != null) { this.participants.add(giver.m_20148_()); }
        this.f_19804_.m_135381_(STATE, INTRO);
        this.f_19804_.m_135381_(STATE_START, m_9236_().m_46467_());
        m_21153_(m_21233_());
    }

    /**
     * Writes the new state and its start time together. It then pushes an arena packet at once, so
     * clients see the change without waiting for the 20-step resend.
     */
    private void setState(byte state, long now) {
        this.f_19804_.m_135381_(STATE, state);
        this.f_19804_.m_135381_(STATE_START, now);
        if (m_9236_() instanceof ServerLevel server) { sendArena(server, true); }
    }

    /**
     * VARIANT and ACTION_START are written before ACTION, so anything that reads a non-NONE action
     * sees matching timing and variant. Navigation stops because every action handles its own
     * movement.
     */
    private void startAction(byte action, long now, int variant) {
        this.f_19804_.m_135381_(VARIANT, (byte) variant);
        this.f_19804_.m_135381_(ACTION_START, now);
        this.f_19804_.m_135381_(ACTION, action);
        m_21573_().m_26573_();
    }

    /**
     * Frees the action slot and schedules the next choice at the phase's gap plus the action's
     * extra delay. Ability cooldowns are set separately by the caller.
     */
    private void endAction(long now, int extra) {
        this.f_19804_.m_135381_(ACTION, NONE);
        this.nextAction = now + (phaseTwo ? SukunaTuning.ACTION_GAP_PHASE2 : SukunaTuning.ACTION_GAP) + extra;
    }

    /**
     * Only Fuga has a lingering charge visual. Stopping it uses the same chargeSeed the charge
     * started with, so this must run before ACTION_START changes.
     */
    private void cancelAction(ServerLevel level) {
        if (action() == FUGA) { TechniqueVisuals.stopEntityCharge(level, m_20182_(), chargeSeed()); }
        this.f_19804_.m_135381_(ACTION, NONE);
    }

    /**
     * Mixes the entity id with the action start, so each Fuga charge gets its own seed and the
     * start and stop calls agree on it.
     */
    private long chargeSeed() { return m_20148_().getLeastSignificantBits() ^ actionStart(); }

    @Override
    public void m_8119_() {
        // Presence is refreshed before super, so the AI step inside super sees current engaged and
        // arenaOccupied values.
        if (m_9236_() instanceof ServerLevel server) { updatePresence(server); }
        super.m_8119_();
        // On clients this method only spawns particles.
        if (m_9236_().f_46443_) { clientTick(); return; }
        if (!m_6084_() || m_213877_()) { return; }

        var level = (ServerLevel) m_9236_();
        long now = level.m_46467_();
        var record = record();
        // With no record, a boss that was never incarnated, or one appearing while another fight
        // is busy, is removed. Otherwise SukunaFight.adopt rebuilds the record from the saved
        // arena values, and the boss is removed if that fails.
        if (record == null) {
            if (SukunaFight.get(level.m_7654_()).busy() || !incarnated) {
                if (!incarnated) {
                    LogUtils.getLogger().warn("Removing Sukuna {} that was not incarnated through a cursed finger", m_20148_());
                }
                m_146870_();
                return;
            }
            record = SukunaFight.adopt(this, arenaX, arenaY, arenaZ, arenaSeed, Component.Serializer.m_130703_(vesselName()));
            if (record == null) { m_146870_(); return; }
        }
        // Checked again because the steps above may have ended the boss.
        if (!m_6084_()) { return; }

        byte state = state();
        // Pull the boss back inside the arena if it ends up past the edge.
        if (state != INTRO && state != RESETTING
                && record.plan.horizontalDistanceSqr(m_20182_()) > (double) record.plan.radius * record.plan.radius) {
            // Moves the boss horizontally onto a ring 8 blocks inside the edge, along its current
            // bearing from the centre. With radius 40 and the boss 45 out along +X, it lands 32
            // out along +X at the same height. The path and horizontal motion are cleared so it
            // does not walk straight back out. INTRO and RESETTING are skipped because they
            // control the boss's position themselves.
            var centre = record.plan.standingCentre();
            var offset = m_20182_().m_82546_(centre);
            double distance = offset.m_165924_();
            double limit = record.plan.radius - 8;
            m_6021_(centre.f_82479_ + offset.f_82479_ / distance * limit, m_20186_(), centre.f_82481_ + offset.f_82481_ / distance * limit);
            m_21573_().m_26573_();
            m_20334_(0.0, m_20184_().f_82480_, 0.0);
        }

        // Recomputed after movement, so the checks below use positions from this update.
        updatePresence(level);
        // Only an attempt in progress can be lost; INTRO, WAITING and RESETTING are never reset
        // for absence.
        if (state == COMBAT || state == SHRINE || state == REST) {
            watchAttempt(level, record, now);
        }
        // With no player in the arena, the boss heals every 10 steps by half of UNCHALLENGED_REGEN
        // times maximum health. That adds up to the full UNCHALLENGED_REGEN fraction per 20 steps,
        // except during INTRO and RESETTING.
        if (!arenaOccupied && state != INTRO && state != RESETTING && f_19797_ % 10 == 0 && m_21223_() < m_21233_()) {
            m_5634_(m_21233_() * SukunaTuning.UNCHALLENGED_REGEN / 2.0F);
        }
        // unstick runs in every state but clears its own timer while RESETTING.
        unstick(level, record, now);
        if (f_19797_ % 10 == 0) { updateBar(level, record, now); }
        if (f_19797_ % 20 == 0) {
            sendArena(level, true);
            // Drops ids whose projectile can no longer be found in the level, so
            // discardProjectiles only deals with shots that still exist.
            projectiles.removeIf(id -> level.m_8791_(id) == null);
        }
        m_20095_();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Skips the state logic on clients, while dead, or when there is no record.
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_() || record() == null) { return; }
        long now = level.m_46467_();
        var tracked = m_5448_();
        // The velocity is the target's movement since the last call, but only when the same target
        // was tracked last time. A new or missing target gives zero, so lead never extrapolates
        // from another entity's position.
        targetVelocity = tracked != null && tracked.m_20148_().equals(lastTargetId) && lastTargetPos != null
                ? tracked.m_20182_().m_82546_(lastTargetPos) : Vec3.f_82478_;
        lastTargetId = tracked == null ? null : tracked.m_20148_();
        lastTargetPos = tracked == null ? null : tracked.m_20182_();
        // Exactly one state handler runs per call; any other byte does nothing.
        switch (state()) {
            case INTRO -> intro(level, now);
            case WAITING -> waiting(level, now);
            case COMBAT -> combat(level, now);
            case SHRINE -> shrineTick(level, now);
            case REST -> rest(level, now);
            case RESETTING -> resetting(level, now);
            default -> {
            }
        }
    }

    private void intro(ServerLevel level, long now) {
        // age counts from STATE_START. The boss is held still, and the sequence below is keyed to
        // exact ages: sounds at 2, 12 and 34, repeating sounds in set windows, a lightning bolt at
        // 98 and a closing sound at 190. From age 160 it looks at the nearest player within 32
        // blocks.
        int age = (int) (now - stateStart());
        m_21573_().m_26573_();
        m_20334_(0.0, m_20184_().f_82480_, 0.0);
        var nearest = level.m_45930_(this, 32.0);
        if (nearest != null && age > 160) { m_21563_().m_24960_(nearest, 10.0F, 10.0F); }
        if (age == 2) { level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11912_, SoundSource.HOSTILE, 1.0F, 0.8F); }
        if (age == 12) { level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 1.2F, 0.7F); }
        if (age >= 8 && age < 150 && age % 20 == 4) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 1.6F, 0.8F + age / 400.0F);
        }
        if (age >= 30 && age < 104 && age % 17 == 0) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12506_, SoundSource.HOSTILE, 1.0F, 0.55F + f_19796_.m_188501_() * 0.1F);
        }
        if (age == 34) { level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_215740_, SoundSource.HOSTILE, 1.2F, 0.6F); }
        // The bolt is placed on the boss and created with m_20874_(true); if the entity type
        // returns null, only the sound plays.
        if (age == 98) {
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            if (bolt != null) {
                bolt.m_6027_(m_20185_(), m_20186_(), m_20189_());
                bolt.m_20874_(true);
                level.m_7967_(bolt);
            }
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11689_.m_203334_(), SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (age >= 112 && age < 172 && age % 6 == 0) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.0F, 0.45F + f_19796_.m_188501_() * 0.1F);
        }
        if (age == 142 || age == 166) { level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(), SoundEvents.f_11708_, SoundSource.HOSTILE, 1.4F, 0.6F); }
        if (age == 190) { level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 2.4F, 0.72F); }
        // The first update at age 200 or later shows the title and leaves INTRO, so this branch
        // runs once. With a participant, the boss moves to COMBAT and holds its first action for
        // 20 steps; without one, it waits.
        if (age >= 200) {
            title(level, Component.m_237115_("boss.tojisurvival.sukuna").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    Component.m_237115_("sukuna.tojisurvival.title_king").m_130940_(ChatFormatting.RED));
            var target = nearestParticipant(level);
            if (target != null) {
                m_6710_(target);
                setState(COMBAT, now);
                nextAction = now + 20L;
            } else {
                setState(WAITING, now);
            }
        }
    }

    private void waiting(ServerLevel level, long now) {
        var record = record();
        // Crossing half health enters phase two and starts a shrine, even when no player is
        // engaged.
        if (!phaseTwo && m_21223_() <= m_21233_() * 0.5F) { enterPhaseTwo(level, now); return; }
        var centre = record.plan.standingCentre();
        // Walks back toward the centre when it is more than 2.5 blocks away (6.25 squared) and the
        // previous path has finished.
        if (m_20182_().m_82557_(centre) > 6.25 && m_21573_().m_26571_()) {
            m_21573_().m_26519_(centre.f_82479_, centre.f_82480_, centre.f_82481_, 0.8);
        }
        var target = selectTarget(level, now);
        if (target != null) {
            // An engaged player switches the boss to COMBAT. Otherwise it fights the target
            // without leaving WAITING, for example a mob that wandered into range, so the absence
            // timer and the shrine stay off.
            if (engaged) { engage(level, now); } else { skirmish(level, target, now); }
            return;
        }
        // Without a target, any running action is dropped and the boss watches the nearest player
        // within 24 blocks.
        if (action() != NONE) { cancelAction(level); }
        var watcher = level.m_45930_(this, 24.0);
        if (watcher != null) { m_21563_().m_24960_(watcher, 8.0F, 8.0F); }
    }

    /**
     * Same action flow as combat, but without the phase-two shrine check.
     */
    private void skirmish(ServerLevel level, LivingEntity foe, long now) {
        m_6710_(foe);
        if (action() != NONE) { tickAction(level, foe, now); return; }
        m_21563_().m_24960_(foe, 30.0F, 30.0F);
        double distance = m_20270_(foe);
        if (now >= nextAction && chooseAction(level, foe, distance, now)) { return; }
        chase(foe, distance, now);
    }

    /**
     * A valid target must be in this level, not removed, hittable by techniques, pass m_6779_, and
     * stand within the arena radius plus 16 blocks horizontally. A null entity or a missing record
     * is never valid.
     */
    private boolean validTarget(ServerLevel level, LivingEntity e) {
        var record = record();
        return e != null && e.m_9236_() == level && !e.m_213877_() && record != null
                && techniqueCanHit(e) && m_6779_(e)
                && record.plan.horizontalDistanceSqr(e.m_20182_()) <= Math.pow(record.plan.radius + 16, 2);
    }

    private LivingEntity selectTarget(ServerLevel level, long now) {
        var current = m_5448_();
        boolean valid = validTarget(level, current);
        // A valid current target is kept without scanning while an action runs, so actions finish
        // on the entity they began on. It is also kept until nextTarget, so a full scan runs at
        // most once every 20 steps.
        if (valid && (action() != NONE || now < nextTarget)) { return current; }
        nextTarget = now + 20L;
        LivingEntity nearest = null;
        // Distances here are squared, starting from 128 squared. Candidates must also pass the
        // TargetingConditions built on the line below.
        double best = 128.0 * 128.0;
        var conditions = TargetingConditions.m_148352_().m_148355_().m_26893_();
        for (var e : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(128.0), e -> validTarget(level, e))) {
            if (!conditions.m_26885_(this, e)) { continue; }
            double d = m_20280_(e);
            if (d < best) { best = d; nearest = e; }
        }
        // An invalid current target is replaced by the nearest candidate, which may be null. A
        // valid one is replaced only if the nearest is under 0.49 times its squared distance, that
        // is, closer than 0.7 of its distance. With the current target 10 blocks away, a candidate
        // at 6 blocks (36 < 49) wins and one at 7.5 blocks (56.25) does not.
        if (!valid || (nearest != null && best < m_20280_(current) * 0.49)) { current = nearest; }
        m_6710_(current);
        return current;
    }

    /**
     * Moves to COMBAT, delays the first action by 16 steps and clears any absence timer.
     */
    private void engage(ServerLevel level, long now) {
        setState(COMBAT, now);
        nextAction = now + 16L;
        lostSince = -1L;
    }

    private void combat(ServerLevel level, long now) {
        if (!phaseTwo && m_21223_() <= m_21233_() * 0.5F) { enterPhaseTwo(level, now); return; }
        var target = selectTarget(level, now);
        if (target == null) {
            // With no target, the boss drops its action and walks back to within 3 blocks of the
            // centre.
            if (action() != NONE) { cancelAction(level); }
            returnToCentre();
            return;
        }
        // A running action owns the turn, so the shrine cannot start until the action ends.
        if (action() != NONE) { tickAction(level, target, now); return; }
        m_21563_().m_24960_(target, 30.0F, 30.0F);
        // In phase two the shrine repeats whenever its cooldown has passed and a player is
        // engaged.
        if (phaseTwo && now >= shrineReady && engaged) { beginShrine(level, now); return; }
        double distance = m_20270_(target);
        if (now >= nextAction && chooseAction(level, target, distance, now)) { return; }
        chase(target, distance, now);
    }

    private void returnToCentre() {
        var record = record();
        if (record == null) { return; }
        var centre = record.plan.standingCentre();
        if (m_20182_().m_82557_(centre) > 9.0 && m_21573_().m_26571_()) {
            m_21573_().m_26519_(centre.f_82479_, centre.f_82480_, centre.f_82481_, 1.0);
        }
    }

    /**
     * Checks abilities in a fixed priority and starts the first that fits. Cleave needs 6.6 blocks
     * and a 3-in-4 roll; melee needs 4 blocks. Dismantle needs 4.5 to DISMANTLE_RANGE with the
     * target seen or nearer than 24. Leap needs the boss on the ground and the target seen within
     * the leap band. Each also waits for its own ready time, and returning false lets the caller
     * chase instead.
     */
    private boolean chooseAction(ServerLevel level, LivingEntity target, double distance, long now) {
        boolean sees = m_21574_().m_148306_(target);
        if (now >= cleaveReady && distance <= 6.6 && f_19796_.m_188503_(4) > 0) {
            startAction(CLEAVE, now, 0); return true;
        }
        if (now >= meleeReady && distance <= 4.0) {
            startAction(MELEE, now, f_19796_.m_188503_(2)); return true;
        }
        if (now >= dismantleReady && distance >= 4.5 && distance <= SukunaTuning.DISMANTLE_RANGE && (sees || distance < 24.0)) {
            // A 1-in-4 roll gives 4 or 5, setting carve bit 4 with either hand. Otherwise the
            // variant is 0 to 3, and bit 1 picks the hand and lane side that fireVolley uses.
            startAction(DISMANTLE, now, f_19796_.m_188503_(4) == 0 ? 4 + f_19796_.m_188503_(2) : f_19796_.m_188503_(4));
            return true;
        }
        if (now >= leapReady && m_20096_() && distance >= SukunaTuning.LEAP_MIN_DISTANCE && distance <= SukunaTuning.LEAP_MAX_DISTANCE && sees) {
            startAction(LEAP, now, 0); return true;
        }
        return false;
    }

    private void chase(LivingEntity target, double distance, long now) {
        var record = record();
        var goal = target.m_20182_();
        // Clamps the goal onto a ring 8 blocks inside the arena edge, along the target's bearing
        // from the centre, keeping its height. A target outside the ring is followed only to the
        // ring.
        if (record != null) {
            var centre = record.plan.standingCentre();
            var offset = goal.m_82546_(centre);
            double flat = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
            double limit = record.plan.radius - 8;
            if (flat > limit) {
                goal = new Vec3(centre.f_82479_ + offset.f_82479_ / flat * limit, goal.f_82480_, centre.f_82481_ + offset.f_82481_ / flat * limit);
            }
        }
        // Within 2.4 blocks the boss stops and leaves the next move to chooseAction.
        if (distance <= 2.4) { m_21573_().m_26573_(); return; }
        // A new path is requested at most every 8 steps, unless there is no previous goal or the
        // goal moved more than 2 blocks (4 squared). Beyond 10 blocks it moves at CHASE_SPEED,
        // otherwise at speed 1.
        if (now >= nextPath || lastGoal == null || lastGoal.m_82557_(goal) > 4.0) {
            nextPath = now + 8L;
            lastGoal = goal;
            m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, distance > 10.0 ? SukunaTuning.CHASE_SPEED : 1.0);
        }
    }

    /**
     * t is the number of steps since the action started. Each handler times its phases on t and
     * calls endAction itself, while an unknown action byte ends at once with no extra delay.
     */
    private void tickAction(ServerLevel level, LivingEntity target, long now) {
        int t = (int) (now - actionStart());
        switch (action()) {
            case MELEE -> melee(level, target, t, now);
            case DISMANTLE -> dismantle(level, target, t, now);
            case CLEAVE -> cleave(level, target, t, now);
            case FUGA -> fuga(level, target, t, now);
            case LEAP -> leap(level, target, t, now);
            default -> endAction(now, 0);
        }
    }

    /**
     * Computes the yaw toward the target from atan2 of the horizontal offset, converted to degrees
     * and shifted by 90. It turns at most maxTurn degrees per call and applies the result to yaw,
     * body and head so all three agree.
     */
    private void faceToward(Entity target, float maxTurn) {
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
        float turned = Mth.m_14148_(m_146908_(), yaw, maxTurn);
        m_146922_(turned);
        f_20883_ = turned;
        m_5616_(turned);
        m_21563_().m_24960_(target, maxTurn, maxTurn);
    }

    /**
     * Unit horizontal vector for the current yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    private Vec3 forward() {
        float yaw = m_146908_() * 0.017453292F;
        return new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
    }

    /**
     * Approximate hand position. Upper hands sit further forward and higher (0.65 forward, 1.45
     * up) than lower ones (0.45 forward, 1.05 up). side is forward turned a quarter turn, negated
     * for the right hand.
     */
    private Vec3 hand(boolean upper, boolean right) {
        var f = forward();
        var side = new Vec3(-f.f_82481_, 0.0, f.f_82479_).m_82490_(right ? -1.0 : 1.0);
        return m_20182_().m_82549_(f.m_82490_(upper ? 0.65 : 0.45))
                .m_82549_(side.m_82490_(upper ? 0.45 : 0.55))
                .m_82520_(0.0, upper ? 1.45 : 1.05, 0.0);
    }

    /**
     * Predicts the target's box centre when a shot of the given speed arrives. Flight time is
     * distance divided by speed, and only half of the observed horizontal velocity is
     * extrapolated. At 12 blocks and speed 3 the time is 4, so a target moving 0.2 per step along
     * X is led by 0.4.
     */
    private Vec3 lead(LivingEntity target, double speed) {
        var at = target.m_20191_().m_82399_();
        double ticks = at.m_82554_(m_146892_()) / speed;
        return at.m_82520_(targetVelocity.f_82479_ * ticks * 0.5, 0.0, targetVelocity.f_82481_ * ticks * 0.5);
    }

    /**
     * Three swings land at steps 6, 14 and 24; the middle one uses the off hand and the last is
     * heavy. The boss tracks the target until step 24, and each swing nudges it 0.22 forward. The
     * action ends at step 30 with the melee cooldown and 6 extra steps.
     */
    private void melee(ServerLevel level, LivingEntity target, int t, long now) {
        m_21573_().m_26573_();
        if (t < 24) { faceToward(target, 28.0F); }
        if (t == 6 || t == 14 || t == 24) {
            boolean heavy = t == 24;
            var f = forward();
            m_20256_(m_20184_().m_82520_(f.f_82479_ * 0.22, 0.0, f.f_82481_ * 0.22));
            m_21011_(t == 14 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
            strike(level, heavy ? SukunaTuning.MELEE_HEAVY : SukunaTuning.MELEE_LIGHT, SukunaTuning.MELEE_REACH, 80.0, heavy);
        }
        if (t >= 30) {
            meleeReady = now + SukunaTuning.MELEE_COOLDOWN;
            endAction(now, 6);
        }
    }

    /**
     * Hits every hittable living entity in a cone ahead and returns how many hits landed. For each
     * candidate, the point of its box nearest a spot 1.2 above the boss is measured. That point
     * must be within reach horizontally, within 2.6 vertically, and within halfAngle of forward;
     * halfAngle 80 spans 160 degrees.
     */
    private int strike(ServerLevel level, float damage, double reach, double halfAngle, boolean heavy) {
        var eye = m_20182_().m_82520_(0.0, 1.2, 0.0);
        var f = forward();
        int count = 0;
        for (var e : level.m_6443_(LivingEntity.class, m_20191_().m_82377_(reach + 1.0, 1.5, reach + 1.0),
                e -> e != this && e.m_6084_() && techniqueCanHit(e))) {
            var box = e.m_20191_();
            var near = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_), Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_), Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
            var offset = near.m_82546_(eye);
            if (offset.m_165924_() > reach || Math.abs(offset.f_82480_) > 2.6) { continue; }
            var flat = new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
            // Offsets under 0.2 blocks horizontally (0.04 squared) skip the angle test, because
            // such an entity overlaps the boss and its direction is not meaningful.
            if (flat.m_82556_() > 0.04 && Math.toDegrees(Math.acos(Mth.m_14008_(flat.m_82541_().m_82526_(f), -1.0, 1.0))) > halfAngle) { continue; }
            // Only hits the target accepts are counted, stagger it and credit players.
            if (!e.m_6469_(SukunaDamage.source(level, SukunaDamage.STRIKE, this, this), damage)) { continue; }
            count++;
            stagger(e, SukunaTuning.MELEE_STUN);
            if (e instanceof ServerPlayer p) { participants.add(p.m_20148_()); }
            if (heavy) {
                // Heavy knockback is scaled by one minus the target's knockback resistance clamped
                // to 0..1, so a target at 1 is not pushed.
                double push = 1.0 - Mth.m_14008_(e.m_21133_(Attributes.f_22278_), 0.0, 1.0);
                e.m_5997_(f.f_82479_ * 0.9 * push, 0.35 * push, f.f_82481_ * 0.9 * push);
                e.f_19864_ = true;
            }
        }
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), heavy ? SoundEvents.f_12316_ : SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, heavy ? 0.7F : 0.9F);
        level.m_8767_(ParticleTypes.f_123766_, m_20185_() + f.f_82479_ * 1.6, m_20186_() + 1.1, m_20189_() + f.f_82481_ * 1.6, 1, 0, 0, 0, 0);
        return count;
    }

    /**
     * Carve Dismantle (variant bit 4) uses its own windup length.
     */
    public int dismantleWindup() { return (variant() & 4) != 0 ? SukunaTuning.DISMANTLE_CARVE_WINDUP : SukunaTuning.DISMANTLE_WINDUP; }

    /**
     * Faces the target throughout, plays the charge sound 8 steps before a carve release, fires
     * the volley at the windup step and ends 8 steps later.
     */
    private void dismantle(ServerLevel level, LivingEntity target, int t, long now) {
        m_21573_().m_26573_();
        faceToward(target, 30.0F);
        int windup = dismantleWindup();
        if ((variant() & 4) != 0 && t == windup - 8) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.SUKUNA_CHARGED_DISMANTLE.get(), SoundSource.HOSTILE, 1.2F, 0.8F);
        }
        if (t == windup) { fireVolley(level, target); }
        if (t >= windup + 8) {
            dismantleReady = now + SukunaTuning.DISMANTLE_COOLDOWN;
            endAction(now, 0);
        }
    }

    /**
     * Fires three projectiles from one upper hand toward the led target point. Each lane rotates
     * the aim by lane times DISMANTLE_SPREAD about the vertical and shifts its start sideways by
     * lane times DISMANTLE_LANE, so the outer lanes fan left and right. Carve shots use a longer
     * half length, deeper cuts and a larger block budget.
     */
    private void fireVolley(ServerLevel level, LivingEntity target) {
        boolean carve = (variant() & 4) != 0;
        boolean right = (variant() & 1) == 0;
        var centre = hand(true, right);
        var at = lead(target, 3.0);
        var direction = at.m_82546_(centre).m_82541_();
        var flat = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        // When the aim has almost no horizontal part, forward() supplies the horizontal basis, and
        // a near-zero direction is replaced the same way, so side and the lanes stay defined.
        if (flat.m_82556_() < 0.0001) { flat = forward(); }
        var side = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_).m_82541_();
        if (direction.m_82556_() < 0.0001) { direction = forward(); }
        // A random roll between 0.28 and 0.70, signed by the hand, is shared by all three shots.
        float roll = (float) ((right ? 1.0 : -1.0) * (0.28 + f_19796_.m_188500_() * 0.42));
        for (int lane = -1; lane <= 1; lane++) {
            var laneDirection = direction.m_82490_(Math.cos(lane * SukunaTuning.DISMANTLE_SPREAD))
                    .m_82549_(side.m_82490_(Math.sin(lane * SukunaTuning.DISMANTLE_SPREAD))).m_82541_();
            var shot = DismantleProjectile.launchBoss(this, centre.m_82549_(side.m_82490_(lane * SukunaTuning.DISMANTLE_LANE)), laneDirection, roll,
                    SukunaTuning.DISMANTLE_DAMAGE, carve ? SukunaTuning.DISMANTLE_CARVE_HALF_LENGTH : SukunaTuning.DISMANTLE_HALF_LENGTH,
                    SukunaTuning.DISMANTLE_HALF_WIDTH, SukunaTuning.DISMANTLE_RANGE, carve ? SukunaTuning.DISMANTLE_CARVE_DEPTH : SukunaTuning.DISMANTLE_DEPTH,
                    carve ? SukunaTuning.DISMANTLE_CARVE_BUDGET : SukunaTuning.DISMANTLE_BLOCK_BUDGET);
            if (shot != null) { projectiles.add(shot.m_20148_()); }
        }
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.SUKUNA_DISMANTLE.get(), SoundSource.HOSTILE, 1.4F, 0.85F + f_19796_.m_188501_() * 0.1F);
    }

    /**
     * Tracks the target until the windup, plays a charge sound at step 8, releases at
     * CLEAVE_WINDUP and ends at step 32 with 4 extra steps.
     */
    private void cleave(ServerLevel level, LivingEntity target, int t, long now) {
        m_21573_().m_26573_();
        if (t < SukunaTuning.CLEAVE_WINDUP) { faceToward(target, 24.0F); }
        if (t == 8) { level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.SUKUNA_CHARGED_DISMANTLE.get(), SoundSource.HOSTILE, 1.0F, 0.7F); }
        if (t == SukunaTuning.CLEAVE_WINDUP) { releaseCleave(level); }
        if (t >= 32) {
            cleaveReady = now + SukunaTuning.CLEAVE_COOLDOWN;
            endAction(now, 4);
        }
    }

    /**
     * Resolves a wide slash in three stages: damage to entities in the cone, arc visuals for
     * tracking clients, then block cuts within the same cone.
     */
    private void releaseCleave(ServerLevel level) {
        var f = forward();
        var origin = m_20182_().m_82520_(0.0, 1.1, 0.0);
        var impacts = new ArrayList<Vec3>();
        for (var e : level.m_6443_(LivingEntity.class, m_20191_().m_82377_(7.0, 3.0, 7.0),
                e -> e != this && e.m_6084_() && techniqueCanHit(e))) {
            var box = e.m_20191_();
            var near = new Vec3(Mth.m_14008_(origin.f_82479_, box.f_82288_, box.f_82291_), Mth.m_14008_(origin.f_82480_, box.f_82289_, box.f_82292_), Mth.m_14008_(origin.f_82481_, box.f_82290_, box.f_82293_));
            var offset = near.m_82546_(origin);
            if (offset.m_165924_() > SukunaTuning.CLEAVE_REACH || Math.abs(offset.f_82480_) > 3.0) { continue; }
            var flat = new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
            if (flat.m_82556_() > 0.04 && Math.toDegrees(Math.acos(Mth.m_14008_(flat.m_82541_().m_82526_(f), -1.0, 1.0))) > SukunaTuning.CLEAVE_HALF_ANGLE) { continue; }
            // Blocking is read before the hit so it reflects the state the attack met. Such
            // players get m_36384_(true) afterwards, whether or not the damage landed.
            boolean blocking = e instanceof Player player && player.m_21254_();
            if (techniqueHit(e, SukunaTuning.CLEAVE_DAMAGE, this, BossTechniqueCaster.HIT_CLEAVE)) {
                stagger(e, SukunaTuning.CLEAVE_STUN);
                // Only the first 8 hit positions are passed to cleaveImpacts.
                if (impacts.size() < 8) { impacts.add(box.m_82399_()); }
            }
            if (blocking && e instanceof Player player) { player.m_36384_(true); }
        }
        // Three razor arcs fanned 45 degrees apart in front of the boss.
        for (int i = -1; i <= 1; i++) {
            double a = (m_146908_() + i * 45) * 0.017453292F;
            var dir = new Vec3(-Math.sin(a), 0.0, Math.cos(a));
            TojiNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY.with(() -> this),
                    new CursedVisualPacket(origin.m_82549_(dir.m_82490_(1.2)), origin.m_82549_(dir.m_82490_(6.0)), 0xd61c3a, false, 1.2));
        }
        TechniqueVisuals.cleaveImpacts(level, origin, f, impacts, true, m_20148_().getLeastSignificantBits() ^ level.m_46467_());
        var record = record();
        if (record != null) {
            // Collects non-air blocks above the arena floor that lie 1 to CLEAVE_REACH blocks away
            // horizontally and inside the cone. The scan covers a box from the boss's feet up 4
            // blocks.
            var cuts = new ArrayList<BlockPos>();
            int r = (int) Math.ceil(SukunaTuning.CLEAVE_REACH);
            for (var pos : BlockPos.m_121940_(m_20183_().m_7918_(-r, 0, -r), m_20183_().m_7918_(r, 4, r))) {
                var rel = Vec3.m_82512_(pos).m_82546_(origin);
                var flat = new Vec3(rel.f_82479_, 0.0, rel.f_82481_);
                if (flat.m_82553_() > SukunaTuning.CLEAVE_REACH || flat.m_82553_() < 1.0) { continue; }
                if (Math.toDegrees(Math.acos(Mth.m_14008_(flat.m_82541_().m_82526_(f), -1.0, 1.0))) > SukunaTuning.CLEAVE_HALF_ANGLE) { continue; }
                if (pos.m_123342_() <= record.plan.floorY || level.m_8055_(pos).m_60795_()) { continue; }
                cuts.add(pos.m_7949_());
            }
            // Nearest blocks go first, so the budget is spent closest to the boss. Only successful
            // cuts use budget, and particles are requested on the first attempt and after every
            // 8th successful cut, because the counter is read before it grows.
            cuts.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(origin)));
            int cut = 0;
            for (var pos : cuts) {
                if (cut >= SukunaTuning.CLEAVE_BLOCK_BUDGET) { break; }
                if (techniqueCut(pos, cut % 8 == 0)) { cut++; }
            }
        }
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.6F, 0.55F);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.SUKUNA_DISMANTLE_HIT.get(), SoundSource.HOSTILE, 1.2F, 0.75F);
    }

    /**
     * Interrupts the victim before stunning it: m_5810_ runs when m_6117_ is true, and players
     * lose any Gojo or cursed technique charge, so a stagger also cancels a channelled attack.
     */
    private static void stagger(LivingEntity e, int ticks) {
        if (e.m_6117_()) { e.m_5810_(); }
        if (e instanceof ServerPlayer p) {
            GojoAbility.interruptCharge(p);
            if (CursedAbility.charging(p)) { CursedAbility.cancel(p); }
        }
        CombatStun.apply(e, ticks);
    }

    /**
     * Sets the cooldown on its first step, then faces and re-aims at the led target until step 34
     * and sends charge visuals every 5 steps. At FUGA_CHARGE it stops the visuals and launches
     * from chest height, 0.9 ahead, toward aim. It ends at step 64, setting the cooldown again
     * from that time.
     */
    private void fuga(ServerLevel level, LivingEntity target, int t, long now) {
        m_21573_().m_26573_();
        if (t == 0) { fugaReady = now + SukunaTuning.FUGA_COOLDOWN; }
        if (t <= 34) {
            faceToward(target, 20.0F);
            aim = lead(target, SukunaTuning.FUGA_SPEED);
        }
        if (t == 0) { level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.FUGA_FLAME.get(), SoundSource.HOSTILE, 1.6F, 0.8F); }
        if (t % 5 == 0 && t < SukunaTuning.FUGA_CHARGE) { TechniqueVisuals.entityCharge(level, this, true, SukunaTuning.FUGA_CHARGE, t, chargeSeed()); }
        if (t == SukunaTuning.FUGA_CHARGE) {
            TechniqueVisuals.stopEntityCharge(level, m_20182_(), chargeSeed());
            var from = m_20182_().m_82520_(0.0, 1.45, 0.0).m_82549_(forward().m_82490_(0.9));
            var shot = FugaProjectile.launchBoss(this, from, aim.m_82546_(from), SukunaTuning.FUGA_DAMAGE,
                    SukunaTuning.FUGA_EDGE, SukunaTuning.FUGA_RADIUS, SukunaTuning.FUGA_CARVE_RADIUS, SukunaTuning.FUGA_SPEED, SukunaTuning.FUGA_FIRE_SECONDS, SukunaTuning.FUGA_BLOCK_BUDGET);
            if (shot != null) {
                projectiles.add(shot.m_20148_());
            }
        }
        if (t >= 64) {
            fugaReady = now + SukunaTuning.FUGA_COOLDOWN;
            endAction(now, 6);
        }
    }

    /**
     * Winds up facing the target, then at LEAP_WINDUP jumps toward a goal clamped 10 blocks inside
     * the edge. Horizontal speed is 0.35 plus 0.055 per block, capped at 1.9: 20 blocks gives
     * 1.45, and 30 or more gives 1.9. Vertical speed is always 0.62.
     */
    private void leap(ServerLevel level, LivingEntity target, int t, long now) {
        if (t < SukunaTuning.LEAP_WINDUP) { m_21573_().m_26573_(); faceToward(target, 30.0F); return; }
        if (t == SukunaTuning.LEAP_WINDUP) {
            var record = record();
            var goal = target.m_20182_();
            if (record != null) {
                var centre = record.plan.standingCentre();
                var offset = goal.m_82546_(centre);
                double flat = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
                double limit = record.plan.radius - 10;
                if (flat > limit) { goal = new Vec3(centre.f_82479_ + offset.f_82479_ / flat * limit, goal.f_82480_, centre.f_82481_ + offset.f_82481_ / flat * limit); }
            }
            var to = goal.m_82546_(m_20182_());
            var flat = new Vec3(to.f_82479_, 0.0, to.f_82481_);
            double d = flat.m_82553_();
            if (d > 0.01) { flat = flat.m_82490_(1.0 / d); }
            double speed = Math.min(1.9, 0.35 + d * 0.055);
            m_20334_(flat.f_82479_ * speed, 0.62, flat.f_82481_ * speed);
            f_19812_ = true;
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 0.8F, 1.4F);
            return;
        }
        // Landing resolves after step 11 once the boss is on the ground, or from step 49
        // regardless, so the leap always ends. Everyone within 3 blocks is damaged and pushed
        // outward in proportion to their offset, scaled by knockback resistance.
        if (t > 11 && (m_20096_() || t > 48)) {
            for (var e : level.m_6443_(LivingEntity.class, m_20191_().m_82377_(3.0, 1.5, 3.0),
                    e -> e != this && e.m_6084_() && techniqueCanHit(e))) {
                if (e.m_6469_(SukunaDamage.source(level, SukunaDamage.STRIKE, this, this), SukunaTuning.LEAP_DAMAGE)) {
                    double push = 1.0 - Mth.m_14008_(e.m_21133_(Attributes.f_22278_), 0.0, 1.0);
                    e.m_5997_((e.m_20185_() - m_20185_()) * 0.25 * push, 0.45 * push, (e.m_20189_() - m_20189_()) * 0.25 * push);
                    e.f_19864_ = true;
                }
            }
            level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), m_20185_(), m_20186_() + 0.15, m_20189_(), 0, 3.0, 0.0, 0.0, 1.0);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.GROUND_STOMP.get(), SoundSource.HOSTILE, 1.0F, 0.8F);
            leapReady = now + SukunaTuning.LEAP_COOLDOWN;
            endAction(now, 4);
        }
    }

    /**
     * Runs once per attempt, since phaseTwo stays true until beginReset. It shows the domain title
     * and starts the first shrine at once, regardless of the shrine cooldown.
     */
    private void enterPhaseTwo(ServerLevel level, long now) {
        phaseTwo = true;
        this.f_19804_.m_135381_(PHASE, (byte) 2);
        title(level, Component.m_237115_("sukuna.tojisurvival.title_domain").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237115_("sukuna.tojisurvival.title_shrine").m_130940_(ChatFormatting.RED));
        beginShrine(level, now);
    }

    /**
     * Cancels any action, sets the hover height and the next shrine time, and creates a shrine
     * seeded from the entity id and the current time. It switches to SHRINE before the sounds and
     * the announcement.
     */
    private void beginShrine(ServerLevel level, long now) {
        cancelAction(level);
        m_21573_().m_26573_();
        hoverY = m_20186_() + SukunaTuning.SHRINE_HOVER_HEIGHT;
        shrineReady = now + SukunaTuning.SHRINE_COOLDOWN;
        shrine = new SukunaShrine(this, m_20148_().getMostSignificantBits() ^ now);
        setState(SHRINE, now);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 3.0F, 0.55F);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.MALEVOLENT_VOID_SLASH.get(), SoundSource.HOSTILE, 2.0F, 0.8F);
        announce(level, "sukuna.tojisurvival.shrine", 116);
    }

    private void shrineTick(ServerLevel level, long now) {
        m_21573_().m_26573_();
        int age = (int) (now - stateStart());
        // For the first 176 steps the boss floats toward hoverY. Vertical speed is a quarter of
        // the remaining gap, clamped to -0.5 and to 0.75 during SHRINE_RISE or 0.3 after. Being 4
        // blocks below gives 1.0, which is clamped to 0.75.
        if (age < 176) {
            m_20242_(true);
            double climb = Mth.m_14008_((hoverY - m_20186_()) * 0.25, -0.5, age < SukunaTuning.SHRINE_RISE ? 0.75 : 0.3);
            m_20334_(0.0, climb, 0.0);
            f_19812_ = true;
            f_19789_ = 0.0F;
        } else {
            // After 176 steps gravity returns and any upward speed is dropped.
            m_20242_(false);
            m_20334_(0.0, Math.min(m_20184_().f_82480_, 0.0), 0.0);
        }

        var watcher = selectTarget(level, now);
        // Fuga starts only on the exact step SHRINE_FUGA_START, and only if a target exists then;
        // a missed step is not retried.
        if (age == SukunaTuning.SHRINE_FUGA_START && watcher != null) {
            startAction(FUGA, now, 0);
            announce(level, "sukuna.tojisurvival.fuga", 116);
        }
        // During the shrine, Fuga runs here rather than through tickAction, and losing the target
        // cancels it.
        if (action() == FUGA) {
            if (watcher == null) { cancelAction(level); }
            else { fuga(level, watcher, (int) (now - actionStart()), now); }
        } else if (watcher != null) {
            m_21563_().m_24960_(watcher, 6.0F, 6.0F);
        }

        // The shrine ends when it is missing or its tick returns false. The boss then lands and
        // moves to REST.
        if (shrine == null || !shrine.tick(this, level)) {
            if (shrine != null) { shrine.stop(level); }
            shrine = null;
            cancelAction(level);
            m_20242_(false);
            setState(REST, now);
            announce(level, "sukuna.tojisurvival.rest", 116);
        }
    }

    /**
     * Stands still for SHRINE_REST steps, then returns to COMBAT with a 12-step delay before the
     * next action.
     */
    private void rest(ServerLevel level, long now) {
        m_21573_().m_26573_();
        m_20334_(0.0, m_20184_().f_82480_, 0.0);
        if (now - stateStart() >= SukunaTuning.SHRINE_REST) {
            setState(COMBAT, now);
            nextAction = now + 12L;
        }
    }

    /**
     * Counts players that are alive, not removed, not m_5833_, in this level and within radius
     * plus PARTICIPANT_MARGIN horizontally. m_7500_ players count here but are excluded by
     * participant.
     */
    private boolean arenaPlayer(Player p) {
        var record = record();
        return p.m_6084_() && !p.m_213877_() && !p.m_5833_() && p.m_9236_() == m_9236_()
                && record != null && record.plan.horizontalDistanceSqr(p.m_20182_()) <= Math.pow(record.plan.radius + SukunaTuning.PARTICIPANT_MARGIN, 2);
    }

    /**
     * arenaOccupied gates block cutting, ignition and the regeneration pause. engaged gates COMBAT
     * entry, the repeating shrine and the cap on damage from non-player mobs.
     */
    private void updatePresence(ServerLevel level) {
        engaged = false;
        arenaOccupied = false;
        for (var p : level.m_6907_()) {
            if (arenaPlayer(p)) {
                arenaOccupied = true;
                if (!p.m_7500_()) { engaged = true; }
            }
        }
    }

    boolean participant(LivingEntity e) { return e instanceof Player p && !p.m_7500_() && arenaPlayer(p); }

    /**
     * Returns the participant with the smallest squared distance that also passes the same
     * targeting conditions selectTarget uses, or null if there is none.
     */
    private Player nearestParticipant(ServerLevel level) {
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var p : level.m_6907_()) {
            if (participant(p) && TargetingConditions.m_148352_().m_148355_().m_26893_().m_26885_(this, p)) {
                double d = m_20280_(p);
                if (d < bestDistance) { bestDistance = d; best = p; }
            }
        }
        return best;
    }

    /**
     * Credits every arena player and clears the absence timer while anyone is present. Once the
     * arena is empty, the attempt resets after DEATH_GRACE if the record's last death is within
     * 660 steps of now and no earlier than 60 steps before the arena emptied; otherwise it resets
     * after ABSENCE_GRACE. For a death at 1000 with the arena empty from 1005, the death case
     * holds until now reaches 1660.
     */
    private void watchAttempt(ServerLevel level, SukunaFight.Record record, long now) {
        boolean any = false;
        for (var p : level.m_6907_()) {
            if (arenaPlayer(p)) { any = true; participants.add(p.m_20148_()); }
        }
        if (any) { lostSince = -1L; return; }
        if (lostSince < 0L) { lostSince = now; }
        boolean died = now - record.lastDeath() <= 660L && record.lastDeath() >= lostSince - 60L;
        if (now - lostSince >= (died ? SukunaTuning.DEATH_GRACE : SukunaTuning.ABSENCE_GRACE)) { beginReset(level, now, died ? "lost" : "fled"); }
    }

    /**
     * Returns the fight to its starting condition. It stops the shrine and projectiles, clears
     * target and motion, teleports to the standing centre at full health and returns to phase one
     * with every cooldown ready. It then increments attempts, asks SukunaFight to restore the
     * arena and marks the fight data changed. The early return makes calls while RESETTING do
     * nothing.
     */
    private void beginReset(ServerLevel level, long now, String reason) {
        if (state() == RESETTING) { return; }
        var record = record();
        if (record == null) { return; }
        cancelAction(level);
        if (shrine != null) { shrine.stop(level); shrine = null; }
        discardProjectiles(level);
        m_21219_();
        m_20095_();
        m_6710_(null);
        nextTarget = 0L;
        m_20242_(false);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        f_19789_ = 0.0F;
        var centre = record.plan.standingCentre();
        m_6021_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
        m_21153_(m_21233_());
        phaseTwo = false;
        this.f_19804_.m_135381_(PHASE, (byte) 1);
        shrineReady = 0L;
        fugaReady = 0L;
        leapReady = 0L;
        meleeReady = 0L;
        cleaveReady = 0L;
        dismantleReady = 0L;
        nextAction = now + 40L;
        lostSince = -1L;
        stuckSince = -1L;
        record.attempts++;
        SukunaFight.requestRestore(record);
        SukunaFight.get(level.m_7654_()).changed();
        setState(RESETTING, now);
        // reason picks the message key, lost or fled from watchAttempt. Players within radius plus
        // 64 blocks horizontally receive it.
        var message = Component.m_237115_("sukuna.tojisurvival.reset_" + reason).m_130940_(ChatFormatting.DARK_RED);
        for (var p : level.m_6907_()) {
            if (record.plan.horizontalDistanceSqr(p.m_20182_()) < Math.pow(record.plan.radius + 64, 2)) { p.m_213846_(message); }
        }
    }

    /**
     * Holds still until the record reports the arena ready, or is gone. Participants are cleared
     * only then, so the next attempt starts with fresh credit.
     */
    private void resetting(ServerLevel level, long now) {
        m_21573_().m_26573_();
        m_20334_(0.0, m_20184_().f_82480_, 0.0);
        var record = record();
        if (record == null || record.arenaReady()) {
            participants.clear();
            setState(WAITING, now);
        }
    }

    /**
     * Discards every tracked shot still found in the level and forgets all the ids.
     */
    private void discardProjectiles(ServerLevel level) {
        for (var id : projectiles) {
            var entity = level.m_8791_(id);
            if (entity != null) { entity.m_146870_(); }
        }
        projectiles.clear();
    }

    /**
     * When the boss stays more than 1 block below the arena floor for over 100 steps, it moves to
     * the record job's safeSpot if that returns a position. The timer restarts either way, so the
     * next try comes 100 steps later; without a job the timer keeps running.
     */
    private void unstick(ServerLevel level, SukunaFight.Record record, long now) {
        if (m_20186_() >= record.plan.floorY - 1 || state() == RESETTING) {
            stuckSince = -1L;
            return;
        }
        if (stuckSince < 0L) { stuckSince = now; }
        if (now - stuckSince > 100L && record.job() != null) {
            var safe = record.job().safeSpot(level, this);
            if (safe != null) {
                m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
                f_19789_ = 0.0F;
            }
            stuckSince = -1L;
        }
    }

    /**
     * Returns true to refuse a damage source. Sources tagged f_268738_ are always accepted, even
     * in INTRO and RESETTING. Otherwise those two states refuse everything, as do one tag, seven
     * listed damage types, and any source whose m_7639_ is the boss itself.
     */
    @Override
    public boolean m_6673_(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) { return false; }
        byte state = state();
        if (state == INTRO || state == RESETTING) { return true; }
        if (source.m_269533_(DamageTypeTags.f_268549_) || source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268613_) || source.m_276093_(DamageTypes.f_268468_) || source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268546_) || source.m_276093_(DamageTypes.f_268434_)) { return true; }
        if (source.m_7639_() == this) { return true; }
        return super.m_6673_(source);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_6673_(source)) { return false; }
        // Reshapes the amount unless the source carries f_268738_. SHRINE multiplies it by
        // SHRINE_DAMAGE_TAKEN, and each hit is capped at HIT_CAP of maximum health. In phase one
        // health cannot drop below 1, so with these sources phase two must begin before the boss
        // can die.
        if (!source.m_269533_(DamageTypeTags.f_268738_)) {
            if (state() == SHRINE) { amount *= SukunaTuning.SHRINE_DAMAGE_TAKEN; }
            amount = Math.min(amount, m_21233_() * SukunaTuning.HIT_CAP);
            if (!phaseTwo) { amount = Math.min(amount, Math.max(0.0F, m_21223_() - 1.0F)); }
            // While no player is engaged, non-player attackers can bring health down only to half
            // plus 1 in phase one, or to 1 in phase two. With 1000 maximum health and 520 current,
            // a mob's hit of 50 becomes 19.
            if (!engaged && source.m_7639_() instanceof LivingEntity attacker && !(attacker instanceof Player)) {
                amount = Math.min(amount, Math.max(0.0F, m_21223_() - (phaseTwo ? 1.0F : m_21233_() * 0.5F + 1.0F)));
            }
        }
        boolean result = super.m_6469_(source, amount);
        // A landed hit from a valid attacker retargets the boss and postpones the next full scan
        // by 20 steps.
        if (result && source.m_7639_() instanceof LivingEntity attacker && m_9236_() instanceof ServerLevel level && validTarget(level, attacker)) {
            m_6710_(attacker);
            nextTarget = level.m_46467_() + 20L;
        }
        if (result && source.m_7639_() instanceof ServerPlayer p && m_9236_() instanceof ServerLevel level) {
            participants.add(p.m_20148_());
            // A participant hitting a waiting boss starts COMBAT at once.
            if (state() == WAITING && participant(p)) {
                m_6710_(p);
                engage(level, level.m_46467_());
            }
        }
        return result;
    }

    /**
     * The call is ignored in INTRO, RESETTING and SHRINE.
     */
    @Override
    public void m_147240_(double strength, double x, double z) {
        byte state = state();
        if (state == INTRO || state == RESETTING || state == SHRINE) { return; }
        super.m_147240_(strength, x, z);
    }

    /**
     * Ignores the argument and always passes false to super.
     */
    @Override
    public void m_21557_(boolean noAi) {
        super.m_21557_(false);
    }

    /**
     * Returns false for COMBAT_STUN instances and defers to super for all others.
     */
    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return effect.m_19544_() != TojiContent.COMBAT_STUN.get() && super.m_7301_(effect);
    }

    @Override public boolean m_6785_(double distance) { return false; }
    @Override public void m_6043_() { }
    @Override protected boolean m_8028_() { return false; }
    @Override public boolean m_6072_() { return false; }
    @Override public boolean m_6573_(Player player) { return false; }
    @Override protected boolean m_7341_(Entity vehicle) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    @Override protected void m_7472_(DamageSource source, int looting, boolean recent) { }
    @Override protected SoundEvent m_7515_() { return null; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12506_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215779_; }
    @Override public float m_6100_() { return 0.62F; }
    /**
     * m_6457_ with a player also pushes an arena packet, and m_6452_ removes that player from the
     * bar.
     */
    @Override public void m_6457_(ServerPlayer p) { super.m_6457_(p); if (m_9236_() instanceof ServerLevel level) { sendArena(level, true); } }
    @Override public void m_6452_(ServerPlayer p) { super.m_6452_(p); bar.m_6539_(p); }

    /**
     * Clears the boss bar on the server side only.
     */
    @Override
    public void onRemovedFromWorld() {
        if (!m_9236_().f_46443_) { bar.m_7706_(); }
        super.onRemovedFromWorld();
    }

    @Override
    public void m_6667_(DamageSource source) {
        // wasDead makes the cleanup run only on the call that first sets f_20890_, and only on a
        // server.
        boolean wasDead = f_20890_;
        super.m_6667_(source);
        if (wasDead || !f_20890_ || !(m_9236_() instanceof ServerLevel level)) { return; }
        cancelAction(level);
        if (shrine != null) { shrine.stop(level); shrine = null; }
        discardProjectiles(level);
        m_20242_(false);
        // The killer is credited before the participant set is copied for rewards, guide flags and
        // the fight record.
        Entity killer = source.m_7639_();
        if (killer instanceof ServerPlayer p) { participants.add(p.m_20148_()); }
        var record = record();
        if (record != null) {
            var message = Component.m_237110_("sukuna.tojisurvival.defeated",
                    killer == null ? Component.m_237115_("sukuna.tojisurvival.unknown") : killer.m_5446_()).m_130940_(ChatFormatting.GOLD);
            for (var p : level.m_6907_()) {
                if (record.plan.horizontalDistanceSqr(p.m_20182_()) < Math.pow(record.plan.radius + 64, 2)) { p.m_213846_(message); }
            }
        }
        SukunaRewards.defeated(this, List.copyOf(participants), source);
        GuideFlags.grantAll(level.m_7654_(), participants, "sukuna_defeated");
        // The record gets the killer's name, or the source's m_19385_ when there is no killer.
        SukunaFight.defeated(this, List.copyOf(participants), killer == null ? source.m_19385_() : killer.m_7755_().getString());
        sendArenaEnded(level);
        bar.m_7706_();
    }

    /**
     * Sends the ended packet to players within 221 blocks, compared as squared distance.
     */
    private void sendArenaEnded(ServerLevel level) {
        var packet = SukunaArenaPacket.ended(m_19879_());
        for (var p : level.m_6907_()) {
            if (p.m_20280_(this) < Math.pow(221.0, 2)) {
                TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet);
            }
        }
    }

    @Override
    protected void m_6153_() {
        // f_20919_ counts steps since death. Clients spawn three particles per step, one of them
        // blood. The server plays a sound at 30 and, from 60, broadcasts event 60 and removes the
        // boss with KILLED; the m_213877_ check makes that happen once.
        f_20919_++;
        if (m_9236_().f_46443_) {
            for (int i = 0; i < 3; i++) {
                m_9236_().m_7106_(i == 0 ? BLOOD : ParticleTypes.f_123755_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5) * 1.2, m_20186_() + f_19796_.m_188500_() * 1.6,
                        m_20189_() + (f_19796_.m_188500_() - 0.5) * 1.2, 0.0, 0.04, 0.0);
            }
            return;
        }
        if (f_20919_ == 30 && m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.5F);
        }
        if (f_20919_ >= 60 && !m_213877_()) {
            m_9236_().m_7605_(this, (byte) 60);
            m_142687_(RemovalReason.KILLED);
        }
    }

    /**
     * The bar is cleared for any removal on the server. Fight cleanup and SukunaFight.vanished run
     * only for DISCARDED with a record, because death is handled in m_6667_.
     */
    @Override
    public void m_142687_(RemovalReason reason) {
        if (m_9236_() instanceof ServerLevel level) {
            bar.m_7706_();
            if (reason == RemovalReason.DISCARDED && record() != null) {
                if (shrine != null) { shrine.stop(level); shrine = null; }
                discardProjectiles(level);
                sendArenaEnded(level);
                SukunaFight.vanished(this);
            }
        }
        super.m_142687_(reason);
    }

    /**
     * Produces particle effects only, chosen from the synced state. INTRO draws on
     * VesselTransformation curves of the state age, and SHRINE scatters aura up to 5 blocks out.
     * REST emits from the face every 8 steps, and COMBAT or WAITING emit aura more often in phase
     * two.
     */
    private void clientTick() {
        long now = m_9236_().m_46467_();
        double age = now - stateStart();
        byte s = state();
        var r = this.f_19796_;
        var f = forward();
        var side = new Vec3(-f.f_82481_, 0.0, f.f_82479_);

        // Vessel transformation: blood, tattoo ink, the extra arms and the rising aura.
        if (s == INTRO) {
            double pain = VesselTransformation.pain(age);
            if (pain > 0.25 && r.m_188503_(3) == 0) {
                m_9236_().m_7106_(BLOOD, m_20185_() + (r.m_188500_() - 0.5) * 0.8, m_20186_() + 1.0 + r.m_188500_() * 0.9,
                        m_20189_() + (r.m_188500_() - 0.5) * 0.8, 0.0, 0.02, 0.0);
            }
            double tattoos = VesselTransformation.tattoos(age);
            // Tattoo, arm and sky particles appear only while their curve is strictly between 0
            // and 1, that is, while that stage is in progress.
            if (tattoos > 0.0 && tattoos < 1.0 && r.m_188503_(2) == 0) {
                m_9236_().m_7106_(INK, m_20185_() + f.f_82479_ * 0.3 + (r.m_188500_() - 0.5) * 0.5,
                        m_20186_() + 1.55 + r.m_188500_() * 0.4, m_20189_() + f.f_82481_ * 0.3 + (r.m_188500_() - 0.5) * 0.5,
                        0.0, 0.01, 0.0);
            }
            double arms = VesselTransformation.arms(age);
            if (arms > 0.0 && arms < 1.0) {
                for (int i = 0; i < 2; i++) {
                    // One emitter behind each shoulder, mirrored by k.
                    double k = i == 0 ? 1.0 : -1.0;
                    var back = m_20182_().m_82549_(f.m_82490_(-0.3)).m_82549_(side.m_82490_(k * 0.3)).m_82520_(0.0, 1.15, 0.0);
                    m_9236_().m_7106_(BLOOD, back.f_82479_ + (r.m_188500_() - 0.5) * 0.2, back.f_82480_ + (r.m_188500_() - 0.5) * 0.2,
                            back.f_82481_ + (r.m_188500_() - 0.5) * 0.2, -f.f_82479_ * 0.05, 0.03, -f.f_82481_ * 0.05);
                    if (r.m_188503_(4) == 0) {
                        m_9236_().m_7106_(ParticleTypes.f_123784_, back.f_82479_, back.f_82480_, back.f_82481_, 0.0, 0.0, 0.0);
                    }
                }
            }
            double sky = VesselTransformation.sky(age);
            if (sky > 0.0 && sky < 1.0 && r.m_188503_(2) == 0) {
                double a = r.m_188500_() * Math.PI * 2.0;
                m_9236_().m_7106_(AURA, m_20185_() + Math.cos(a) * 1.4, m_20186_() + 0.1, m_20189_() + Math.sin(a) * 1.4, 0.0, 0.12, 0.0);
            }
        } else if (s == SHRINE) {
            for (int i = 0; i < 2; i++) {
                double a = r.m_188500_() * Math.PI * 2.0, d = 1.0 + r.m_188500_() * 4.0;
                m_9236_().m_7106_(AURA, m_20185_() + Math.cos(a) * d, m_20186_() + 0.2 + r.m_188500_() * 2.5,
                        m_20189_() + Math.sin(a) * d, 0.0, 0.06, 0.0);
            }
        } else if (s == REST) {
            if (f_19797_ % 8 == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123759_, m_20185_() + f.f_82479_ * 0.45, m_20186_() + 1.55,
                        m_20189_() + f.f_82481_ * 0.45, f.f_82479_ * 0.02, 0.01, f.f_82481_ * 0.02);
            }
        } else if (s == COMBAT || s == WAITING) {
            if (r.m_188503_(phase() == 2 ? 2 : 5) == 0) {
                m_9236_().m_7106_(AURA, m_20185_() + (r.m_188500_() - 0.5) * 0.9, m_20186_() + 0.1,
                        m_20189_() + (r.m_188500_() - 0.5) * 0.9, 0.0, 0.05, 0.0);
            }
        }

        // Flames gathering in front of the chest while Fuga winds up.
        if (action() == FUGA && now - actionStart() < 40L) {
            var at = m_20182_().m_82549_(f.m_82490_(0.8)).m_82520_(0.0, 1.4, 0.0);
            for (int i = 0; i < 2; i++) {
                m_9236_().m_7106_(ParticleTypes.f_123744_, at.f_82479_ + (r.m_188500_() - 0.5) * 0.5,
                        at.f_82480_ + (r.m_188500_() - 0.5) * 0.4, at.f_82481_ + (r.m_188500_() - 0.5) * 0.5, 0.0, 0.01, 0.0);
            }
        }
    }

    /**
     * Stores everything under one Sukuna compound. State age and cooldowns are saved as time
     * remaining from now, never negative, so they resume relative to the load time even if the
     * level time differs.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        var data = new CompoundTag();
        long now = m_9236_().m_46467_();
        data.m_128344_("State", state());
        data.m_128356_("StateAge", Math.max(0L, now - stateStart()));
        data.m_128379_("PhaseTwo", phaseTwo);
        data.m_128405_("Face", face());
        data.m_128359_("Vessel", Component.Serializer.m_130703_(vesselName()));
        data.m_128379_("Incarnated", incarnated);
        data.m_128405_("ArenaX", arenaX);
        data.m_128405_("ArenaY", arenaY);
        data.m_128405_("ArenaZ", arenaZ);
        data.m_128356_("ArenaSeed", arenaSeed);
        // The order dismantle, cleave, fuga, melee, leap, shrine must match the indices m_7378_
        // reads back.
        long[] ready = {dismantleReady, cleaveReady, fugaReady, meleeReady, leapReady, shrineReady};
        long[] left = new long[ready.length];
        for (int i = 0; i < ready.length; i++) { left[i] = Math.max(0L, ready[i] - now); }
        data.m_128388_("Cooldowns", left);
        var ids = new ListTag();
        for (var id : participants) { ids.add(NbtUtils.m_129226_(id)); }
        data.m_128365_("Participants", ids);
        tag.m_128365_("Sukuna", data);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        var data = tag.m_128469_("Sukuna");
        long now = m_9236_().m_46467_();
        byte s = data.m_128445_("State");
        long age = data.m_128454_("StateAge");
        // A shrine cannot be resumed after loading; fall back to the rest state.
        if (s == SHRINE) { s = REST; age = 0L; }
        // The hover flag is cleared and any action is dropped, because neither a running action
        // nor the shrine is saved.
        m_20242_(false);
        this.f_19804_.m_135381_(STATE, s);
        // STATE_START is set so that now minus it equals the saved age.
        this.f_19804_.m_135381_(STATE_START, now - age);
        this.f_19804_.m_135381_(ACTION, NONE);
        phaseTwo = data.m_128471_("PhaseTwo");
        this.f_19804_.m_135381_(PHASE, (byte) (phaseTwo ? 2 : 1));
        // Face defaults to 3 when absent. A vessel name that fails to parse, or parses to null,
        // leaves the current name.
        this.f_19804_.m_135381_(FACE, data.m_128441_("Face") ? data.m_128451_("Face") : 3);
        try {
            var name = Component.Serializer.m_130701_(data.m_128461_("Vessel"));
            if (name != null) { this.f_19804_.m_135381_(VESSEL, name); }
        } catch (RuntimeException ignored) { }
        incarnated = data.m_128471_("Incarnated");
        arenaX = data.m_128451_("ArenaX");
        arenaY = data.m_128451_("ArenaY");
        arenaZ = data.m_128451_("ArenaZ");
        arenaSeed = data.m_128454_("ArenaSeed");
        long[] left = data.m_128467_("Cooldowns");
        long[] ready = new long[6];
        // A missing or short Cooldowns array leaves the remaining entries at 0, meaning ready at
        // once; extra entries are ignored.
        for (int i = 0; i < Math.min(6, left.length); i++) { ready[i] = now + left[i]; }
        dismantleReady = ready[0];
        cleaveReady = ready[1];
        fugaReady = ready[2];
        meleeReady = ready[3];
        leapReady = ready[4];
        shrineReady = ready[5];
        participants.clear();
        // Reads only int-array tags, the form written by m_129226_.
        for (Tag raw : data.m_128437_("Participants", Tag.TAG_INT_ARRAY)) { participants.add(NbtUtils.m_129233_(raw)); }
    }

    /**
     * Everything alive can be hit except the boss itself, armor stands, and players for whom
     * m_7500_ or m_5833_ is true.
     */
    @Override public boolean techniqueCanHit(LivingEntity e) { return e != this && e.m_6084_() && !(e instanceof ArmorStand) && (!(e instanceof Player p) || (!p.m_7500_() && !p.m_5833_())); }

    @Override
    public boolean techniqueHit(LivingEntity e, float damage, Entity direct, int kind) {
        if (!(m_9236_() instanceof ServerLevel level) || !techniqueCanHit(e)) { return false; }
        // kind 1 maps to FUGA damage, 3 to SHRINE, and any other value to SLASH. The target is
        // credited as a participant only when the damage lands on a ServerPlayer.
        var type = kind == 1 ? SukunaDamage.FUGA : kind == 3 ? SukunaDamage.SHRINE : SukunaDamage.SLASH;
        boolean hit = e.m_6469_(SukunaDamage.source(level, type, direct, this), damage);
        if (hit && e instanceof ServerPlayer p) { participants.add(p.m_20148_()); }
        return hit;
    }

    private boolean griefing(ServerLevel level) {
        return ForgeEventFactory.getMobGriefingEvent(level, this);
    }

    /**
     * Refuses unless a player occupies the arena and the position passes m_46749_, lies inside the
     * plan and is off the protected floor. The block must have non-negative hardness below that of
     * Blocks.f_50080_'s default state and must not be tagged MAXIMUM_ONLY. Both the mob griefing
     * event and onEntityDestroyBlock must allow it, and the result of ArenaWrites.destroy is
     * returned.
     */
    @Override
    public boolean techniqueCut(BlockPos pos, boolean particles) {
        if (!arenaOccupied || !(m_9236_() instanceof ServerLevel level) || !level.m_46749_(pos)) { return false; }
        var record = record();
        if (record == null || !record.plan.inside(pos.m_123341_(), pos.m_123343_()) || record.plan.protectedFloor(pos)) { return false; }
        var state = level.m_8055_(pos);
        if (state.m_60795_()) { return false; }
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0.0F || hardness >= Blocks.f_50080_.m_49966_().m_60800_(level, pos) || state.m_204336_(TechniqueTerrain.MAXIMUM_ONLY)) { return false; }
        if (griefing(level) && ForgeEventFactory.onEntityDestroyBlock(this, pos, state)) {
            return ArenaWrites.destroy(level, pos, particles);
        }
        return false;
    }

    /**
     * Places cursed flame only in air above the floor inside the plan. The flame state must pass
     * m_60710_, griefing must be allowed and a player must be present.
     */
    @Override
    public void techniqueIgnite(BlockPos pos) {
        if (!arenaOccupied || !(m_9236_() instanceof ServerLevel level) || !griefing(level)) { return; }
        var record = record();
        if (record == null || !record.plan.inside(pos.m_123341_(), pos.m_123343_()) || pos.m_123342_() <= record.plan.floorY) { return; }
        var flame = TojiContent.CURSED_FLAME.get().m_49966_();
        if (level.m_8055_(pos).m_60795_() && flame.m_60710_(level, pos)) {
            ArenaWrites.set(level, pos, flame);
        }
    }

    /**
     * Progress is health over maximum, clamped to 0..1. The bar stays hidden for the first 168
     * steps of INTRO, then shows to players within radius plus 24 blocks horizontally.
     */
    private void updateBar(ServerLevel level, SukunaFight.Record record, long now) {
        bar.m_142711_(Mth.m_14036_(m_21223_() / m_21233_(), 0.0F, 1.0F));
        boolean visible = state() != INTRO || now - stateStart() >= 168L;
        double range = Math.pow(record.plan.radius + 24, 2);
        for (var p : level.m_6907_()) {
            boolean near = visible && record.plan.horizontalDistanceSqr(p.m_20182_()) <= range;
            if (near && !bar.m_8324_().contains(p)) {
                bar.m_6543_(p);
            } else if (!near && bar.m_8324_().contains(p)) {
                bar.m_6539_(p);
            }
        }
        // A second pass over a copy drops players that left this level or were removed, which the
        // first loop over this level's players cannot reach.
        for (var p : List.copyOf(bar.m_8324_())) {
            if (p.m_9236_() != level || p.m_213877_()) {
                bar.m_6539_(p);
            }
        }
    }

    /**
     * Sends the arena description: centre, floor, radius, state, start time, phase, vessel name
     * and shrine damage radius. Players within radius plus 64 receive it, measured horizontally
     * from the standing centre by putting each player's own height into the comparison.
     */
    private void sendArena(ServerLevel level, boolean active) {
        var record = record();
        // An active packet needs a record, so without one nothing is sent. An ended packet falls
        // back to the boss position and a radius of 125.
        if (record == null && active) { return; }
        var packet = active ? new SukunaArenaPacket(true, m_19879_(), record.plan.cx, record.plan.floorY, record.plan.cz,
                record.plan.radius, state(), stateStart(), phase(), vesselName(), (float) SukunaTuning.shrineDamageRadius())
                : SukunaArenaPacket.ended(m_19879_());
        var centre = record != null ? record.plan.standingCentre() : m_20182_();
        double range = Math.pow((record != null ? record.plan.radius : 125) + 64, 2);
        for (var p : level.m_6907_()) {
            if (p.m_20182_().m_82531_(centre.f_82479_, p.m_20186_(), centre.f_82481_) <= range) {
                TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet);
            }
        }
    }

    /**
     * Shows the title and subtitle to players within radius plus 32 blocks horizontally, sending
     * the timing packet before the two texts.
     */
    private void title(ServerLevel level, Component title, Component subtitle) {
        var record = record();
        if (record == null) { return; }
        double range = Math.pow(record.plan.radius + 32, 2);
        for (var p : level.m_6907_()) {
            if (record.plan.horizontalDistanceSqr(p.m_20182_()) <= range) {
                p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(8, 50, 22));
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
            }
        }
    }

    /**
     * Sends bold red text through m_5661_(text, true) to players within radius blocks, compared as
     * squared distance.
     */
    private void announce(ServerLevel level, String key, int radius) {
        var text = Component.m_237115_(key).m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
        for (var p : level.m_6907_()) {
            if (p.m_20280_(this) <= radius * radius) { p.m_5661_(text, true); }
        }
    }
}
