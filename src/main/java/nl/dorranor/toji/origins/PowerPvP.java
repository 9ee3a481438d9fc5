/*
 * Gates player-versus-player harm on the PvP power option. allowed is the single rule, and it
 * needs all of these: two distinct players, both enabled through PowerOptions.onlyEnemies with the
 * PVP option, a false m_5833_ on the victim, a true attacker.m_7099_(victim), and, for server-side
 * attackers, a true m_129799_ on the server. Four HIGHEST-priority handlers apply that rule to the
 * melee swing, attack, hurt and damage events, cancelling each one when a player hits a player it
 * may not hit.
 */
package nl.dorranor.toji.origins;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PowerPvP {
    public static boolean enabled(Player player) {
        return PowerOptions.onlyEnemies(player, PowerOptions.Option.PVP);
    }

    public static boolean allowed(Player attacker, Player victim) {
        // Conditions short-circuit in order; e.g. a player hitting itself fails at the first test,
        // and an attacker that is not a ServerPlayer skips the final server check.
        return attacker != victim && enabled(attacker) && enabled(victim)
            && !victim.m_5833_() && attacker.m_7099_(victim)
            && (!(attacker instanceof ServerPlayer server) || server.f_8924_.m_129799_());
    }

    /**
     * Only cancels when the victim is a Player and the source's m_7639_ is a different Player;
     * damage from non-player or absent sources passes through.
     */
    private static boolean blocked(LivingEvent event, DamageSource source) {
        return event.getEntity() instanceof Player victim && source.m_7639_() instanceof Player attacker
            && attacker != victim && !allowed(attacker, victim);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        // The target is resolved through CombatTargets.root first, so hitting an entity whose root
        // is a player is judged as hitting that player.
        if (CombatTargets.root(event.getTarget()) instanceof Player victim && !allowed(event.getEntity(), victim))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (blocked(event, event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        if (blocked(event, event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingDamageEvent event) {
        if (blocked(event, event.getSource())) event.setCanceled(true);
    }
}
