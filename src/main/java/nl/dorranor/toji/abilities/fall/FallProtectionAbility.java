/*
 * Protects heavenly players from falls and one more damage type. The fall event is cancelled and
 * fall distance cleared, and damage matching protectedSource is stopped at the attack, hurt and
 * final damage stages. Every handler runs at highest priority, so it acts before the mod's other
 * listeners at lower priorities.
 */
package nl.dorranor.toji.abilities.fall;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class FallProtectionAbility {
    /**
     * Origin is checked first, so other players never match, whatever the damage source.
     */
    private static boolean protectedSource(Player p, DamageSource source) {
        return OriginState.isHeavenly(p) && (source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_276093_(DamageTypes.f_268576_));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent e) {
        if (e.getEntity() instanceof Player p && OriginState.isHeavenly(p)) {
            // Fall distance is cleared as well as the event cancelled, so the stored distance does
            // not carry into a later landing.
            p.f_19789_ = 0;
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent e) {
        if (e.getEntity() instanceof Player p && protectedSource(p, e.getSource())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent e) {
        if (e.getEntity() instanceof Player p && protectedSource(p, e.getSource())) {
            // The amount is zeroed as well as the event cancelled, so listeners that still receive
            // cancelled events see no damage.
            e.setAmount(0);
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void finalDamage(LivingDamageEvent e) {
        if (e.getEntity() instanceof Player p && protectedSource(p, e.getSource())) {
            // The same zeroing is repeated at the final damage stage, for damage that got past the
            // earlier stages.
            e.setAmount(0);
            e.setCanceled(true);
        }
    }
}
