package nl.dorranor.toji.origins;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PowerWeaponTargets {
    /**
     * Uses the attacker's current origin, so target rules follow the active power. Only fires when
     * the source's m_7639_ is a ServerPlayer other than the victim (a player's own backlash is no target).
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player && player != event.getEntity()
            && !PowerOptions.canHit(player, event.getEntity(), PowerOptions.enemyOption(OriginState.origin(player))))
                event.setCanceled(true);
    }

    /**
     * Targets that are not LivingEntity are never cancelled here.
     */
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (event.getTarget() instanceof LivingEntity
            && !PowerOptions.canHit(player, event.getTarget(), PowerOptions.enemyOption(OriginState.origin(player))))
                event.setCanceled(true);
    }
}
