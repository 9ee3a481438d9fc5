package nl.dorranor.toji.infusion;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

/**
 * Mob effect classes used by the infusions: plain markers, a damage-over-time effect and an
 * absorption shell.
 */
public final class InfusionEffects {
    private InfusionEffects() {}

    /** Pure marker — no attribute, the call site reads its own presence. */
    public static final class Marker extends MobEffect {
        public Marker(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /** Damage once per second, scaled by level and credited to the owner stored under {@code ownerKey}. */
    public static final class Dot extends MobEffect {
        private final String damageType;
        private final String ownerKey;
        private final float perLevel;

        public Dot(int color, String damageType, String ownerKey, float perLevel) {
            super(MobEffectCategory.HARMFUL, color);
            this.damageType = damageType;
            this.ownerKey = ownerKey;
            this.perLevel = perLevel;
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            // Fires on ticks where the remaining duration is a multiple of 20, so once per second
            // at 20 ticks per second.
            return duration % 20 == 0;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (!(entity.m_9236_() instanceof ServerLevel level) || !entity.m_6084_()) {
                return;
            }
            ServerPlayer owner = InfusionDamage.owner(level, entity, ownerKey);
            if (owner == null) {
                return; // no online owner to credit, so no damage
            }
            // Example: perLevel 2 with amplifier 1 gives 2 × 2 = 4 damage, or 2 against a
            // heat-resistant target.
            float damage = perLevel * (amplifier + 1);
            if (InfusionDamage.heatResistant(entity)) {
                damage *= 0.5F; // heat resistant targets take half
            }
            // The owner is passed as attacker, so the kill and damage are credited to that player.
            InfusionDamage.deal(entity, damageType, owner, damage);
        }
    }

    /** Grants {@link #AMOUNT} absorption while present; removal strips it again. */
    public static final class Shell extends MobEffect {
        public static final float AMOUNT = 6.0F;

        public Shell(int color) {
            super(MobEffectCategory.BENEFICIAL, color);
        }

        @Override
        public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
            // Adds to any existing absorption instead of replacing it. Example: 4 + 6 = 10.
            entity.m_7911_(entity.m_6103_() + AMOUNT);
            super.m_6385_(entity, map, amplifier);
        }

        @Override
        public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
            // Clamped at zero, because absorption already used up is not taken away twice.
            // Example: 10 absorption, 7 damage taken, 3 left; removal leaves 0.
            entity.m_7911_(Math.max(0.0F, entity.m_6103_() - AMOUNT));
            super.m_6386_(entity, map, amplifier);
        }
    }

    static final UUID EROSION_ID = UUID.fromString("5f1c4a2e-1104-4e10-9a11-5a7d0e10a5d1");
    static final UUID PRESSURE_ID = UUID.fromString("6a2d5b3f-1104-4f21-8b22-6b8e1f21b6e2");
}
