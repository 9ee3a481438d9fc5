// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory m_19483_() {
        return category;
    }

    public int m_19484_() {
        return color;
    }

    public boolean m_8093_() {
        return this == MobEffects.f_19601_ || this == MobEffects.f_19602_;
    }

    /** Whether the effect acts on this tick, given the remaining duration and the amplifier. */
    public boolean m_6584_(int duration, int amplifier) {
        int interval;
        if (this == MobEffects.f_19605_) interval = 50 >> amplifier;
        else if (this == MobEffects.f_19614_) interval = 25 >> amplifier;
        else if (this == MobEffects.f_19615_) interval = 40 >> amplifier;
        else return m_8093_() && duration >= 1;
        return interval <= 0 || duration % interval == 0;
    }

    /** The effect's work on one acting tick. */
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().magic(), 1.0F);
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(entity.m_269291_().wither(), 1.0F);
        } else if (this == MobEffects.f_19601_) {
            entity.m_5634_(Math.max(4 << amplifier, 0));
        } else if (this == MobEffects.f_19602_) {
            entity.m_6469_(entity.m_269291_().magic(), 6 << amplifier);
        }
    }

    /**
     * The game scales instant heal or damage by strength and credits the source entities; this
     * stub ignores source, indirectSource and strength, so every hit acts at full power.
     */
    public void m_19461_(Entity source, Entity indirectSource, LivingEntity target, int amplifier, double strength) {
        m_6742_(target, amplifier);
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), toString(), amount, operation));
        return this;
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }

    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance == null) continue;
            AttributeModifier base = e.getValue();
            instance.m_22130_(base);
            instance.m_22125_(new AttributeModifier(base.m_22209_(), base.m_22214_(), m_7048_(amplifier, base), base.m_22217_()));
        }
    }

    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance != null) instance.m_22130_(e.getValue());
        }
    }

    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
    }
}
