package nl.dorranor.toji.village;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import nl.dorranor.toji.guild.InnLife;

/**
 * Horserer — a sorcerer in horse armor who fights with punches and a throwable axe, runs to a
 * {@link HorsererHealer} when hurt, and travels to Meidenlife. Coat variants live as one entity
 * with a synced coat number rather than separate types.
 */
public class Horserer extends JujutsuSorcerer {

    /** Axe kept out of hand while not armed; drawn again when armed. */
    private ItemStack storedAxe = HorsererAxe.stack();

    /** Coat number per {@link #coat}. Synced to clients, saved in NBT, rolled per spawn. */
    private static final EntityDataAccessor<Integer> COAT =
            SynchedEntityData.m_135353_(Horserer.class, EntityDataSerializers.f_135028_);

    /** Number of coat variants (0..COATS-1). */
    public static final int COATS = 7;

    public Horserer(EntityType<? extends Horserer> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
        // Base armor of 6.
        m_21051_(Attributes.f_22284_).m_22100_(6.0);
        // Never drop the main-hand weapon; the axe is handled through storedAxe in {@link #m_8107_()}.
        m_21409_(EquipmentSlot.MAINHAND, 0f);
        // The armor is equipped at construction, and again on load.
        HorseArmor.equip(this); // horse chestplate + horse leggings
    }

    public static AttributeSupplier.Builder attributes() {
        return JujutsuSorcerer.attributes()
                .m_22268_(Attributes.f_22284_, 6.0);
    }

    // Melee only: no healing, shouting or stomping; attacks are punches.
    @Override protected boolean canSelfHeal() { return false; }
    @Override protected boolean canContinueSelfHealing() { return false; }
    @Override protected boolean canHealAlly(LivingEntity target) { return false; }
    @Override public boolean shout(LivingEntity target) { return false; }
    @Override public boolean stomp() { return false; }
    @Override protected double combatStopDistance(LivingEntity target) { return 2.0; }
    @Override public boolean combatAttack(LivingEntity target) { return punch(target); }

    /** Jump power. */
    @Override protected float m_6118_() { return 0.62F; }

    /** Throws the held axe at a visible enemy, unless this is a healer, needs a healer, or holds
     *  nothing. */
    public boolean throwAxe(LivingEntity target) {
        // A healer never throws. A sorcerer low enough to need a healer keeps its axe. It also
        // needs line of sight and something in the main hand.
        if (this instanceof HorsererHealer || !enemy(target) || needsHealer() || !m_142582_(target) || m_21205_().m_41619_()) return false;
        return HorsererAxe.launch(this, target, m_21205_());
    }

    /**
     * At or below 30% of max health: max 40 gives 12.
     */
    public boolean needsHealer() { return m_21223_() <= m_21233_() * 0.3F; }

    /** Runs to the nearest living HorsererHealer while low on health. */
    private final class SeekHealer extends Goal {
        private HorsererHealer healer;
        private long nextSearch;

        /**
         * Holds the MOVE flag, so it competes with other movement goals.
         */
        SeekHealer() { m_7021_(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean m_8036_() {
            if (!needsHealer() || Horserer.this instanceof HorsererHealer) return false;
            long now = Horserer.this.m_9236_().m_46467_();
            // A cached healer is kept while alive and within 160 blocks, which is wider than the
            // 128-block search box. A healer found once is not dropped the moment it is slightly
            // out of search range.
            if (healer != null && healer.m_6084_()
                    && Horserer.this.m_20280_(healer) < 160.0 * 160.0) return true;
            if (now < nextSearch) return false;
            // New searches are throttled to one per 40 ticks.
            nextSearch = now + 40;
            healer = Horserer.this.m_9236_().m_6443_(HorsererHealer.class,
                            Horserer.this.m_20191_().m_82400_(128), h -> h.m_6084_()).stream()
                    .min(Comparator.comparingDouble(Horserer.this::m_20280_)).orElse(null);
            return healer != null;
        }

        @Override
        public boolean m_8045_() {
            // Starts at 30% health but keeps going until 85%, or until the healer dies or is more
            // than 160 blocks away.
            return Horserer.this.m_21223_() < Horserer.this.m_21233_() * 0.85F
                    && healer != null && healer.m_6084_()
                    && Horserer.this.m_20280_(healer) < 160.0 * 160.0;
        }

        @Override
        public void m_8037_() {
            // The distance is squared, so the sorcerer stops within about 2.45 blocks of the
            // healer.
            if (Horserer.this.m_20280_(healer) > 6.0)
                Horserer.this.m_21573_().m_5624_(healer, 1.45);
            else
                Horserer.this.m_21573_().m_26573_();
        }

        @Override
        public void m_8041_() { Horserer.this.m_21573_().m_26573_(); healer = null; }
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Priority 0 puts seeking a healer ahead of the charge goal and any lower-priority goals
        // from super.
        f_21345_.m_25352_(0, new SeekHealer());
        f_21345_.m_25352_(1, new VillageChargeGoal(this, false));
    }

    /** Draws the axe for battle or training and stows it otherwise, throws it at range, and jumps
     *  when walking into a wall while pathing. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        // Weapon handling, throws and jumps happen only when f_46443_ is false.
        if (m_9236_().f_46443_) return;
        LivingEntity target = m_5448_();
        boolean fighting = target != null && enemy(target);
        boolean armed = fighting || VillageTraining.assigned(this);
        // While drinking, the weapon swap, axe throw and wall jump are all skipped.
        if (InnLife.drinking(this)) return; // no weapon handling while drinking

        // ---- weapon swap: axe in hand while armed, stored away when not ----
        if (armed && m_21205_().m_41619_()) {
            // The hand gets a copy, so storedAxe is untouched. An emptied hand is refilled from it
            // on the next tick while still armed.
            m_8061_(EquipmentSlot.MAINHAND, storedAxe.m_41777_());
        } else if (!armed && !m_21205_().m_41619_()) {
            // Whatever is in the main hand is stowed, not only an axe.
            storedAxe = m_21205_().m_41777_();
            m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }

        // axe throw between 4 and 16 blocks, 100-tick cooldown
        if (fighting && m_20280_(target) >= 16.0 && m_20280_(target) <= 256.0
                && m_9236_().m_46467_() >= getPersistentData().m_128454_("AxeThrowReady")
                && throwAxe(target))
            getPersistentData().m_128356_("AxeThrowReady", m_9236_().m_46467_() + 100L);

        // jump when blocked horizontally while following a path
        if (m_20096_() && f_19862_ && !m_21573_().m_26571_()) m_21569_().m_24901_();
    }

    // ---- coat data -------------------------------------------------------------------

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every sorcerer starts with coat 0 until a coat is rolled on spawn or loaded.
        f_19804_.m_135372_(COAT, 0);
    }

    public int coat() {
        return f_19804_.m_135370_(COAT);
    }

    public void coat(int value) {
        // Wraps out-of-range values into 0..6: -1 becomes 6 and 9 becomes 2.
        f_19804_.m_135381_(COAT, Math.floorMod(value, COATS));
    }

    @Override
    public VillageTheme travelDestination() { return VillageTheme.MEIDENLIFE; }

    // ---- spawn and save --------------------------------------------------

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData group, CompoundTag data) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, group, data);
        // Rolled after super's spawn setup, so it replaces any coat set there.
        coat(f_19796_.m_188503_(COATS));
        return result;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // These keys must match the ones read in m_7378_.
        tag.m_128405_("HorseCoat", coat());
        tag.m_128365_("HorsererAxe", storedAxe.m_41739_(new CompoundTag()));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Re-apply the base armor after loading.
        m_21051_(Attributes.f_22284_).m_22100_(6.0);
        // A missing or empty saved axe falls back to a new HorsererAxe.stack().
        storedAxe = tag.m_128441_("HorsererAxe") ? ItemStack.m_41712_(tag.m_128469_("HorsererAxe")) : HorsererAxe.stack();
        if (storedAxe.m_41619_()) storedAxe = HorsererAxe.stack();
        storedAxe = HorsererAxe.upgrade(storedAxe);
        // Whatever is held in the main hand also goes through HorsererAxe.upgrade.
        if (!m_21205_().m_41619_()) m_8061_(EquipmentSlot.MAINHAND, HorsererAxe.upgrade(m_21205_()));
        // A saved coat is wrapped by coat(); a missing one is rolled again.
        coat(tag.m_128441_("HorseCoat") ? tag.m_128451_("HorseCoat") : f_19796_.m_188503_(COATS));
        HorseArmor.equip(this); // refill missing armor pieces after loading
    }
}
