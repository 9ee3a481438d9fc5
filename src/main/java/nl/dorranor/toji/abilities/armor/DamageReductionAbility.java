/*
 * Lowers damage taken by players of the heavenly origin. reduction works out the fraction from
 * config values, and the lowest-priority damage handler applies it after higher-priority handlers
 * have set the amount.
 */
package nl.dorranor.toji.abilities.armor;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.TojiSurvival;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = TojiSurvival.ID)
public final class DamageReductionAbility {
    public static double reduction(Player player) {
        if (!OriginState.isHeavenly(player)) {
            return 0.0;
        }
        // The base fraction plus the upgrade bonus is capped at 0.95, so some damage still lands.
        // For example, 0.3 + 0.7 gives 1.0, which is cut to 0.95, and a 10-point hit becomes 0.5.
        return Math.min(0.95, TojiConfig.DAMAGE_REDUCTION.get()
                + (OriginState.heavenlyUpgraded(player) ? TojiConfig.DRAGON_REDUCTION.get() : 0.0));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        event.setAmount(event.getAmount() * (float) (1.0 - reduction(player)));
    }
}
