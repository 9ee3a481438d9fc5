// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Armor item whose use swaps it into its equipment slot and whose modifiers, for that slot alone,
 * add the material's defense and any knockback resistance.
 */
public class ArmorItem extends Item {
    private static final UUID[] IDS = {
            UUID.fromString("7d3f0a52-9c41-4c0e-8f2e-3b6f1c2a0001"),
            UUID.fromString("7d3f0a52-9c41-4c0e-8f2e-3b6f1c2a0002"),
            UUID.fromString("7d3f0a52-9c41-4c0e-8f2e-3b6f1c2a0003"),
            UUID.fromString("7d3f0a52-9c41-4c0e-8f2e-3b6f1c2a0004")};

    protected final ArmorItem.Type f_265916_;
    protected final ArmorMaterial f_40377_;
    private final int defense;
    private final float knockbackResistance;

    public ArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(properties.m_41499_(material.m_266425_(type)));
        this.f_40377_ = material;
        this.f_265916_ = type;
        this.defense = material.m_7366_(type);
        this.knockbackResistance = material.m_6649_();
    }

    public ArmorItem.Type m_266204_() {
        return f_265916_;
    }

    public int m_40404_() {
        return defense;
    }

    /** Using armor puts it on, swapping with what was worn in its slot. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = f_265916_.m_266308_();
        ItemStack worn = player.m_6844_(slot);
        if (ItemStack.m_41728_(held, worn)) return InteractionResultHolder.m_19100_(held);
        player.m_8061_(slot, held.m_41777_());
        return InteractionResultHolder.m_19096_(worn.m_41777_());
    }

    @Override
    public int m_6473_() {
        return f_40377_.m_6646_();
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return f_40377_.m_6230_().test(repair) || super.m_6832_(stack, repair);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != f_265916_.m_266308_()) return super.m_7167_(slot);
        UUID id = IDS[f_265916_.ordinal()];
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        // Unlike the game, which also adds an armor toughness modifier, this stub leaves toughness
        // out, so the material's toughness never reaches the wearer.
        b.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", defense, AttributeModifier.Operation.ADDITION));
        if (knockbackResistance > 0) {
            b.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", knockbackResistance,
                    AttributeModifier.Operation.ADDITION));
        }
        return b.build();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD),
        CHESTPLATE(EquipmentSlot.CHEST),
        LEGGINGS(EquipmentSlot.LEGS),
        BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }

        public EquipmentSlot m_266308_() {
            return slot;
        }
    }
}
