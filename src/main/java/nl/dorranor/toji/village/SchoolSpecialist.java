/*
 * Defines a school specialist mob whose behaviour branches on a synced Kind: the barrier holder,
 * the healer with a white beam, and the hammer fighter. Either enroll or the saved tag supplies
 * the kind and the home, yard and barrier anchors, and equip then sets her held item and punch
 * damage from that kind. On the server, each AI step either counts down a faint or runs the
 * barrier tick, a heal-beam attempt and a check that her target is still in range. The Fight and
 * Post goals move her, and Fight calls combatAttack. Incoming damage is filtered so that players,
 * sorcerers and pandas are refused, and a lethal hit becomes a timed faint; raid state, barrier
 * upkeep, menus and death go through SchoolSpecialists.
 */
package nl.dorranor.toji.village;

import java.util.Comparator;
import java.util.EnumSet;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;

import org.joml.Vector3f;

/**
 * One of the three school specialists: Kaede holds the school barrier, Itsuki heals allies and
 * fires a white beam, Akane fights with her hammer. Players and fellow sorcerers cannot hurt her,
 * and an ordinary lethal blow makes her faint instead of die.
 */
public class SchoolSpecialist extends JujutsuSorcerer {

    /** The three faculty members, keyed by who they are. */
    public enum Kind {
        /**
         * Order matters: enroll stores the ordinal as a byte in synced data and in the saved tag,
         * so reordering these constants changes the kind of specialists that already exist.
         */
        BARRIER("Kaede Sumiregawa", "kaede", "barrier"),
        REVERSE("Itsuki Shiramine", "itsuki", "reverse"),
        TOOLS("Akane Kurogane", "akane", "smith");

        /**
         * Used as her custom name, and its first word prefixes the refusal line in the damage
         * handler, e.g. "Kaede".
         */
        public final String fullName;
        public final String model;
        public final String bank;

        Kind(String fullName, String model, String bank) {
            this.fullName = fullName;
            this.model = model;
            this.bank = bank;
        }

        /**
         * floorMod maps any id into 0..2, so an out-of-range or negative byte never throws; e.g. 4
         * gives REVERSE and -1 gives TOOLS.
         */
        public static Kind of(int id) {
            return values()[Math.floorMod(id, values().length)];
        }
    }

    /** Faint duration. A specialist does not die; she sleeps it off. */
    public static final int FAINT_TICKS = 20 * 60;
    /**
     * Cooldowns are in ticks added to game time. The white beam and the hammer both set
     * attackReady, so they share one timer, while the heal beam has its own.
     */
    public static final int HEAL_BEAM_COOLDOWN = 20;
    public static final int ATTACK_BEAM_COOLDOWN = 40;
    public static final int HAMMER_COOLDOWN = 22;
    /**
     * HAMMER_DAMAGE is the direct blow only; the shockwave in hammer deals a separate fixed 5.5 to
     * bystanders.
     */
    public static final float HEAL_BEAM_AMOUNT = 6.0F;
    public static final float HAMMER_DAMAGE = 11.0F;

    /**
     * Synced so that clients can read kind, faint state and barrier; each accessor gets its
     * default in the data-definition override below.
     */
    private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.m_135353_(SchoolSpecialist.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> FAINTED = SynchedEntityData.m_135353_(SchoolSpecialist.class,
            EntityDataSerializers.f_135035_);
    /**
     * Holds the barrier radius the client sees; 0 means no barrier, which both showBarrier and the
     * render-distance check rely on.
     */
    private static final EntityDataAccessor<Float> BARRIER = SynchedEntityData.m_135353_(SchoolSpecialist.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<BlockPos> CENTER = SynchedEntityData.m_135353_(SchoolSpecialist.class,
            EntityDataSerializers.f_135038_);

    /**
     * WHITE marks heal-beam impacts; VIOLET bursts around her when a barrier is raised.
     */
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(0.95f, 1.0f, 0.97f), 1.2f);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.72f, 0.55f, 1.0f), 1.4f);

    /**
     * School identifier set by enroll and saved in the tag; it is not synced entity data.
     */
    long school;
    /** Her post outside of raids. */
    BlockPos home;
    /** Where she takes up position during a raid. */
    BlockPos yard;
    /** Center of the school barrier. */
    BlockPos barrierCenter;
    /**
     * Configured radius from enroll, used to widen her defense range during a raid; separate from
     * the synced BARRIER value.
     */
    float barrierRadius;
    long raidChecked;
    boolean raidSeen;

    /**
     * Counts down once per server AI step while fainted, and is written to the tag only while she
     * is fainted.
     */
    private int faintTicks;
    /**
     * Counts landed hammer hits to time the shockwave; it is not saved, so the count restarts
     * after a reload.
     */
    private int hammerHits;
    // Game time at which the next attack and the next heal beam are ready.
    private long attackReady;
    /**
     * Kept apart from attackReady so that healing and attacking never delay each other.
     */
    private long healBeamReady;

    public SchoolSpecialist(EntityType<? extends SchoolSpecialist> type, Level level) {
        super(type, level);
        // Held items never drop.
        m_21409_(EquipmentSlot.MAINHAND, 0.0f);
        m_21409_(EquipmentSlot.OFFHAND, 0.0f);
        // Allow longer path searches.
        m_21573_().m_26529_(16.0f);
        // Drops no experience.
        f_21364_ = 0;
    }

    /**
     * Overrides four of the base sorcerer attributes; the second one, at 8.0, is set to the same
     * value again in equip.
     */
    public static AttributeSupplier.Builder attributes() {
        return JujutsuSorcerer.attributes()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22278_, 0.5);
    }

    @Override
    protected void m_8097_() {
        // The parent registers its own entries first; the four defaults below must exist before
        // kind(), fainted() or barrier() read them.
        super.m_8097_();
        // Byte 0 reads as BARRIER until enroll or loading writes the real kind.
        f_19804_.m_135372_(KIND, (byte) 0);
        f_19804_.m_135372_(FAINTED, false);
        f_19804_.m_135372_(BARRIER, 0.0f);
        f_19804_.m_135372_(CENTER, BlockPos.f_121853_);
    }

    /**
     * Reads the synced byte through Kind.of, so it works on the client as well.
     */
    public Kind kind() {
        return Kind.of(f_19804_.m_135370_(KIND));
    }

    public boolean fainted() {
        return f_19804_.m_135370_(FAINTED);
    }

    public float barrier() {
        return f_19804_.m_135370_(BARRIER);
    }

    public BlockPos barrierCenterSynced() {
        return f_19804_.m_135370_(CENTER);
    }

    public long school() {
        return school;
    }

    public BlockPos home() {
        return home;
    }

    public BlockPos yard() {
        return yard;
    }

    /**
     * KIND is written first because the custom name and equip both depend on kind(). Positions are
     * stored as immutable copies, and she is restricted to a radius of 6 around home.
     */
    public void enroll(Kind kind, long school, BlockPos home, BlockPos yard, BlockPos center, float radius) {
        f_19804_.m_135381_(KIND, (byte) kind.ordinal());
        this.school = school;
        this.home = home.m_7949_();
        this.yard = yard.m_7949_();
        this.barrierCenter = center.m_7949_();
        this.barrierRadius = radius;
        m_6593_(Component.m_237113_(kind.fullName));
        m_21446_(home, 6);
        // Must come after KIND is set, since the held item and punch damage are both chosen by
        // kind.
        equip();
    }

    /** Akane carries her hammer; the others fight bare-handed. */
    private void equip() {
        // Runs on enroll and on load, so her held item and damage always follow the current kind.
        m_8061_(EquipmentSlot.MAINHAND,
                kind() == Kind.TOOLS ? new ItemStack(TojiContent.SMITH_HAMMER.get()) : ItemStack.f_41583_);
        // Attack damage comes from punchDamage: 11 for Akane, 3 for the others.
        m_21051_(Attributes.f_22281_).m_22100_(punchDamage());
        m_21051_(Attributes.f_22284_).m_22100_(8.0);
    }

    @Override
    protected boolean residentNerf() {
        return false;
    }

    @Override
    public boolean schoolMember() {
        return true;
    }

    @Override
    protected boolean homeActivitiesAllowed() {
        return false;
    }

    /** Never despawns. */
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected double punchDamage() {
        // Akane's 11 equals HAMMER_DAMAGE; the other two hit for 3.
        return kind() == Kind.TOOLS ? 11.0 : 3.0;
    }

    @Override
    protected boolean whiteBeam() {
        return kind() == Kind.REVERSE;
    }

    @Override
    protected int healInterval() {
        return kind() == Kind.REVERSE ? 10 : 5;
    }

    @Override
    protected float reverseHealingAmount() {
        return kind() == Kind.REVERSE ? 6.0f : 2.0f;
    }

    // Itsuki heals at a wider range and also tends to injured school pandas.
    @Override
    protected int allyHealRange() {
        return kind() == Kind.REVERSE ? 24 : 12;
    }

    @Override
    protected boolean canHealAlly(LivingEntity target) {
        // Only an awake Itsuki heals. Besides the base rule, she also accepts school pandas that
        // are alive, not fainted and below max health.
        return kind() == Kind.REVERSE && !fainted()
                && (super.canHealAlly(target)
                || (target instanceof SchoolPanda panda && panda.m_6084_()
                && !panda.fainted() && panda.m_21223_() < panda.m_21233_()));
    }

    @Override
    protected double combatStopDistance(LivingEntity target) {
        // Akane holds at 2.4 blocks, inside her 3-block hammer reach. The others hold at 12, well
        // inside the 30-block beam.
        return kind() == Kind.TOOLS ? 2.4 : 12.0;
    }

    /**
     * Kaede never strikes; the others only engage targets near their post, or near the barrier
     * during a raid.
     */
    @Override
    protected boolean allowedDefenseTarget(LivingEntity target) {
        // Returning early on null keeps target from being read below.
        if (kind() == Kind.BARRIER || fainted() || target == null) {
            return false;
        }
        // Anchor is the barrier center during a raid if it is known, otherwise home, otherwise her
        // current position.
        var anchor = raid() && barrierCenter != null ? barrierCenter : home != null ? home : m_20183_();
        // Compared as squared distance: with a barrier radius of 32 a raid allows 50 blocks
        // (2500); otherwise the limit is a fixed 20 blocks (400).
        var range = raid() ? barrierRadius + 18.0f : 20.0;
        return target.m_20183_().m_123331_(anchor) <= range * range;
    }

    public boolean raid() {
        // Always false on the client, where the level is not a ServerLevel.
        return m_9236_() instanceof ServerLevel level && SchoolSpecialists.raidAt(level, this);
    }

    // --- Combat. ---

    @Override
    public boolean combatAttack(LivingEntity target) {
        // The defense-area check is repeated on every attack, not only when the target is chosen.
        if (fainted() || !hostile(target) || !allowedDefenseTarget(target)) {
            return false;
        }
        return switch (kind()) {
            case TOOLS -> hammer(target);
            // Itsuki beams first; if the beam is cooling down, out of range or blocked from sight,
            // she falls back to the inherited punch.
            case REVERSE -> whiteBeamAttack(target) || punch(target);
            case BARRIER -> false; // she binds, she does not strike; the barrier does the work.
        };
    }

    /** Akane's hammer: a heavy close-range blow that pushes the target back. */
    public boolean hammer(LivingEntity target) {
        var now = m_9236_().m_46467_();
        // 9.0 is a squared distance, so the hammer reaches 3 blocks.
        if (m_9236_().f_46443_ || now < attackReady || m_20280_(target) > 9.0
                || !m_21574_().m_148306_(target)) {
            return false;
        }
        // The cooldown is spent before the damage call, so a swing whose damage is refused still
        // costs 22 ticks.
        attackReady = now + HAMMER_COOLDOWN;
        m_21011_(InteractionHand.MAIN_HAND, true);
        // Knockback and the hit counter below apply only when the target actually accepted the
        // damage.
        var hit = target.m_6469_(m_269291_().m_269333_(this), HAMMER_DAMAGE);
        var level = (ServerLevel) m_9236_();
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11669_, SoundSource.NEUTRAL, 0.55f, 1.35f);
        level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_(), 8, 0.3, 0.3, 0.3, 0.2);
        if (hit) {
            // Horizontal vector from her to the target, with y zeroed. Knockback pushes opposite
            // to the direction it is given, so it is negated to send the target away from her.
            var away = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // Skipped when the two stand at almost the same x and z, where there is no usable
            // direction.
            if (away.m_82556_() > 1.0e-4) {
                target.m_147240_(0.6, -away.f_82479_, -away.f_82481_);
            }
            // Every third landed swing sends a shockwave that damages other hostiles around the target.
            if (++hammerHits % 3 == 0) {
                var shockwaveRange = 3.5;
                // The box grows 3.5 horizontally and 1 vertically; the exact squared distance of
                // 12.25 then trims the corners, and the target is skipped because it already took
                // the hammer.
                for (var nearby : level.m_6443_(LivingEntity.class,
                        target.m_20191_().m_82377_(shockwaveRange, 1.0, shockwaveRange), this::hostile)) {
                    if (nearby == target || nearby.m_20280_(target) > shockwaveRange * shockwaveRange) {
                        continue;
                    }
                    nearby.m_6469_(m_269291_().m_269333_(this), 5.5f);
                }
                // With a count of 0 the offsets are sent as motion data, so shockwaveRange travels
                // to the particle instead of spreading it.
                level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), target.m_20185_(), target.m_20186_() + 0.15,
                        target.m_20189_(), 0, shockwaveRange, 0, 0, 1);
                level.m_8767_(ParticleTypes.f_123756_, target.m_20185_(), target.m_20186_() + 0.3,
                        target.m_20189_(), 6, 0.6, 0.1, 0.6, 0);
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        AbilitySounds.GROUND_STOMP.get(), SoundSource.NEUTRAL, 0.8f, 0.9f);
            }
        }
        // Returns true once the swing is spent, even if the hit itself was refused.
        return true;
    }

    /** Itsuki's white beam: hits every hostile along a 30-block line toward the target. */
    public boolean whiteBeamAttack(LivingEntity target) {
        var now = m_9236_().m_46467_();
        // 900 is 30 squared, which matches the beam length.
        if (m_9236_().f_46443_ || now < attackReady || m_20280_(target) > 30.0 * 30.0
                || !m_21574_().m_148306_(target)) {
            return false;
        }
        attackReady = now + ATTACK_BEAM_COOLDOWN;
        pose(1, 12);
        var origin = m_146892_();
        // Aims from her eyes at the center of the target's box; the beam always runs the full 30
        // blocks, past the target.
        var direction = target.m_20191_().m_82399_().m_82546_(origin).m_82541_();
        var end = origin.m_82549_(direction.m_82490_(30.0));
        beam(origin, end);
        var landed = 0;
        // The broad search spans the box from origin to end, grown by 0.8. Each candidate's own
        // grown box must contain the origin or be crossed by the segment.
        for (var living : m_9236_().m_6443_(LivingEntity.class,
                new AABB(origin, end).m_82400_(0.8), this::hostile)) {
            if (living.m_20191_().m_82400_(0.8).m_82390_(origin)
                    || living.m_20191_().m_82400_(0.8).m_82371_(origin, end).isPresent()) {
                living.m_6469_(m_269291_().m_269285_(this), beamDamage());
                // Stops after 48 entities have been damaged.
                if (++landed >= 48) {
                    break;
                }
            }
        }
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_144243_,
                SoundSource.NEUTRAL, 1.0f, 0.8f);
        return true;
    }

    private void beam(Vec3 start, Vec3 end) {
        // If the beam entity cannot be created, nothing is shown, but the caller still deals its
        // damage or healing.
        var beam = TojiContent.SORCERER_BEAM.get().m_20615_(m_9236_());
        if (beam == null) {
            return;
        }
        beam.endpoints(start, end);
        beam.white(true);
        m_9236_().m_7967_(beam);
    }

    /** Itsuki heals the most injured ally in reach with a beam. */
    public boolean healBeam() {
        var now = m_9236_().m_46467_();
        // Off-kind, fainted, client-side or cooling down all exit before any scan.
        if (kind() != Kind.REVERSE || fainted() || m_9236_().f_46443_ || now < healBeamReady) {
            return false;
        }
        var level = (ServerLevel) m_9236_();
        // Candidates exclude herself, must pass canHealAlly, stand more than 3 blocks away
        // (squared 9) and be in sight. The lowest health fraction wins, e.g. 4/20 = 0.2 beats
        // 10/20 = 0.5.
        var wounded = level.m_6443_(LivingEntity.class, m_20191_().m_82400_(allyHealRange()),
                living -> living != this && canHealAlly(living) && m_20280_(living) > 9.0
                        && m_21574_().m_148306_(living))
                .stream().min(Comparator.comparingDouble(living -> living.m_21223_() / living.m_21233_()))
                .orElse(null);
        if (wounded == null) {
            return false;
        }
        // The cooldown is set only when a patient is found, so an empty scan retries at the next
        // five-tick attempt.
        healBeamReady = level.m_46467_() + HEAL_BEAM_COOLDOWN;
        pose(3, 10);
        m_21563_().m_24960_(wounded, 30.0f, 30.0f);
        beam(m_146892_(), wounded.m_20191_().m_82399_());
        wounded.m_5634_(HEAL_BEAM_AMOUNT);
        level.m_8767_(WHITE, wounded.m_20185_(), wounded.m_20186_() + wounded.m_20206_() * 0.6,
                wounded.m_20189_(), 14, 0.35, 0.45, 0.35, 0);
        level.m_8767_(ParticleTypes.f_123810_, wounded.m_20185_(), wounded.m_20186_() + wounded.m_20206_() * 0.6,
                wounded.m_20189_(), 4, 0.3, 0.3, 0.3, 0.02);
        level.m_6263_(null, wounded.m_20185_(), wounded.m_20186_(), wounded.m_20189_(),
                SoundEvents.f_276532_, SoundSource.NEUTRAL, 0.9f, 1.5f);
        return true;
    }

    // --- Defenselessness and the faint. ---

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A player strike is turned aside with a spoken refusal; only damage that bypasses
        // invulnerability gets through.
        boolean honored = source.m_269533_(DamageTypeTags.f_268738_);
        // Order of checks: player, sorcerer or panda, already fainted, lethal. Damage that
        // bypasses invulnerability skips all four and goes straight to the parent handler.
        if (!honored && source.m_7639_() instanceof Player player) {
            // Speaks only on ticks where tickCount % 20 < 10, half of each second, and shows the
            // line in the player's action bar.
            if (!m_9236_().f_46443_ && player instanceof ServerPlayer server && f_19797_ % 20 < 10) {
                server.m_5661_(Component.m_237113_(kind().fullName.split(" ")[0] + ": \"Save it for the curses.\"")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            }
            return false;
        }
        // Fellow sorcerers and school pandas cannot hurt her.
        if (!honored && (source.m_7639_() instanceof JujutsuSorcerer || source.m_7639_() instanceof SchoolPanda)) {
            return false;
        }
        // While fainted she ignores ordinary damage, so her health stays at the 1 set by faint.
        if (fainted() && !honored) {
            return false;
        }
        // Example: at 8 health, a blow of 8 or more turns into a faint instead of being applied.
        if (!m_9236_().f_46443_ && !honored && m_6084_() && amount >= m_21223_()) {
            // A lethal blow makes her faint instead of die.
            faint();
            return false;
        }
        return super.m_6469_(source, amount);
    }

    public void faint() {
        // Calling it again while fainted neither restarts the timer nor repeats the effects.
        if (fainted()) {
            return;
        }
        faintTicks = FAINT_TICKS;
        f_19804_.m_135381_(FAINTED, true);
        // One health point keeps her alive; waking later sets half of max health.
        m_21153_(1.0f);
        m_6710_(null);
        m_21573_().m_26573_();
        if (m_9236_() instanceof ServerLevel level) {
            // The barrier stands only while she stands.
            SchoolSpecialists.lowerBarrier(this);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12323_, m_5720_(), 1.0f, 0.8f);
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.4, m_20189_(),
                    16, 0.5, 0.2, 0.5, 0.02);
        }
    }

    @Override
    public boolean m_6107_() {
        // Fainted counts as immobile, on top of any reason the parent has.
        return fainted() || super.m_6107_();
    }

    // --- Goals. ---

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so floating, doors and the dialogue hold outrank Fight at
        // 1 and Post at 4.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(0, new SorcererDoorGoal(this));
        f_21345_.m_25352_(0, SorcererDialogue.holdGoal(this));
        f_21345_.m_25352_(1, new Fight());
        f_21345_.m_25352_(4, new Post());
        // Both look goals are wrapped so that a fainted specialist does not turn her head.
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f) {
            @Override
            public boolean m_8036_() {
                return !fainted() && super.m_8036_();
            }
        });
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this) {
            @Override
            public boolean m_8036_() {
                return !fainted() && super.m_8036_();
            }
        });
        // Picks only Mob targets, so players are never targeted automatically; Kaede and fainted
        // specialists pick nobody, and a target must be in sight.
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                entity -> kind() != Kind.BARRIER && !fainted()
                        && enemy(entity) && allowedDefenseTarget(entity)));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The faint countdown and everything after it run only on the server, and only while she
        // is alive.
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        if (fainted()) {
            // Lies still until the faint wears off, then gets up at half health.
            m_20334_(0, m_20184_().f_82480_, 0);
            m_6710_(null);
            // From FAINT_TICKS of 1200 she wakes on the 1200th step; a loaded value of 0 or less
            // never sets the faint at all.
            if (--faintTicks <= 0) {
                f_19804_.m_135381_(FAINTED, false);
                // Wakes at half of max health; e.g. 60 max gives 30.
                m_21153_(m_21233_() * 0.5f);
                if (m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(ParticleTypes.f_123748_, m_20185_(), m_20186_() + 1.0,
                            m_20189_(), 10, 0.4, 0.6, 0.4, 0);
                }
            }
            return;
        }
        // With AI disabled she skips the barrier, healing and target checks.
        if (m_21525_()) {
            return;
        }
        if (kind() == Kind.BARRIER) {
            SchoolSpecialists.barrierTick(this);
        }
        // Itsuki tries a heal beam every five ticks.
        if (kind() == Kind.REVERSE && f_19797_ % 5 == 0) {
            healBeam();
        }
        // Drops a target that has left her area, e.g. when a raid ends and the range shrinks from
        // the barrier radius plus 18 down to 20.
        if (m_5448_() != null && !allowedDefenseTarget(m_5448_())) {
            // Drop targets outside her defense area.
            m_6710_(null);
            stopNavigation();
        }
    }

    /** Raise or change the barrier; the visible effect goes through entity data to the client. */
    void showBarrier(float radius, BlockPos center) {
        // Both values are synced to the client; the center is written before the radius.
        f_19804_.m_135381_(CENTER, center);
        f_19804_.m_135381_(BARRIER, radius);
        // Sound and particles play only when raising a barrier; a radius of 0 lowers it silently.
        if (radius > 0 && m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11739_, SoundSource.NEUTRAL, 1.6f, 0.7f);
            level.m_8767_(VIOLET, m_20185_(), m_20186_() + 1.2, m_20189_(),
                    60, 0.8, 1.2, 0.8, 0.05);
        }
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Dead specialists pass the interaction on.
        if (!m_6084_()) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer server) {
            // The menu opens on the server; both sides still report success through the sided
            // result.
            SchoolSpecialists.openMenu(this, server);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** While a barrier is up, she renders from further away so the barrier stays visible. */
    @Override
    public boolean m_6783_(double distance) {
        var radius = barrier();
        if (radius > 0) {
            // Scaled by the view scale factor; e.g. a radius of 32 at scale 1 gives 128 blocks,
            // compared squared.
            var range = (radius + 96.0f) * m_20150_();
            return distance < range * range;
        }
        return super.m_6783_(distance);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // SchoolSpecialists is told only after the parent death handling has run.
        super.m_6667_(source);
        if (m_9236_() instanceof ServerLevel level) {
            SchoolSpecialists.died(level, this);
        }
    }

    // --- Persistence. ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stores the raw byte; loading maps it back through Kind.of.
        tag.m_128344_("TojiSpecialistKind", f_19804_.m_135370_(KIND));
        tag.m_128356_("TojiSpecialistSchool", school);
        if (home != null) {
            tag.m_128356_("TojiSpecialistHome", home.m_121878_());
        }
        if (yard != null) {
            tag.m_128356_("TojiSpecialistYard", yard.m_121878_());
        }
        if (barrierCenter != null) {
            tag.m_128356_("TojiSpecialistCenter", barrierCenter.m_121878_());
        }
        // The radius is saved even when no center is stored.
        tag.m_128350_("TojiSpecialistRadius", barrierRadius);
        // The faint key is written only while fainted, so an awake specialist loads with her
        // defaults.
        if (fainted()) {
            tag.m_128405_("TojiSpecialistFaint", faintTicks);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key reads as byte 0, which makes the specialist BARRIER.
        f_19804_.m_135381_(KIND, tag.m_128445_("TojiSpecialistKind"));
        school = tag.m_128454_("TojiSpecialistSchool");
        home = tag.m_128441_("TojiSpecialistHome") ? BlockPos.m_122022_(tag.m_128454_("TojiSpecialistHome")) : null;
        yard = tag.m_128441_("TojiSpecialistYard") ? BlockPos.m_122022_(tag.m_128454_("TojiSpecialistYard")) : null;
        barrierCenter = tag.m_128441_("TojiSpecialistCenter") ? BlockPos.m_122022_(tag.m_128454_("TojiSpecialistCenter")) : null;
        barrierRadius = tag.m_128457_("TojiSpecialistRadius");
        if (tag.m_128441_("TojiSpecialistFaint")) {
            faintTicks = tag.m_128451_("TojiSpecialistFaint");
            // A saved count of 0 or less loads as awake.
            f_19804_.m_135381_(FAINTED, faintTicks > 0);
        }
        if (home != null) {
            // Puts back the radius-6 home restriction that enroll set.
            m_21446_(home, 6);
        }
        // Runs after KIND is restored, so her item and damage match the loaded kind.
        equip();
    }

    /** Priority 1: engage a hostile target -- but never Kaede, who holds the barrier. */
    private final class Fight extends Goal {
        /**
         * Claims MOVE and LOOK, so lower-priority goals needing either one do not run alongside
         * it.
         */
        Fight() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            var t = m_5448_();
            // Kaede is excluded here as well as in the target selector.
            return !fainted() && !selfHealing() && kind() != Kind.BARRIER && t != null && hostile(t)
                    && allowedDefenseTarget(t);
        }

        @Override
        public boolean m_8045_() {
            // Continues under exactly the start conditions, so any change, such as a faint or the
            // target leaving the area, ends the goal.
            return m_8036_();
        }

        @Override
        public void m_8041_() {
            // Stops navigation on exit so she does not keep walking toward a dropped target.
            stopNavigation();
        }

        @Override
        public void m_8037_() {
            var target = m_5448_();
            if (target == null) {
                return;
            }
            m_21563_().m_24960_(target, 30.0f, 30.0f);
            // Hold position once in range with line of sight; otherwise close in.
            if (m_20280_(target) <= combatStopDistance(target) * combatStopDistance(target)
                    && m_21574_().m_148306_(target)) {
                stopNavigation();
            } else {
                // Akane closes in at 1.2 speed; the others move at 1.05.
                navigateTo(target, kind() == Kind.TOOLS ? 1.2 : 1.05);
            }
            // Tried every tick; the cooldown checks inside the attack methods decide whether
            // anything happens.
            combatAttack(target);
        }
    }

    /**
     * Priority 4: keep to her post. During a raid she holds her spot by the yard; otherwise she
     * strolls around her home.
     */
    private final class Post extends Goal {
        /**
         * Both are game-time gates: one limits re-pathing, the other spaces out idle strolls.
         */
        private long nextPath;
        private long nextStroll;

        Post() {
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        private BlockPos spot() {
            // During a raid each specialist has her own spot at the yard, spaced apart.
            if (raid() && yard != null) {
                return switch (kind()) {
                    case BARRIER -> yard;
                    case REVERSE -> yard.m_7918_(3, 0, 3);
                    default -> yard.m_7918_(-3, 0, 3);
                };
            }
            // Outside a raid, or with no yard, the spot is home; a null home keeps the goal from
            // starting.
            return home;
        }

        @Override
        public boolean m_8036_() {
            // Runs only with no target, so Fight takes over as soon as one is set.
            return !fainted() && !selfHealing() && spot() != null && m_5448_() == null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8041_() {
            stopNavigation();
        }

        @Override
        public void m_8037_() {
            var at = spot();
            if (at == null) {
                return;
            }
            var now = m_9236_().m_46467_();
            // Squared distance to the block center. The limit is 2.5 during a raid, about 1.6
            // blocks, and 25 otherwise, 5 blocks.
            var d = m_20238_(Vec3.m_82539_(at));
            var raid = raid();
            if (d > (raid ? 2.5 : 25.0)) {
                // Re-paths at most once per 20 ticks, unless navigation has already finished.
                if (now >= nextPath || m_21573_().m_26571_()) {
                    nextPath = now + 20;
                    navigateToPosition(at, raid ? 1.15 : 0.85);
                }
                return;
            }
            // At post during a raid: stand still. Otherwise stroll around it now and then.
            if (raid) {
                // During a raid she stands still once on her spot.
                stopNavigation();
                return;
            }
            if (m_21573_().m_26571_() && now >= nextStroll) {
                // Next stroll comes 120 to 279 ticks later, to a point within 3 blocks on each
                // horizontal axis at the same height.
                nextStroll = now + 120 + f_19796_.m_188503_(160);
                var to = at.m_7918_(f_19796_.m_188503_(7) - 3, 0, f_19796_.m_188503_(7) - 3);
                m_21573_().m_26519_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, 0.6);
            }
        }
    }
}
