/*
 * Defines the horse chestplate and leggings as one armor item class with a zero-durability
 * material, fixed stat modifiers, no repair, a texture choice and three tooltip lines. The
 * constructor accepts only the two piece types and builds that piece's modifier map once, keyed by
 * the piece's own UUID. m_7167_ returns that map only for the item's own slot. The client model
 * hook writes the static barbarianModel flag, and getArmorTexture reads whatever value it last
 * set.
 */
package nl.dorranor.toji.village;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import nl.dorranor.toji.village.client.BarbarianArmorModel;

/**
 * Horse chestplate and leggings: **unbreakable**, and wearing the full set grants the "I Feel
 * Horse" effect (see {@link HorseArmor}).
 */
public final class HorseArmorItem extends ArmorItem {

    /** Knockback resistance per piece. */
    public static final double CHEST_KNOCKBACK = 0.5;
    /**
     * Both pieces add their values by ADDITION, so the full set gives 0.5 + 0.4 = 0.9 knockback
     * resistance.
     */
    public static final double LEGS_KNOCKBACK = 0.4;

    /**
     * A single shared material for both pieces; a material name and stats live here rather than on
     * the items.
     */
    public enum Material implements ArmorMaterial {
        INSTANCE;

        /** Durability 0 — the armor never breaks. */
        @Override public int m_266425_(Type type) { return 0; }
        @Override public int m_7366_(Type type) {
            // The default of 0 never applies to items of this class, because the constructor
            // rejects every type except chestplate and leggings.
            return switch (type) { case CHESTPLATE -> 8; case LEGGINGS -> 6; default -> 0; };
        }
        @Override public int m_6646_() { return 15; }
        @Override public SoundEvent m_7344_() { return SoundEvents.f_11973_; }
        @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
        @Override public String m_6082_() { return "tojisurvival:horse"; }
        @Override public float m_6651_() { return 0; }
        @Override public float m_6649_() { return 0; }
    }

    /**
     * One fixed UUID per piece, so chest and leg modifiers on the same attribute stay separate
     * entries instead of replacing each other.
     */
    private static final Map<Type, UUID> IDS = Map.of(
            Type.CHESTPLATE, UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E"),
            Type.LEGGINGS, UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B"));

    private final Multimap<Attribute, AttributeModifier> modifiers;

    public HorseArmorItem(Type type) {
        super(Material.INSTANCE, type, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
        // Checked before the lookup below, so id is never null for a built item.
        if (type != Type.CHESTPLATE && type != Type.LEGGINGS)
            throw new IllegalArgumentException("Horse armor is a chestplate and leggings");
        UUID id = IDS.get(type);
        // Both modifiers reuse the piece's UUID; that is allowed because they sit on different
        // attributes.
        modifiers = ImmutableMultimap.of(
                Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", m_40404_(),
                        AttributeModifier.Operation.ADDITION),
                Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance",
                        type == Type.CHESTPLATE ? CHEST_KNOCKBACK : LEGS_KNOCKBACK,
                        AttributeModifier.Operation.ADDITION));
    }

    /** Stat modifiers only count in their matching armour slot. */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Any other slot falls back to the parent's result, so the armor only counts when worn in
        // its own slot.
        return slot == this.f_265916_.m_266308_() ? modifiers : super.m_7167_(slot);
    }

    /** No repair material. */
    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        // Refuses every repair stack.
        return false;
    }

    // ---- visual -------------------------------------------------------------------------

    /** Set by the client model hook in {@link #initializeClient}; picks which texture to use. */
    public static volatile boolean barbarianModel = true;

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String layer) {
        // With the flag set, every slot uses the one barbarian texture; otherwise legs map to
        // layer 2 and the chest to layer 1, e.g. LEGS gives horse_layer_2.png.
        return barbarianModel
                ? "tojisurvival:textures/models/armor/barbarian_armor.png"
                : "tojisurvival:textures/models/armor/horse_layer_"
                        + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                HumanoidModel<?> m = BarbarianArmorModel.forSlot(slot);
                // The flag is static and shared by every item and wearer, so the most recent hook
                // call decides the texture for all of them.
                barbarianModel = (m != null);
                // When no model exists for the slot, the original model is kept and the flag turns
                // false.
                return m == null ? original : m;
            }
        });
    }

    // ---- tooltip --------------------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Three fixed lines in this order, built from translation keys.
        lines.add(Component.m_237115_("item.tojisurvival.horse_armor.unbreakable")
                .m_130940_(ChatFormatting.BLUE));
        lines.add(Component.m_237115_("item.tojisurvival.horse_armor.set")
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("item.tojisurvival.horse_armor.bonus")
                .m_130940_(ChatFormatting.GRAY));
    }
}
