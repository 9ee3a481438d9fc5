/*
 * A harmful effect whose armor penalty grows by one point for every five hits. apply runs migrate,
 * reads the leftover hit count from the target's persistent data, and lets ArmorShredRules compute
 * the new count and amplifier. It then re-adds a 200-tick effect if needed and writes the count
 * back with a 200-tick window. migrate wipes the effect and counters of any entity not stamped
 * with format 2. The remove and expiry handlers clear the counters, so shred that starts again
 * after either one counts from zero.
 */
package nl.dorranor.toji.combat;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.client.ArmorShredDisplay;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class ArmorShredEffect extends MobEffect {
    /**
     * Persistent-data keys for the leftover hits toward the next point, the game time when those
     * hits lapse, and the stamp that migrate checks.
     */
    private static final String HITS = "TojiArmorShredPartialHits";
    private static final String UNTIL = "TojiArmorShredPartialUntil";
    private static final String FORMAT = "TojiArmorShredFormat";
    private static final int CURRENT_FORMAT = 2;

    public ArmorShredEffect() {
        super(MobEffectCategory.HARMFUL, 0xC45A76);
        m_19472_(Attributes.f_22284_,
                "4b4ac060-f795-4cb9-b507-22d994075f9b", -1, AttributeModifier.Operation.ADDITION);
    }

    /**
     * The penalty comes from the amplifier alone and ignores the registered amount; amplifier 2
     * gives -3.
     */
    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return ArmorShredRules.modifier(amplifier);
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new ArmorShredDisplay());
    }

    public static void apply(LivingEntity target, LivingEntity caster) {
        if (target.m_9236_().f_46443_ || !target.m_6084_()) return;
        migrate(target);
        MobEffect effect = TojiContent.ARMOR_SHRED.get();
        MobEffectInstance current = target.m_21124_(effect);
        CompoundTag data = target.getPersistentData();
        long now = target.m_9236_().m_46467_();
        // Stored hits carry over only while the effect is present or the window has not passed.
        // For example, with no effect and a window ending at 1000, a hit at 1200 starts again from
        // zero.
        int hits = ArmorShredRules.partialForHit(data.m_128451_(HITS),
                data.m_128454_(UNTIL), now, current != null);
        ArmorShredRules.Progress progress = ArmorShredRules.advance(hits,
                current == null ? -1 : current.m_19564_());
        // An amplifier of -1 means fewer than five hits and no effect yet. Once the effect exists,
        // every hit re-adds it at the returned amplifier with 200 ticks.
        if (progress.amplifier() >= 0) {
            target.m_147207_(new MobEffectInstance(effect, 200, progress.amplifier(),
                    false, false, true), caster);
            // When m_21023_ is false for the effect after adding it, the counters are dropped
            // rather than written.
            if (!target.m_21023_(effect)) {
                clearPartial(target);
                return;
            }
        }
        data.m_128405_(HITS, progress.partialHits());
        data.m_128356_(UNTIL, now + ArmorShredRules.DURATION);
    }

    private static void clearPartial(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.m_128473_(HITS);
        data.m_128473_(UNTIL);
    }

    private static void migrate(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        // Any value other than 2, including a missing key, counts as an old format, so the first
        // hit on a new entity also runs the removal and stamps it.
        if (data.m_128451_(FORMAT) == CURRENT_FORMAT) return;
        target.m_21195_(TojiContent.ARMOR_SHRED.get());
        clearPartial(target);
        data.m_128405_(FORMAT, CURRENT_FORMAT);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only entities that carry the effect or a hit counter are migrated, so joining a level
        // does not stamp untouched entities.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living
                && (living.m_21023_(TojiContent.ARMOR_SHRED.get())
                || living.getPersistentData().m_128441_(HITS))) {
            migrate(living);
        }
    }

    /**
     * Running last and checking cancellation means the counters are cleared only when the removal
     * actually stands.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removed(MobEffectEvent.Remove event) {
        if (!event.isCanceled() && !event.getEntity().m_9236_().f_46443_
                && event.getEffect() == TojiContent.ARMOR_SHRED.get()) {
            clearPartial(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void expired(MobEffectEvent.Expired event) {
        if (!event.getEntity().m_9236_().f_46443_ && event.getEffectInstance() != null
                && event.getEffectInstance().m_19544_() == TojiContent.ARMOR_SHRED.get()) {
            clearPartial(event.getEntity());
        }
    }
}
