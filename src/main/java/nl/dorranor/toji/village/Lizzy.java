package nl.dorranor.toji.village;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.compat.CursedTigerCompat;

/**
 * Meidenlife's spear fighter: straight lunges at her target, with the spear thrown as a projectile
 * at range. An unhired Lizzy goes berserk against a player who lands a dodgeable hit on her, and
 * keeps a Cursed Tiger at her side when that compat is available.
 */
public final class Lizzy extends SorcererHead {
    /**
     * Per-target hit of a lunge, scaled by attackMultiplier(). Each target takes it at most once
     * per lunge.
     */
    public static final float IMPACT_DAMAGE = 22;
    /**
     * Game ticks, so 400 is 20 seconds at 20 ticks per second.
     */
    public static final int BERSERK_TICKS = 400;

    /** Damage-over-time sources — never dodged. */
    private static final TagKey<DamageType> DOT =
            TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("tojisurvival", "damage_over_time"));
    private static final ResourceKey<DamageType> IMPACT =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("tojisurvival", "lizzy_impact"));

    /**
     * Absolute game time when the rage ends. 0 means none is pending, and m_8107_ resets it to 0
     * so the rage cleanup runs once.
     */
    private long berserkUntil;
    /**
     * Cooldowns are absolute game times. tigerMissing is -1 while the tiger is present or not yet
     * noticed missing.
     */
    private long propelReady, throwReady, tigerReady, tigerMissing = -1L;
    private int propelTicks;
    private int throwWindup;
    private UUID throwTarget, ragePlayer, tigerId, propelTarget;
    /**
     * Root UUIDs already hit by the current lunge. propel() clears it.
     */
    private final Set<UUID> impacted = new HashSet<>();
    private boolean rushCleave;

    public Lizzy(EntityType<? extends Lizzy> type, Level level) {
        super(type, level);
        m_6593_(Component.m_237113_("Lizzy"));
        m_8061_(EquipmentSlot.MAINHAND, new ItemStack(TojiContent.LIZZY_SPEAR.get()));
        m_21409_(EquipmentSlot.MAINHAND, 1.0f);
    }

    /** While she draws the throw she's committed to it — no drifting off. */
    @Override
    public boolean movementLocked() {
        return throwWindup > 0 || super.movementLocked();
    }

    // --- identity ----------------------------------------------------------------------

    @Override protected String companionName() { return "Lizzy"; }
    @Override public CompanionVoices.Voice voice() { return CompanionVoices.LIZZY; }
    @Override protected boolean hasCursedDog() { return false; }
    @Override public boolean blackFlashEnabled() { return false; }
    @Override protected boolean lastStandEnabled() { return false; }
    @Override protected boolean rageResistance() { return false; }
    /** While raging she only goes after the player who angered her. */
    @Override public LivingEntity strongestRaidEnemy() { return raging() ? null : super.strongestRaidEnemy(); }
    @Override public VillageTheme travelDestination() { return VillageTheme.MEIDENLIFE; }

    // --- rage --------------------------------------------------------------------------

    @Override public boolean raging() { return !CompanionRules.hired(this) && m_9236_().m_46467_() < berserkUntil; }
    @Override public boolean rageBuffsActive() { return raging(); }

    /**
     * Triple damage while raging. Anything that flips raging() must call updateMeleeDamage()
     * afterwards.
     */
    @Override protected float rageDamageMultiplier() { return raging() ? 3 : 1; }

    /** Healing, halved. */
    @Override protected float reverseHealingAmount() { return super.reverseHealingAmount() * 0.5F; }

    /** She never heals allies. */
    @Override protected boolean canHealAlly(LivingEntity target) { return false; }

    /** Heals only every fifth tick, with a small particle burst. */
    @Override
    protected void reverseHeal(LivingEntity target) {
        // Only every fifth tick does any healing, so the per-heal amount is spread over 5 ticks.
        if (f_19797_ % 5 != 0) return;
        target.m_5634_(reverseHealingAmount());
        pose(3, 7);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123749_,
                    m_20185_(), m_20186_() + 1, m_20189_(), 5, 0.35, 0.45, 0.35, 0.02);
            server.m_8767_(ParticleTypes.f_123796_,
                    m_20185_(), m_20186_() + 1.3, m_20189_(), 2, 0.25, 0.25, 0.25, 0.015);
        }
    }

    @Override
    protected boolean hostile(LivingEntity target) {
        if (possessed()) return super.hostile(target);
        // Among players, only the one who started the rage counts, and only while she is unhired
        // and raging. Everyone else uses the base rules.
        return target instanceof Player p
                ? !CompanionRules.hired(this) && raging() && p.m_20148_().equals(ragePlayer)
                && p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                : super.hostile(target);
    }

    /** Damage she can dodge: not tagged as undodgeable or damage-over-time, not from potions or
     *  effect clouds, not an environmental cause; it must come from an entity, be an explosion,
     *  or be magic. */
    public static boolean dodgeable(DamageSource source) {
        // The first tag and DOT always land, regardless of source.
        if (source.m_269533_(DamageTypeTags.f_268738_) || source.m_269533_(DOT)) return false;
        if (source.m_7640_() instanceof ThrownPotion
                || source.m_7640_() instanceof AreaEffectCloud) return false;
        // Only the path of the damage-type key is compared, so the namespace is ignored. A type
        // with no key gives "" and falls through to the source checks.
        String id = source.m_269150_().m_203543_()
                .map(k -> k.m_135782_().m_135815_()).orElse("");
        // Environmental causes always land, even with an attacker attached.
        if (Set.of("fall", "in_wall", "drown", "starve", "out_of_world", "generic_kill",
                "freeze", "lava", "hot_floor", "fly_into_wall", "cramming",
                "dry_out", "outside_border").contains(id)) return false;
        return source.m_7640_() != null || source.m_7639_() != null
                || source.m_269533_(DamageTypeTags.f_268415_)
                || id.equals("magic") || id.equals("indirect_magic");
    }

    /** A sourceless magic tick while she's poisoned — the poison effect itself. */
    private boolean poisonPulse(DamageSource source) {
        // Magic counts as dodgeable, so without this check her own poison ticks would be dodged
        // half the time.
        return source.m_276093_(DamageTypes.f_268515_) && source.m_7640_() == null
                && source.m_7639_() == null
                && m_21023_(MobEffects.f_19614_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (possessed()) return super.m_6469_(source, amount);
        // Non-positive amounts are rejected before they can trigger rage or a dodge.
        if (amount <= 0) return false;
        if (IsaCompanion.blocksDamage(this, source)) return false;
        // Client side and undodgeable-tagged damage skip both rage and dodge and go straight to
        // the base handling.
        if (!m_9236_().f_46443_ && !source.m_269533_(DamageTypeTags.f_268738_)) {
            // An unhired Lizzy hit by a player goes berserk against that player
            if (!CompanionRules.hired(this) && source.m_7639_() instanceof Player attacker
                    && (dodgeable(source) && !raging())) {
                    // Because raging() turns true here, the dodge check below always dodges the
                    // hit that started the rage.
                    berserkUntil = m_9236_().m_46467_() + BERSERK_TICKS;
                    ragePlayer = attacker.m_20148_();
                    if (m_5803_()) m_5796_();
                    m_6710_(attacker);
                    pose(7, 12);
                    voiceAttack();
                    updateMeleeDamage();
            }
            // Dodge: always while raging, otherwise half the time
            if (dodgeable(source) && !poisonPulse(source)
                    && (raging() || f_19796_.m_188501_() < 0.5F)) {
                if (m_9236_() instanceof ServerLevel server) {
                    server.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), m_20185_(), m_20186_() + 0.08, m_20189_(), 0, 2.2, 0, 0, 1);
                    server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 1, m_20189_(), 5, 0.45, 0.55, 0.45, 0.05);
                }
                // A dodged hit reports no damage taken.
                return false;
            }
        }
        return super.m_6469_(source, amount);
    }

    // --- moves -------------------------------------------------------------------------

    @Override public boolean shout(LivingEntity target) { return false; }
    @Override public boolean stomp() { return m_5448_() != null && propel(m_5448_()); }

    @Override protected double combatStopDistance(LivingEntity target) { return 3.2; }

    /** No melee while the spear is in flight or during a lunge. */
    @Override public boolean punch(LivingEntity target) {
        return !CompanionWeaponProjectile.flying(m_21205_()) && propelTicks == 0 && super.punch(target);
    }

    @Override
    public boolean combatAttack(LivingEntity target) {
        if (movementLocked() || selfHealing() || propelTicks > 0) return false;
        if (CursedVessel.attack(this, target)) return true;
        // Lunge beyond 3 blocks, throw beyond 4, otherwise melee first
        if (m_20280_(target) > 9 && propel(target)) return true;
        if (m_20280_(target) > 16 && throwWeapon(target)) return true;
        return punch(target) || propel(target) || throwWeapon(target);
    }

    /** Starts the spear throw: a short windup, then the held spear is launched at the target
     *  (within 30 blocks, in sight, off cooldown, and only if the spear is throwable and not
     *  already in flight). */
    public boolean throwWeapon(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel server)) return false;
        if (selfHealing() || movementLocked() || !hostile(target) || !m_142582_(target)
                || m_20280_(target) > 900) return false;
        if (server.m_46467_() < throwReady || !CompanionWeaponProjectile.throwable(m_21205_())
                || CompanionWeaponProjectile.flying(m_21205_())) return false;
        throwTarget = target.m_20148_();
        // Counts down once per tick in m_8107_. The spear launches when it reaches 2, which is the
        // sixth tick. The last two ticks still lock movement.
        throwWindup = 8;
        // The 100-tick cooldown starts at the windup, so a cancelled throw still uses it.
        throwReady = server.m_46467_() + 100;
        pose(8, 16);
        m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /** Starts a straight lunge at a target within 18 blocks and in sight; 5 s cooldown. */
    public boolean propel(LivingEntity target) {
        // 324 is 18 squared.
        if (m_9236_().f_46443_ || m_21525_() || !m_6084_() || selfHealing() || movementLocked()
                || propelTicks > 0 || !hostile(target) || m_20280_(target) > 324
                || !m_142582_(target) || m_9236_().m_46467_() < propelReady) return false;
        propelReady = m_9236_().m_46467_() + 100;
        // The lunge lasts at most 10 ticks.
        propelTicks = 10;
        propelTarget = target.m_20148_();
        // Hit memory and the cleave flag are per lunge.
        impacted.clear();
        rushCleave = false;
        pose(7, 12);
        // Navigation is stopped so pathing doesn't override the lunge velocity. This is repeated
        // every tick in propelTick.
        m_21573_().m_26573_();
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12314_, m_5720_(), 1, 0.7f);
        return true;
    }

    private void propelTick(ServerLevel server) {
        if (propelTicks <= 0) return;
        // Healing, being held or being returned cancels the lunge
        if (selfHealing() || RoxxyInteraction.holding(this) || RoxxyReturn.active(this)) {
            propelTicks = 0;
            return;
        }
        Entity e = server.m_8791_(propelTarget);
        // A target that is unloaded, gone or no longer hostile ends the lunge.
        if (!(e instanceof LivingEntity victim) || !hostile(victim)) { propelTicks = 0; return; }

        m_21573_().m_26573_();
        Vec3 toward = victim.m_20191_().m_82399_().m_82546_(m_20191_().m_82399_())
                .m_82542_(1, 0, 1).m_82541_(); // horizontal: the lunge ignores any height difference
        // 1.35 blocks per tick horizontally. Any downward speed is replaced by a small upward
        // 0.035, while upward speed is kept.
        m_20256_(toward.m_82490_(1.35).m_82520_(0, Math.max(m_20184_().f_82480_, 0.035), 0));
        f_19864_ = true;
        f_19812_ = true;

        // Seven puffs trail 0.5 to 1.1 blocks behind her, pushed backward.
        for (int i = 0; i < 7; i++) {
            Vec3 from = m_20182_().m_82546_(toward.m_82490_(0.5 + i * 0.1));
            server.m_8767_(ParticleTypes.f_123796_, from.f_82479_, m_20186_() + 0.25, from.f_82481_,
                    0, -toward.f_82479_ * 0.65, 0.08, -toward.f_82481_ * 0.65, 1);
        }

        // The box is swept 1.5 blocks ahead and grown by 0.5, so contact registers before the
        // bodies overlap.
        for (Entity e2 : server.m_45933_(this, m_20191_()
                .m_82369_(toward.m_82490_(1.5)).m_82400_(0.5))) {
            // Entity parts resolve to their owner, so a multi-part entity is hit once per lunge.
            Entity root = CombatTargets.root(e2);
            if (root instanceof LivingEntity hit && hostile(hit)
                    && impacted.add(root.m_20148_())) {
                var blunt = new DamageSource(server.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(IMPACT), this);
                // Knockback, effects and the cleave need the damage to be accepted. A rejected hit
                // still ends the lunge below.
                if (hit.m_6469_(blunt, IMPACT_DAMAGE * attackMultiplier())) {
                    VillageCombat.knock(this, hit, 2.2, 0);
                    server.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), hit.m_20185_(), hit.m_20186_() + 0.1, hit.m_20189_(), 0, 3, 0, 0, 1);
                    server.m_8767_(ParticleTypes.f_123813_, hit.m_20185_(), hit.m_20186_() + 0.8, hit.m_20189_(), 1, 0, 0, 0, 0);
                    server.m_5594_(null, hit.m_20183_(), SoundEvents.f_11913_, m_5720_(), 0.65f, 1.3f);
                    // At most one cleave per lunge
                    if (cursedVessel() && !rushCleave) {
                        rushCleave = true;
                        CursedVessel.cleave(this, server, toward, 30);
                    }
                }
                // Any contact ends the lunge this tick
                propelTicks = 1;
            }
        }

        // The collision flag ends the lunge the same way.
        if (f_19862_) propelTicks = 1;
        propelTicks--;
        // When the lunge ends, horizontal speed is cut to 15% so she doesn't slide on.
        if (propelTicks == 0) m_20256_(m_20184_().m_82542_(0.15, 1, 0.15));
    }

    /** Finds her tiger by its stored UUID in any dimension, provided it is still marked as hers. */
    @Override
    public LivingEntity loadedPet(ServerLevel server) {
        if (tigerId == null) return null;
        // Every dimension is searched. tigerTick still treats a tiger in another dimension as
        // missing.
        for (ServerLevel level : server.m_7654_().m_129785_()) {
            Entity found = level.m_8791_(tigerId);
            // A tiger without the owner tag, or owned by another entity, is ignored.
            if (found instanceof LivingEntity le && m_20148_()
                    .equals(le.getPersistentData().m_128403_("CursedCompanionOwner")
                            ? le.getPersistentData().m_128342_("CursedCompanionOwner") : null)) return le;
        }
        return null;
    }

    /** Keeps a Cursed Tiger near her: resummons after it dies, or after it has been missing
     *  or too far away for 100 ticks. */
    private void tigerTick(ServerLevel server) {
        if (!CursedTigerCompat.available()) return;
        long now = server.m_46467_();
        if (tigerId != null) {
            // A recorded death clears the tiger and delays the next summon by 100 ticks.
            var death = SocietyCompanions.get(server).take(m_20148_(), tigerId);
            if (death != null) {
                tigerId = null;
                tigerReady = now + 100;
            }
        }
        LivingEntity pet = loadedPet(server);
        // 1024 is 32 squared.
        if (pet != null && pet.m_6084_() && pet.m_9236_() == server && m_20280_(pet) < 1024) {
            tigerMissing = -1;
            return;
        }
        // Marks the first check that found the tiger absent.
        if (tigerId != null && tigerMissing < 0) tigerMissing = now;
        if (now < tigerReady) return;
        // 100 ticks of grace before resummoning. Checks run every 20 ticks, so the delay is
        // rounded up to that.
        if (tigerId != null && now - tigerMissing < 100) return;
        LivingEntity fresh = CursedTigerCompat.summon(this);
        // The cooldown is set even when summon returns null, so retries are spaced 100 ticks
        // apart.
        tigerReady = now + 100;
        if (fresh != null) {
            if (pet != null) pet.m_146870_(); // the old tiger is removed once the new one arrives
            tigerId = fresh.m_20148_();
            tigerMissing = -1;
        }
    }

    // --- bookkeeping -------------------------------------------------------------------

    @Override
    public void m_8107_() {
        // Runs once when the rage expires or she is hired. The berserkUntil > 0 guard stops it
        // repeating.
        if (!m_9236_().f_46443_ && berserkUntil > 0 && !raging()) {
            berserkUntil = 0;
            ragePlayer = null;
            forgetPlayerGrudge();
            m_6703_(null);
            m_6710_(null);
            updateMeleeDamage();
        }
        super.m_8107_();
        if (!(m_9236_() instanceof ServerLevel server) || !m_6084_()) return;
        CompanionWeaponProjectile.recover(this);
        if (throwWindup > 0) {
            // Being held, returned or healing cancels the throw; otherwise it launches partway through the windup
            if (RoxxyInteraction.holding(this) || RoxxyReturn.active(this) || selfHealing()) throwWindup = 0;
            else if (--throwWindup == 2 && server.m_8791_(throwTarget) instanceof LivingEntity t
                    && hostile(t) && CompanionWeaponProjectile.launch(this, t))
                CursedVessel.rendingSpear(this, t);
        }
        if (!possessed()) {
            propelTick(server);
            // Tiger upkeep runs once a second.
            if (f_19797_ % 20 == 0 && !m_21525_()) tigerTick(server);
        }
    }

    /** Following drops the rage and any move in progress. */
    @Override
    void followStarted() {
        super.followStarted();
        berserkUntil = 0;
        ragePlayer = null;
        propelTicks = 0;
        throwWindup = 0;
        updateMeleeDamage();
    }

    // --- persistence -------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Game times stay valid across reloads. throwWindup, propelTicks and impacted are not
        // saved, so a move in progress is dropped on reload.
        tag.m_128356_("LizzyBerserkUntil", berserkUntil);
        if (ragePlayer != null) tag.m_128362_("LizzyRagePlayer", ragePlayer);
        if (tigerId != null) tag.m_128362_("LizzyTiger", tigerId);
        tag.m_128356_("LizzyTigerReady", tigerReady);
        tag.m_128356_("LizzyThrowReady", throwReady);
        tag.m_128356_("LizzyPropelReady", propelReady);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read as 0, which means no rage and every cooldown ready.
        berserkUntil = tag.m_128454_("LizzyBerserkUntil");
        ragePlayer = tag.m_128403_("LizzyRagePlayer") ? tag.m_128342_("LizzyRagePlayer") : null;
        tigerId = tag.m_128403_("LizzyTiger") ? tag.m_128342_("LizzyTiger") : null;
        tigerReady = tag.m_128454_("LizzyTigerReady");
        throwReady = tag.m_128454_("LizzyThrowReady");
        propelReady = tag.m_128454_("LizzyPropelReady");
    }
}
