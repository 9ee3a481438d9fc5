/*
 * Defines a horse-based guard mob that fights hostile mobs near its village home. Damage taken
 * first passes through BoundlessEnforcer.incoming. Spawn setup fixes age, coat and health before
 * BoundlessEnforcer.roll sets the boundless flag. Each server tick runs BoundlessEnforcer.tick, a
 * hop toward targets standing higher, and a ground slam whose next allowed game time is kept in
 * persistent data. The boundless flag lives in both synced entity data and persistent data so
 * loading can restore it, and attackTicks reaches clients through entity events 4 and 5.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import nl.dorranor.toji.TojiContent;

public final class MeidenlifeEnforcer extends Horse {
    /**
     * Synced boolean with a false default, kept in step with the BoundlessEnforcer persistent key
     * by the boolean setter.
     */
    private static final EntityDataAccessor<Boolean> BOUNDLESS =
            SynchedEntityData.m_135353_(MeidenlifeEnforcer.class, EntityDataSerializers.f_135035_);

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(BOUNDLESS, false);
    }

    public boolean boundless() {
        return f_19804_.m_135370_(BOUNDLESS);
    }

    /**
     * Both writes matter: the load path reads the persistent key back through this setter, so the
     * flag survives a reload only because of the second write.
     */
    public void boundless(boolean value) {
        f_19804_.m_135381_(BOUNDLESS, value);
        getPersistentData().m_128379_("BoundlessEnforcer", value);
    }

    /**
     * A hit that BoundlessEnforcer.incoming reduces to zero or below skips super entirely and
     * returns false; otherwise super receives the adjusted amount, not the original.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        float received = BoundlessEnforcer.incoming(this, source, amount);
        return received > 0.0F && super.m_6469_(source, received);
    }

    protected float m_6118_() { return 0.62F; }
    /**
     * Animation countdown: 10 after a swing, 15 after a slam, lowered by one per tick.
     */
    private int attackTicks;

    public MeidenlifeEnforcer(EntityType<? extends Horse> type, Level world) {
        super(type, world);
        m_21530_();
        m_274367_(2.0F);
    }

    /**
     * Several of these values are set again per entity on spawn or load, so changing one here
     * alone may not reach existing guards.
     */
    public static AttributeSupplier.Builder attributes() {
        return Horse.m_30627_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22284_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22281_, 15.0)
                .m_22268_(Attributes.f_22278_, 0.95)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    /**
     * Does not call super and ignores random, so every guard gets the same fixed base values.
     */
    @Override protected void m_214179_(RandomSource random) {
        m_21051_(Attributes.f_22276_).m_22100_(100.0);
        m_21051_(Attributes.f_22279_).m_22100_(0.28);
        m_21051_(Attributes.f_22288_).m_22100_(0.7);
    }

    @Override public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                            MobSpawnType reason, SpawnGroupData group, CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, group, tag);
        m_146762_(0); // adult from spawn
        // A random int below 3 indexes the array, e.g. 1 gives BROWN, so each of the three kept
        // coats is equally likely.
        m_28464_(new Variant[]{ Variant.WHITE, Variant.BROWN, Variant.BLACK }[m_217043_().m_188503_(3)]);
        // Health is filled to the maximum only after super's setup has run.
        m_21153_(m_21233_());
        BoundlessEnforcer.roll(this);
        return result;
    }

    /**
     * Goals are added out of order, but the selector ranks them by number, lower first, so
     * VillageChargeGoal at 1 outranks melee at 2.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, true));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.75));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 1.0));
        f_21345_.m_25352_(1, new VillageChargeGoal(this, true));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                entity -> entity instanceof Enemy));
    }

    /**
     * Broadcasting event 4 lets clients set the same 10-tick countdown; knockback needs a landed
     * hit on a living target, while the sound plays either way.
     */
    @Override public boolean m_7327_(Entity target) {
        attackTicks = 10;
        m_9236_().m_7605_(this, (byte) 4);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), VillageCombat.golemDamage(this));
        if (hit && target instanceof LivingEntity victim) VillageCombat.knock(this, victim, 0.35, 0);
        m_5496_(SoundEvents.f_12057_, 1.0F, 0.85F);
        return hit;
    }

    // Periodic ground slam: with a close target she stomps and shakes the ground between normal swings.
    @Override public void m_8107_() {
        super.m_8107_();
        if (!m_9236_().f_46443_) BoundlessEnforcer.tick(this);
        // Server only, every 20 ticks: grounded, target more than one block higher and m_20280_
        // under 144.0 (12 squared).
        if (!m_9236_().f_46443_ && m_20096_() && m_5448_() != null && m_5448_().m_20186_() > m_20186_() + 1.0
                && m_20280_(m_5448_()) < 144.0 && f_19797_ % 20 == 0) {
            m_21569_().m_24901_(); // hop toward a target standing above her
        }
        if (attackTicks > 0) attackTicks--;
        if (m_21525_() || !m_6084_()) return;
        // The 16.0 limit (4 squared) matches the 4-block box searched below.
        if (!(m_9236_() instanceof ServerLevel world) || m_5448_() == null || m_20280_(m_5448_()) >= 16.0) return;
        long now = m_9236_().m_46467_();
        if (now < getPersistentData().m_128454_("EnforcerSlamReady")) return;
        // The cooldown is stored before any damage, so a slam that hits nothing still starts it;
        // at game time 1000 the next slam is allowed at 1240.
        getPersistentData().m_128356_("EnforcerSlamReady", now + 240L); // 12s
        attackTicks = 15;
        m_9236_().m_7605_(this, (byte) 5);
        for (LivingEntity victim : world.m_6443_(LivingEntity.class,
                m_20191_().m_82377_(4.0, 1.5, 4.0), JujutsuSorcerer::enemy)) {
            // Each candidate must also pass the 16.0 check and m_21574_().m_148306_ before taking
            // double melee damage, with stronger knockback than a swing (0.8 against 0.35).
            if (m_20280_(victim) <= 16.0 && m_21574_().m_148306_(victim) && victim.m_6469_(m_269291_().m_269333_(this), VillageCombat.golemDamage(this) * 2.0F)) {
                VillageCombat.knock(this, victim, 0.8, 0);
            }
        }
        // The shockwave and particles play even when no victim was hit.
        world.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), m_20185_(), m_20186_() + 0.1, m_20189_(), 0, 4.0, 0.0, 0.0, 1.0);
        world.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_() + 0.2, m_20189_(), 3, 1.0, 0.1, 1.0, 0.0);
        m_5496_(SoundEvents.f_11913_, 0.8F, 0.7F);
    }

    public void villageHome(BlockPos home) {
        // Also called on load to rebuild the home from the saved tag.
        m_21446_(home, 64);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written only when m_21536_ holds, as the packed long that loading unpacks with
        // BlockPos.m_122022_.
        if (m_21536_()) tag.m_128356_("MeidenlifeGuardHome", m_21534_().m_121878_());
    }

    @Override public void m_7822_(byte event) {
        // Only events 4 (swing) and 5 (slam) are handled here; every other event goes to super.
        if (event == 4) attackTicks = 10;
        else if (event == 5) attackTicks = 15;
        else super.m_7822_(event);
    }

    public int attackTicks() { return attackTicks; }

    public int coat() {
        // BLACK gives 2, BROWN 1, anything else 0, which after loading can only be WHITE.
        return m_28554_() == Variant.BLACK ? 2 : m_28554_() == Variant.BROWN ? 1 : 0;
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Reapplies the persisted flag through the setter so the synced value matches it after
        // loading.
        boundless(getPersistentData().m_128471_("BoundlessEnforcer"));
        m_30661_(false);
        // Combat values are reset on every load, overriding whatever the saved attributes held.
        m_21051_(Attributes.f_22281_).m_22100_(15.0);
        m_21051_(Attributes.f_22284_).m_22100_(20.0);
        if (tag.m_128441_("MeidenlifeGuardHome")) villageHome(BlockPos.m_122022_(tag.m_128454_("MeidenlifeGuardHome")));
        // only white, brown and black coats are kept; others map to the nearest of them
        Variant v = m_28554_();
        if (v != Variant.WHITE && v != Variant.BROWN && v != Variant.BLACK) {
            // DARK_BROWN and CHESTNUT become BROWN; every other coat becomes WHITE.
            m_28464_(v == Variant.DARK_BROWN || v == Variant.CHESTNUT ? Variant.BROWN : Variant.WHITE);
        }
    }

    /**
     * Returns false for every other animal.
     */
    public boolean m_7848_(Animal other) { return false; }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Every player interaction passes, whatever the hand or held item.
        return InteractionResult.PASS;
    }
    /**
     * Any argument is replaced by false before super is called.
     */
    @Override public void m_30661_(boolean eating) { super.m_30661_(false); }
    /**
     * Returns 0 for every partial tick.
     */
    public float m_30663_(float partialTick) { return 0.0F; }
}
