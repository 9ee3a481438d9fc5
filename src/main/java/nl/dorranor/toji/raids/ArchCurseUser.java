/*
 * Defines a raid boss that fights through one combat goal running a small state machine. The state
 * is a synced value plus a local countdown in stateTicks, and each move has a ready time checked
 * against the level's time. Starting a move sets the state and a windup. Each tick counts it down,
 * and at zero the goal fires summon, slam or erupt, then returns to IDLE. Bolt fires at once with
 * no windup. Erupt stores target positions in marks when it starts, draws warnings from them
 * during the windup and strikes them at the end. Server ticks keep the boss bar's progress and
 * viewers in step with health and distance.
 */
package nl.dorranor.toji.raids;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.StaffFighter;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.SchoolPanda;

/**
 * The Arch Curse User: the boss of a raid.
 *
 * <p>It shows a boss bar to nearby players and fights with four moves:</p>
 * <ul>
 *   <li>{@link #summon} — spawn 1–2 {@link GreatCurse}s beside it (capped at 2 active);</li>
 *   <li>{@link #slam} — close-range shockwave that damages and strongly knocks back;</li>
 *   <li>{@link #bolt} — ranged bolt at the current target;</li>
 *   <li>{@link #erupt} — delayed eruptions under the target and up to three nearby foes.</li>
 * </ul>
 * When it dies the other raiders of its raid are removed and the {@link SmallCurse}s around it dissolve.
 */
public final class ArchCurseUser extends AbstractIllager {
    /**
     * State codes stored in the synced STATE value; the client reads them through castState to
     * choose the arm pose and particles.
     */
    public static final int IDLE = 0, CAST = 1, SLAM = 2, ERUPT = 3;
    /**
     * Both counts are in ticks: the eruption lands 28 ticks after it is marked, and the next one
     * cannot start until 300 ticks after the last one began.
     */
    public static final int ERUPT_WINDUP = 28, ERUPT_COOLDOWN = 300;
    public static final float ERUPT_DAMAGE = 20f;
    /**
     * Synced so the client side sees CAST and ERUPT for particles and arm pose, while stateTicks
     * stays server-only.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.m_135353_(ArchCurseUser.class, EntityDataSerializers.f_135028_);
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.m_237113_("Arch Curse User").m_130940_(ChatFormatting.DARK_PURPLE),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_12);
    /**
     * Absolute times compared with the level's time in ArchCombat; each use of a move sets its
     * value to the current time plus that move's cooldown.
     */
    private long summonReady, slamReady, boltReady, eruptReady = 200;
    /**
     * Ticks left in the current windup; zero means no move is pending and the goal may pick a new
     * one.
     */
    private int stateTicks;
    /**
     * Positions struck by the pending eruption: filled by markEruption, drawn by warn, used and
     * emptied by erupt; it never holds more than four.
     */
    private final List<Vec3> marks = new ArrayList<>();

    public ArchCurseUser(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
        m_21530_();
        this.f_21364_ = 80;
        this.bossBar.m_7003_(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 380)
                .m_22268_(Attributes.f_22284_, 12)
                .m_22268_(Attributes.f_22285_, 4)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22281_, 10)
                .m_22268_(Attributes.f_22277_, 48)
                .m_22268_(Attributes.f_22278_, 0.8);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // STATE starts as IDLE, so castState reports IDLE until the combat goal begins a move.
        this.f_19804_.m_135372_(STATE, IDLE);
    }

    public int castState() {
        return this.f_19804_.m_135370_(STATE);
    }

    /**
     * Sets the synced state and the local countdown together; IDLE with 0 ticks is how every move
     * ends or is cancelled.
     */
    private void state(int state, int ticks) {
        this.f_19804_.m_135381_(STATE, state);
        stateTicks = ticks;
    }

    @Override
    public IllagerArmPose m_6768_() {
        // CAST and ERUPT use the spellcasting pose, SLAM the attacking pose, and anything else,
        // including IDLE, the crossed pose.
        return castState() == CAST || castState() == ERUPT
                ? IllagerArmPose.SPELLCASTING
                : castState() == SLAM ? IllagerArmPose.ATTACKING : IllagerArmPose.CROSSED;
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // ArchCombat claims the MOVE and LOOK flags, so while it runs it blocks the stroll and
        // look-at-player goals at priorities 7 and 8.
        this.f_21345_.m_25352_(2, new ArchCombat());
        this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 12));
        // Retaliation comes first, then players, then sorcerers; staff fighters, villagers and
        // iron golems share priority 4.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Raider.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, JujutsuSorcerer.class, true));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, StaffFighter.class, true));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, true));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Raiders and small curses count as its allies.
        return other instanceof Raider || other instanceof SmallCurse || super.m_7307_(other);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Refuses any entity m_7307_ counts as an ally before deferring to the inherited check, so
        // Raiders and SmallCurses are refused even if a target goal picks them.
        return !m_7307_(target) && super.m_6779_(target);
    }

    // Raid waves give it no buffs.
    @Override
    public void m_7895_(int wave, boolean unused) {
    }

    @Override
    public SoundEvent m_7930_() {
        return SoundEvents.f_11863_;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11861_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11866_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12556_;
    }

    @Override
    public float m_6100_() {
        return 0.55f;
    }

    // Never despawns by distance.
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_7490_() {
        return false;
    }

    public void announce() {
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.2f, 0.7f);
            for (ServerPlayer pl : sl.m_6907_()) {
                // 16384 is 128 squared, so only players within 128 blocks get the title; comparing
                // squared distances avoids a square root.
                if (pl.m_20280_(this) < 16384) {
                    // Title timings in ticks: 10 to fade in, 50 to stay and 15 to fade out.
                    pl.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 50, 15));
                    pl.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("Arch Curse User").m_130940_(ChatFormatting.DARK_PURPLE)));
                    pl.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_("Defeat him and the warband breaks").m_130940_(ChatFormatting.GRAY)));
                }
            }
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // On the client side, as the later cast to ServerLevel implies, it only draws particles
        // and returns before any boss-bar work.
        if (m_9236_().f_46443_) {
            // One chance in two per tick, so ambient particles appear on about half the ticks.
            if (this.f_19796_.m_188503_(2) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123745_, m_20185_() + (f_19796_.m_188500_() - 0.5) * 1.4, m_20186_() + f_19796_.m_188500_() * 2.6, m_20189_() + (f_19796_.m_188500_() - 0.5) * 1.4, 0, 0.02, 0);
            }
            // Visible only because STATE is synced: the CAST windup shows a crown of particles
            // about 2.8 blocks above its feet.
            if (castState() == CAST) {
                for (int i = 0; i < 3; i++) {
                    m_9236_().m_7106_(ParticleTypes.f_123771_, m_20185_() + (f_19796_.m_188500_() - 0.5) * 2.0, m_20186_() + 2.8, m_20189_() + (f_19796_.m_188500_() - 0.5) * 2.0, 0, 0.1, 0);
                }
            }
            return;
        }
        ServerLevel sl = (ServerLevel) m_9236_();
        // Progress is the fraction of health left: 190 of 380 gives 0.5.
        this.bossBar.m_142711_(m_21223_() / m_21233_());
        for (ServerPlayer pl : sl.m_6907_()) {
            // Players within 64 blocks see the bar while it is alive; every other player in this
            // level is removed, so the viewer set follows distance each tick.
            if (pl.m_20280_(this) < 64 * 64 && m_6084_()) {
                this.bossBar.m_6543_(pl);
            } else {
                this.bossBar.m_6539_(pl);
            }
        }
        // Players who changed level are not in this level's player list, so the first loop never
        // reaches them; the copy lets the bar drop them while iterating over its own players.
        for (ServerPlayer pl : new ArrayList<>(this.bossBar.m_8324_())) {
            if (pl.m_9236_() != sl) {
                this.bossBar.m_6539_(pl);
            }
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The raid is captured before the inherited call runs, and this reference is what the
        // warband cleanup below uses.
        Raid raid = m_37885_();
        super.m_6667_(source);
        // Hides the bar from all its players at death, whether or not the level is a ServerLevel.
        this.bossBar.m_7706_();
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        sl.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_() + 1.4, m_20189_(), 60, 0.8, 1.2, 0.8, 0.06);
        sl.m_5594_(null, m_20183_(), SoundEvents.f_12556_, SoundSource.HOSTILE, 1.2f, 1.1f);
        // Outside a raid only the burst of particles and the sound happen; nothing is dissolved
        // and no message is sent.
        if (raid == null) return;
        // Break the warband: every other living raider is removed from the raid.
        for (Raider r : new ArrayList<>(raid.m_150221_())) {
            // The copy lets the raid's raider set change during the loop; the boss itself and
            // raiders that are already dead are skipped.
            if (r == this || !r.m_6084_()) continue;
            sl.m_8767_(ParticleTypes.f_123755_, r.m_20185_(), r.m_20186_() + 1.0, r.m_20189_(), 14, 0.4, 0.7, 0.4, 0.02);
            sl.m_8767_(ParticleTypes.f_123746_, r.m_20185_(), r.m_20186_() + 1.0, r.m_20189_(), 6, 0.3, 0.5, 0.3, 0.03);
            raid.m_37740_(r, true);
            r.m_146870_();
        }
        // Any SmallCurse within 64 blocks of its hitbox dissolves, whoever it belongs to.
        for (SmallCurse sc : sl.m_45976_(SmallCurse.class, this.m_20191_().m_82400_(64))) {
            sc.dissolve();
        }
        for (ServerPlayer p : sl.m_6907_()) {
            // Players within 128 blocks (128 squared) get the message, with the flag argument set
            // to true.
            if (p.m_20280_(this) < 128 * 128) {
                p.m_5661_(Component.m_237113_("The Arch Curse User has fallen. The warband scatters!")
                        .m_130940_(ChatFormatting.GOLD), true);
            }
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clearing the bar on every removal, not just death, means no player keeps a bar for an
        // entity that no longer exists.
        this.bossBar.m_7706_();
        super.m_142687_(reason);
    }

    /**
     * Finds living GreatCurses within 48 blocks whose persistent data holds this boss's UUID under
     * TojiArchOwner; only these count toward the cap of two.
     */
    private List<GreatCurse> curses() {
        return m_9236_().m_6443_(GreatCurse.class, m_20191_().m_82400_(48),
                cg -> cg.m_6084_() && cg.getPersistentData().m_128403_("TojiArchOwner")
                        && cg.getPersistentData().m_128342_("TojiArchOwner").equals(m_20148_()));
    }

    private void summon() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // One curse above half health and two below it: at 180 of 380, 180 < 190 gives n = 2.
        int n = m_21223_() < m_21233_() * 0.5f ? 2 : 1;
        // The cap is checked again before each spawn, so with one curse already alive only one
        // more appears even when n is 2.
        for (int i = 0; i < n && curses().size() < 2; i++) {
            GreatCurse cg = TojiContent.GREAT_CURSE.get().m_20615_(sl);
            // If the entity type yields no entity, the summon ends with nothing spawned.
            if (cg == null) return;
            double angle = this.f_19796_.m_188500_() * Math.PI * 2;
            // Picks a random point 4 blocks away in a random direction, floored to block
            // coordinates.
            int sx = (int) Math.floor(m_20185_() + Math.cos(angle) * 4);
            int sz = (int) Math.floor(m_20189_() + Math.sin(angle) * 4);
            // Uses the surface height of that column, ignoring leaves.
            BlockPos at = new BlockPos(sx, sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz), sz);
            // If that surface is more than 6 blocks above or below the boss, as on a cliff or
            // under a roof, the curse spawns at the boss's own block.
            if (Math.abs(at.m_123342_() - m_20186_()) > 6) at = m_20183_();
            // The owner tag is written before the curse joins the world, so curses() counts it
            // from the first tick.
            cg.getPersistentData().m_128362_("TojiArchOwner", m_20148_());
            Raid raid = m_37885_();
            if (raid != null) {
                // Inside a raid the Great Curse joins the current wave.
                raid.m_37713_(m_37887_(), cg, at, false);
            } else {
                // Outside a raid it is placed at the block's centre with a random facing, set up
                // as a summoned mob and added to the level.
                cg.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, this.f_19796_.m_188501_() * 360, 0);
                cg.m_6518_(sl, sl.m_6436_(at), MobSpawnType.MOB_SUMMONED, null, null);
                sl.m_7967_(cg);
            }
            sl.m_8767_(ParticleTypes.f_123745_, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5, 50, 1.2, 1.2, 1.2, 0.04);
            sl.m_8767_(ParticleTypes.f_123755_, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, 30, 1.0, 0.6, 1.0, 0.02);
            sl.m_5594_(null, at, SoundEvents.f_12363_, SoundSource.HOSTILE, 1.2f, 0.7f);
        }
    }

    /**
     * Hits living entities within 4.5 blocks sideways and 1.5 blocks vertically of its hitbox,
     * except itself, the dead, allies and creative or spectator players, for 14 damage each.
     */
    private void slam() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        sl.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), m_20185_(), m_20186_() + 0.08, m_20189_(), 0, 4.5, 0, 0, 1);
        sl.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_() + 0.4, m_20189_(), 40, 2.2, 0.2, 2.2, 0.04);
        sl.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1f, 0.6f);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, this.m_20191_().m_82377_(4.5, 1.5, 4.5),
                en -> en != this && en.m_6084_() && !m_7307_(en) && !(en instanceof Player pl && (pl.m_7500_() || pl.m_5833_())))) {
            e.m_6469_(m_269291_().m_269333_(this), 14);
            // The push points straight away from the boss on the ground plane at strength 1.2; an
            // entity at exactly its x and z gives a zero direction and is only lifted.
            Vec3 dir = e.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(1.2);
            // The 0.5 sets a fixed upward push.
            e.m_5997_(dir.f_82479_, 0.5, dir.f_82481_);
            e.f_19864_ = true;
        }
    }

    /**
     * Eligible only if it is another living, non-allied entity of a listed kind; creative and
     * spectator players are excluded, and SchoolPanda is included though no target goal seeks it.
     */
    private boolean eruptable(LivingEntity e) {
        return e != this && e.m_6084_() && !m_7307_(e)
                && !(e instanceof Player pl && (pl.m_7500_() || pl.m_5833_()))
                && (e instanceof Player || e instanceof JujutsuSorcerer
                || e instanceof StaffFighter || e instanceof AbstractVillager
                || e instanceof IronGolem || e instanceof SchoolPanda);
    }

    /**
     * The first mark is the target's position, and up to three more eligible entities within 16
     * blocks of the target's hitbox are added. Marks are fixed now, so anything that moves during
     * the 28-tick windup can leave the blast.
     */
    private void markEruption(LivingEntity target) {
        this.marks.clear();
        this.marks.add(target.m_20182_());
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, target.m_20191_().m_82400_(16), this::eruptable)) {
            // Stops once four marks exist, before adding another.
            if (this.marks.size() >= 4) break;
            if (e != target) this.marks.add(e.m_20182_());
        }
        m_5496_(SoundEvents.f_11867_, 1.6f, 0.5f);
        m_5496_(SoundEvents.f_215772_, 1.2f, 0.7f);
    }

    // Rings around each mark during the windup; the inner particles close in as it runs out.
    private void warn(ServerLevel sl, int left) {
        // Called with countdown values 27 down to 0; drawing only on multiples of three gives ten
        // frames, at 27, 24 and so on down to 0.
        if (left % 3 != 0) return;
        // The inner particles sit at 1.8 times this fraction from the mark, so they start near the
        // centre and spread out to the outer ring: left 27 gives about 0.06 blocks, left 12 about
        // 1.03, and left 0 gives 1.8.
        float close = 1f - left / (float) ERUPT_WINDUP;
        for (Vec3 m : this.marks) {
            for (int i = 0; i < 16; i++) {
                // Sixteen points spaced π/8 apart make a full circle, and the ring turns by 0.2
                // radians per tick of the countdown.
                double ang = i * Math.PI / 8 + left * 0.2;
                sl.m_8767_(ParticleTypes.f_123745_,
                        m.f_82479_ + Math.cos(ang) * 1.8, m.f_82480_ + 0.15, m.f_82481_ + Math.sin(ang) * 1.8, 1, 0, 0.02, 0, 0);
                // Every fourth point, four per mark, also gets an inner particle.
                if (i % 4 == 0) {
                    sl.m_8767_(ParticleTypes.f_123762_,
                            m.f_82479_ + Math.cos(ang) * 1.8 * close, m.f_82480_ + 0.2, m.f_82481_ + Math.sin(ang) * 1.8 * close,
                            1, 0, 0.05, 0, 0);
                }
            }
        }
    }

    private void erupt() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        for (Vec3 m : this.marks) {
            // Each mark gets a column of 14 particle bursts spaced 0.5 apart, reaching 6.5 blocks
            // up.
            for (int h = 0; h < 14; h++) {
                sl.m_8767_(ParticleTypes.f_123745_, m.f_82479_, m.f_82480_ + h * 0.5, m.f_82481_, 6, 0.35, 0.2, 0.35, 0.03);
                if (h % 3 == 0) {
                    sl.m_8767_(ParticleTypes.f_123755_, m.f_82479_, m.f_82480_ + h * 0.5, m.f_82481_, 2, 0.3, 0.2, 0.3, 0.01);
                }
            }
            sl.m_8767_(ParticleTypes.f_123813_, m.f_82479_, m.f_82480_ + 0.5, m.f_82481_, 2, 0.4, 0.2, 0.4, 0);
            sl.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), m.f_82479_, m.f_82480_ + 0.1, m.f_82481_, 0, 2.2, 0, 0, 1);
            sl.m_6263_(null, m.f_82479_, m.f_82480_, m.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 1, 0.5f);
            sl.m_6263_(null, m.f_82479_, m.f_82480_, m.f_82481_, SoundEvents.f_12404_, SoundSource.HOSTILE, 1.6f, 0.6f);
            // The box runs 1.9 blocks sideways, 1 below and 4 above the mark; the check below
            // trims it to a cylinder.
            for (LivingEntity e : sl.m_6443_(LivingEntity.class, new AABB(
                    m.f_82479_ - 1.9, m.f_82480_ - 1.0, m.f_82481_ - 1.9, m.f_82479_ + 1.9, m.f_82480_ + 4.0, m.f_82481_ + 1.9), this::eruptable)) {
                double dx = e.m_20185_() - m.f_82479_, dz = e.m_20189_() - m.f_82481_;
                // 3.61 is 1.9 squared, so only entities within 1.9 blocks of the mark's centre on
                // the ground plane are hit.
                if (dx * dx + dz * dz > 3.61) continue;
                // The lift and effects apply only when the damage call returns true; an entity
                // near two marks can be hit by each.
                if (e.m_6469_(m_269291_().m_269104_(this, this), ERUPT_DAMAGE)) {
                    // The lift is 0.95 times one minus the entity's value of this attribute, never
                    // below 0.25: a value of 0 lifts 0.95, and 0.8 gives 0.2, raised to 0.25, for
                    // a lift of about 0.24.
                    double resist = 1.0 - e.m_21133_(Attributes.f_22278_);
                    e.m_20256_(e.m_20184_().m_82520_(0, 0.95 * Math.max(0.25, resist), 0));
                    e.f_19864_ = true;
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 80, 1), this);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
                }
            }
        }
        // Emptying the marks leaves warn nothing to draw until the next markEruption.
        this.marks.clear();
    }

    /**
     * Hits at once with no projectile, so nothing can block it; the caller's range and m_142582_
     * checks are its only gates. It deals 8 damage and applies a 60-tick effect.
     */
    private void bolt(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        m_6674_(InteractionHand.MAIN_HAND);
        Vec3 from = new Vec3(m_20185_(), m_20188_() - 0.1, m_20189_());
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        // Draws 21 points along the line from just under its eye height to 60% of the target's
        // height.
        for (int i = 0; i <= 20; i++) {
            Vec3 p = from.m_165921_(to, i / 20.0);
            sl.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.04, 0.04, 0.04, 0);
            if (i % 4 == 0) sl.m_8767_(ParticleTypes.f_123771_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0);
        }
        sl.m_5594_(null, m_20183_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 1, 0.7f);
        target.m_6469_(m_269291_().m_269104_(this, this), 8);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 60, 0), this);
    }

    private final class ArchCombat extends Goal {
        ArchCombat() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity t = ArchCurseUser.this.m_5448_();
            return t != null && t.m_6084_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            // Stopping the goal cancels any pending windup; leftover marks are cleared by the next
            // markEruption.
            ArchCurseUser.this.state(IDLE, 0);
        }

        @Override
        public void m_8037_() {
            LivingEntity t = ArchCurseUser.this.m_5448_();
            // Without a target nothing happens and any windup countdown stays frozen.
            if (t == null) return;
            ArchCurseUser.this.m_21563_().m_24960_(t, 30, 30);
            long now = ArchCurseUser.this.m_9236_().m_46467_();
            double d = ArchCurseUser.this.m_20270_(t);
            // During a windup it stands still, counts down and fires the move at zero, and it
            // returns so no new move can start in the meantime.
            if (ArchCurseUser.this.stateTicks > 0) {
                ArchCurseUser.this.stateTicks--;
                ArchCurseUser.this.m_21573_().m_26573_();
                if (ArchCurseUser.this.castState() == ERUPT
                        && ArchCurseUser.this.m_9236_() instanceof ServerLevel windupLevel) {
                    ArchCurseUser.this.warn(windupLevel, ArchCurseUser.this.stateTicks);
                }
                if (ArchCurseUser.this.stateTicks == 0) {
                    if (ArchCurseUser.this.castState() == CAST) {
                        ArchCurseUser.this.summon();
                    } else if (ArchCurseUser.this.castState() == SLAM) {
                        ArchCurseUser.this.slam();
                    } else if (ArchCurseUser.this.castState() == ERUPT) {
                        ArchCurseUser.this.erupt();
                    }
                    ArchCurseUser.this.state(IDLE, 0);
                }
                return;
            }
            // Moves are tried in order: erupt, summon, slam, then bolt. Erupt needs a visible,
            // eligible target within 22 blocks, and its cooldown is counted from the start of the
            // windup.
            if (now >= ArchCurseUser.this.eruptReady && d < 22 && ArchCurseUser.this.m_142582_(t)
                    && ArchCurseUser.this.eruptable(t)) {
                ArchCurseUser.this.eruptReady = now + ERUPT_COOLDOWN;
                ArchCurseUser.this.markEruption(t);
                ArchCurseUser.this.state(ERUPT, ERUPT_WINDUP);
                return;
            }
            // Summon ignores distance; its 240-tick cooldown includes the 30-tick windup, so the
            // next summon is ready 210 ticks after this one lands.
            if (now >= ArchCurseUser.this.summonReady && ArchCurseUser.this.curses().size() < 2) {
                ArchCurseUser.this.summonReady = now + 240;
                ArchCurseUser.this.state(CAST, 30);
                ArchCurseUser.this.m_5496_(SoundEvents.f_11868_, 1.4f, 0.6f);
                return;
            } else if (d < 4.5 && now >= ArchCurseUser.this.slamReady) {
                ArchCurseUser.this.slamReady = now + 70;
                ArchCurseUser.this.state(SLAM, 12);
                ArchCurseUser.this.m_5496_(SoundEvents.f_12357_, 1.2f, 0.6f);
                return;
            } else if (d < 24 && now >= ArchCurseUser.this.boltReady && ArchCurseUser.this.m_142582_(t)) {
                ArchCurseUser.this.boltReady = now + 50;
                ArchCurseUser.this.bolt(t);
            }
            // Beyond 5 blocks it walks toward the target at speed 1.0; closer than that it stops
            // and holds position.
            if (d > 5) {
                ArchCurseUser.this.m_21573_().m_5624_(t, 1.0);
            } else {
                ArchCurseUser.this.m_21573_().m_26573_();
            }
        }
    }
}
