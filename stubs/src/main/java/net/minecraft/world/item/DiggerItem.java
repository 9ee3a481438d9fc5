// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DiggerItem extends TieredItem {
    private final float attackDamage;
    private final float attackSpeed;

    public DiggerItem(float damage, float speed, Tier tier, Item.Properties properties) {
        super(tier, properties);
        this.attackDamage = damage + tier.m_6631_();
        this.attackSpeed = speed;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        return ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(SwordItem.ATTACK_DAMAGE_ID, "Tool modifier", attackDamage,
                        AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(SwordItem.ATTACK_SPEED_ID, "Tool modifier", attackSpeed,
                        AttributeModifier.Operation.ADDITION));
    }
}
