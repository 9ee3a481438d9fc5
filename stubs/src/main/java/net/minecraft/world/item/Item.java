// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    protected final int f_41370_;
    protected final int f_41371_;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final FoodProperties foodProperties;

    public Item(Item.Properties properties) {
        this.f_41370_ = properties.maxStackSize;
        this.f_41371_ = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.foodProperties = properties.food;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    public int m_41459_() {
        return f_41370_;
    }

    public int m_41462_() {
        return f_41371_;
    }

    public boolean m_41465_() {
        return f_41371_ > 0;
    }

    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.toString().replace(':', '.');
    }

    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    public Rarity m_41460_(ItemStack stack) {
        // Unlike the game, where an enchanted rare item shows as epic, an enchanted item here is
        // raised only to rare, so rare and epic stay as they are.
        return stack.m_41793_() && rarity.ordinal() < Rarity.RARE.ordinal() ? Rarity.RARE : rarity;
    }

    /** Whether a dropped stack of this item can be hurt by the source: fire-resistant items ignore fire. */
    public boolean m_41386_(DamageSource source) {
        // The game tests the fire damage-type tag, which also covers fireballs; this stub compares
        // only the four message ids below.
        if (!fireResistant) return true;
        String kind = source.m_19385_();
        return !(kind.equals("inFire") || kind.equals("onFire") || kind.equals("lava") || kind.equals("hotFloor"));
    }

    public boolean m_41472_() {
        return foodProperties != null;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return use(level, player, hand);
    }

    /** Right-click in the air: food starts being eaten (when hungry, or always-edible food), anything else passes. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The game also lets a player with the invulnerable ability eat when full, and fails
        // rather than passes when food can't be eaten; this stub checks only the always-edible
        // flag and a food level below 20.
        if (m_41472_() && (foodProperties.m_38747_() || player.m_36324_().m_38702_() < 20)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return useOn(context);
    }

    /** Right-click on a block. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Called each tick while the item is held in use; remaining counts down from the use duration. */
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {
    }

    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) {
    }

    /** The use ran its full duration: food is eaten, feeding a player, and one is taken off the stack. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        if (!m_41472_()) return stack;
        if (user instanceof Player player) {
            // Unlike the game's eating, this plays no sound, applies no food effects and awards no
            // stats.
            player.m_36324_().m_38707_(foodProperties.m_38744_(), foodProperties.m_38745_());
            if (player.m_150110_().f_35937_) return stack;
        }
        stack.m_41774_(1);
        return stack;
    }

    public int m_8105_(ItemStack stack) {
        // The game gives fast food a 16-tick use; every food here takes 32.
        return foodProperties == null ? 0 : 32;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return m_41472_() ? UseAnim.EAT : UseAnim.NONE;
    }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    public boolean m_8120_(ItemStack stack) {
        return m_41459_() == 1 && m_41465_();
    }

    public int m_6473_() {
        return 0;
    }

    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }

    public boolean m_142095_() {
        return true;
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    // Forge's item extensions.

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        return amount;
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment.f_44672_.m_7454_(stack.m_41720_());
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        return false;
    }

    public boolean canEquip(ItemStack stack, EquipmentSlot slot, Entity entity) {
        // Forge's default lets an item go only in the slot the game picks for it; this stub lets
        // any item go in any slot.
        return true;
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return m_7167_(slot);
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        // The game's toString gives the id's path alone, as stick; this gives the whole id, as
        // minecraft:stick, or the class name when unregistered.
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        FoodProperties food;

        public Properties m_41487_(int max) {
            if (maxDamage > 0) throw new IllegalStateException("Unable to have damage AND stack.");
            this.maxStackSize = max;
            return this;
        }

        public Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41499_(int durability) {
            return maxDamage == 0 ? m_41503_(durability) : this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return m_41497_(rarity);
        }

        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        public Properties m_41489_(FoodProperties food) {
            this.food = food;
            return this;
        }
    }
}
