/*
 * Adds a beneficial effect that raises the attack damage attribute by a flat 3 and, while it
 * lasts, heals the holder slowly.
 */
package nl.dorranor.toji.village;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class IFeelHorseEffect extends MobEffect {
    public static final int HEAL_TICKS = 50;

    public IFeelHorseEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xC4682C);
        m_19472_(Attributes.f_22281_, "6f2c1d84-1b0e-4d4f-a8c5-196e0f1e5196", 3.0D, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Returning true for every duration makes the tick method run on each tick.
     */
    @Override public boolean m_6584_(int duration, int amplifier) { return true; }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Uses the entity's own tick count rather than the effect's elapsed time, so the first
        // heal can come before 50 ticks have passed; heals 1 point regardless of amplifier and
        // only below max health.
        if (entity.f_19797_ % HEAL_TICKS == 0 && entity.m_21223_() < entity.m_21233_())
            entity.m_5634_(1.0F);
    }
}
