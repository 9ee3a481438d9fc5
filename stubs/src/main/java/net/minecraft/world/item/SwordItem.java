// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class SwordItem extends TieredItem {
    /**
     * These modifier ids belong only to this stub; in Minecraft, swords reuse the base attack
     * damage and attack speed ids declared on Item.
     */
    static final UUID ATTACK_DAMAGE_ID = UUID.fromString("2a6c1c8e-4e1b-4d38-9d0c-6f1f0a1d0b01");
    static final UUID ATTACK_SPEED_ID = UUID.fromString("2a6c1c8e-4e1b-4d38-9d0c-6f1f0a1d0b02");

    private final float attackDamage;
    private final float attackSpeed;

    public SwordItem(Tier tier, int damage, float speed, Item.Properties properties) {
        super(tier, properties);
        this.attackDamage = damage + tier.m_6631_();
        this.attackSpeed = speed;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        return ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(ATTACK_DAMAGE_ID, "Weapon modifier", attackDamage,
                        AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(ATTACK_SPEED_ID, "Weapon modifier", attackSpeed,
                        AttributeModifier.Operation.ADDITION));
    }
}
