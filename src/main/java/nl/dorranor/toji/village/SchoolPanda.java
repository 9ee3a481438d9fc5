/*
 * A persistent, never-despawning mob that fights enemies with punches, talks to players for a
 * quest, follows a bonded player and guards a school yard. Three synced values (ACTION, FAINTED,
 * GORILLA) carry state to clients, which use them for animation timing and particles; the server
 * changes them through act(), faint(), gorilla(int) and endGorilla(). The damage handler m_6469_
 * decides between ignoring a hit, fainting, entering Gorilla Mode or taking normal damage, and the
 * per-tick method m_8107_ counts those states down and checks whether a bonded panda should go
 * home. Bond, stay order, scheduled return and school key live in persistent data, while faint and
 * Gorilla timers are written and read in m_7380_ and m_7378_.
 */
package nl.dorranor.toji.village;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

import org.joml.Vector3f;

/**
 * The school panda: a persistent, named NPC that brawls enemies with alternating cursed-energy
 * punches (every third hit is a knockback burst with a ground shockwave), can be talked to for his
 * quest, follows a bonded player, and guards his yard.
 *
 * Players cannot hurt him. While bonded, a blow that would kill him makes him faint instead; at low
 * health (once unlocked and off cooldown) he enters Gorilla Mode.
 */
public final class SchoolPanda extends PathfinderMob {

    /**
     * Action codes stored in the synced ACTION value; clients read them through action() to choose
     * an animation, and the countdown set by act() returns the value to IDLE.
     */
    public static final int IDLE = 0;
    public static final int PUNCH_RIGHT = 1;
    public static final int PUNCH_LEFT = 2;
    public static final int WAVE = 3;
    public static final int BURST = 4;
    public static final int ROAR = 5;

    /** How long Gorilla Mode lasts (3 minutes), and how long after it ends before it can trigger again. */
    public static final int GORILLA_TICKS = 3600;
    /**
     * 12000 ticks is ten minutes at 20 ticks per second; gorilla(int) sets the ready time to the
     * end time plus this, so with GORILLA_TICKS the next trigger is at least 15600 ticks after the
     * previous start.
     */
    public static final int GORILLA_COOLDOWN = 12000;

    /**
     * Synced values registered against this class and given their defaults in m_8097_; the server
     * writes them, and the client reads ACTION for animation and FAINTED and GORILLA for
     * particles.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.m_135353_(SchoolPanda.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FAINTED =
            SynchedEntityData.m_135353_(SchoolPanda.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> GORILLA =
            SynchedEntityData.m_135353_(SchoolPanda.class, EntityDataSerializers.f_135035_);

    /** Gorilla Mode's extra health is a fixed-UUID modifier, so it can be found and removed again. */
    private static final UUID GORILLA_HEALTH = UUID.fromString("5d2f6a8e-4b1c-4c7e-9a33-3f1d2b8e6c71");

    /**
     * Persistent-data keys: FOLLOW holds the bonded player's UUID, STAY a flag and RETURN_HOME the
     * due time of a scheduled return; FOLLOW and STAY are package-private so other classes in this
     * package can use them.
     */
    static final String FOLLOW = "TojiPandaFollow";
    static final String STAY = "TojiPandaStay";
    private static final String RETURN_HOME = "TojiPandaReturnHomeAt";

    /**
     * faintTicks is counted down on the server in m_8107_ and clears FAINTED on reaching zero;
     * gorillaAfterFaint decides what waking does; gorillaUntil and gorillaReady are level times
     * for the end of Gorilla Mode and the earliest next start.
     */
    private int faintTicks;
    private boolean gorillaAfterFaint;
    private long gorillaUntil;
    private long gorillaReady;

    /** Persistent-data key of the school this panda belongs to. */
    static final String SCHOOL = "TojiPandaSchool";

    /**
     * actionTicks counts down to the return to IDLE; combo is shared by punch() and Shadowbox so
     * left and right alternate across both; punchReady limits Brawl to one punch per 20 ticks;
     * talker and talkUntil drive Talk; nextShadowbox spaces out Shadowbox runs.
     */
    private int actionTicks;
    private int combo;
    private long punchReady;
    private long talkUntil;
    private long nextShadowbox;
    private UUID talker;

    /**
     * Dust colours as RGB fractions plus a particle scale: BLUE_DUST for the fist and the Gorilla
     * burst, CE_SMALL for the smaller client-side and shadowbox effects.
     */
    private static final DustParticleOptions BLUE_DUST = new DustParticleOptions(new Vector3f(0.18F, 0.55F, 1.0F), 1.4F);
    private static final DustParticleOptions CE_SMALL = new DustParticleOptions(new Vector3f(0.5F, 0.82F, 1.0F), 0.8F);

    public SchoolPanda(EntityType<? extends SchoolPanda> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_6593_(Component.m_237113_("Panda"));
        this.f_21364_ = 0;
    }

    /**
     * m_7378_ resets four of these same base values (100, 20, 15 and 0.95) on load, so changing
     * one here needs the same change there.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22284_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22281_, 15.0)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22278_, 0.95);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, IDLE);
        this.f_19804_.m_135372_(FAINTED, false);
        this.f_19804_.m_135372_(GORILLA, false);
    }

    public boolean fainted() {
        return this.f_19804_.m_135370_(FAINTED);
    }

    /** True while Gorilla Mode is active: five times the max health and half the incoming damage. */
    public boolean gorilla() {
        return this.f_19804_.m_135370_(GORILLA);
    }

    /** The player this panda follows, or null if not bonded. */
    public UUID followPlayer() {
        // The bond is kept in persistent data, so it is saved and loaded without any code in
        // m_7380_ or m_7378_.
        return this.m_20148_() != null && this.getPersistentData().m_128403_(FOLLOW)
                ? this.getPersistentData().m_128342_(FOLLOW) : null;
    }

    /**
     * Bonding clears any earlier stay order, so a freshly bonded panda starts out following rather
     * than holding position.
     */
    void follow(UUID player) {
        this.getPersistentData().m_128362_(FOLLOW, player);
        this.getPersistentData().m_128473_(STAY);
        this.m_147271_();
    }

    /** A bonded panda can be told to stay and hold his position. */
    public boolean staying() {
        return this.getPersistentData().m_128471_(STAY);
    }

    /**
     * Navigation is stopped and the restriction is moved to where he stands with radius 6; for a
     * bonded panda m_7380_ does not save the restriction, which is why m_7378_ reapplies it when
     * the stay flag is set.
     */
    void stay() {
        this.getPersistentData().m_128379_(STAY, true);
        this.m_21573_().m_26573_();
        this.m_21446_(this.m_20183_(), 6);
    }

    /**
     * Only the stay flag is removed; the FOLLOW entry stays, so the Follow goal picks the leader
     * up again.
     */
    void resume() {
        this.getPersistentData().m_128473_(STAY);
        this.m_147271_();
    }

    /** True once a return home has been scheduled. */
    public boolean returningHome() {
        return this.getPersistentData().m_128441_(RETURN_HOME);
    }

    /**
     * Casts the level to ServerLevel, so it must only be called on the server. The due time and
     * the check in m_8107_ both read the level from m_7654_().m_129783_(), so they use one clock;
     * for example, at time 5000 with ticks 200 the stored value is 5200.
     */
    void returnHomeAfter(int ticks) {
        this.getPersistentData().m_128356_(RETURN_HOME,
                ((ServerLevel) this.m_9236_()).m_7654_().m_129783_().m_46467_() + ticks);
    }

    /** Faints for {@code ticks}; with {@code thenGorilla} he wakes up straight into Gorilla Mode. */
    public void faint(int ticks, boolean thenGorilla) {
        // The timer is stored before FAINTED is set; the Down goal starts as soon as FAINTED is
        // true, and clearing the target and setting IDLE for one tick ends any fight or punch
        // animation.
        this.faintTicks = ticks;
        this.gorillaAfterFaint = thenGorilla;
        this.f_19804_.m_135381_(FAINTED, true);
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        act(IDLE, 1);
        // Sound and particles are only sent from the server-side instance; on a client this method
        // changes state only.
        if (this.m_9236_() instanceof ServerLevel w) {
            w.m_5594_(null, this.m_20183_(), SoundEvents.f_12186_, this.m_5720_(), 1.2F, 0.7F);
            w.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.6, this.m_20189_(),
                    20, 0.7, 0.3, 0.7, 0.03);
        }
    }

    /** Enters Gorilla Mode for {@code ticks}: full heal at five times the max health, then a cooldown once it ends. */
    public void gorilla(int ticks) {
        // The lookup by fixed UUID means a second call while already in Gorilla Mode keeps a
        // single modifier. MULTIPLY_TOTAL with 4.0 multiplies the final value by 1 + 4, so a max
        // health of 100 becomes 500.
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        if (health.m_22111_(GORILLA_HEALTH) == null) {
            health.m_22118_(new AttributeModifier(GORILLA_HEALTH, "Gorilla mode", 4.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // The heal comes after the modifier, so it fills to the raised maximum (500 rather than
        // 100).
        this.m_21153_(this.m_21233_());
        this.f_19804_.m_135381_(GORILLA, true);
        // Example: entering at level time 10000 with GORILLA_TICKS gives an end of 13600 and a
        // ready time of 25600.
        this.gorillaUntil = this.m_9236_().m_46467_() + ticks;
        this.gorillaReady = this.gorillaUntil + GORILLA_COOLDOWN;
        act(ROAR, 30);
        if (this.m_9236_() instanceof ServerLevel w) {
            w.m_8767_(BLUE_DUST, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(),
                    80, 0.9, 1.1, 0.9, 0.06);
            w.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    3, 0.6, 0.6, 0.6, 0.0);
            w.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(),
                    this.m_20185_(), this.m_20186_() + 0.15, this.m_20189_(), 0, 4.0, 0.0, 0.0, 1.0);
            w.m_5594_(null, this.m_20183_(), SoundEvents.f_12363_, this.m_5720_(), 1.4F, 0.8F);
            w.m_5594_(null, this.m_20183_(), SoundEvents.f_12184_, this.m_5720_(), 1.4F, 0.6F);
            // The squared distance 1600 reaches players within 40 blocks; endGorilla and the death
            // message use 1024, which is 32 blocks.
            for (ServerPlayer p : w.m_6907_()) {
                if (p.m_20280_(this) < 1600.0) {
                    p.m_213846_(Component.m_237113_("Panda: \"Okay. NOW I'm angry. GORILLA MODE!\"")
                            .m_130940_(ChatFormatting.AQUA));
                }
            }
        }
    }

    /**
     * The modifier is removed before the clamp, so current health is compared with the lowered
     * maximum: 320 of 500 becomes 100, while 60 stays 60.
     */
    private void endGorilla() {
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        health.m_22120_(GORILLA_HEALTH);
        if (this.m_21223_() > this.m_21233_()) {
            this.m_21153_(this.m_21233_());
        }
        this.f_19804_.m_135381_(GORILLA, false);
        if (this.m_9236_() instanceof ServerLevel w) {
            w.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    24, 0.6, 0.8, 0.6, 0.03);
            for (ServerPlayer p : w.m_6907_()) {
                if (p.m_20280_(this) < 1024.0) {
                    p.m_213846_(Component.m_237113_("Panda: \"Phew... back to normal. Gorilla mode is exhausting.\"")
                            .m_130940_(ChatFormatting.AQUA));
                }
            }
        }
    }

    public int action() {
        return this.f_19804_.m_135370_(ACTION);
    }

    /**
     * Elapsed ticks since actionStart plus the partial tick, as a fraction of length, clamped to
     * 0..1. Example: started at tick 100, now tick 104 with partial 0.5 and length 9 gives 4.5 / 9
     * = 0.5.
     */
    public float actionProgress(float partial, float length) {
        return Math.max(0.0F, Math.min(1.0F, (this.f_19797_ + partial - actionStart) / length));
    }

    /** Tick at which the current action was received, so its animation plays from the start. */
    private int actionStart;

    /**
     * Called whenever a synced value changes, so on clients actionStart is the tick at which each
     * new action arrived, which actionProgress measures from.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (ACTION.equals(key)) {
            this.actionStart = this.f_19797_;
        }
    }

    /**
     * Server code calls this; m_8107_ decrements actionTicks and writes IDLE when it reaches zero,
     * so ticks is the action's duration.
     */
    private void act(int action, int ticks) {
        this.f_19804_.m_135381_(ACTION, action);
        this.actionTicks = ticks;
    }

    /** The key of the school this panda belongs to. */
    public long schoolKey() {
        return this.getPersistentData().m_128454_(SCHOOL);
    }

    /** Assigns this panda to a school and restricts him to its yard. */
    public void home(long key, BlockPos yard) {
        // The school key goes into persistent data and the yard becomes a restriction of radius
        // 12; m_7380_ saves that yard as PandaYard only while the panda is not bonded.
        this.getPersistentData().m_128356_(SCHOOL, key);
        this.m_21446_(yard, 12);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence. Down at -1 claims MOVE, LOOK, JUMP and TARGET, so no
        // other goal using those flags runs while he is fainted; Brawl outranks Follow, so
        // fighting comes before following.
        this.f_21345_.m_25352_(-1, new Down());
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new Talk());
        this.f_21345_.m_25352_(2, new Brawl());
        this.f_21345_.m_25352_(3, new Follow());
        this.f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 1.0));
        this.f_21345_.m_25352_(5, new Shadowbox());
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Targets enemies; a panda with a yard only picks ones within 22 blocks of it.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                e -> JujutsuSorcerer.enemy(e) && (!this.m_21536_()
                        || e.m_20183_().m_123331_(this.m_21534_()) < 22 * 22)));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Right-click opens the quest dialogue; not while fighting or fainted.
        if (hand == InteractionHand.MAIN_HAND && this.m_6084_() && this.m_5448_() == null && !this.fainted()) {
            if (player instanceof ServerPlayer p) {
                // Talk reads talker and talkUntil; 160 ticks gives an eight-second window in which
                // he stands still facing the player.
                this.talker = p.m_20148_();
                this.talkUntil = this.m_9236_().m_46467_() + 160L;
                this.m_21573_().m_26573_();
                act(WAVE, 30);
                NpcAttention.begin(this, p);
                PandaQuest.open(this, p, "");
                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12179_,
                        this.m_5720_(), 1.0F, 0.9F);
            }
            // Main-hand clicks that pass the checks return a result on both sides instead of PASS;
            // other clicks fall through.
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage tagged with DamageTypeTags.f_268738_ (called absolute below) is exempt from the
        // player rule. The tick test sends the reminder only during the first 10 ticks of every
        // 20, which limits how often it appears.
        if (source.m_7639_() instanceof Player p && !source.m_269533_(DamageTypeTags.f_268738_)) {
            // Players can't hurt him; the hitter gets a throttled action-bar reminder.
            if (!this.m_9236_().f_46443_ && p instanceof ServerPlayer sp && this.f_19797_ % 20 < 10) {
                sp.m_5661_(Component.m_237113_(
                        "Panda: \"Hey! Hit the training dummies, not the panda.\"").m_130940_(ChatFormatting.AQUA), true);
            }
            return false;
        }
        // Allies don't hurt him.
        if (source.m_7639_() instanceof JujutsuSorcerer || source.m_7639_() instanceof SchoolPanda) {
            return false;
        }
        // The same tag test is used for the fainted check and for skipping the faint and Gorilla
        // logic.
        boolean absolute = source.m_269533_(DamageTypeTags.f_268738_);
        // A fainted panda only takes damage that bypasses invulnerability.
        if (this.fainted() && !absolute) {
            return false;
        }
        // Halving happens before the faint and Gorilla tests, so those compare the reduced amount:
        // 60 damage against 40 health in Gorilla Mode becomes 30 and is not lethal.
        if (this.gorilla()) {
            amount *= 0.5F;
        }
        if (!this.m_9236_().f_46443_ && this.m_6084_() && !absolute) {
            // A bonded panda faints instead of dying.
            if (this.followPlayer() != null && amount >= this.m_21223_()) {
                this.faint(200, false);
                return false;
            }
            // Below 35% health, off cooldown and once unlocked, he flips into Gorilla Mode.
            if (!this.gorilla() && this.m_21223_() - amount < this.m_21233_() * 0.35F
                    && this.m_9236_().m_46467_() >= this.gorillaReady
                    && this.m_9236_() instanceof ServerLevel w && PandaQuest.gorillaUnlocked(w.m_7654_())) {
                this.gorilla(GORILLA_TICKS);
            }
        }
        // Reached by absolute damage, client-side calls and any hit not refused above.
        return super.m_6469_(source, amount);
    }

    /** Never despawns. */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12179_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12186_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12180_;
    }

    /**
     * On the server TrainingPanda.knockedOut is told first, then players within 32 blocks get the
     * message.
     */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel w) {
            TrainingPanda.knockedOut(w, this);
            for (ServerPlayer p : w.m_6907_()) {
                if (p.m_20280_(this) < 1024.0) {
                    p.m_213846_(Component.m_237113_(
                            "Panda: \"Ow... okay, I need a minute. Or a few.\"").m_130940_(ChatFormatting.AQUA));
                }
            }
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The countdown runs on both sides, but only the server writes IDLE, and the change is
        // synced to clients.
        if (this.actionTicks > 0 && --this.actionTicks == 0 && !this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(ACTION, IDLE);
        }
        if (this.m_9236_().f_46443_) {
            // Cursed energy around the fist while punching.
            int current = action();
            // A random 0 or 1 draw means a particle on about half the ticks of a punch or burst.
            if ((current == PUNCH_RIGHT || current == PUNCH_LEFT || current == BURST) && this.f_19796_.m_188503_(2) == 0) {
                this.m_9236_().m_7106_(CE_SMALL,
                        this.m_20185_() + this.f_19796_.m_188583_() * 0.4, this.m_20186_() + 1.3,
                        this.m_20189_() + this.f_19796_.m_188583_() * 0.4, 0, 0.02, 0);
            }
            // Circling particles while fainted; a blue aura while in Gorilla Mode.
            if (this.fainted() && this.f_19797_ % 4 == 0) {
                // The angle grows by 0.3 per tick, and with one particle every 4 ticks each one is
                // 1.2 radians further round a circle of radius 0.6.
                double angle = this.f_19797_ * 0.3;
                this.m_9236_().m_7106_(ParticleTypes.f_123808_,
                        this.m_20185_() + Math.cos(angle) * 0.6, this.m_20186_() + 0.9,
                        this.m_20189_() + Math.sin(angle) * 0.6, 0, 0.02, 0);
            }
            if (this.gorilla() && this.f_19796_.m_188503_(3) == 0) {
                this.m_9236_().m_7106_(CE_SMALL, this.m_20185_() + this.f_19796_.m_188583_() * 0.6,
                        this.m_20186_() + 0.6 + this.f_19796_.m_188500_() * 2.2,
                        this.m_20189_() + this.f_19796_.m_188583_() * 0.6, 0, 0.03, 0);
            }
            return;
        }
        // Wake-up.
        if (this.faintTicks > 0 && --this.faintTicks == 0) {
            this.f_19804_.m_135381_(FAINTED, false);
            if (this.gorillaAfterFaint) {
                this.gorilla(GORILLA_TICKS);
            } else {
                this.m_21153_(Math.max(this.m_21223_(), this.m_21233_() * 0.3F));
            }
            this.gorillaAfterFaint = false;
        }
        // Gorilla Mode ends when its time is up; until then the health modifier is kept in place.
        if (this.gorilla()) {
            // Uses this level's time, as gorilla(int) did when setting gorillaUntil. If the
            // modifier is missing while the mode is active, it is added again so the raised
            // maximum holds until the end.
            if (this.m_9236_().m_46467_() >= this.gorillaUntil) {
                this.endGorilla();
            } else if (this.m_21051_(Attributes.f_22276_).m_22111_(GORILLA_HEALTH) == null) {
                this.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(GORILLA_HEALTH,
                        "Gorilla mode", 4.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
        // Go home once a scheduled return is due, or when following no longer matches an active quest.
        if (this.returningHome() && this.m_9236_() instanceof ServerLevel w) {
            if (w.m_7654_().m_129783_().m_46467_() >= this.getPersistentData().m_128454_(RETURN_HOME)) {
                PandaQuest.goHome(this);
                return;
            }
        } else if (this.f_19797_ % 100 == 50 && this.followPlayer() != null
                && this.m_9236_() instanceof ServerLevel level) {
            PandaQuestData.Quest quest = PandaQuest.data(level.m_7654_()).questIfPresent(this.followPlayer());
            if (quest == null || quest.stage != 1 || !this.m_20148_().equals(quest.panda)) {
                PandaQuest.goHome(this);
                return;
            }
        }
        // Slow regeneration while not fighting.
        if (this.f_19797_ % 40 == 0 && this.m_21223_() < this.m_21233_() && this.m_5448_() == null) {
            this.m_5634_(2.0F);
        }
    }

    /**
     * Casts the level, so it is only called from server-side goal ticks.
     */
    private void punch(LivingEntity target) {
        ServerLevel w = (ServerLevel) this.m_9236_();
        // Every third hit is a burst: stronger knockback, splash damage and a shockwave.
        boolean burst = ++this.combo % 3 == 0;
        act(burst ? BURST : combo % 2 == 0 ? PUNCH_LEFT : PUNCH_RIGHT, burst ? 12 : 8);
        this.m_6674_(combo % 2 == 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // The burst and Gorilla factors stack: a base of 10 gives 15 for a burst, and 22.5 for a
        // burst in Gorilla Mode.
        float damage = VillageCombat.golemDamage(this) * (burst ? 1.5F : 1.0F) * (this.gorilla() ? 1.5F : 1.0F);
        if (target.m_6469_(this.m_269291_().m_269333_(this), damage)) {
            // Knockback is applied only if the hit landed. The push is horizontal from panda to
            // target, falling back to the panda's m_20154_ direction when they share a spot, then
            // set to 1.25 or 0.55 and scaled by one minus the target's f_22278_ value; with 0.5 a
            // burst adds 0.625 horizontally and 0.225 upward.
            Vec3 push = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
            if (push.m_82556_() < 0.0001) {
                push = this.m_20154_();
            }
            push = push.m_82541_().m_82490_(burst ? 1.25 : 0.55);
            double resist = 1.0 - target.m_21133_(Attributes.f_22278_);
            target.m_20256_(target.m_20184_()
                    .m_82520_(push.f_82479_ * resist, (burst ? 0.45 : 0.18) * resist, push.f_82481_ * resist));
            target.f_19864_ = true;
        }
        // The burst also hits nearby enemies in sight.
        if (burst) {
            // The box is 3.5 wide and 1.5 tall around him, then the squared test 12.25 (3.5
            // blocks) and line of sight trim it; splash hits get the Gorilla factor but not the
            // burst factor.
            for (LivingEntity other : w.m_6443_(LivingEntity.class, this.m_20191_().m_82377_(3.5, 1.5, 3.5),
                    e -> e != target && JujutsuSorcerer.enemy(e))) {
                if (this.m_20280_(other) <= 12.25 && this.m_142582_(other)
                        && other.m_6469_(this.m_269291_().m_269333_(this),
                        VillageCombat.golemDamage(this) * (this.gorilla() ? 1.5F : 1.0F))) {
                    VillageCombat.knock(this, other, 0.8, 0);
                }
            }
        }
        // The steel blue fist.
        Vec3 fist = this.m_20182_().m_82549_(this.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.1)).m_82520_(0, 1.35, 0);
        w.m_8767_(BLUE_DUST, fist.f_82479_, fist.f_82480_, fist.f_82481_, burst ? 40 : 16, 0.25, 0.25, 0.25, 0.02);
        w.m_8767_(ParticleTypes.f_123808_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                burst ? 24 : 10, 0.3, 0.3, 0.3, 0.2);
        if (burst) {
            w.m_8767_(ParticleTypes.f_123810_, fist.f_82479_, fist.f_82480_, fist.f_82481_, 18, 0.3, 0.3, 0.3, 0.12);
            w.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(),
                    this.m_20185_(), this.m_20186_() + 0.15, this.m_20189_(), 0, 2.6, 0.0, 0.0, 1.0);
        }
        w.m_5594_(null, this.m_20183_(), SoundEvents.f_12316_, this.m_5720_(), 1.0F, 0.85F);
        w.m_5594_(null, this.m_20183_(), SoundEvents.f_144243_, this.m_5720_(), burst ? 1.4F : 0.8F, burst ? 0.6F : 1.2F);
    }

    /** A short shadowboxing routine every so often while idle. */
    private final class Shadowbox extends Goal {

        private int punches;
        private int wait;

        Shadowbox() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Runs only with no target and no talker, after nextShadowbox, and then on a 1-in-60
            // draw for each check.
            return SchoolPanda.this.m_5448_() == null && SchoolPanda.this.talker == null
                    && SchoolPanda.this.m_9236_().m_46467_() >= SchoolPanda.this.nextShadowbox
                    && SchoolPanda.this.f_19796_.m_188503_(60) == 0;
        }

        @Override
        public void m_8056_() {
            // Three to five punches; wait starts at 10, so the first comes on the tenth tick and
            // later ones every 9 ticks.
            this.punches = 3 + SchoolPanda.this.f_19796_.m_188503_(3);
            this.wait = 10;
            SchoolPanda.this.m_21573_().m_26573_();
        }

        @Override
        public boolean m_8045_() {
            // Ends when the punches run out or a target or talker appears, and m_8041_ then sets
            // the next earliest start.
            return this.punches > 0 && SchoolPanda.this.m_5448_() == null && SchoolPanda.this.talker == null;
        }

        @Override
        public void m_8037_() {
            if (--this.wait > 0) {
                return;
            }
            this.wait = 9;
            this.punches--;
            SchoolPanda.this.combo++;
            SchoolPanda.this.act(SchoolPanda.this.combo % 2 == 0 ? PUNCH_LEFT : PUNCH_RIGHT, 7);
            // Particles and a light sound only; nothing is hit.
            if (SchoolPanda.this.m_9236_() instanceof ServerLevel w) {
                Vec3 fist = SchoolPanda.this.m_20182_()
                        .m_82549_(SchoolPanda.this.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.1))
                        .m_82520_(0, 1.35, 0);
                w.m_8767_(CE_SMALL, fist.f_82479_, fist.f_82480_, fist.f_82481_, 6, 0.15, 0.15, 0.15, 0.01);
                w.m_5594_(null, SchoolPanda.this.m_20183_(), SoundEvents.f_12318_,
                        SchoolPanda.this.m_5720_(), 0.5F, 1.3F);
            }
        }

        @Override
        public void m_8041_() {
            // The next run can start 400 to 799 ticks after this one stops.
            SchoolPanda.this.nextShadowbox = SchoolPanda.this.m_9236_().m_46467_() + 400L
                    + SchoolPanda.this.f_19796_.m_188503_(400);
        }
    }

    /** Follows the bonded player unless told to stay, teleporting to him when far behind. */
    private final class Follow extends Goal {

        private long nextPath;

        Follow() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private Player leader() {
            UUID id = SchoolPanda.this.followPlayer();
            // Null when unbonded, told to stay, or when the player is not found by the panda's
            // current level.
            return id == null || SchoolPanda.this.staying() ? null : SchoolPanda.this.m_9236_().m_46003_(id);
        }

        @Override
        public boolean m_8036_() {
            Player p = leader();
            // Starts beyond 3 blocks (9 squared) but continues until within 2 blocks (4 squared),
            // so he does not start and stop every tick at one distance. The m_5833_ test applies
            // only to starting.
            return p != null && !p.m_5833_() && SchoolPanda.this.m_5448_() == null
                    && SchoolPanda.this.m_20280_(p) > 9.0;
        }

        @Override
        public boolean m_8045_() {
            Player p = leader();
            return p != null && SchoolPanda.this.m_5448_() == null
                    && SchoolPanda.this.m_20280_(p) > 4.0;
        }

        @Override
        public void m_8041_() {
            SchoolPanda.this.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            Player p = leader();
            if (p == null) {
                return;
            }
            SchoolPanda.this.m_21563_().m_24960_(p, 30.0F, 30.0F);
            // Beyond 24 blocks (scaled per player) he teleports to a grounded leader.
            double reach = 24.0 * (p instanceof ServerPlayer sp ? CompanionReach.scale(sp) : 1);
            if (SchoolPanda.this.m_20280_(p) > reach * reach && p.m_20096_()) {
                SchoolPanda.this.m_6021_(p.m_20185_(), p.m_20186_(), p.m_20189_());
                SchoolPanda.this.m_21573_().m_26573_();
                if (SchoolPanda.this.m_9236_() instanceof ServerLevel w) {
                    w.m_8767_(ParticleTypes.f_123796_, SchoolPanda.this.m_20185_(), SchoolPanda.this.m_20186_() + 1.0,
                            SchoolPanda.this.m_20189_(), 12, 0.4, 0.6, 0.4, 0.02);
                }
                return;
            }
            // Paths are recomputed at most every 10 ticks, at speed 1.15.
            if (SchoolPanda.this.m_9236_().m_46467_() >= this.nextPath) {
                this.nextPath = SchoolPanda.this.m_9236_().m_46467_() + 10L;
                SchoolPanda.this.m_21573_().m_5624_(p, 1.15);
            }
        }
    }

    /** Fainted panda - perfectly still until he wakes. */
    private final class Down extends Goal {

        Down() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP, Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            return SchoolPanda.this.fainted();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            SchoolPanda.this.m_21573_().m_26573_();
            // Horizontal motion is zeroed but vertical motion is kept, so a fainted panda can
            // still fall.
            SchoolPanda.this.m_20334_(0, SchoolPanda.this.m_20184_().f_82480_, 0);
        }
    }

    /** Closes in on the current target and punches it once in reach. */
    private final class Brawl extends Goal {

        private long nextPath;

        Brawl() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity t = SchoolPanda.this.m_5448_();
            return t != null && t.m_6084_() && JujutsuSorcerer.enemy(t);
        }

        @Override
        public boolean m_8045_() {
            // Besides the start conditions, a panda with a yard drops targets more than 26 blocks
            // from it.
            return m_8036_() && (!SchoolPanda.this.m_21536_()
                    || SchoolPanda.this.m_5448_().m_20183_().m_123331_(SchoolPanda.this.m_21534_()) < 26 * 26);
        }

        /**
         * Clearing the target here means a chase broken off at the yard edge lets the target
         * selector choose again.
         */
        @Override
        public void m_8041_() {
            SchoolPanda.this.m_21573_().m_26573_();
            SchoolPanda.this.m_6710_(null);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity t = SchoolPanda.this.m_5448_();
            if (t == null) {
                return;
            }
            SchoolPanda.this.m_21563_().m_24960_(t, 30.0F, 30.0F);
            // Reach is 2.5 plus half the target's width: a 0.6-wide target gives 2.8, compared as
            // 7.84 against squared distance.
            double reach = 2.5 + t.m_20205_() / 2.0F;
            if (SchoolPanda.this.m_20280_(t) > reach * reach) {
                if (SchoolPanda.this.m_9236_().m_46467_() >= this.nextPath) {
                    this.nextPath = SchoolPanda.this.m_9236_().m_46467_() + 10L;
                    SchoolPanda.this.m_21573_().m_5624_(t, 1.25);
                }
                return;
            }
            SchoolPanda.this.m_21573_().m_26573_();
            // In reach he stops moving; a punch also needs the 20-tick cooldown elapsed and line
            // of sight.
            if (SchoolPanda.this.m_9236_().m_46467_() >= SchoolPanda.this.punchReady && SchoolPanda.this.m_142582_(t)) {
                SchoolPanda.this.punchReady = SchoolPanda.this.m_9236_().m_46467_() + 20L;
                SchoolPanda.this.punch(t);
            }
        }
    }

    /** Stands still facing the player he is talking to. */
    private final class Talk extends Goal {

        Talk() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return SchoolPanda.this.talker != null && SchoolPanda.this.m_9236_().m_46467_() < SchoolPanda.this.talkUntil
                    && SchoolPanda.this.m_5448_() == null;
        }

        @Override
        public void m_8037_() {
            Player p = SchoolPanda.this.talker == null ? null
                    : SchoolPanda.this.m_9236_().m_46003_(SchoolPanda.this.talker);
            // The talk ends if the player is gone or more than 10 blocks away (100 squared).
            if (p == null || p.m_20280_(SchoolPanda.this) > 100.0) {
                SchoolPanda.this.talker = null;
                return;
            }
            SchoolPanda.this.m_21573_().m_26573_();
            SchoolPanda.this.m_21563_().m_24960_(p, 30.0F, 30.0F);
        }

        @Override
        public void m_8041_() {
            // Clearing talker also lets Shadowbox start again, since it needs talker to be null.
            SchoolPanda.this.talker = null;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only an unbonded panda's yard is written; bond, stay and school key are already in
        // persistent data, and the Gorilla times are absolute level times.
        super.m_7380_(tag);
        if (this.m_21536_() && this.followPlayer() == null) {
            tag.m_128356_("PandaYard", this.m_21534_().m_121878_());
        }
        tag.m_128405_("PandaFaint", this.faintTicks);
        tag.m_128379_("PandaFaintGorilla", this.gorillaAfterFaint);
        tag.m_128379_("PandaGorilla", this.gorilla());
        tag.m_128356_("PandaGorillaUntil", this.gorillaUntil);
        tag.m_128356_("PandaGorillaReady", this.gorillaReady);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The stay check runs after super, which loads the stored data that staying() reads, so a
        // staying panda is pinned where he loaded.
        if (tag.m_128441_("PandaYard")) {
            this.m_21446_(BlockPos.m_122022_(tag.m_128454_("PandaYard")), 12);
        }
        // A bonded panda told to stay holds where he was saved, as stay() holds him where he stood.
        if (this.staying()) this.m_21446_(this.m_20183_(), 6);
        // The fainted flag follows the saved timer.
        this.faintTicks = tag.m_128451_("PandaFaint");
        this.gorillaAfterFaint = tag.m_128471_("PandaFaintGorilla");
        // FAINTED is derived from the timer rather than stored, so a saved timer of 0 always loads
        // as awake.
        this.f_19804_.m_135381_(FAINTED, this.faintTicks > 0);
        this.f_19804_.m_135381_(GORILLA, tag.m_128471_("PandaGorilla"));
        this.gorillaUntil = tag.m_128454_("PandaGorillaUntil");
        this.gorillaReady = tag.m_128454_("PandaGorillaReady");
        // Attributes are reset to their base values first; the Gorilla Mode modifier is only
        // reapplied if the rage is still running.
        this.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        this.m_21051_(Attributes.f_22284_).m_22100_(20.0);
        this.m_21051_(Attributes.f_22281_).m_22100_(15.0);
        this.m_21051_(Attributes.f_22278_).m_22100_(0.95);
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        health.m_22120_(GORILLA_HEALTH);
        // Example: saved with an end of 13600 and loaded at time 14000, the mode is cleared
        // directly, without endGorilla's particles or message.
        if (this.gorilla() && this.gorillaUntil > this.m_9236_().m_46467_()) {
            health.m_22118_(new AttributeModifier(GORILLA_HEALTH, "Gorilla mode", 4.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else {
            this.f_19804_.m_135381_(GORILLA, false);
        }
        // Health is set again after the maximum is settled, so a saved value above 100 survives
        // when Gorilla Mode resumes.
        if (tag.m_128441_("Health")) {
            this.m_21153_(tag.m_128457_("Health"));
        }
    }

    /** Registers the panda's attributes. */
    @Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class PandaAttributes {
        @SubscribeEvent
        public static void pandaAttributes(EntityAttributeCreationEvent e) {
            // Attaches the values from attributes() to the panda's registered entity type when the
            // attribute-creation event fires.
            e.put(TojiContent.SCHOOL_PANDA.get(), SchoolPanda.attributes().m_22265_());
        }
    }
}
