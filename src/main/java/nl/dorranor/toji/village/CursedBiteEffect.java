/*
 * Defines a harmful effect that lowers f_22279_ by 15 percent of its total and deals a SpearBleed
 * pulse every 20 ticks. apply gives 60 ticks of the effect. The pulse schedule lives in the
 * target's persistent data under NEXT, which apply and the per-tick method share.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.kit.SpearBleed;

public final class CursedBiteEffect extends MobEffect {
    private static final String NEXT = "TojiCursedBiteNext";

    public CursedBiteEffect() {
        super(MobEffectCategory.HARMFUL, 0x642674);
        m_19472_(Attributes.f_22279_, "a80f3075-45da-4d5e-bb11-a8dbb2b8dca0",
                -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    public static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("tojisurvival", "cursed_bite"));

    public static void apply(LivingEntity target, LivingEntity source) {
        // NEXT is set only for a fresh application, so the first pulse comes 20 later. Refreshing
        // an active bite keeps the existing pulse rhythm.
        if (!target.m_21023_(TojiContent.CURSED_BITE.get())) {
            target.getPersistentData().m_128356_(NEXT, target.m_9236_().m_46467_() + 20L);
        }
        target.m_147207_(new MobEffectInstance(TojiContent.CURSED_BITE.get(), 60, 0), source);
    }

    @Override
    public boolean m_6584_(int duration, int level) {
        // Returning true runs the tick method on every tick; the NEXT check does the pacing.
        return true;
    }

    @Override
    public void m_6742_(LivingEntity target, int level) {
        if (!(target.m_9236_() instanceof ServerLevel world)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        long time = world.m_46467_();
        // Reschedule when the next pulse is missing or long overdue
        if (!data.m_128441_(NEXT) || time - data.m_128454_(NEXT) > 20L) {
            data.m_128356_(NEXT, time + 19L);
        }
        if (time < data.m_128454_(NEXT)) {
            return;
        }
        DamageSource source = new DamageSource(world.m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(TYPE));
        SpearBleed.pulse(target, source);
        data.m_128356_(NEXT, time + 20L);
    }
}
