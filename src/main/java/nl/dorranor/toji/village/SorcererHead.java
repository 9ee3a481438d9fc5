/*
 * Runs a companion sorcerer mob that is also a merchant, with a cursed dog, rage, raid target
 * choice, retreat while self-healing and stacked melee damage modifiers. Synced data carries its
 * face, cosmetics, outfit, cursed-vessel and possession flags, and plain fields carry timers
 * compared against the level time from m_46467_. The goals installed in m_8099_ and the server
 * branch of m_8107_ drive behaviour each tick, mostly by delegating to helper classes in a fixed
 * order. Incoming damage passes first through the instance overrides and then through the static
 * rageProtection handler, which calls protectedDamage. m_7380_ and m_7378_ persist all of this
 * state under fixed tag keys.
 */
package nl.dorranor.toji.village;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.cursed.BossTechniqueCaster;
import nl.dorranor.toji.abilities.girl.GirlTeleport;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.abilities.groundslam.GroundSlamDamage;
import nl.dorranor.toji.boss.SukunaDamage;
import nl.dorranor.toji.compat.AlexMobsCompat;
import nl.dorranor.toji.faces.FaceExpression;
import nl.dorranor.toji.faces.FaceExpressions;
import nl.dorranor.toji.guild.GuildTrades;
import nl.dorranor.toji.item.CompanionOutfitItem;
import nl.dorranor.toji.raids.SocietyRaids;

import org.joml.Vector3f;

/**
 * Subscribes the class to the mod's event bus so that the static rageProtection method receives
 * LivingDamageEvent for every living entity, not just this type.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public class SorcererHead extends JujutsuSorcerer implements Merchant, BossTechniqueCaster, FaceExpression.Holder {
    /**
     * Holds the FaceExpression ordinal as a byte; faceExpression() turns it back through
     * FaceExpression.of, so the setter and the getter must agree on that ordinal order.
     */
    private static final EntityDataAccessor<Byte> FACE =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135027_);

    @Override public FaceExpression faceExpression() { return FaceExpression.of(f_19804_.m_135370_(FACE)); }

    @Override public void faceExpression(FaceExpression face) { f_19804_.m_135381_(FACE, (byte) face.ordinal()); }

    /**
     * Counts as in battle exactly when the inherited underAttack() is true.
     */
    public boolean inBattle() { return underAttack(); }

    /**
     * Runs the inherited per-tick work first, then advances the face expression once per call.
     */
    @Override public void m_8119_() { super.m_8119_(); FaceExpressions.tick(this); }
    /**
     * The four cosmetic slots sync as item stacks; their index is the position in COSMETICS below.
     */
    private static final EntityDataAccessor<ItemStack> COS_HEAD =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<ItemStack> COS_CHEST =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<ItemStack> COS_LEGS =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<ItemStack> COS_FEET =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135033_);
    /**
     * Fixes the slot order head, chest, legs, feet; cosmetic(slot) indexes this list, so a slot
     * outside 0 to 3 throws from List.get.
     */
    private static final List<EntityDataAccessor<ItemStack>> COSMETICS =
            List.of(COS_HEAD, COS_CHEST, COS_LEGS, COS_FEET);
    private static final EntityDataAccessor<Boolean> CURSED =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> OUTFIT =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> POSSESSED =
            SynchedEntityData.m_135353_(SorcererHead.class, EntityDataSerializers.f_135035_);

    /**
     * Gives each key declared above its starting value: empty stacks for cosmetics, not cursed,
     * outfit 0, face 0, not possessed. A key must get its value here before any getter or setter
     * uses it.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        for (EntityDataAccessor<ItemStack> key : COSMETICS) f_19804_.m_135372_(key, ItemStack.f_41583_);
        f_19804_.m_135372_(CURSED, false);
        f_19804_.m_135372_(OUTFIT, 0);
        f_19804_.m_135372_(FACE, (byte) 0);
        f_19804_.m_135372_(POSSESSED, false);
    }

    public ItemStack cosmetic(int slot) { return f_19804_.m_135370_(COSMETICS.get(slot)); }

    public void cosmetic(int slot, ItemStack stack) { f_19804_.m_135381_(COSMETICS.get(slot), stack.m_41777_()); }

    public boolean cursedVessel() { return f_19804_.m_135370_(CURSED); }

    public void cursedVessel(boolean value) { f_19804_.m_135381_(CURSED, value); }

    public int outfit() { return f_19804_.m_135370_(OUTFIT); }

    public void outfit(int value) { f_19804_.m_135381_(OUTFIT, value); }
    /**
     * Vessel state read by movementLocked (ritual and cast) and saved when ritual is positive.
     */
    final CursedVessel.State vessel = new CursedVessel.State();

    public boolean possessed() { return f_19804_.m_135370_(POSSESSED); }

    void possessed(boolean value) { f_19804_.m_135381_(POSSESSED, value); }
    /**
     * Trial state, saved whenever an arena is set or the mob is possessed; trialDone is saved on
     * its own.
     */
    final CompanionTrial.State trial = new CompanionTrial.State();
    boolean trialDone;
    public static final int PUNCH_COOLDOWN = 100;
    /**
     * Buffs outlast the rage by 200 ticks: a dog death at time 1000 gives rage until 1400 and
     * buffs until 1600.
     */
    public static final int RAGE_TICKS = 400;
    public static final int RAGE_BUFF_TICKS = 600;
    /**
     * A recorded dog must be missing for this many ticks before recallLostCompanion replaces it.
     */
    public static final int MISSING_DOG_TICKS = 100;
    /**
     * Fixed modifier ids let updateMeleeDamage find, compare and replace its own attack modifiers
     * on every call instead of stacking new copies.
     */
    private static final UUID RAGE_DAMAGE = UUID.fromString("036787f5-d8f7-4cbd-a466-ffdd672d7976");

    private static final UUID BOND_DAMAGE = UUID.fromString("20ca80bb-97bf-4fa2-a0df-a931e2f55c2a");

    private static final UUID FOLLOW_DAMAGE = UUID.fromString("c207eaac-24c8-45f9-bdfd-8b08c6fd7203");
    /**
     * The current dog, the player blamed for its death, and the last player who hurt this mob;
     * hostile() treats the last two as targets.
     */
    private UUID dogId, dogKiller, attacker;
    private boolean dogDied;
    /**
     * Earliest level time at which a new dog may be created.
     */
    private long dogSpawnReady;
    /**
     * 3,600 ticks is three minutes at twenty ticks a second, matching the message sent to the
     * hirer.
     */
    public static final int HIRED_DOG_RETURN = 3_600;
    /**
     * -1 means the dog is not missing; otherwise it holds the level time when it was first seen
     * missing.
     */
    private long dogMissingSince = -1;
    private long rageUntil, buffsUntil, fallProtectionUntil;
    /**
     * True when self-healing began at or below a quarter of health, which lets that healing keep
     * going while under attack.
     */
    private boolean combatRecovery;
    /**
     * Level time before which recoverTick will not plan another retreat path.
     */
    private long nextRetreatPath;
    private Player tradingPlayer;
    /**
     * Level time before which playVoice stays silent.
     */
    private long voiceReady;
    /**
     * weaponHits counts weapon blows in a row and caps the weapon branch of combatAttack at three;
     * visualPoseAge counts client ticks that castPose() has stayed the same.
     */
    private int weaponHits, visualPoseAge;
    private int lastVisualPose;
    /**
     * Built on first request in m_6616_ and saved only once it exists.
     */
    private MerchantOffers offers;
    public CompanionVoices.Voice voice() { return CompanionVoices.ROXXY; }

    /**
     * No ambient sound while m_5803_ is true or while possessed.
     */
    @Override protected SoundEvent m_7515_() {
        return m_5803_() || possessed() ? null : voice().ambient().get();
    }

    @Override protected SoundEvent m_7975_(DamageSource source) { return voice().hurt().get(); }

    @Override protected SoundEvent m_5592_() { return voice().death().get(); }

    @Override public int m_8100_() { return 200; }

    @Override public float m_6100_() { return 0.97f + f_19796_.m_188501_() * 0.06f; }

    public void voiceReaction() { playVoice(voice().react().get()); }

    protected void voiceAttack() { playVoice(voice().attack().get()); }

    /**
     * Plays nothing on the client side, when not alive, while m_5803_ holds, while possessed, or
     * before voiceReady. A line played at time 1000 blocks the next until 1040.
     */
    private void playVoice(SoundEvent sound) {
        if (m_9236_().f_46443_ || !m_6084_() || m_5803_() || possessed() || m_9236_().m_46467_() < voiceReady) return;
        voiceReady = m_9236_().m_46467_() + 40;
        m_5496_(sound, 0.85f, m_6100_());
    }

    public int visualPoseAge() { return visualPoseAge; }

    /**
     * True while any helper holds, returns or runs a black flash, or while a vessel ritual or cast
     * is running. The lock goal, combatAttack, recoverTick and m_8107_ all check it.
     */
    public boolean movementLocked() {
        return RoxxyInteraction.holding(this) || RoxxyReturn.active(this) ||
                RoxxyBlackFlash.active(this) ||
                vessel.ritual > 0 || vessel.cast != 0;
    }

    /**
     * Clears the path, aims the move control at the current position with zero speed, and zeroes
     * both horizontal velocity components while keeping the vertical one, so falling still
     * happens.
     */
    public void holdPosition() {
        m_21573_().m_26573_();
        m_21566_().m_6849_(m_20185_(), m_20186_(), m_20189_(), 0);
        m_7910_(0);
        m_20334_(0, m_20184_().f_82480_, 0);
    }
    /**
     * Nine slots, dropped and cleared on death and saved as IsaStorage with only non-empty slots.
     */
    private final SimpleContainer storage = new SimpleContainer(9);

    public SimpleContainer storage() { return storage; }

    public boolean openInventory(ServerPlayer player) { return openInventory(player, 0, 0); }

    /**
     * Opens only for a living mob, a player whose UUID matches IsaCompanion.hirer, and a distance
     * squared of at most 64 (eight blocks). The extra buffer holds the entity id, mode, page, the
     * curio entry count and then a type and index for each entry, and the client must read them in
     * that order.
     */
    public boolean openInventory(ServerPlayer player, int mode, int page) {
        if (!m_6084_() || !player.m_20148_().equals(IsaCompanion.hirer(this)) || player.m_20280_(this) > 64) return false;
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inventory, p) -> new IsaInventoryMenu(id, inventory, this, mode, page),
                Component.m_237113_(m_7755_().getString() + "’s Inventory")), data -> {
                    data.m_130130_(m_19879_());
                    data.m_130130_(mode);
                    data.m_130130_(page);
                    var entries = RoxxyCurios.entries(this);
                    data.m_130130_(entries.size());
                    for (var entry : entries) { data.m_130070_(entry.type()); data.m_130130_(entry.index()); }
                });
        return true;
    }

    /**
     * After the inherited drops, the storage contents and then each of the four cosmetics are
     * dropped at the mob and emptied, so nothing stays on the body.
     */
    @Override protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        Containers.m_19002_(m_9236_(), m_20183_(), storage);
        storage.m_6211_();
        for (int i = 0; i < 4; i++) {
            Containers.m_18992_(m_9236_(), m_20185_(), m_20186_(), m_20189_(), cosmetic(i));
            cosmetic(i, ItemStack.f_41583_);
        }
    }

    /**
     * Every new instance starts with the literal name Roxxy; migrateName may change it later.
     */
    public SorcererHead(EntityType<? extends SorcererHead> type, Level level) {
        super(type, level);
        m_6593_(Component.m_237113_("Roxxy"));
        m_20340_(true);
    }

    protected String companionName() { return "Roxxy"; }

    protected boolean hasCursedDog() { return true; }

    public boolean blackFlashEnabled() { return true; }

    protected boolean lastStandEnabled() { return true; }

    protected boolean rageResistance() { return true; }

    /**
     * Doubles damage only while rage buffs last; attackMultiplier and updateMeleeDamage both use
     * this value.
     */
    protected float rageDamageMultiplier() { return rageBuffsActive() ? 2.0f : 1.0f; }

    /**
     * Renames to companionName() when there is no custom name, or when the name is exactly Isa or
     * Roxxy; any other custom name is kept. It runs on load and when the mob is added to the
     * world.
     */
    private void migrateName() {
        if (!m_8077_() || m_7770_().getString().equals("Isa") || m_7770_().getString().equals("Roxxy"))
            m_6593_(Component.m_237113_(companionName()));
    }

    @Override protected boolean externalSleepAllowed() { return RoxxyBond.sleepingWithOwner(this); }
    /**
     * The bond multiplier feeds a melee modifier, so a bond change refreshes the modifiers at
     * once.
     */
    void bondChanged() { updateMeleeDamage(); }

    /**
     * Base attribute values; m_7378_ resets the two bases set to 8.0 and 0.4032 back to these
     * numbers on every load.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22279_, 0.4032)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, 0.4);
    }

    /**
     * Negative priorities place the trial goal and the movement lock ahead of the inherited goals.
     * RaidChampion's target priority -1 comes before the nearest-player targeting, which uses
     * hostile() as its filter.
     */
    @Override
    protected void m_8099_() {
        super.m_8099_();
        f_21345_.m_25352_(-6, CompanionTrial.goal(this));
        // While movementLocked holds, this goal claims MOVE and LOOK, runs every tick and pins the
        // mob in place through holdPosition.
        f_21345_.m_25352_(-5, new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            @Override public boolean m_8036_() { return movementLocked(); }
            @Override public boolean m_8045_() { return m_8036_(); }
            @Override public boolean m_183429_() { return true; }
            @Override public void m_8037_() { holdPosition(); }
        });
        f_21346_.m_25352_(-1, new RaidChampion());
        // Checks for players only every 10 ticks and keeps just those hostile() accepts.
        f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false, this::hostile));
        f_21345_.m_25352_(1, new Trading());
        f_21345_.m_25352_(2, IsaCompanion.goal(this));
    }

    @Override protected double punchDamage() { return 4.0; }

    @Override protected boolean residentNerf() { return false; }

    /**
     * Roams during a raid only when SocietyRaids links a raid to this mob.
     */
    @Override protected boolean roamDuringRaid() { return SocietyRaids.raidFor(this) != null; }

    @Override protected boolean homeActivitiesAllowed() {
        return !IsaCompanion.following(this) && !RoxxyBond.resting(this) && !possessed();
    }

    /**
     * A possessed mob defends by trial rules, and a following mob by hostile(). Otherwise raiders
     * of its own raid are allowed, along with whatever the inherited rule allows.
     */
    @Override
    protected boolean allowedDefenseTarget(LivingEntity target) {
        if (possessed()) return CompanionTrial.hostile(this, target);
        if (IsaCompanion.following(this)) return hostile(target);
        Raid raid = SocietyRaids.raidFor(this);
        return raid != null && target instanceof Raider raider && raider.m_37885_() == raid
                || super.allowedDefenseTarget(target);
    }

    /**
     * Gives null while following, while possessed, or with no raid. Among raiders in this level
     * that enemy() accepts, it picks the largest m_21233_, then the largest attack attribute (0
     * when missing) plus m_21230_, then the smallest distance, through the negated distance, and
     * finally the UUID string, so ties always resolve the same way. For equal raiders at distance
     * squared 16 and 100, -16 beats -100, so the nearer one wins.
     */
    public LivingEntity strongestRaidEnemy() {
        if (IsaCompanion.following(this) || possessed()) return null;
        Raid raid = SocietyRaids.raidFor(this);
        if (raid == null) return null;
        return raid.m_150221_().stream()
                .filter(raider -> raider.m_9236_() == m_9236_() && enemy(raider))
                .max(Comparator.comparingDouble(LivingEntity::m_21233_)
                        .thenComparingDouble(raider -> (raider.m_21051_(Attributes.f_22281_) == null
                                ? 0.0 : raider.m_21133_(Attributes.f_22281_)) + raider.m_21230_())
                        .thenComparingDouble(raider -> -m_20280_(raider))
                        .thenComparing(raider -> raider.m_20148_().toString()))
                .orElse(null);
    }

    /**
     * Target goal that keeps the strongest raid enemy as the target for the whole raid.
     */
    private final class RaidChampion extends Goal {
        private LivingEntity selected; private long nextScan;

        RaidChampion() { m_7021_(EnumSet.of(Flag.TARGET)); }

        @Override public boolean m_8036_() { selected = strongestRaidEnemy(); return selected != null; }

        /**
         * Keeps running while a raid remains and any enemy qualifies, even if selected itself has
         * died.
         */
        @Override public boolean m_8045_() {
            return SocietyRaids.raidFor(SorcererHead.this) != null && strongestRaidEnemy() != null;
        }

        @Override public boolean m_183429_() { return true; }

        /**
         * Resetting nextScan to 0 makes the first tick choose a fresh target at once.
         */
        @Override public void m_8056_() { nextScan = 0; m_8037_(); }

        /**
         * Searches again every 10 ticks, or sooner when the target is gone or dead, and reapplies
         * selected every tick so other goals cannot keep a different target.
         */
        @Override public void m_8037_() {
            if (m_9236_().m_46467_() >= nextScan || m_5448_() == null || !m_5448_().m_6084_()) {
                selected = strongestRaidEnemy(); nextScan = m_9236_().m_46467_() + 10;
            }
            if (selected != null) m_6710_(selected);
        }

        /**
         * Clears the target only if it is still the one this goal chose.
         */
        @Override public void m_8041_() { if (m_5448_() == selected) m_6710_(null); selected = null; }
    }

    /**
     * Possession uses trial rules, and a hired mob is never hostile to players. Otherwise enemy()
     * decides, or else a living player who fails m_5833_ and the f_35937_ ability flag and whose
     * UUID is the dog killer or the last attacker.
     */
    @Override protected boolean hostile(LivingEntity target) {
        if (possessed()) return CompanionTrial.hostile(this, target);
        if (CompanionRules.hired(this) && target instanceof Player) return false;
        if (enemy(target)) return true;
        return target instanceof Player player && player.m_6084_() && !player.m_5833_()
                && !player.m_150110_().f_35937_
                && (player.m_20148_().equals(dogKiller) || player.m_20148_().equals(attacker));
    }

    public boolean remembersDogKiller(UUID player) { return player.equals(dogKiller); }

    public UUID companionId() { return dogId; }

    public boolean companionDied() { return dogDied; }

    /**
     * Rage never counts while hired; otherwise it lasts until the stored level time.
     * rageBuffsActive below follows the same rule with buffsUntil.
     */
    public boolean raging() { return !CompanionRules.hired(this) && m_9236_().m_46467_() < rageUntil; }

    public boolean rageBuffsActive() { return !CompanionRules.hired(this) && m_9236_().m_46467_() < buffsUntil; }

    public boolean fallProtected() { return m_9236_().m_46467_() < fallProtectionUntil; }

    /**
     * Because && binds tighter than ||, the fall-protection window covers only damage in the
     * DamageTypeTags tag it checks; the trial, IsaCompanion and inherited checks apply at any
     * time.
     */
    @Override public boolean m_6673_(DamageSource source) {
        return CompanionTrial.invulnerable(this, source) || IsaCompanion.blocksDamage(this, source)
                || source.m_269533_(DamageTypeTags.f_268549_) && fallProtected()
                || super.m_6673_(source);
    }

    /**
     * With a maximum of 80, emergency healing starts at 20 health or less.
     */
    @Override protected boolean combatHealingNeeded() { return m_21223_() <= m_21233_() * 0.25f; }

    @Override protected boolean canSelfHeal() { return !possessed() && super.canSelfHeal(); }

    /**
     * Records whether this healing started as an emergency, which canContinueSelfHealing then
     * reads.
     */
    @Override protected void selfHealingStarted() { combatRecovery = combatHealingNeeded(); }

    @Override protected boolean canContinueSelfHealing() { return !underAttack() || combatRecovery || fallProtected(); }

    @Override protected float reverseHealingAmount() { return 4.0f * CompanionRules.healing(this, underAttack()); }

    /**
     * Picks the boss to flee from: first the m_21188_ entity if alive, a boss and within distance
     * squared 576 (24 blocks); then the current target if it is a boss; otherwise the nearest
     * hostile boss mob in the box inflated by 14.
     */
    private LivingEntity recoveryBoss() {
        LivingEntity threat = m_21188_();
        if (threat != null && threat.m_6084_() && m_20280_(threat) < 576 && BossGrappleAbility.isBoss(threat))
            return threat;
        if (m_5448_() != null && m_5448_().m_6084_() && BossGrappleAbility.isBoss(m_5448_())) return m_5448_();
        return m_9236_().m_6443_(Mob.class, m_20191_().m_82400_(14),
                        mob -> hostile(mob) && BossGrappleAbility.isBoss(mob)).stream()
                .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    /**
     * While locked it heals in place, and only when not under attack. With no boss, or one at
     * distance squared 196 (14 blocks) or more, the inherited recovery runs; otherwise it faces
     * the boss and plans a retreat at most every 15 ticks.
     */
    @Override protected void recoverTick() {
        if (movementLocked()) {
            if (!underAttack()) reverseHeal(this);
            return;
        }
        LivingEntity boss = recoveryBoss();
        if (boss == null || m_20280_(boss) >= 196) { super.recoverTick(); return; }
        m_21563_().m_24960_(boss, 30, 30);
        if (m_9236_().m_46467_() < nextRetreatPath) return;
        nextRetreatPath = m_9236_().m_46467_() + 15;
        // Flattens the direction away from the boss to the horizontal and normalises it; when
        // standing on the boss the length is near zero, so it uses a fixed direction instead.
        Vec3 away = m_20182_().m_82546_(boss.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (away.m_82556_() < 0.01) away = new Vec3(1, 0, 0);
        // Tries straight away first, then the direction rotated by 0.45 and -0.45, then by 0.9 and
        // -0.9, each 12 blocks out.
        for (double angle : new double[]{0, 0.45, -0.45, 0.9, -0.9}) {
            Vec3 direction = away.m_82524_((float) angle);
            Vec3 point = m_20182_().m_82549_(direction.m_82490_(12));
            BlockPos at = BlockPos.m_274446_(point);
            if (!m_9236_().m_46805_(at)) continue;
            // Snaps the candidate to the MOTION_BLOCKING_NO_LEAVES heightmap, then rejects it if
            // it is more than 4 blocks above or below the mob, holds fluid, or sits on a block
            // that fails m_280296_.
            at = new BlockPos(at.m_123341_(), m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.m_123341_(), at.m_123343_()), at.m_123343_());
            if (Math.abs(at.m_123342_() - m_20186_()) > 4 || !m_9236_().m_6425_(at).m_76178_()
                    || !m_9236_().m_8055_(at.m_7495_()).m_280296_()) continue;
            Path path = m_21573_().m_7864_(at, 0);
            // Takes a path only if it reaches the spot and that spot is farther from the boss than
            // now by more than 16 in squared distance. With the boss at distance squared 100, the
            // spot must exceed 116.
            if (path != null && path.m_77403_() && at.m_123331_(boss.m_20183_()) > m_20280_(boss) + 16) {
                m_21573_().m_26536_(path, 1.35);
                return;
            }
        }
        // If no direction works, navigation stops instead of keeping an old path that may lead
        // toward the boss.
        stopNavigation();
    }

    /**
     * Heals no one while under attack or possessed. Its own dog, whose owner UUID equals this
     * mob's, is healed only when alive and hurt; other targets fall to the inherited rule.
     */
    @Override
    protected boolean canHealAlly(LivingEntity target) {
        if (underAttack() || possessed()) return false;
        return target instanceof SorcererDog dog && m_20148_().equals(dog.m_21805_()) ? dog.m_6084_() && dog.m_21223_() < dog.m_21233_() : super.canHealAlly(target);
    }

    /**
     * Moves its own dog's priority value 10,000 below what the inherited rule gives.
     */
    @Override protected double healingPriority(LivingEntity target) {
        return super.healingPriority(target) - (target instanceof SorcererDog dog && m_20148_().equals(dog.m_21805_()) ? 10_000 : 0);
    }

    /**
     * The product of hire damage, rage (1 or 2) and bond. Hire 1.0, active buffs and bond 1.25
     * give 2.5, so the beam deals 75 and the stomp punch 50.
     */
    float attackMultiplier() {
        return CompanionRules.damage(this) * rageDamageMultiplier() * (float) RoxxyBond.multiplier(this);
    }

    @Override protected float beamDamage() { return 30f * attackMultiplier(); }

    @Override protected boolean redBeam() { return true; }

    @Override protected SoundEvent beamSound() { return SoundEvents.f_215771_; }

    /**
     * Needs a server level, a failing m_21525_, a living mob, a hostile target within distance
     * squared 12 that m_148306_ accepts, and an expired stompReady. The cooldown is set before any
     * effects, then the explosion and red dust appear at the target's box centre, a sound plays,
     * and a punch of 20 times attackMultiplier lands along the line from this mob to the target.
     */
    @Override public boolean stomp() {
        LivingEntity target = m_5448_();
        if (!(m_9236_() instanceof ServerLevel world) || m_21525_() || !m_6084_() || target == null
                || !hostile(target) || m_20280_(target) > 12 || !m_21574_().m_148306_(target)
                || world.m_46467_() < stompReady) return false;
        stompReady = world.m_46467_() + STOMP_COOLDOWN;
        pose(4, 12);
        m_21011_(InteractionHand.MAIN_HAND, true);
        Vec3 at = target.m_20191_().m_82399_();
        world.m_8767_(TojiContent.ISA_EXPLOSION.get(), at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        world.m_8767_(new DustParticleOptions(new Vector3f(1, 0.035f, 0.055f), 1.5f), at.f_82479_, at.f_82480_, at.f_82481_, 28, 0.7, 0.7, 0.7, 0.1);
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.8f, 1.3f);
        GirlTeleport.sorcererPunch(this, target, target.m_20182_().m_82546_(m_20182_()), 20f * attackMultiplier());
        return true;
    }

    /**
     * Keeps three MULTIPLY_TOTAL attack modifiers in line with the current multipliers; each
     * multiplies the total by one plus its amount, so rage 2.0 gives amount 1.0. A stale amount is
     * removed and re-added, so the method can run every tick without stacking. Rage and hire
     * modifiers are removed when their amount is zero. Bond compares with a 1e-5 tolerance and is
     * only added when positive.
     */
    protected void updateMeleeDamage() {
        AttributeInstance damage = m_21051_(Attributes.f_22281_);
        float rage = rageDamageMultiplier();
        if (rage > 1) {
            if (damage.m_22111_(RAGE_DAMAGE) != null && damage.m_22111_(RAGE_DAMAGE).m_22218_() != rage - 1)
                damage.m_22120_(RAGE_DAMAGE);
            if (damage.m_22111_(RAGE_DAMAGE) == null)
                damage.m_22118_(new AttributeModifier(RAGE_DAMAGE, "Companion rage", rage - 1,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else damage.m_22120_(RAGE_DAMAGE);
        double hire = CompanionRules.damage(this) - 1;
        if (hire != 0) {
            if (damage.m_22111_(FOLLOW_DAMAGE) != null && damage.m_22111_(FOLLOW_DAMAGE).m_22218_() != hire)
                damage.m_22120_(FOLLOW_DAMAGE);
            if (damage.m_22111_(FOLLOW_DAMAGE) == null)
                damage.m_22118_(new AttributeModifier(FOLLOW_DAMAGE, "Companion hire", hire,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else damage.m_22120_(FOLLOW_DAMAGE);
        double bond = RoxxyBond.multiplier(this) - 1;
        if (damage.m_22111_(BOND_DAMAGE) != null && Math.abs(damage.m_22111_(BOND_DAMAGE).m_22218_() - bond) > 1.0E-5)
            damage.m_22120_(BOND_DAMAGE);
        if (bond > 0 && damage.m_22111_(BOND_DAMAGE) == null)
            damage.m_22118_(new AttributeModifier(BOND_DAMAGE, "Roxxy bond", bond,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Refreshes the modifiers before the swing so the hit uses the current rage, hire and bond; a
     * landed hit on a living target informs RoxxyEquipment and plays the attack voice.
     */
    @Override public boolean m_7327_(Entity target) {
        updateMeleeDamage();
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) { RoxxyEquipment.landed(this, living); voiceAttack(); }
        return hit;
    }

    /**
     * Prefers the held item only when its attack attribute plus the enchantment bonus against the
     * target's m_6336_ reaches the larger of the beam and the stomp damage. With a multiplier of 1
     * that threshold is 30.
     */
    public boolean prefersWeapon(LivingEntity target) {
        return !m_21205_().m_41619_() && m_21133_(Attributes.f_22281_) +
                EnchantmentHelper.m_44833_(m_21205_(),
                        target.m_6336_()) >= Math.max(beamDamage(), 20f * attackMultiplier());
    }

    /**
     * Closes in nearer when fighting with the weapon than when using abilities.
     */
    @Override protected double combatStopDistance(LivingEntity target) { return prefersWeapon(target) ? 3.2 : 4.0; }

    /**
     * A locked mob never attacks, and CursedVessel gets the first chance. Within distance squared
     * 64 and below three weapon hits, it strikes when closer than 5 and otherwise returns false
     * while a path is still running, so it keeps closing in. After three weapon hits, or with no
     * path, black flash, stomp and shout are tried in order; any success resets the count, and
     * failing all of them ends in a plain punch.
     */
    @Override public boolean combatAttack(LivingEntity target) {
        if (movementLocked()) return false;
        if (CursedVessel.attack(this, target)) return true;
        if (m_20280_(target) < 64 && prefersWeapon(target) && weaponHits < 3) {
            if (m_20280_(target) < 5) {
                boolean hit = punch(target);
                if (hit) weaponHits++;
                return hit;
            }
            if (!m_21573_().m_26571_()) return false;
        }
        boolean ability = RoxxyBlackFlash.start(this, target) || m_20280_(target) <= 12 &&
                stomp() || shout(target);
        if (ability) { weaponHits = 0; return true; }
        boolean hit = punch(target);
        if (hit) weaponHits++;
        return hit;
    }

    /**
     * Blocked damage becomes 0; other damage is first adjusted by AlexMobsCompat. For this type,
     * damage outside the f_268738_ tag drops to a fifth during rage buffs, 30 becoming 6. A blow
     * that would kill from half health or more is cut to leave 1 health: at 50 of 80, a hit of 60
     * becomes 49. It then starts self-healing, grants 200 ticks of fall protection and resets
     * f_19789_.
     */
    public static float protectedDamage(LivingEntity victim, DamageSource source, float amount) {
        if (IsaCompanion.blocksDamage(victim, source)) return 0;
        amount = AlexMobsCompat.protectedDamage(victim, source, amount);
        if (!(victim instanceof SorcererHead isa) || source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        if (isa.rageResistance() && isa.rageBuffsActive()) amount *= 0.2f;
        if (isa.lastStandEnabled() && !isa.possessed() && !isa.m_9236_().f_46443_ && isa.m_6084_() && isa.m_21223_() >= isa.m_21233_() * 0.5f && amount >= isa.m_21223_()) {
            isa.fallProtectionUntil = isa.m_9236_().m_46467_() + 200L;
            isa.beginSelfHealing();
            isa.f_19789_ = 0;
            amount = isa.m_21223_() - 1;
        }
        return amount;
    }

    /**
     * LOWEST priority runs this after other handlers have set the amount. Own punch, slam and
     * stomp damage types skip protectedDamage, though the IsaCompanion block still applies to them
     * first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rageProtection(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        if (IsaCompanion.blocksDamage(event.getEntity(), source)) { event.setAmount(0); return; }
        if (source.m_276093_(GirlTeleport.PUNCH) || source.m_276093_(GroundSlamDamage.TYPE)
                || source.m_276093_(GroundSlamDamage.STOMP_TYPE)) return;
        event.setAmount(protectedDamage(event.getEntity(), source, event.getAmount()));
    }

    /**
     * On the client it only counts how long castPose() has stayed the same, restarting at 0 on
     * each change. On the server a possessed mob wakes, stops trading, runs the trial and skips
     * the companion logic. Otherwise helpers run in order, and an active RoxxyReturn or removal
     * during IsaCompanion.tick returns before the inherited tick. Holding position again after the
     * inherited tick keeps it from moving the mob.
     */
    @Override public void m_8107_() {
        if (m_9236_().f_46443_) {
            int pose = castPose();
            visualPoseAge = pose == lastVisualPose ? visualPoseAge + 1 : 0;
            lastVisualPose = pose;
        }
        if (m_9236_() instanceof ServerLevel world && m_6084_()) {
            if (movementLocked()) holdPosition();
            if (possessed()) {
                if (m_5803_()) m_5796_();
                stopTrading();
                CompanionTrial.tick(this, world);
                super.m_8107_();
                return;
            }
            RoxxyEquipment.tick(this);
            if (RoxxyReturn.tick(this)) return;
            RoxxyBlackFlash.tick(this);
            IsaCompanion.tick(this);
            if (m_213877_()) return;
            CursedVessel.tick(this, world);
            // rageUntil stays above zero after the rage ends until finishRage resets it, so this
            // branch fires once per rage.
            if (rageUntil > 0 && !raging()) finishRage();
            updateMeleeDamage();
            // Every 20 ticks it takes any death notice SocietyCompanions has stored for this owner
            // and dog and handles it.
            if (f_19797_ % 20 == 0 && dogId != null && !dogDied) {
                SocietyCompanions.Death notice = SocietyCompanions.get(world).take(m_20148_(), dogId);
                if (notice != null) companionKilled(notice.dog(), notice.killer());
            }
            // Dogs are only managed when allowed, when m_21525_ is false and when not raging. A
            // live recorded dog is checked for distance every 20 ticks; with no live dog, a new
            // one is created once dogSpawnReady is reached.
            if (hasCursedDog() && !m_21525_() && !raging()) {
                if (dogId != null && !dogDied || world.m_46467_() < dogSpawnReady) {
                    if (dogId != null && !dogDied && f_19797_ % 20 == 0) recallLostCompanion(world);
                } else createCompanion(world);
            }
            // Trading ends if the player dies, moves beyond distance squared 16, becomes hostile,
            // or this mob gains a target or m_5803_ becomes true.
            if (tradingPlayer != null && (!tradingPlayer.m_6084_() || m_20280_(tradingPlayer) > 16 ||
                    hostile(tradingPlayer) || m_5448_() != null || m_5803_())) stopTrading();
        }
        super.m_8107_();
        if (!m_9236_().f_46443_ && movementLocked()) holdPosition();
        if (!m_9236_().f_46443_ && m_6084_() && !movementLocked()) RoxxyBond.sleepTick(this);
    }

    /**
     * On the server it sets up the home, fixes the name and registers the owner and dog pairing
     * with SocietyCompanions again.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (m_9236_() instanceof ServerLevel world) {
            IsaCompanion.initializeHome(this);
            migrateName();
            if (dogId != null) SocietyCompanions.get(world).companion(m_20148_(), dogId);
        }
    }

    @Nullable public LivingEntity loadedPet(ServerLevel world) { return loadedCompanion(world); }

    /**
     * Searches every server level for the recorded dog UUID and accepts it only if its owner UUID
     * is this mob's; it gives null when no such dog is loaded.
     */
    @Nullable
    SorcererDog loadedCompanion(ServerLevel world) {
        if (dogId == null) return null;
        for (ServerLevel dimension : world.m_7654_().m_129785_())
            if (dimension.m_8791_(dogId) instanceof SorcererDog dog && m_20148_().equals(dog.m_21805_()))
                return dog;
        return null;
    }

    /**
     * A live dog in the same level within 32 blocks clears the missing timer. Otherwise the timer
     * starts, and the dog is replaced once missing for 100 ticks and past dogSpawnReady. Missing
     * first at 5000 means the first 20-tick check at or after 5100 replaces it.
     */
    private void recallLostCompanion(ServerLevel world) {
        SorcererDog dog = loadedCompanion(world);
        long now = world.m_46467_();
        if (dog != null && dog.m_6084_() && dog.m_9236_() == world && m_20280_(dog) <= 32 * 32) {
            dogMissingSince = -1; return;
        }
        if (dogMissingSince < 0) dogMissingSince = now;
        if (now - dogMissingSince < MISSING_DOG_TICKS || now < dogSpawnReady) return;
        createCompanion(world);
    }

    /**
     * dogSpawnReady moves 100 ticks ahead first, so a failed attempt waits that long before trying
     * again. The 75 candidates form a 5 by 5 grid around the mob at height offsets 0, then +1,
     * then -1. For i = 37, dy is 1 and both x and z offsets are 0, which is straight above. A spot
     * needs loaded blocks, a sturdy block below and no fluid.
     */
    private void createCompanion(ServerLevel world) {
        SorcererDog previous = loadedCompanion(world);
        dogSpawnReady = world.m_46467_() +
                100;
        for (int i = 0; i < 75; i++) {
            int dy = i / 25 == 0 ? 0 : i / 25 == 1 ? 1 : -1;
            BlockPos at = m_20183_().m_7918_(i % 5 - 2, dy, i / 5 % 5 - 2);
            if (!world.m_46805_(at) || !world.m_46805_(at.m_7495_()) || !world.m_8055_(at.m_7495_()).m_280296_() || !world.m_6425_(at).m_76178_())
                continue;
            SorcererDog dog = TojiContent.SORCERER_DOG.get().m_20615_(world); if (dog == null) return;
            dog.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, m_146908_(), 0);
            dog.initialize(this);
            // On success the old loaded dog dissolves, so only the newly recorded dog remains.
            if (world.m_45786_(dog) && world.m_7967_(dog)) {
                dogId = dog.m_20148_(); dogDied = false; dogMissingSince = -1;
                SocietyCompanions.get(world).companion(m_20148_(), dogId);
                if (previous != null) previous.dissolve();
                pose(1, 30);
                world.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11868_, SoundSource.NEUTRAL, 0.65f, 1.25f);
                return;
            }
        }
    }

    /**
     * Only the first report for the current dog counts, so repeated or stale reports are ignored.
     * A hired mob just schedules the dog's return in 3,600 ticks. Otherwise rage starts, a new dog
     * waits until the rage ends, a 400-tick storm begins, and the killer becomes the target if
     * online and hostile.
     */
    public void companionKilled(UUID dog, @Nullable UUID killer) {
        if (dogId == null || !dogId.equals(dog) || dogDied) return;
        dogDied = true;
        if (CompanionRules.hired(this)) {
            dogSpawnReady = m_9236_().m_46467_() + HIRED_DOG_RETURN;
            ServerPlayer hirer = IsaCompanion.owner(this);
            if (hirer != null) hirer.m_213846_(Component.m_237113_(m_7755_().getString() + "'s dog has fallen. He'll find his way back to her in three minutes.").m_130940_(ChatFormatting.GRAY));
            return;
        }
        dogKiller = killer;
        rageUntil = m_9236_().m_46467_() + RAGE_TICKS;
        buffsUntil = m_9236_().m_46467_() + RAGE_BUFF_TICKS;
        dogSpawnReady = rageUntil;
        dogMissingSince = -1;
        updateMeleeDamage();
        if (m_5803_()) m_5796_();
        stopTrading();
        if (m_9236_() instanceof ServerLevel world) {
            SocietyCompanions.get(world).startStorm(world, 400);
            world.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12090_, SoundSource.WEATHER, 1, 0.8f);
        }
        if (killer != null && m_9236_() instanceof ServerLevel world) {
            Player player = world.m_46003_(killer);
            if (player != null && hostile(player)) m_6710_(player);
        }
    }

    /**
     * Drops both player grudges, any player target and player m_21188_ entity, and the current
     * path.
     */
    protected void forgetPlayerGrudge() {
        dogKiller = null;
        attacker = null;
        if (m_5448_() instanceof Player) m_6710_(null);
        if (m_21188_() instanceof Player) m_6703_(null);
        m_21573_().m_26573_();
    }

    /**
     * Zeroing rageUntil stops the end-of-rage check in m_8107_ from firing again; a new dog is
     * allowed at once.
     */
    private void finishRage() {
        rageUntil = 0;
        dogSpawnReady = m_9236_().m_46467_();
        forgetPlayerGrudge();
    }

    /**
     * Only hurt that succeeds, on the server, while not possessed, from a player who fails both
     * the f_35937_ flag and m_5833_ counts. That player becomes the attacker, which hostile() then
     * accepts; trading stops, the mob wakes, and the player becomes the target if it is still
     * alive.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !m_9236_().f_46443_ && !possessed() && source.m_7639_()
                instanceof Player player && !player.m_150110_().f_35937_ && !player.m_5833_()) {
            attacker = player.m_20148_();
            stopTrading();
            if (m_5803_()) m_5796_();
            if (m_6084_()) m_6710_(player);
        }
        return hurt;
    }

    /**
     * The field is cleared before m_6915_ runs, so a second call finds nothing to close.
     */
    private void stopTrading() {
        Player previous = tradingPlayer; tradingPlayer = null;
        if (previous instanceof ServerPlayer player) player.m_6915_();
    }

    /**
     * A possessed mob talks only for the main hand. Otherwise it passes for a dead mob, a hostile
     * player, an existing trade or an active return; an item gift is tried first, and only then
     * does a server player get the reaction voice and the IsaCompanion screen.
     */
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (possessed()) {
            if (hand == InteractionHand.MAIN_HAND) CompanionTrial.talk(this, player);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (!m_6084_() || hostile(player) || tradingPlayer != null || RoxxyReturn.active(this))
            return InteractionResult.PASS;
        InteractionResult given = giveItem(player, hand);
        if (given != null) return given;
        if (player instanceof ServerPlayer server) { voiceReaction(); IsaCompanion.open(this, server); }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /**
     * Handles outfit items and Sukuna fingers; null tells the caller the item was not used.
     */
    @Nullable
    protected InteractionResult giveItem(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (held.m_41720_() instanceof CompanionOutfitItem outfit) return outfit.give(this, player);
        if (held.m_150930_(TojiContent.SUKUNA_FINGER.get())) return CursedVessel.offer(this, player, held);
        return null;
    }
    /**
     * Hits only other living, hostile entities that are not armor stands, and never players for
     * whom m_7500_ or m_5833_ is true.
     */
    @Override public boolean techniqueCanHit(LivingEntity e) {
        return e != this && e.m_6084_() && !(e instanceof ArmorStand) && hostile(e) &&
                (!(e instanceof Player p) || (!p.m_7500_() && !p.m_5833_()));
    }

    /**
     * Kind 1 uses the FUGA damage type and any other kind uses SLASH; on the client it never hits.
     */
    @Override public boolean techniqueHit(LivingEntity e, float damage, Entity direct, int kind) {
        if (!(m_9236_() instanceof ServerLevel world) || !techniqueCanHit(e)) return false;
        ResourceKey<DamageType> type = kind == 1 ? SukunaDamage.FUGA : SukunaDamage.SLASH;
        return e.m_6469_(SukunaDamage.source(world, type, direct, this), damage);
    }

    /**
     * Techniques from this caster never cut or ignite blocks.
     */
    @Override public boolean techniqueCut(BlockPos pos, boolean particles) { return false; }
    @Override public void techniqueIgnite(BlockPos pos) { }
    /**
     * Refuses when dead, m_5803_ is true, the player is hostile, a target exists or a trade is
     * already open; otherwise GuildTrades.open decides.
     */
    public boolean beginTrading(ServerPlayer player) {
        if (!m_6084_() || m_5803_() || hostile(player) || m_5448_() != null || tradingPlayer != null) return false;
        return GuildTrades.open(this, player);
    }
    /**
     * Starting to follow ends rage and buffs at once, clears grudges, removes the combat stun and
     * recomputes the modifiers. The loaded dog gets the IsaFollowProtected flag, which followEnded
     * clears again.
     */
    void followStarted() {
        if (m_5803_()) m_5796_();
        stopTrading();
        buffsUntil = 0;
        rageUntil = 0;
        forgetPlayerGrudge();
        m_21195_(TojiContent.COMBAT_STUN.get());
        updateMeleeDamage();
        if (m_9236_() instanceof ServerLevel world) {
            SorcererDog dog = loadedCompanion(world);
            if (dog != null) dog.getPersistentData().m_128379_("IsaFollowProtected", true);
        }
    }
    void followEnded() {
        forgetPlayerGrudge();
        updateMeleeDamage();
        if (m_9236_() instanceof ServerLevel world) {
            SorcererDog dog = loadedCompanion(world);
            if (dog != null) dog.getPersistentData().m_128379_("IsaFollowProtected", false);
        }
    }
    @Override public void m_7189_(@Nullable Player player) { tradingPlayer = player; }
    @Nullable @Override public Player m_7962_() { return tradingPlayer; }
    /**
     * Built on first request: two offers costing one Binding Vow each, with unlimited uses, no
     * experience and a zero price multiplier.
     */
    @Override public MerchantOffers m_6616_() {
        if (offers == null) {
            offers = new MerchantOffers();
            offers.add(new MerchantOffer(new ItemStack(TojiContent.BINDING_VOW.get()), new ItemStack(Items.f_42679_, 3),
                    Integer.MAX_VALUE, 0, 0.0f));
            offers.add(new MerchantOffer(new ItemStack(TojiContent.BINDING_VOW.get()), new ItemStack(Items.f_42729_, 4),
                    Integer.MAX_VALUE, 0, 0.0f));
        }
        return offers;
    }
    @Override public void m_6255_(MerchantOffers value) { offers = value; }
    /**
     * Records a use on the offer and plays the reaction voice.
     */
    @Override public void m_6996_(MerchantOffer offer) { offer.m_45374_(); voiceReaction(); }
    @Override public void m_7713_(ItemStack stack) { }
    @Override public int m_7809_() { return 0; }
    @Override public void m_6621_(int xp) { }
    @Override public boolean m_7826_() { return false; }
    @Override public SoundEvent m_7596_() { return voice().react().get(); }
    @Override public boolean m_183595_() { return m_9236_().f_46443_; }
    /**
     * Cancels the weapon projectile and ends any trade before the inherited death handling.
     */
    @Override public void m_6667_(DamageSource source) {
        CompanionWeaponProjectile.cancel(this);
        stopTrading();
        super.m_6667_(source);
    }
    /**
     * Server-side cleanup runs before the inherited removal, for every removal reason.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) {
        if (!m_9236_().f_46443_) {
            RoxxyInteraction.forget(this);
            stopTrading();
            IsaCompanion.release(m_20148_());
            CompanionTrial.clearBar(this);
        }
        super.m_142687_(reason);
    }
    @Override public void m_6452_(ServerPlayer player) {
        super.m_6452_(player); CompanionTrial.unseen(this, player);
    }
    /**
     * A possessed mob always answers false here.
     */
    @Override public boolean m_6573_(Player player) { return !possessed() && super.m_6573_(player); }
    /**
     * Always writes four cosmetic entries, empty ones included, and writes each UUID only when
     * set. The vessel ritual is written only while positive, the trial only with an arena or while
     * possessed, and storage only as non-empty slots tagged with their index.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag cosmetics = new ListTag();
        for (int i = 0; i < 4; i++) cosmetics.add(cosmetic(i).m_41739_(new CompoundTag()));
        tag.m_128365_("RoxxyCosmetics", cosmetics);
        if (dogId != null) tag.m_128362_("IsaDog", dogId);
        if (dogKiller != null) tag.m_128362_("IsaDogKiller", dogKiller);
        if (attacker != null) tag.m_128362_("IsaAttacker", attacker);
        tag.m_128379_("IsaDogDied", dogDied);
        tag.m_128356_("IsaDogSpawnReady", dogSpawnReady);
        tag.m_128356_("IsaDogMissingSince", dogMissingSince);
        tag.m_128356_("IsaRageUntil", rageUntil);
        tag.m_128356_("IsaBuffsUntil", buffsUntil);
        tag.m_128356_("IsaFallProtectionUntil", fallProtectionUntil);
        tag.m_128379_("IsaCombatRecovery", combatRecovery);
        tag.m_128379_("TojiCursedVessel", cursedVessel());
        tag.m_128405_("TojiOutfit", outfit());
        if (vessel.ritual > 0) tag.m_128405_("TojiVesselRitual", vessel.ritual);
        tag.m_128379_("TojiPossessed", possessed());
        if (trial.arena != null || possessed()) tag.m_128365_("TojiTrial", trial.save());
        tag.m_128379_("TojiTrialDone", trialDone);
        ListTag savedStorage = new ListTag();
        for (int i = 0; i < storage.m_6643_(); i++) if (!storage.m_8020_(i).m_41619_()) {
            CompoundTag item = storage.m_8020_(i).m_41739_(new CompoundTag());
            item.m_128344_("Slot", (byte) i);
            savedStorage.add(item);
        }
        tag.m_128365_("IsaStorage", savedStorage);
        if (offers != null) tag.m_128365_("IsaOffers", offers.m_45388_());
    }

    /**
     * Base attributes are reset to the values in attributes(), and absent UUIDs become null.
     */
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ListTag cosmetics = tag.m_128437_("RoxxyCosmetics", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(4, cosmetics.size()); i++) cosmetic(i, ItemStack.m_41712_(cosmetics.m_128728_(i)));
        m_21051_(Attributes.f_22284_).m_22100_(8);
        m_21051_(Attributes.f_22279_).m_22100_(0.4032);
        dogId = tag.m_128403_("IsaDog") ? tag.m_128342_("IsaDog") : null;
        dogKiller = tag.m_128403_("IsaDogKiller") ? tag.m_128342_("IsaDogKiller") : null;
        attacker = tag.m_128403_("IsaAttacker") ? tag.m_128342_("IsaAttacker") : null;
        dogDied = tag.m_128471_("IsaDogDied");
        dogSpawnReady = tag.m_128454_("IsaDogSpawnReady");
        // A missing key becomes -1 rather than 0, since 0 would count as missing since time 0 and
        // trigger a replacement at once.
        dogMissingSince = tag.m_128441_("IsaDogMissingSince") ? tag.m_128454_("IsaDogMissingSince") : -1;
        rageUntil = tag.m_128454_("IsaRageUntil");
        buffsUntil = tag.m_128454_("IsaBuffsUntil");
        fallProtectionUntil = tag.m_128454_("IsaFallProtectionUntil");
        combatRecovery = tag.m_128471_("IsaCombatRecovery");
        cursedVessel(tag.m_128471_("TojiCursedVessel"));
        outfit(tag.m_128451_("TojiOutfit"));
        vessel.ritual = tag.m_128451_("TojiVesselRitual");
        possessed(tag.m_128471_("TojiPossessed"));
        // Without a saved trial the state is reset, so nothing from before survives the load.
        if (tag.m_128441_("TojiTrial")) trial.load(tag.m_128469_("TojiTrial")); else trial.reset();
        trialDone = tag.m_128471_("TojiTrialDone");
        storage.m_6211_();
        for (Tag entry : tag.m_128437_("IsaStorage", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) entry;
            // The slot byte is read unsigned, and indexes beyond the nine slots are dropped.
            int slot = item.m_128445_("Slot") & 255;
            if (slot < storage.m_6643_()) storage.m_6836_(slot, ItemStack.m_41712_(item));
        }
        // A dead dog saved without a rage timer: drop the grudges and allow a new dog right away.
        if (dogDied && !tag.m_128441_("IsaRageUntil")) { forgetPlayerGrudge(); dogSpawnReady = m_9236_().m_46467_(); }
        // Recomputes the modifiers from the loaded timers, drops offers not saved, clears any
        // trade partner and fixes the name.
        updateMeleeDamage();
        offers = tag.m_128425_("IsaOffers", Tag.TAG_COMPOUND) ? new MerchantOffers(tag.m_128469_("IsaOffers")) : null;
        tradingPlayer = null;
        migrateName();
    }

    /**
     * Keeps the mob still and facing the trading player while no target exists. Stopping this
     * goal, for example when a target appears, also ends the trade.
     */
    private final class Trading extends Goal {
        Trading() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean m_8036_() { return tradingPlayer != null && m_6084_() && m_5448_() == null; }
        @Override public void m_8037_() {
            m_21573_().m_26573_(); if (tradingPlayer != null) m_21563_().m_24960_(tradingPlayer, 30, 30);
        }
        @Override public void m_8041_() { stopTrading(); }
    }
}
