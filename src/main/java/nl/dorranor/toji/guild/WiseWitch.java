/*
 * Runs a witch mob with four modes held in synced data: hut dweller, trial opponent, yielding
 * after a trial, and guild resident. Outside a trial she hunts hostile mobs with a ranged hex,
 * drinks to recover, regenerates slowly and cannot be hurt by players. `startTrial` switches her
 * to a boss fight against one challenger, where `TrialGoal` drives movement and flask throws while
 * the per-tick update tracks the boss bar, phases and abandonment. When her health reaches a floor
 * she yields, and after a countdown she returns to the mode stored in `before`. Saving stores that
 * earlier mode, so a trial is never restored from disk.
 */
package nl.dorranor.toji.guild;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.faces.FaceExpression;
import nl.dorranor.toji.faces.FaceExpressions;
import nl.dorranor.toji.village.CompanionVoices;

/**
 * Elowen, the Wise Witch.
 *
 * She lives in a hut (HUT), can be challenged to a trial (TRIAL, then
 * YIELDING once she gives up) and may live in the guild hall (RESIDENT).
 */
public final class WiseWitch extends PathfinderMob implements RangedAttackMob, FaceExpression.Holder {

    /** Synced face expression. */
    private static final EntityDataAccessor<Byte> FACE =
            SynchedEntityData.m_135353_(WiseWitch.class, EntityDataSerializers.f_135027_);

    @Override
    public FaceExpression faceExpression() {
        // Decodes the stored byte back into an expression; the setter below stores the ordinal, so
        // the two must stay paired.
        return FaceExpression.of(this.f_19804_.m_135370_(FACE));
    }

    @Override
    public void faceExpression(FaceExpression face) {
        // Writes to synced data, so clients see the new face without extra packets.
        this.f_19804_.m_135381_(FACE, (byte) face.ordinal());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs after the normal tick so expression timing advances once per entity tick.
        FaceExpressions.tick(this);
    }

    /**
     * Mode uses the HUT/TRIAL/RESIDENT/YIELDING constants below; it is synced so client-side
     * checks such as `inTrial()` work on both sides.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.m_135353_(WiseWitch.class, EntityDataSerializers.f_135028_);
    /**
     * True during the windup of a big throw; the client reads it to emit particles above her head.
     */
    private static final EntityDataAccessor<Boolean> CASTING =
            SynchedEntityData.m_135353_(WiseWitch.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DRINKING =
            SynchedEntityData.m_135353_(WiseWitch.class, EntityDataSerializers.f_135035_);

    /**
     * Values stored in MODE and in the save tag; changing them changes how older saves load.
     */
    public static final int HUT = 0, TRIAL = 1, RESIDENT = 2, YIELDING = 3;

    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.m_237113_("Elowen, the Wise Witch").m_130940_(ChatFormatting.LIGHT_PURPLE),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    private long town;
    private BlockPos home;
    private UUID challenger;
    /**
     * Set by `settle`, `startTrial` and loading; `endTrial` and the yield countdown restore it as
     * the mode.
     */
    private int before = HUT;  // mode to return to when the trial ends

    /**
     * Trial counters are all in ticks and count down in `TrialGoal`, apart from `throwCount`,
     * which only grows and picks the flask kind and big throws.
     */
    private int throwCooldown;
    private int blinkCooldown;
    private int windup;
    private int throwCount;
    /**
     * Trial phase 1 to 3, raised from health thresholds in the per-tick update and never lowered
     * during a trial.
     */
    private int phase;
    /**
     * Ticks left on the current drink; zero means not drinking, which also pauses `TrialGoal` and
     * blocks `HexGoal`.
     */
    private int drink;
    private int yieldTicks;
    /**
     * Consecutive ticks the challenger has spent more than 48 blocks away.
     */
    private int absent;
    /**
     * Sign of the sideways strafe, flipped when `strafeTime` runs out.
     */
    private int strafe = 1;
    private int strafeTime;
    private int hexCooldown;
    /**
     * The flask charged during a windup; it is thrown when `windup` hits zero, and the hand only
     * holds a copy.
     */
    private ItemStack loaded = ItemStack.f_41583_;

    /**
     * Player who last opened her dialogue; she stays still and faces them until `talkUntil` in
     * level time.
     */
    private UUID talker;
    private long talkUntil;

    /**
     * Earliest level time for the next voice reaction.
     */
    private long voiceReady;

    public WiseWitch(EntityType<? extends WiseWitch> type, Level level) {
        super(type, level);
        m_21530_();
        this.f_21364_ = 0;
    }

    @Override
    protected SoundEvent m_7515_() {
        // Ambient voice is silent whenever `m_5803_()` is true and during the whole trial,
        // including yielding.
        return m_5803_() || inTrial() ? null : CompanionVoices.ELOWEN.ambient().get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return CompanionVoices.ELOWEN.hurt().get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return CompanionVoices.ELOWEN.death().get();
    }

    @Override
    public int m_8100_() {
        return 200;
    }

    @Override
    public float m_6100_() {
        // Pitch is spread over [0.97, 1.03), for example 0.97 + 0.5 × 0.06 = 1.00.
        return 0.97f + this.f_19796_.m_188501_() * 0.06f;
    }

    /** Rate-limited voice reaction. */
    private void voiceReaction() {
        // Only the server plays the sound; the 40-tick gap means a reaction at tick 100 blocks the
        // next one until tick 140.
        if (!this.m_9236_().f_46443_ && !m_5803_() && this.m_9236_().m_46467_() >= voiceReady) {
            voiceReady = this.m_9236_().m_46467_() + 40;
            this.m_5496_(CompanionVoices.ELOWEN.react().get(), 0.85f, m_6100_());
        }
    }

    public static AttributeSupplier.Builder attributes() {
        // Base attribute values registered through `WitchAttributes` at the end of this class.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 220.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22278_, 0.35);
    }

    @Override
    protected void m_8097_() {
        // Every synced key read by the getters must get a default here, or reading it fails.
        super.m_8097_();
        this.f_19804_.m_135372_(MODE, HUT);
        this.f_19804_.m_135372_(CASTING, false);
        this.f_19804_.m_135372_(DRINKING, false);
        this.f_19804_.m_135372_(FACE, (byte) 0);
    }

    public int mode() {
        return this.f_19804_.m_135370_(MODE);
    }

    private void mode(int m) {
        this.f_19804_.m_135381_(MODE, m);
    }

    /**
     * YIELDING counts as in trial, so interaction, ambient voice and target selection stay off
     * until the countdown ends.
     */
    public boolean inTrial() {
        int m = mode();
        return m == TRIAL || m == YIELDING;
    }

    public boolean resident() {
        // A resident who is challenged keeps counting as resident during the trial, because
        // `before` still holds RESIDENT while the mode is TRIAL or YIELDING.
        return mode() == RESIDENT || (mode() != HUT && before == RESIDENT);
    }

    public boolean casting() {
        return this.f_19804_.m_135370_(CASTING);
    }

    public boolean drinking() {
        return this.f_19804_.m_135370_(DRINKING);
    }

    public long townId() {
        return town;
    }

    /**
     * Must run before she acts as a resident or hut witch: it records the town, the home position
     * and the mode to return to, and limits roaming to 8 blocks at the hut or 18 elsewhere.
     */
    public void settle(long town, BlockPos home, int mode) {
        this.town = town;
        this.home = home.m_7949_();
        this.before = mode;
        mode(mode);
        this.m_21446_(home, mode == HUT ? 8 : 18);
        this.m_6593_(Component.m_237113_("Elowen"));
    }

    @Override
    protected void m_8099_() {
        // Trial behaviour has priority 1 above hexing, and both claim MOVE and LOOK, so they
        // outrank the strolling and looking goals while active.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TrialGoal());
        this.f_21345_.m_25352_(2, new HexGoal());
        this.f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 0.9));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Outside the trial she goes after hostile mobs, but leaves charged creepers alone.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(
                this, Mob.class, 10, true, false,
                e -> !inTrial() && e instanceof Enemy && !(e instanceof Creeper c && c.m_32311_())));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand clicks and any click during the trial or yield fall through to default
        // handling.
        if (hand != InteractionHand.MAIN_HAND || inTrial()) {
            return InteractionResult.PASS;
        }
        // Talking holds her in place for 240 ticks before opening her dialogue with an empty
        // argument.
        if (player instanceof ServerPlayer sp) { this.voiceReaction();
            this.hold(sp);
            PersonalQuests.openWitch(this, sp, "");
        }
        // Reports success on the client and consume on the server, so the hand swings once.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    /** Holds her still for a while as a player talks to her. */
    public void hold(ServerPlayer p) {
        // The hold is checked in the per-tick update, which drops it early if the player walks 9
        // or more blocks away.
        talker = p.m_20148_();
        talkUntil = this.m_9236_().m_46467_() + 240;
        // Stops any current path so she halts at once rather than at the next update.
        this.m_21573_().m_26573_();
    }

    /** Begin the trial; does nothing while one is already running. */
    public void startTrial(ServerPlayer p) {
        if (inTrial()) {
            return;
        }
        // Remembers the current mode so `endTrial` and the yield can put her back, whether she was
        // at the hut or in the hall.
        before = mode();
        challenger = p.m_20148_();
        mode(TRIAL);
        // The fight always starts at full health with no effects, so a weakened witch cannot be
        // beaten cheaply.
        this.m_21153_(this.m_21233_());
        this.m_21219_();
        this.m_6710_(p);
        // She waits 50 ticks before the first throw and 40 before the first blink, giving the
        // player time to react.
        throwCooldown = 50;
        blinkCooldown = 40;
        windup = 0;
        throwCount = 0;
        // Phase starts at 1; the per-tick update raises it as her health drops.
        phase = 1;
        drink = 0;
        absent = 0;
        this.f_19804_.m_135381_(CASTING, false);
        this.f_19804_.m_135381_(DRINKING, false);
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        bossBar.m_142711_(1.0f);
        bossBar.m_6543_(p);
        title(p, "Elowen's Trial", "Lesson one: never stand still!");
        ServerLevel w = (ServerLevel) this.m_9236_();
        w.m_5594_(null, this.m_20183_(), CompanionVoices.ELOWEN.attack().get(), this.m_5720_(), 0.85f, m_6100_());
        w.m_5594_(null, this.m_20183_(), SoundEvents.f_11868_, this.m_5720_(), 1.0f, 1.2f);
        // Forty particles at 2π/40 steps (9° apart) make a ring of radius 2.5 around her feet.
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI * 2 / 40;
            w.m_8767_(ParticleTypes.f_123771_, this.m_20185_() + Math.cos(a) * 2.5, this.m_20186_() + 0.2,
                    this.m_20189_() + Math.sin(a) * 2.5, 1, 0, 0.1, 0, 0);
        }
    }

    private ServerPlayer challenger() {
        // Looks the challenger up by UUID on the server each time, so it returns null once that
        // player disconnects; `m_8107_` treats that as leaving the trial.
        return challenger != null && this.m_9236_() instanceof ServerLevel w ? w.m_7654_().m_6846_().m_11259_(challenger) : null;
    }

    private static void title(ServerPlayer p, String title, String subtitle) {
        // Title timings are in ticks: 8 to fade in, 50 to stay, 14 to fade out.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(8, 50, 14));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(title).m_130940_(ChatFormatting.LIGHT_PURPLE)));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237113_(subtitle).m_130940_(ChatFormatting.GRAY)));
    }

    private void say(String text) {
        if (this.m_9236_() instanceof ServerLevel w) {
            for (ServerPlayer p : w.m_6907_()) {
                // 1600 is a squared distance, so only players within 40 blocks of her get the
                // line.
                if (p.m_20280_(this) < 1600) {
                    p.m_213846_(Component.m_237113_("Elowen: ").m_130940_(ChatFormatting.LIGHT_PURPLE)
                            .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.WHITE)));
                }
            }
        }
    }

    private void endTrial(String line) {
        // Restores the remembered mode and full health; the boss bar is cleared of all players and
        // the held item, flags and effects are reset so no trial state leaks into normal life.
        mode(before);
        challenger = null;
        this.m_6710_(null);
        bossBar.m_7706_();
        this.m_21153_(this.m_21233_());
        this.f_19804_.m_135381_(CASTING, false);
        this.f_19804_.m_135381_(DRINKING, false);
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_21219_();
        if (line != null) {
            say(line);
        }
    }

    /** Her health reached the floor: she yields and the challenger wins. */
    private void yieldTrial() {
        // Resolved before anything changes; it may be null if the challenger has already gone, in
        // which case only the nearby message is shown.
        ServerPlayer p = challenger();
        mode(YIELDING);
        // 80 ticks of yielding; `m_8107_` counts this down and restores her earlier mode at zero.
        yieldTicks = 80;
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        bossBar.m_7706_();
        this.f_19804_.m_135381_(CASTING, false);
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        // Clears effects she brewed during the trial, such as those from `selfBrew`.
        this.m_21219_();
        if (this.m_9236_() instanceof ServerLevel w) {
            w.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    40, 0.6, 0.9, 0.6, 0.04);
            w.m_5594_(null, this.m_20183_(), CompanionVoices.ELOWEN.hurt().get(), this.m_5720_(), 0.9f, m_6100_());
        }
        say("Enough! Enough... I yield.");
        if (p != null) {
            title(p, "Trial passed", "Elowen yields");
            p.m_21219_();
            // The winner is handed to the quest code only while their player object can still be
            // found.
            PersonalQuests.trialWon(this, p);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is decided on the server only; clients never apply it here.
        if (this.m_9236_().f_46443_) {
            return false;
        }
        // This damage type goes straight to the default handling, ahead of the invulnerability,
        // yield and player rules below.
        if (source.m_276093_(DamageTypes.f_286979_)) {
            return super.m_6469_(source, amount);
        }
        // While yielding she takes no damage at all, so the win cannot turn into a kill.
        if (this.m_6673_(source) || mode() == YIELDING) {
            return false;
        }
        Entity attacker = source.m_7639_();
        if (attacker == this) {
            return false;
        }
        if (mode() == TRIAL) {
            // Damage of this kind only partly lands during the trial.
            if (source.m_269533_(DamageTypeTags.f_268731_)) {
                // Only sources in this tag are cut, to 30 % of their amount.
                amount *= 0.3f;
            }
            // She yields instead of dropping below 6 % health.
            float floor = this.m_21233_() * 0.06f;
            // With a maximum of 200 the floor is 12: at 20 health a 10-point hit would leave 10,
            // so only 8 is applied and health is then set to at least 12 in case the default
            // handling changed the amount.
            if (this.m_21223_() - amount <= floor) {
                // The default handling still runs so hurt feedback happens, but with at most the
                // damage needed to reach the floor.
                super.m_6469_(source, Math.max(0, this.m_21223_() - floor));
                this.m_21153_(Math.max(floor, this.m_21223_()));
                yieldTrial();
                // Reports the hit as landed so the attacker gets normal feedback even though she
                // did not drop further.
                return true;
            }
            return super.m_6469_(source, amount);
        }
        // Outside her trial players cannot hurt her, and she retreats rather than die.
        if (attacker instanceof Player) {
            if (this.m_9236_() instanceof ServerLevel w) {
                w.m_8767_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(),
                        8, 0.4, 0.5, 0.4, 0);
            }
            return false;
        }
        // A non-player hit that would leave her at 2 health or less removes her through `retreat`
        // instead of killing her.
        if (this.m_21223_() - amount <= 2f) {
            retreat();
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /**
     * Server-side only: plays the effect, marks the town's witch as away for 6000 ticks when she
     * is a resident, and removes the entity.
     */
    private void retreat() {
        if (this.m_9236_() instanceof ServerLevel w) {
            w.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(),
                    30, 0.5, 0.8, 0.5, 0.02);
            w.m_5594_(null, this.m_20183_(), SoundEvents.f_12052_, this.m_5720_(), 1.0f, 0.8f);
            if (before == RESIDENT || mode() == RESIDENT) {
                GuildPets.witchAway(w, town, w.m_46467_() + 6000);
            }
            this.m_146870_();
            return;
        }
    }

    /** Leaves in a burst of particles. */
    public void depart() {
        // Unlike `retreat`, the removal below also happens off the server and never marks her
        // away.
        if (this.m_9236_() instanceof ServerLevel w) {
            w.m_8767_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(),
                    60, 0.6, 1.0, 0.6, 0.1);
            w.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                    30, 0.6, 0.6, 0.6, 0.02);
            w.m_5594_(null, this.m_20183_(), SoundEvents.f_12052_, this.m_5720_(), 1.2f, 1.0f);
        }
        // Removing the bar's players first keeps no one stuck with a bar after she is gone.
        bossBar.m_7706_();
        this.m_146870_();
    }

    @Override
    public void m_5634_(float amount) {
        // Healing is blocked only in TRIAL; once yielding, the countdown's full restore and other
        // healing work again.
        if (mode() == TRIAL) {
            return;
        }
        super.m_5634_(amount);
    }

    @Override
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // Harmful effects that she caused herself are refused, so her own splash flasks cannot
        // hurt her.
        if (source == this && effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
            return false;
        }
        // During the trial these two effects are refused, which also stops the effect added at the
        // end of `finishDrink` from landing.
        if (mode() == TRIAL && (effect.m_19544_() == MobEffects.f_19605_ || effect.m_19544_() == MobEffects.f_19601_)) {
            return false;
        }
        return super.m_147207_(effect, source);
    }

    @Override
    protected float m_6515_(DamageSource source, float amount) {
        amount = super.m_6515_(source, amount);
        // Any damage whose source entity is herself is reduced to zero after the default
        // reduction.
        return source.m_7639_() == this ? 0 : amount;
    }

    @Override
    public void m_6074_() {
        // Killing her goes through the damage rules above, so in a trial the floor and yield still
        // apply.
        this.m_6469_(this.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    @Override
    public boolean m_6785_(double distance) {
        // Returns false for any distance, so she never despawns for being far from players.
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        // No player can put her on a lead.
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears every viewer of the boss bar whatever the reason for removal, covering unloading
        // as well as `depart` and `retreat`.
        bossBar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // On the client the only work is drawing casting particles on about half of ticks; all
        // logic below is server-side.
        if (this.m_9236_().f_46443_) {
            if (casting() && this.f_19796_.m_188503_(2) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123771_, this.m_20185_() + this.f_19796_.m_188583_() * 0.4,
                        this.m_20186_() + 2.2, this.m_20189_() + this.f_19796_.m_188583_() * 0.4, 0, 0.05, 0);
            }
            return;
        }
        ServerLevel w = (ServerLevel) this.m_9236_();
        int m = mode();
        if (m == YIELDING) {
            if (--yieldTicks == 50) {
                say("You are strong. Stronger than you look, which is rare. Very well: the girl will be my apprentice.");
            }
            if (yieldTicks == 20 && before == HUT) {
                say("Come and talk to me before you go, dear. I have news.");
            }
            if (yieldTicks <= 0) {
                mode(before);
                this.m_21153_(this.m_21233_());
                challenger = null;
            }
            // Returning here skips talking, drinking and regeneration while she yields.
            return;
        }
        if (m == TRIAL) {
            ServerPlayer p = challenger();
            // The trial ends if the challenger is offline, dead, in another level or a spectator;
            // only death gets the gentler line.
            if (p == null || !p.m_6084_() || p.m_9236_() != this.m_9236_() || p.m_5833_()) {
                endTrial(p != null && !p.m_6084_() ? "Lesson learned, I hope. Come back when you've caught your breath." : "Running away? Come back when you're ready.");
                return;
            }
            // 48 × 48 is a squared distance; after more than 200 straight ticks (10 seconds)
            // beyond 48 blocks the trial ends.
            absent = p.m_20280_(this) > 48 * 48 ? absent + 1 : 0;
            if (absent > 200) {
                endTrial("Running away? Come back when you're ready.");
                return;
            }
            bossBar.m_142711_(this.m_21223_() / this.m_21233_());
            // Players within 48 blocks in her level are shown the bar and those farther away lose
            // it.
            for (ServerPlayer other : w.m_6907_()) {
                if (other.m_20280_(this) < 48 * 48) {
                    bossBar.m_6543_(other);
                } else {
                    bossBar.m_6539_(other);
                }
            }
            // Players who left for another level are not in the loop above.
            for (ServerPlayer other : List.copyOf(bossBar.m_8324_())) {
                if (other.m_9236_() != w) bossBar.m_6539_(other);
            }
            // With a maximum of 200, health above 132 is phase 1, above 66 is phase 2, and 66 or
            // less is phase 3.
            int next = this.m_21223_() > this.m_21233_() * 0.66f ? 1 : this.m_21223_() > this.m_21233_() * 0.33f ? 2 : 3;
            // Phase only rises; a big hit that jumps from 1 to 3 runs only the final-lesson
            // branch, so the phase-two line and brew are skipped.
            if (next > phase) {
                phase = next;
                if (phase == 2) {
                    say("Lesson two: mind where you step!");
                    selfBrew(new MobEffectInstance(MobEffects.f_19596_, 1200, 0));
                } else {
                    say("Final lesson. Show me everything!");
                    selfBrew(new MobEffectInstance(MobEffects.f_19606_, 900, 0));
                }
            }
        }
        // The trial case falls through to here without returning, but this hold, the healing drink
        // and regeneration all exclude TRIAL, while the drink countdown below still runs for
        // `selfBrew`.
        if (m != TRIAL && talker != null && w.m_46467_() < talkUntil && this.m_5448_() == null) {
            Player p = w.m_46003_(talker);
            // 81 is 9 blocks squared; walking away releases her before `talkUntil`.
            if (p == null || p.m_20280_(this) >= 81) {
                talker = null;
            } else {
                this.m_21573_().m_26573_();
                this.m_21563_().m_24960_(p, 30, 30);
            }
        }
        // A pending drink is finished before a new one can start, so drinks never overlap.
        if (drink > 0) {
            if (--drink == 0) {
                finishDrink();
            }
        } else if (m != TRIAL && this.m_21223_() < this.m_21233_() * 0.6f && this.f_19796_.m_188503_(60) == 0) {
                startDrink(PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43581_), 32);
            }
        // Outside the trial with no target she regains 1 health every 40 ticks.
        if (m != TRIAL && this.f_19797_ % 40 == 0 && this.m_21223_() < this.m_21233_() && this.m_5448_() == null) {
            super.m_5634_(1);
        }
    }

    /**
     * Builds a one-effect potion tinted with that effect's own colour and drinks it over 20 ticks,
     * the same path used for healing drinks.
     */
    private void selfBrew(MobEffectInstance effect) {
        ItemStack stack = PotionUtils.m_43552_(new ItemStack(Items.f_42589_), List.of(effect));
        stack.m_41784_().m_128405_("CustomPotionColor", effect.m_19544_().m_19484_());
        startDrink(stack, 20);
    }

    /**
     * Holding the potion and setting DRINKING lets clients show the drink; `TrialGoal` and
     * `HexGoal` both pause until `drink` reaches zero.
     */
    private void startDrink(ItemStack potion, int ticks) {
        this.m_8061_(EquipmentSlot.MAINHAND, potion);
        drink = ticks;
        this.f_19804_.m_135381_(DRINKING, true);
        this.m_21573_().m_26573_();
    }

    private void finishDrink() {
        // Reads whatever is in her main hand, so the effects applied come from the held stack
        // rather than from a saved copy.
        ItemStack stack = this.m_21205_();
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.f_19804_.m_135381_(DRINKING, false);
        if (stack.m_41619_()) {
            return;
        }
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12551_, this.m_5720_(), 1f, 0.8f + this.f_19796_.m_188501_() * 0.4f);
        for (MobEffectInstance effect : PotionUtils.m_43547_(stack)) {
            // Instant effects are applied once at their amplifier; the rest are added as copies so
            // the potion's own instances are not shared.
            if (effect.m_19544_().m_8093_()) {
                effect.m_19544_().m_19461_(this, this, this, effect.m_19564_(), 1);
            } else {
                this.m_7292_(new MobEffectInstance(effect));
            }
        }
        // Outside the trial each finished drink also grants an extra effect for 100 ticks.
        if (mode() != TRIAL) {
            this.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
        }
    }

    /**
     * Builds a custom potion of the given item kind with a fixed display colour tag and the listed
     * effects.
     */
    private static ItemStack flask(Item kind, int color, MobEffectInstance... effects) {
        ItemStack stack = PotionUtils.m_43552_(new ItemStack(kind), List.of(effects));
        stack.m_41784_().m_128405_("CustomPotionColor", color);
        return stack;
    }

    private ItemStack nextFlask() {
        // Reads `throwCount` after `TrialGoal` has raised it, so the regular flasks cycle through
        // four kinds in turn.
        int pick = throwCount % 4;
        // From phase 2 on, a 30 % roll chooses one of two special flasks; failing that, an
        // independent 18 % roll chooses one of two others, so this second pair comes up 0.7 × 0.18
        // = 12.6 % of the time and the regular cycle 57.4 %.
        if (phase >= 2 && this.f_19796_.m_188503_(100) < 30) {
            return this.f_19796_.m_188499_()
                    ? flask(Items.f_42739_, 5149489, new MobEffectInstance(MobEffects.f_19614_, 120, 1))
                    : flask(Items.f_42739_, 4393481, new MobEffectInstance(MobEffects.f_19602_, 1, 0));
        }
        if (phase >= 2 && this.f_19796_.m_188503_(100) < 18) {
            return this.f_19796_.m_188499_()
                    ? flask(Items.f_42736_, 2039587, new MobEffectInstance(MobEffects.f_19610_, 70, 0), new MobEffectInstance(MobEffects.f_19597_, 70, 1))
                    : flask(Items.f_42736_, 13565951, new MobEffectInstance(MobEffects.f_19620_, 40, 0));
        }
        return switch (pick) {
            case 0 -> flask(Items.f_42736_, 5926017, new MobEffectInstance(MobEffects.f_19597_, 160, 2));
            case 1 -> flask(Items.f_42736_, 5149489, new MobEffectInstance(MobEffects.f_19614_, 160, 1));
            case 2 -> flask(Items.f_42736_, 4738376, new MobEffectInstance(MobEffects.f_19613_, 200, 1));
            default -> flask(Items.f_42736_, 4393481, new MobEffectInstance(MobEffects.f_19602_, 1, 1));
        };
    }

    private void throwFlask(LivingEntity target, ItemStack flask, float spread, float speed, float inaccuracy) {
        // Aims at where the target will be: its velocity times 8 ticks of lead, or 10 in phase 3,
        // is added to its current position.
        Vec3 motion = target.m_20184_();
        double lead = phase >= 3 ? 10 : 8;
        double dx = target.m_20185_() + motion.f_82479_ * lead - this.m_20185_();
        // Aims 1.1 below the target's eye level.
        double dy = target.m_20188_() - 1.1 - this.m_20186_();
        double dz = target.m_20189_() + motion.f_82481_ * lead - this.m_20189_();
        // A nonzero spread rotates the horizontal aim by that many degrees about the vertical
        // axis, giving the fan of three throws in phase 3.
        if (spread != 0) {
            double a = Math.toRadians(spread);
            double x = dx * Math.cos(a) - dz * Math.sin(a);
            dz = dx * Math.sin(a) + dz * Math.cos(a);
            dx = x;
        }
        double distance = Math.sqrt(dx * dx + dz * dz);
        ThrownPotion thrown = new ThrownPotion(this.m_9236_(), this);
        thrown.m_37446_(flask);
        thrown.m_146926_(thrown.m_146909_() - 20);
        // Adds a fifth of the horizontal distance to the vertical aim so the flask arcs: a target
        // 10 blocks away gets 2 extra blocks of lift.
        thrown.m_6686_(dx, dy + distance * 0.2, dz, speed, inaccuracy);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12553_, this.m_5720_(), 1f, 0.8f + this.f_19796_.m_188501_() * 0.4f);
        this.m_9236_().m_7967_(thrown);
        this.m_6674_(InteractionHand.MAIN_HAND);
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Ranged attacks from the interface use the slower, less accurate standard throw with no
        // spread.
        throwFlask(target, nextFlask(), 0, 0.75f, 4);
    }

    /** Short blink to a free spot near the target. */
    private boolean blink(LivingEntity target) {
        ServerLevel w = (ServerLevel) this.m_9236_();
        // Makes up to 20 tries at a random spot 7 to 11 blocks from the target, on the ground
        // surface there.
        for (int i = 0; i < 20; i++) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2;
            double r = 7 + this.f_19796_.m_188500_() * 4;
            int x = (int) Math.floor(target.m_20185_() + Math.cos(a) * r);
            int z = (int) Math.floor(target.m_20189_() + Math.sin(a) * r);
            int y = w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Spots more than 6 blocks above or below her are skipped.
            if (Math.abs(y - this.m_20186_()) > 6) {
                continue;
            }
            BlockPos at = new BlockPos(x, y, z);
            // A spot is skipped when the block below holds fluid and its top face is not sturdy.
            if (!w.m_6425_(at.m_7495_()).m_76178_() && !w.m_8055_(at.m_7495_()).m_60783_(w, at.m_7495_(), Direction.UP)) {
                continue;
            }
            // The old position is kept so particles and sound also mark where she left.
            double ox = this.m_20185_(), oy = this.m_20186_(), oz = this.m_20189_();
            if (this.m_20984_(x + 0.5, y, z + 0.5, false)) {
                w.m_8767_(ParticleTypes.f_123771_, ox, oy + 1, oz, 24, 0.4, 0.8, 0.4, 0.05);
                w.m_8767_(ParticleTypes.f_123755_, ox, oy + 0.5, oz, 10, 0.3, 0.5, 0.3, 0.01);
                w.m_8767_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 24, 0.4, 0.8, 0.4, 0.05);
                w.m_6263_(null, ox, oy, oz, SoundEvents.f_12052_, this.m_5720_(), 1f, 1.3f);
                this.m_21573_().m_26573_();
                return true;
            }
        }
        // After 20 failed tries she stays put; the caller leaves the blink cooldown at zero, so
        // she tries again next tick.
        return false;
    }

    private final class TrialGoal extends Goal {
        TrialGoal() {
            // Claims MOVE and LOOK so lower goals such as strolling cannot steer her while the
            // trial runs.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return mode() == TRIAL;
        }

        @Override
        public boolean m_183429_() {
            // Ticks every game tick, so all cooldowns here are in real ticks.
            return true;
        }

        @Override
        public void m_8037_() {
            ServerPlayer target = challenger();
            if (target == null) {
                return;
            }
            WiseWitch.this.m_21563_().m_24960_(target, 30, 30);
            // While she drinks the goal only keeps her looking; movement, cooldowns and throwing
            // are paused.
            if (drink > 0) {
                return;
            }
            double d = WiseWitch.this.m_20270_(target);
            if (throwCooldown > 0) {
                throwCooldown--;
            }
            if (blinkCooldown > 0) {
                blinkCooldown--;
            }
            // A blink happens only below 4 blocks with the cooldown done; its cooldown is 100
            // ticks in phase 1, 70 in phase 2 and 50 in phase 3.
            if (d < 4 && blinkCooldown <= 0 && blink(target)) {
                blinkCooldown = phase == 3 ? 50 : phase == 2 ? 70 : 100;
            } else if (d < 6) {
                Vec3 away = WiseWitch.this.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(5);
                WiseWitch.this.m_21573_().m_26519_(WiseWitch.this.m_20185_() + away.f_82479_, WiseWitch.this.m_20186_(), WiseWitch.this.m_20189_() + away.f_82481_, 1.25);
            } else if (d > 13 || !WiseWitch.this.m_142582_(target)) {
                WiseWitch.this.m_21573_().m_5624_(target, 1.0);
            } else {
                WiseWitch.this.m_21573_().m_26573_();
                // Between 6 and 13 blocks in sight she strafes, flipping side every 30 to 69
                // ticks, stepping back below 8 blocks and edging forward otherwise.
                if (--strafeTime <= 0) {
                    strafe = -strafe;
                    strafeTime = 30 + WiseWitch.this.f_19796_.m_188503_(40);
                }
                WiseWitch.this.m_21566_().m_24988_(d < 8 ? -0.35f : 0.1f, strafe * 0.45f);
            }

            // A windup in progress blocks every other throw until the charged flask is released.
            if (windup > 0) {
                windup--;
                if (windup % 4 == 0 && WiseWitch.this.m_9236_() instanceof ServerLevel w) {
                    w.m_8767_(ParticleTypes.f_123771_, WiseWitch.this.m_20185_(), WiseWitch.this.m_20186_() + 2.3, WiseWitch.this.m_20189_(), 6, 0.3, 0.2, 0.3, 0.02);
                }
                if (windup == 0) {
                    WiseWitch.this.f_19804_.m_135381_(CASTING, false);
                    // The charged flask flies faster and straighter than normal throws, at speed
                    // 1.05 with inaccuracy 1.5.
                    WiseWitch.this.throwFlask(target, loaded, 0, 1.05f, 1.5f);
                    loaded = ItemStack.f_41583_;
                    WiseWitch.this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                }
                return;
            }
            // No throw while cooling down, out of sight, or beyond 18 blocks.
            if (throwCooldown > 0 || !WiseWitch.this.m_142582_(target) || d > 18) {
                return;
            }
            throwCount++;
            // Big throws are every 4th in phase 1 and every 3rd afterwards: throws 4 and 8 in
            // phase 1, or 3, 6 and 9 later.
            boolean big = phase == 1 ? throwCount % 4 == 0 : throwCount % 3 == 0;
            if (big) {
                windup = phase == 3 ? 18 : 24;
                loaded = flask(Items.f_42736_, 11540038, new MobEffectInstance(MobEffects.f_19602_, 1, 2));
                // The hand holds a copy so that throwing `loaded` cannot affect the displayed
                // item.
                WiseWitch.this.m_8061_(EquipmentSlot.MAINHAND, loaded.m_41777_());
                WiseWitch.this.f_19804_.m_135381_(CASTING, true);
                WiseWitch.this.m_9236_().m_5594_(null, WiseWitch.this.m_20183_(), SoundEvents.f_11867_, WiseWitch.this.m_5720_(), 1.2f, 1.3f);
                // The warning goes to the challenger's action bar.
                target.m_5661_(Component.m_237113_("Elowen raises a glowing flask!").m_130940_(ChatFormatting.RED), true);
                // The cooldown includes the windup, so the next throw comes 28 ticks (20 in phase
                // 3) after the release.
                throwCooldown = windup + (phase == 3 ? 20 : 28);
            } else if (phase == 3) {
                // Phase 3 regular throws fan three flasks at −16°, 0° and 16°, each picking its
                // own kind.
                for (float spread : new float[]{-16, 0, 16}) {
                    throwFlask(target, nextFlask(), spread, 0.8f, 2.5f);
                }
                throwCooldown = 30;
            } else {
                // A single throw: 0.75 speed and 36-tick cooldown in phase 1, 0.83 and 28 ticks in
                // phase 2.
                throwFlask(target, nextFlask(), 0, 0.75f + (phase - 1) * 0.08f, 3);
                throwCooldown = phase == 1 ? 36 : 28;
            }
        }
    }

    /** Outside the trial: hexes living non-player targets from a distance. */
    private final class HexGoal extends Goal {
        HexGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity t = WiseWitch.this.m_5448_();
            // Never hexes players; it also waits for drinks to finish and stops whenever the trial
            // begins.
            return !inTrial() && drink == 0 && t != null && t.m_6084_() && !(t instanceof Player);
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8041_() {
            // Clears the path so she does not keep walking toward a target she no longer attacks.
            WiseWitch.this.m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity t = WiseWitch.this.m_5448_();
            if (t == null) {
                return;
            }
            WiseWitch.this.m_21563_().m_24960_(t, 30, 30);
            double d = WiseWitch.this.m_20270_(t);
            // Beyond 10 blocks or out of sight she paths toward the target; within range she backs
            // off 4 blocks if closer than 4, otherwise stands still.
            if (d > 10 || !WiseWitch.this.m_142582_(t)) {
                WiseWitch.this.m_21573_().m_5624_(t, 1.05);
            } else {
                if (d < 4) {
                    Vec3 away = WiseWitch.this.m_20182_().m_82546_(t.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(4);
                    WiseWitch.this.m_21573_().m_26519_(WiseWitch.this.m_20185_() + away.f_82479_, WiseWitch.this.m_20186_(), WiseWitch.this.m_20189_() + away.f_82481_, 1.2);
                } else {
                    WiseWitch.this.m_21573_().m_26573_();
                }
            }
            // The cooldown is decremented first on every tick, even when out of range, so a hex
            // can fire as soon as it reaches zero and the target is within 12 blocks and in sight.
            if (--hexCooldown > 0 || d > 12 || !WiseWitch.this.m_142582_(t)) {
                return;
            }
            hexCooldown = 36;
            WiseWitch.this.m_6674_(InteractionHand.MAIN_HAND);
            ServerLevel w = (ServerLevel) WiseWitch.this.m_9236_();
            Vec3 from = new Vec3(WiseWitch.this.m_20185_(), WiseWitch.this.m_20188_() - 0.2, WiseWitch.this.m_20189_());
            Vec3 to = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0);
            // Fifteen evenly spaced particles, from just below her eyes to 60 % of the target's
            // height, draw the hex beam.
            for (int i = 0; i <= 14; i++) {
                Vec3 at = from.m_165921_(to, i / 14.0);
                w.m_8767_(ParticleTypes.f_123771_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.03, 0.03, 0.03, 0);
            }
            w.m_8767_(ParticleTypes.f_123811_, to.f_82479_, to.f_82480_, to.f_82481_, 12, 0.3, 0.3, 0.3, 1);
            w.m_6263_(null, WiseWitch.this.m_20185_(), WiseWitch.this.m_20186_(), WiseWitch.this.m_20189_(), SoundEvents.f_12553_, WiseWitch.this.m_5720_(), 1.0f, 1.1f);
            // The instant effect depends on the target's `m_21222_()` result, so the same hex
            // hurts both kinds of target; it is applied at amplifier 1.
            MobEffect harm = t.m_21222_() ? MobEffects.f_19601_ : MobEffects.f_19602_;
            harm.m_19461_(WiseWitch.this, WiseWitch.this, t, 1, 1.0);
            // Added with her as source, so the target's own effect rules apply.
            t.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), WiseWitch.this);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // A trial or yield is saved as the mode from before, so reloading never resumes a fight.
        tag.m_128405_("WitchMode", inTrial() ? before : mode());
        tag.m_128356_("WitchTown", town);
        if (home != null) {
            // Home is stored as one packed long and only when set.
            tag.m_128356_("WitchHome", home.m_121878_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        town = tag.m_128454_("WitchTown");
        int m = tag.m_128451_("WitchMode");
        before = m;
        // A trial or yield mode found in a tag is loaded as HUT, while `before` keeps the raw
        // value.
        mode(m == TRIAL || m == YIELDING ? HUT : m);
        if (tag.m_128441_("WitchHome")) {
            home = BlockPos.m_122022_(tag.m_128454_("WitchHome"));
            // The roaming limit is restored only when a home was saved, using the same 8 or 18
            // block radius as `settle`.
            this.m_21446_(home, m == HUT ? 8 : 18);
        }
    }

    /**
     * Registered on the mod event bus so the attributes are in place for the entity type.
     */
    @Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class WitchAttributes {
        @SubscribeEvent
        public static void witchAttributes(EntityAttributeCreationEvent e) {
            // Builds the attribute set from `attributes()` and binds it to the witch's registered
            // type.
            e.put(TojiContent.WISE_WITCH.get(), WiseWitch.attributes().m_22265_());
        }
    }
}
