// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class Mob extends LivingEntity {
    public final GoalSelector f_21345_;
    public final GoalSelector f_21346_;
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    private final Sensing sensing;
    private final Brain<?> brain = new Brain<>();
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<BlockPathTypes, Float> pathfindingMalus = new java.util.HashMap<>();
    private Entity leashHolder;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public JumpControl m_21569_() {
        return f_21343_;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    // ---- target ----
    public LivingEntity m_5448_() {
        return target;
    }

    public LivingEntity getTarget() {
        return m_5448_();
    }

    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public void setTarget(LivingEntity target) {
        m_6710_(target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) m_21335_(target);
        return hurt;
    }

    public boolean m_6779_(LivingEntity target) {
        return super.m_6779_(target);
    }

    // ---- flags ----
    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean m_21532_() {
        return persistenceRequired;
    }

    public boolean m_6785_(double distance) {
        return true;
    }

    public void m_6043_() {
    }

    protected boolean m_8028_() {
        return true;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float m_21519_(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    /** Drops worn and held items by their drop chance (above 1: always; else only after a recent player hit). */
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            float chance = m_21519_(slot);
            if (stack.m_41619_()) continue;
            if (chance > 1.0F || recentlyHit && m_217043_().m_188501_() < chance + looting * 0.01F) {
                m_19983_(stack);
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    public float m_21439_(BlockPathTypes type) {
        Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : 0.0F;
    }

    public void m_21441_(BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    @Override
    protected int getExperienceReward() {
        return f_21364_;
    }

    protected SoundEvent m_7515_() {
        return null;
    }

    public int m_8100_() {
        return 80;
    }

    public int m_8132_() {
        return 40;
    }

    public static EquipmentSlot m_147233_(ItemStack stack) {
        // Unlike the game, shields and other wearable items such as heads or elytra fall back to
        // the main hand; only armor items get their own slot.
        return stack.m_41720_() instanceof ArmorItem armor ? armor.m_266204_().m_266308_() : EquipmentSlot.MAINHAND;
    }

    // ---- leash and home ----
    public boolean m_21523_() {
        return leashHolder != null;
    }

    /**
     * The broadcast flag is ignored: unlike the game, no leash packet is sent to clients.
     */
    public void m_21463_(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    /**
     * Both flags are ignored: unlike the game, no lead item drops and clients are not told.
     */
    public void m_21455_(boolean broadcast, boolean dropLead) {
        leashHolder = null;
    }

    /**
     * Unlike the game, which also refuses any Enemy, only an existing leash blocks leashing here.
     */
    public boolean m_6573_(Player player) {
        return !m_21523_();
    }

    public boolean m_21533_() {
        return m_21444_(m_20183_());
    }

    public boolean m_21444_(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.m_123331_(pos) < (double) (restrictRadius * restrictRadius);
    }

    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public BlockPos m_21534_() {
        return restrictCenter;
    }

    public void m_147271_() {
        restrictRadius = -1.0F;
    }

    public boolean m_21536_() {
        return restrictRadius != -1.0F;
    }

    // ---- spawning and interaction ----
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData group, CompoundTag tag) {
        return group;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Unlike the game, leads, name tags and spawn eggs get no handling before the mob's own
        // interaction.
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }

    // ---- ticking ----
    /** Senses, picks and ticks goals, then steers by navigation, move, look and jump controls. */
    @Override
    protected void m_6140_() {
        if (noAi) return;
        sensing.m_26789_();
        if ((f_19797_ + m_19879_()) % 2 == 0 || f_19797_ <= 1) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
        } else {
            f_21346_.m_186081_(false);
            f_21345_.m_186081_(false);
        }
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    protected void m_8024_() {
    }

    @Override
    public void tick() {
        super.tick();
        if (target != null && (!target.m_6084_() || target.m_9236_() != m_9236_())) target = null;
        if (leashHolder != null && !leashHolder.m_6084_()) leashHolder = null;
    }

    // ---- saving ----
    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.m_128379_("NoAI", true);
        CompoundTag chances = new CompoundTag();
        dropChances.forEach((slot, chance) -> chances.m_128350_(slot.m_20751_(), chance));
        tag.m_128365_("DropChances", chances);
        if (m_21536_()) {
            tag.m_128356_("HomePos", restrictCenter.m_121878_());
            tag.m_128350_("HomeRadius", restrictRadius);
        }
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        noAi = tag.m_128471_("NoAI");
        CompoundTag chances = tag.m_128469_("DropChances");
        for (String key : chances.m_128431_()) dropChances.put(EquipmentSlot.m_20747_(key), chances.m_128457_(key));
        if (tag.m_128441_("HomePos")) {
            restrictCenter = BlockPos.m_122022_(tag.m_128454_("HomePos"));
            restrictRadius = tag.m_128457_("HomeRadius");
        }
    }
}
