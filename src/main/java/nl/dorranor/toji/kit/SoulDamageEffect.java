/*
 * A harmful mob effect that, while active, puts one MULTIPLY_TOTAL modifier under a fixed UUID on
 * the f_22281_ attribute and takes it off when the effect is removed.
 */
package nl.dorranor.toji.kit;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class SoulDamageEffect extends MobEffect {
    /**
     * A fixed id, so the add and remove calls always refer to the same modifier.
     */
    private static final UUID POWER = UUID.fromString("c7fe578a-82ac-4962-a02b-b79e4165f2f9");

    public SoulDamageEffect() { super(MobEffectCategory.HARMFUL, 0x856BB4); }

    // Attack damage multiplied by 1.1 per effect level
    @Override public void m_6385_(LivingEntity e, AttributeMap attributes, int amplifier) {
        AttributeInstance damage = attributes.m_22146_(Attributes.f_22281_);
        // Entities without this attribute are left unchanged.
        if (damage == null) return;
        // Any earlier modifier is removed first, so a new amplifier replaces it instead of
        // clashing on the same id.
        damage.m_22120_(POWER);
        // The amount is 1.1^(amplifier+1) - 1, and MULTIPLY_TOTAL scales the final value by 1 plus
        // that amount: amplifier 0 gives 0.1, so ×1.1; amplifier 2 gives 0.331, so ×1.331.
        damage.m_22118_(new AttributeModifier(POWER, "Soul damage strength",
                Math.pow(1.1, amplifier + 1) - 1, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @Override public void m_6386_(LivingEntity e, AttributeMap attributes, int amplifier) {
        AttributeInstance damage = attributes.m_22146_(Attributes.f_22281_);
        if (damage != null) damage.m_22120_(POWER);
    }
}
