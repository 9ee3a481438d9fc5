// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected FoodData f_36097_ = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public Player(Level level) {
        super(EntityType.f_20532_, level);
        this.f_36095_ = new InventoryMenu(inventory, level == null || !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() {
        return new GameProfile(m_20148_(), "Player");
    }

    public GameProfile getGameProfile() {
        return m_36316_();
    }

    /** getName: a player goes by its profile's name. */
    @Override
    public Component m_7755_() {
        return Component.m_237113_(m_36316_().getName());
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Inventory getInventory() {
        return m_150109_();
    }

    public SimpleContainer m_36327_() {
        return enderChestInventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public Abilities getAbilities() {
        return m_150110_();
    }

    public void m_6885_() {
        abilities.flying = abilities.f_35935_;
    }

    /** The player's tick, inside Forge's player tick events of its side. */
    @Override
    public void tick() {
        LogicalSide side = m_9236_().f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(side, TickEvent.Phase.START, this));
        // Sneaking gets the player off what it rides.
        if (!m_9236_().f_46443_ && m_6144_() && m_20159_()) {
            m_8127_();
            m_20260_(false);
        }
        super.tick();
        // A living player touches the items lying within reach of its box.
        if (!m_9236_().f_46443_ && m_6084_() && !m_5833_())
            for (net.minecraft.world.entity.item.ItemEntity item : m_9236_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                    m_20191_().m_82377_(1.0, 0.5, 1.0), e -> true)) item.m_6123_(this);
        // Sprinting on the ground tires: exhaustion by the distance run.
        if (m_20142_() && m_20096_()) m_36399_(0.1F * (float) Math.sqrt(Math.pow(m_20185_() - f_19854_, 2) + Math.pow(m_20189_() - f_19856_, 2)));
        updatePose();
        cooldowns.m_41518_();
        abilities.flying = abilities.f_35935_;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(side, TickEvent.Phase.END, this));
    }

    /**
     * The pose follows the player: gliding ends on the ground, in water or without wings; standing
     * and crouching follow the sneak key, but not while flying.
     */
    private void updatePose() {
        if (m_21255_() && (m_20096_() || m_20069_() || !ElytraItem.isFlyEnabled(m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST)))) {
            m_20124_(Pose.STANDING);
        }
        if (m_20089_() == Pose.STANDING || m_20089_() == Pose.CROUCHING) {
            m_20124_(m_6144_() && !abilities.f_35935_ ? Pose.CROUCHING : Pose.STANDING);
        }
    }

    /** A jump tires a little, a sprinting one more. */
    @Override
    protected void m_6135_() {
        super.m_6135_();
        m_36399_(m_20142_() ? 0.2F : 0.05F);
    }

    /** tryToStartFallFlying: a jump in the air with wings on spreads them. */
    public boolean m_36319_() {
        if (m_20096_() || m_21255_() || m_20069_() || m_20159_() || abilities.f_35935_
                || !ElytraItem.isFlyEnabled(m_6844_(net.minecraft.world.entity.EquipmentSlot.CHEST))) return false;
        m_20124_(Pose.FALL_FLYING);
        return true;
    }

    /**
     * A flying player moves by its motion without gravity; a gliding one sinks slowly, pushed
     * along where it looks (faster as it looks down).
     */
    @Override
    public void m_7023_(Vec3 input) {
        if (m_21255_()) {
            Vec3 look = m_20154_();
            Vec3 motion = m_20184_().m_82542_(0.98, 0.9, 0.98).m_82520_(look.f_82479_ * 0.02, look.f_82480_ * 0.02 - 0.03, look.f_82481_ * 0.02);
            m_20256_(motion);
            // A glide lands softly: only the last tick's drop counts as a fall.
            f_19789_ = 0.0F;
            m_6478_(MoverType.SELF, motion);
            return;
        }
        if (!abilities.f_35935_ || m_20159_()) {
            super.m_7023_(input);
            return;
        }
        // Flying: the input pushes at the flying speed (0.05, twice as much sprinting), jump rises and
        // sneak sinks 0.15 a tick, and there is no gravity.
        double yaw = Math.toRadians(m_146908_());
        double push = 0.05 * (m_20142_() ? 2 : 1) / Math.max(1.0, Math.sqrt(input.f_82479_ * input.f_82479_ + input.f_82481_ * input.f_82481_));
        Vec3 motion = m_20184_().m_82520_((input.f_82479_ * Math.cos(yaw) - input.f_82481_ * Math.sin(yaw)) * push,
                ((f_20899_ ? 1 : 0) - (m_6144_() ? 1 : 0)) * 0.15, (input.f_82481_ * Math.cos(yaw) + input.f_82479_ * Math.sin(yaw)) * push);
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        f_19789_ = 0.0F;
        motion = m_20184_();
        m_20334_(motion.f_82479_ * 0.91, motion.f_82480_ * 0.6, motion.f_82481_ * 0.91);
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public FoodData m_36324_() {
        return f_36097_;
    }

    public FoodData getFoodData() {
        return m_36324_();
    }

    public void m_36399_(float exhaustion) {
        causeFoodExhaustion(exhaustion);
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().f_46443_) f_36097_.m_38703_(exhaustion);
    }

    public boolean m_7500_() {
        return false;
    }

    public boolean isCreative() {
        return m_7500_();
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    public boolean m_36341_() {
        return m_6144_();
    }

    @Override
    public HumanoidArm m_5737_() {
        return mainArm;
    }

    @Override
    public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    // ---- combat ----
    public float m_36333_() {
        return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0);
    }

    public float m_36403_(float partial) {
        return getAttackStrengthScale(partial);
    }

    public float getAttackStrengthScale(float partial) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partial) / m_36333_()));
    }

    public void m_36334_() {
        attackStrengthTicker = 0;
    }

    public void m_5704_(Entity target) {
    }

    public void m_36384_(boolean sprinting) {
        if (m_21254_()) m_5810_();
    }

    public boolean m_7099_(Player other) {
        return !m_7307_(other);
    }

    public void m_5706_(Entity target) {
        attack(target);
    }

    /** Hits the target with the attack damage, scaled by the attack strength; a full-strength sword hit on the ground sweeps. */
    public void attack(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        float strength = getAttackStrengthScale(0.5F);
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + strength * strength * 0.8F);
        m_36334_();
        if (damage <= 0.0F) return;
        boolean vanillaCritical = strength > 0.9F && f_19789_ > 0.0F && !m_20096_() && !m_20069_() && !m_20159_()
                && target instanceof LivingEntity;
        CriticalHitEvent critical = new CriticalHitEvent(this, target, vanillaCritical ? 1.5F : 1.0F, vanillaCritical);
        MinecraftForge.EVENT_BUS.post(critical);
        if (critical.getResult() == Event.Result.ALLOW || vanillaCritical && critical.getResult() == Event.Result.DEFAULT) {
            damage *= critical.getDamageModifier();
        }
        DamageSource source = m_269291_().m_269075_(this);
        if (!target.hurt(source, damage)) return;
        m_21335_(target);
        if (strength > 0.9F && m_20096_() && !m_20142_() && m_21205_().m_41720_() instanceof SwordItem) {
            for (LivingEntity living : m_9236_().m_6443_(LivingEntity.class, target.m_20191_().m_82377_(1.0, 0.25, 1.0),
                    e -> e != this && e != target && !m_7307_(e))) {
                if (m_20280_(living) >= 9.0) continue;
                living.m_147240_(0.4, Math.sin(Math.toRadians(m_146908_())), -Math.cos(Math.toRadians(m_146908_())));
                living.hurt(source, 1.0F);
            }
        }
    }

    /** Right-click on an entity: the interact events, then the entity's own interaction. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific specific = new PlayerInteractEvent.EntityInteractSpecific(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(specific)) return specific.getCancellationResult();
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.m_6096_(this, hand);
    }

    // ---- items and experience ----
    /** Tosses the stack from the eyes along the look; Forge's toss event may cancel it. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        Vec3 look = m_20154_();
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack,
                look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3);
        item.m_32010_(40);
        if (includeThrower) item.setThrower(m_20148_());
        if (m_9236_().f_46443_ || MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }

    /** The drop key: one item of the held stack (or all of it) is thrown. */
    public boolean drop(boolean wholeStack) {
        ItemStack held = inventory.m_36056_();
        if (held.m_41619_()) return false;
        return m_36176_(held.m_41620_(wholeStack ? held.m_41613_() : 1), true) != null;
    }

    public void m_6756_(int points) {
        f_36079_ += points;
        totalExperience = f_36079_;
        f_36080_ += (float) points / m_36323_();
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            f_36078_++;
            f_36080_ /= m_36323_();
        }
        experienceLevel = f_36078_;
        experienceProgress = f_36080_;
    }

    /** Adds (or, negative, takes) whole levels; the progress into the level is kept. */
    public void giveExperienceLevels(int levels) {
        f_36078_ = Math.max(0, f_36078_ + levels);
        experienceLevel = f_36078_;
    }

    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    public OptionalInt m_5893_(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    protected void dropEquipment() {
        inventory.dropAll();
    }

    @Override
    protected int getExperienceReward() {
        return m_5833_() ? 0 : Math.min(f_36078_ * 7, 100);
    }

    // ---- saving ----
    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128405_("foodLevel", f_36097_.m_38702_());
        tag.m_128350_("foodSaturationLevel", f_36097_.m_38722_());
        tag.m_128350_("foodExhaustionLevel", f_36097_.getExhaustionLevel());
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        f_36080_ = tag.m_128457_("XpP");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        experienceLevel = f_36078_;
        totalExperience = f_36079_;
        experienceProgress = f_36080_;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;
        return super.m_6469_(source, amount);
    }
}
