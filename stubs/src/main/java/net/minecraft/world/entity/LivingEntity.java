// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

public class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    protected float lastHurt;
    protected int attackStrengthTicker;
    private final Map<EquipmentSlot, ItemStack> lastHandItemStacks = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    protected boolean f_20890_;
    protected Player f_20888_;
    protected int f_20889_;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    protected boolean f_20899_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        this.attributes = new AttributeMap(supplier != null ? supplier
                : (this instanceof Mob ? Mob.m_21552_() : m_21183_()).m_22265_());
        this.health = m_21233_();
        this.f_20883_ = m_146908_();
        this.f_20885_ = m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- health ----
    public float m_21223_() {
        return health;
    }

    public float getHealth() {
        return m_21223_();
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public void setHealth(float health) {
        m_21153_(health);
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float getMaxHealth() {
        return m_21233_();
    }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) return;
        if (health > 0.0F) m_21153_(health + event.getAmount());
    }

    public void heal(float amount) {
        m_5634_(amount);
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        this.absorption = Math.max(0.0F, amount);
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    public boolean isDeadOrDying() {
        return m_21224_();
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public int m_21230_() {
        return (int) Math.floor(m_21133_(Attributes.f_22284_));
    }

    public int getArmorValue() {
        return m_21230_();
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    public boolean m_21222_() {
        return m_6336_() == MobType.f_21641_;
    }

    public boolean m_6162_() {
        return false;
    }

    public boolean isBaby() {
        return m_6162_();
    }

    // ---- attributes ----
    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return m_21051_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22185_(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        return m_21133_(attribute);
    }

    public double m_21172_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    // ---- effects ----
    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return activeEffects;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return m_21220_();
    }

    public boolean m_21023_(MobEffect effect) {
        return hasEffect(effect);
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return getEffect(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public boolean m_7301_(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return m_7292_(effect);
    }

    /** Adds the effect, or merges it into the one already there (stronger or longer wins). */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            if (!m_9236_().f_46443_) effect.m_19544_().m_6385_(this, attributes, effect.m_19564_());
            return true;
        }
        if (!old.m_19558_(effect)) return false;
        if (!m_9236_().f_46443_) {
            old.m_19544_().m_6386_(this, attributes, old.m_19564_());
            old.m_19544_().m_6385_(this, attributes, old.m_19564_());
        }
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance instance = activeEffects.get(effect);
        if (instance == null || MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, instance))) return false;
        activeEffects.remove(effect);
        if (!m_9236_().f_46443_) effect.m_6386_(this, attributes, instance.m_19564_());
        return true;
    }

    public boolean removeEffect(MobEffect effect) {
        return m_21195_(effect);
    }

    public boolean m_21219_() {
        boolean any = false;
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) any |= m_21195_(effect);
        return any;
    }

    /** Ticks each effect (it acts when due and counts down); expired effects go, with their attribute modifiers. */
    protected void m_21217_() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null || instance.m_19552_(this, null)) continue;
            if (activeEffects.get(effect) != instance) continue;
            MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
            activeEffects.remove(effect);
            effect.m_6386_(this, attributes, instance.m_19564_());
        }
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return m_6844_(slot);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        m_8061_(slot, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack getOffhandItem() {
        return m_21206_();
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return m_21120_(hand);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public Iterable<ItemStack> m_20158_() {
        List<ItemStack> all = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) all.add(m_6844_(slot));
        return all;
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        EquipmentSlot equipmentSlot = slot == 98 ? EquipmentSlot.MAINHAND : slot == 99 ? EquipmentSlot.OFFHAND
                : slot >= 100 && slot < 104 ? EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, slot - 100) : null;
        if (equipmentSlot == null) return super.m_141942_(slot);
        return SlotAccess.of(() -> m_6844_(equipmentSlot), stack -> m_8061_(equipmentSlot, stack));
    }

    /**
     * The body is empty in this stub, so the walk animation never updates, unlike Minecraft, which
     * advances the limb swing from the distance moved.
     */
    public void m_267651_(boolean flying) {
    }

    public HumanoidArm m_5737_() {
        // Always RIGHT in this stub; in Minecraft this method is abstract on LivingEntity and each
        // subclass reports its own main arm.
        return HumanoidArm.RIGHT;
    }

    /**
     * The broadcast flag is ignored and the swing always restarts at zero. Minecraft restarts only
     * when no swing is running or the current one is at least half done, and it sends the swing to
     * watching clients when broadcast is true.
     */
    public void m_21011_(InteractionHand hand, boolean broadcast) {
        f_20911_ = true;
        f_20912_ = hand;
        f_20913_ = 0;
    }

    /** Notices equipment that changed since the last tick (equipment change event). */
    private void m_21319_() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            if (!ItemStack.m_41728_(now, before)) {
                if (!m_9236_().f_46443_) MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
                lastEquipment.put(slot, now.m_41777_());
            }
            if (slot.m_20743_() == EquipmentSlot.Type.HAND) lastHandItemStacks.put(slot, now.m_41777_());
        }
    }

    private int getCurrentSwingDuration() {
        // A fixed six ticks in this stub; Minecraft shortens the swing with Haste and lengthens it
        // with Mining Fatigue.
        return 6;
    }

    private ItemStack getLastHandItem(EquipmentSlot slot) {
        return lastHandItemStacks.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void swing(InteractionHand hand, boolean broadcast) {
        m_21011_(hand, broadcast);
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    // ---- using items ----
    public boolean m_6117_() {
        return !f_20935_.m_41619_();
    }

    public ItemStack m_21211_() {
        return f_20935_;
    }

    public int m_21252_() {
        return f_20936_;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            f_20935_ = stack;
            f_20936_ = stack.m_41779_();
            usedHand = hand;
        }
    }

    /** Lets go of the used item: Forge's stop event, then (unless cancelled) the item hears how many ticks were left; the use stops. */
    public void m_21253_() {
        if (m_6117_() && !MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, f_20935_, f_20936_))) {
            f_20935_.m_41674_(m_9236_(), this, f_20936_);
        }
        m_5810_();
    }

    /** One tick of use: the item's use tick, and at the end of its duration the finished use replaces the held stack. */
    private void updateUsingItem() {
        f_20935_.m_41731_(m_9236_(), this, f_20936_);
        if (--f_20936_ > 0 || !m_6117_()) return;
        ItemStack done = f_20935_.m_41671_(m_9236_(), this);
        m_5810_();
        if (!m_9236_().f_46443_) m_21008_(usedHand, done);
    }

    public void m_5810_() {
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
    }

    /** A living entity can be picked (aimed at, hit by a projectile) while it is in the world. */
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    public boolean m_21254_() {
        // Always false in this stub, unlike Minecraft, which reports blocking while a shield-like
        // item has been in use for a few ticks.
        return false;
    }

    public boolean m_21255_() {
        // Read from the pose here, while Minecraft reads a shared entity flag, so an entity can be
        // fall flying there without this pose.
        return m_20089_() == Pose.FALL_FLYING;
    }

    // ---- sleeping ----
    public Optional<BlockPos> m_21257_() {
        return Optional.ofNullable(sleepingPos);
    }

    public boolean m_5803_() {
        return sleepingPos != null;
    }

    public void m_5802_(BlockPos pos) {
        sleepingPos = pos;
        m_20124_(Pose.SLEEPING);
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5);
        m_20256_(Vec3.f_82478_);
    }

    public void m_5796_() {
        sleepingPos = null;
        m_20124_(Pose.STANDING);
    }

    /** Teleports onto the first solid block at or below the point, if the spot there is free. */
    public boolean m_20984_(double x, double y, double z, boolean broadcast) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        int floor = Math.max(pos.m_123342_() - 64, -64);
        while (pos.m_123342_() > floor && m_9236_().m_8055_(pos.m_7495_()).m_60795_()) pos = pos.m_7495_();
        if (m_9236_().m_8055_(pos.m_7495_()).m_60795_() || !m_9236_().m_8055_(pos).m_60795_()
                || !m_9236_().m_8055_(pos.m_7494_()).m_60795_()) {
            return false;
        }
        m_6021_(x, pos.m_123342_(), z);
        if (this instanceof Mob mob) mob.m_21573_().m_26573_();
        return true;
    }

    // ---- combat ----
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = f_19797_;
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = f_19797_;
    }

    public LivingEntity m_21232_() {
        if (f_20888_ != null) return f_20888_;
        return lastHurtByMob;
    }

    public boolean m_6779_(LivingEntity target) {
        return !(target instanceof Player player && (player.m_5833_() || player.m_7500_())) && target.m_6084_();
    }

    public boolean m_142582_(Entity other) {
        // Only the level and a 128-block range are checked in this stub; Minecraft also casts a
        // ray and fails when blocks stand in the way.
        return other.m_9236_() == m_9236_() && m_20280_(other) < 128.0 * 128.0;
    }

    public double m_20968_(Entity observer) {
        // Gives 0.07 or 1.0 only, unlike Minecraft, which raises the value for worn armor while
        // invisible and changes it for matching mob heads.
        return m_20145_() ? 0.07 : 1.0;
    }

    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    /** Takes damage: armor, then absorption, then health; death when health runs out. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_5803_()) m_5796_();
        float dealt = amount;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            f_19802_ = 20;
            f_20917_ = 10;
            f_20916_ = 10;
        }
        lastHurt = amount;
        m_6475_(source, dealt);
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player player) {
            f_20888_ = player;
            f_20889_ = 100;
        }
        Entity direct = source.m_7640_();
        if (direct != null) {
            double dx = direct.m_20185_() - m_20185_();
            double dz = direct.m_20189_() - m_20189_();
            m_147240_(0.4, dx, dz);
        }
        f_19864_ = true;
        // Death follows as soon as health reaches zero; Minecraft first checks for a held Totem of
        // Undying, so a totem never saves the entity in this stub.
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Hurt event, armor, magic, absorption, damage event, then the health loss. */
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return;
        amount = m_21161_(source, hurt.getAmount());
        amount = m_6515_(source, amount);
        float absorbed = Math.min(absorption, amount);
        m_7911_(absorption - absorbed);
        amount -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        if (damage.getAmount() > 0.0F) m_21153_(health - damage.getAmount());
    }

    protected void m_6472_(DamageSource source, float amount) {
    }

    protected float m_21161_(DamageSource source, float amount) {
        return getDamageAfterArmorAbsorb(source, amount);
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        m_6472_(source, amount);
        // Armor always applies in this stub, unlike Minecraft, which skips this step for damage
        // tagged to bypass armor. For example, armor 10, toughness 0 and 8 damage give a reduction
        // of max(2, 10 - 8 / 2) = 6, so 8 * (1 - 6 / 25) = 6.08 is left.
        float armor = m_21230_();
        float toughness = (float) m_21133_(Attributes.f_22285_);
        float reduction = Math.max(armor / 5.0F, armor - amount / (2.0F + toughness / 4.0F));
        return amount * (1.0F - Math.min(20.0F, reduction) / 25.0F);
    }

    /** Resistance takes a fifth of the damage off per level. */
    protected float m_6515_(DamageSource source, float amount) {
        MobEffectInstance resistance = m_21124_(net.minecraft.world.effect.MobEffects.f_19606_);
        if (resistance == null || source.m_269533_(net.minecraft.tags.DamageTypeTags.BYPASSES_RESISTANCE)) return amount;
        // Only Resistance reduces damage here; Minecraft also takes off the protection
        // enchantments on worn armor. For example, Resistance amplifier 1 against 10 damage leaves
        // 10 * (25 - 10) / 25 = 6.
        return Math.max(amount * (25 - (resistance.m_19564_() + 1) * 5) / 25.0F, 0.0F);
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        f_19812_ = true;
        double len = Math.sqrt(x * x + z * z);
        // A direction shorter than 1.0E-4 leaves the motion untouched here. In Minecraft the
        // direction normalizes to zero, and the motion is still halved and lifted.
        if (len < 1.0E-4) return;
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ / 2.0 - x / len * strength,
                m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - z / len * strength);
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        Entity killer = source.m_7639_();
        if (killer instanceof LivingEntity living) living.m_21335_(this);
        m_20124_(Pose.DYING);
        if (!m_9236_().f_46443_) m_6668_(source);
    }

    /** Drops loot, equipment and experience; the item drops go through the drops event. */
    protected void m_6668_(DamageSource source) {
        LootingLevelEvent looting = new LootingLevelEvent(this, source, 0);
        MinecraftForge.EVENT_BUS.post(looting);
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        m_7625_(source, f_20889_ > 0);
        m_7472_(source, looting.getLootingLevel(), f_20889_ > 0);
        m_5907_();
        captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, looting.getLootingLevel(), f_20889_ > 0))) {
            drops.forEach(m_9236_()::m_7967_);
        }
        if (f_20889_ > 0 && m_9236_() instanceof ServerLevel level) {
            LivingExperienceDropEvent experience = new LivingExperienceDropEvent(this, f_20888_, m_213860_());
            if (!MinecraftForge.EVENT_BUS.post(experience) && experience.getDroppedExperience() > 0) {
                ExperienceOrb.m_147082_(level, m_20182_(), experience.getDroppedExperience());
            }
        }
    }

    /** dropFromLootTable: rolls the entity's loot table (entities/<id>) with it as THIS_ENTITY. */
    protected void m_7625_(DamageSource source, boolean recentlyHit) {
        if (!(m_9236_() instanceof ServerLevel level) || m_5743_() == null) return;
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, this).build();
        net.minecraft.world.level.storage.loot.LootTable.get(m_5743_()).getRandomItems(params, m_217043_()).forEach(this::m_19983_);
    }

    protected void m_5907_() {
        dropEquipment();
    }

    protected void dropEquipment() {
    }

    public int m_213860_() {
        return getExperienceReward();
    }

    protected int getExperienceReward() {
        return 0;
    }

    public void die(DamageSource source) {
        m_6667_(source);
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    public ResourceLocation m_5743_() {
        ResourceLocation key = EntityType.getKey(m_6095_());
        return key == null ? null : new ResourceLocation(key.m_135827_(), "entities/" + key.m_135815_());
    }

    // ---- sounds ----
    protected SoundEvent m_7975_(DamageSource source) {
        // Null in this stub, unlike Minecraft, where the base living entity returns the generic
        // hurt sound.
        return null;
    }

    protected SoundEvent m_5592_() {
        // Null in this stub, unlike Minecraft, where the base living entity returns the generic
        // death sound.
        return null;
    }

    public float m_6100_() {
        // A fixed 1.5 or 1.0 here; Minecraft adds a random spread of up to 0.2 either way.
        return m_6162_() ? 1.5F : 1.0F;
    }

    // ---- movement ----
    protected boolean m_6107_() {
        return m_21224_() || m_5803_();
    }

    protected float m_6118_() {
        // A fixed 0.42 in this stub; Minecraft scales it by the jump factor of the block
        // underneath and adds Jump Boost.
        return 0.42F;
    }

    protected void m_6135_() {
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, m_6118_(), motion.f_82481_);
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /** setSprinting: a sprinting body runs a third faster (a speed modifier while it lasts). */
    @Override
    public void m_6858_(boolean sprinting) {
        super.m_6858_(sprinting);
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        speed.m_22120_(SPRINT_SPEED);
        if (sprinting) speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(SPRINT_SPEED, "Sprinting speed boost", 0.3,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static final java.util.UUID SPRINT_SPEED = java.util.UUID.fromString("2b3f6a52-7c1e-4d0e-9a51-6f1c0b8e5d21");

    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void tick() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (!m_9236_().f_46443_) m_21217_();
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0 && --f_20889_ == 0) f_20888_ = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        attackStrengthTicker++;
        m_21319_();
        if (f_20911_ && ++f_20913_ >= getCurrentSwingDuration()) {
            f_20911_ = false;
            f_20913_ = 0;
        }
        if (m_6117_()) updateUsingItem();
        m_8107_();
        if (m_21224_()) m_6153_();
    }

    /** Thinks (server side), then moves by its motion and input. */
    public void m_8107_() {
        if (m_6107_()) {
            f_20899_ = false;
            f_20900_ = 0.0F;
            f_20902_ = 0.0F;
        } else if (!m_9236_().f_46443_) {
            m_6140_();
        }
        if (f_20899_ && m_20069_()) m_20256_(m_20184_().m_82520_(0.0, 0.04, 0.0));
        else if (f_20899_ && m_20096_()) m_6135_();
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    protected void m_6140_() {
    }

    /** Input-driven walking plus gravity, with landing on the first solid block below. */
    public void m_7023_(Vec3 input) {
        double walk = speed > 0.0F ? speed : m_21133_(Attributes.f_22279_);
        Vec3 motion = m_20184_();
        if (input.f_82479_ != 0.0 || input.f_82481_ != 0.0) {
            double yaw = Math.toRadians(m_146908_());
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            // On the ground the push is scaled by the block's slipperiness (0.6 for plain blocks), so the steady
            // step is push / (1 - slipperiness * 0.91): about 0.22 blocks a tick at the player's 0.1.
            double scale = walk * (m_20096_() ? 0.21600002 / (0.6 * 0.6 * 0.6) : 0.02) / Math.max(1.0, Math.sqrt(input.f_82479_ * input.f_82479_ + input.f_82481_ * input.f_82481_));
            motion = motion.m_82520_((input.f_82479_ * cos - input.f_82481_ * sin) * scale, 0.0,
                    (input.f_82481_ * cos + input.f_82479_ * sin) * scale);
        }
        boolean inWater = m_20069_();
        if (!m_20068_() && !m_20096_()) motion = motion.m_82520_(0.0, inWater ? -0.02 : -0.08, 0.0);
        // The move may change the motion (a landing stops or bounces it).
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        motion = m_20184_();
        double friction = inWater ? 0.8 : m_20096_() ? 0.6 * 0.91 : 0.91;
        m_20334_(motion.f_82479_ * friction, motion.f_82480_ * (inWater ? 0.8 : 0.98), motion.f_82481_ * friction);
    }

    /** Moves with plain block collision: walls stop (or, up to the step height, lift) horizontal moves; the ground stops falls. */
    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        syncReadableFields();
        // Collision in this stub tests whole blocks with plain solid checks, stepping onto at most
        // a one-block ledge. Minecraft collides against each block's collision shapes.
        if (f_19794_ || m_9236_() == null) {
            super.m_6478_(type, movement);
            return;
        }
        double dx = movement.f_82479_;
        double dz = movement.f_82481_;
        boolean hitWall = false;
        double half = m_20205_() / 2.0;
        if (dx != 0.0 && blocked(m_20185_() + dx + Math.signum(dx) * half, m_20189_())) {
            if (!stepUp(m_20185_() + dx + Math.signum(dx) * half, m_20189_())) {
                dx = 0.0;
                hitWall = true;
            }
        }
        if (dz != 0.0 && blocked(m_20185_() + dx, m_20189_() + dz + Math.signum(dz) * half)) {
            if (!stepUp(m_20185_() + dx, m_20189_() + dz + Math.signum(dz) * half)) {
                dz = 0.0;
                hitWall = true;
            }
        }
        double fromY = m_20186_();
        super.m_6478_(type, new Vec3(dx, movement.f_82480_, dz));
        f_19862_ = hitWall;
        BlockPos feet = BlockPos.m_274561_(m_20185_(), m_20186_() - 1.0E-4, m_20189_());
        // A fall lands on the first solid block it crosses, not on the one it ends in.
        for (int y = (int) Math.floor(fromY - 1.0E-4); movement.f_82480_ < 0.0 && y > feet.m_123342_(); y--) {
            BlockPos crossed = BlockPos.m_274561_(m_20185_(), y, m_20189_());
            if (!Double.isNaN(support(crossed, fromY))) { feet = crossed; break; }
        }
        double top = support(feet, fromY);
        boolean solidBelow = !Double.isNaN(top) && m_20186_() - 1.0E-4 < top;
        if (movement.f_82480_ <= 0.0 && solidBelow) {
            m_6034_(m_20185_(), top, m_20189_());
            // The block landed on takes the fall (fallOn), then sets the motion (updateEntityAfterFallOn).
            net.minecraft.world.level.block.state.BlockState ground = m_9236_().m_8055_(feet);
            if (!m_20096_() && !m_9236_().f_46443_) ground.m_60734_().m_142072_(m_9236_(), ground, feet, this, f_19789_);
            f_19789_ = 0.0F;
            ground.m_60734_().m_5548_(m_9236_(), this);
        }
        if (movement.f_82480_ > 0.0 && m_9236_().m_8055_(BlockPos.m_274561_(m_20185_(), m_20186_() + m_20206_(), m_20189_())).m_280555_()) {
            Vec3 motion = m_20184_();
            m_20334_(motion.f_82479_, 0.0, motion.f_82481_);
        }
        m_6853_(solidBelow);
        // stepOn: the block stood on, while not stepping carefully
        if (solidBelow && !m_20162_()) m_9236_().m_8055_(feet).m_60734_().m_141947_(m_9236_(), feet, m_9236_().m_8055_(feet), this);
    }

    /**
     * The height that holds this entity up at pos: a solid block's top, else the top of the
     * block's collision shape for this entity where it was before the move (as water is for one
     * who runs on it); NaN for none.
     */
    private double support(BlockPos pos, double fromY) {
        net.minecraft.world.level.block.state.BlockState state = m_9236_().m_8055_(pos);
        if (state.m_280555_()) return pos.m_123342_() + 1.0;
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(m_9236_(), pos,
                new net.minecraft.world.phys.shapes.EntityCollisionContext(this, m_6144_(), fromY));
        return shape.m_83281_() ? Double.NaN : pos.m_123342_() + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
    }

    private boolean blocked(double x, double z) {
        for (double h = 0.0; h < m_20206_(); h += 1.0) {
            if (m_9236_().m_8055_(BlockPos.m_274561_(x, m_20186_() + h + 1.0E-3, z)).m_280555_()) return true;
        }
        return m_9236_().m_8055_(BlockPos.m_274561_(x, m_20186_() + m_20206_() - 1.0E-3, z)).m_280555_();
    }

    /** Steps onto a one-block ledge when on the ground, the step height allows it and the space above is free. */
    private boolean stepUp(double x, double z) {
        BlockPos ledge = BlockPos.m_274561_(x, m_20186_() + 1.0E-3, z);
        double rise = ledge.m_123342_() + 1.0 - m_20186_();
        if (!m_20096_() || rise > m_274421_() || rise <= 0.0) return false;
        for (double h = 0.0; h < m_20206_(); h += 1.0) {
            if (m_9236_().m_8055_(ledge.m_6630_((int) h + 1)).m_280555_()) return false;
        }
        m_6034_(m_20185_(), ledge.m_123342_() + 1.0, m_20189_());
        return true;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        return damage > 0 && m_6469_(source, damage);
    }

    // ---- saving ----
    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", effects);
        }
        CompoundTag items = new CompoundTag();
        for (Map.Entry<EquipmentSlot, ItemStack> entry : equipment.entrySet()) {
            if (!entry.getValue().m_41619_()) items.m_128365_(entry.getKey().m_20751_(), entry.getValue().m_41739_(new CompoundTag()));
        }
        tag.m_128365_("Equipment", items);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("Attributes")) attributes.m_22168_(tag.m_128469_("Attributes"));
        super.m_20258_(tag);
        if (tag.m_128441_("Health")) health = Math.max(0.0F, Math.min(tag.m_128457_("Health"), m_21233_()));
        absorption = tag.m_128457_("AbsorptionAmount");
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
        activeEffects.clear();
        ListTag effects = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
            if (effect != null) activeEffects.put(effect.m_19544_(), effect);
        }
        CompoundTag items = tag.m_128469_("Equipment");
        for (String key : items.m_128431_()) equipment.put(EquipmentSlot.m_20747_(key), ItemStack.m_41712_(items.m_128469_(key)));
    }
}
