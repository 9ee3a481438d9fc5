/*
 * Turns a qualifying dash strike into feedback on the server. qualifies filters the damage event,
 * and hit then plays a sound with a slightly random pitch. It also finds a point on the victim's
 * box near the attacker's eye and sends two packets: a hit effect to the attacker alone, and a
 * wound marker, placed relative to the victim, to the attacker and the players tracking the
 * attacker.
 */
package nl.dorranor.toji.abilities.dashattack;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiSurvival;
import nl.dorranor.toji.abilities.groundslam.GroundSlamDamage;
import nl.dorranor.toji.network.DashHitVisualPacket;
import nl.dorranor.toji.network.DashWoundPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Plays the hit sound and sends the wound visuals when a dash strike damages an enemy. */
@Mod.EventBusSubscriber(modid = TojiSurvival.ID)
public final class DashImpactVisuals {
    /**
     * Ground-slam and stomp damage are excluded so that they never count as dash hits. Both entity
     * accessors of the source must be this player, the damage must be positive, the dash must be
     * active, and the victim must pass the enemy check.
     */
    public static boolean qualifies(
            ServerPlayer player, DamageSource source, Entity victim, float damage) {
        return !source.m_276093_(GroundSlamDamage.TYPE) && !source.m_276093_(GroundSlamDamage.STOMP_TYPE)
                && damage > 0 && source.m_7639_() == player && source.m_7640_() == player
                && DashCombatAbility.active(player) && CombatTargets.enemy(victim);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !qualifies(player, event.getSource(), event.getEntity(), event.getAmount())) return;
        // Rapid attacks return here, so they get neither the sound nor the packets.
        if (CombatAttack.rapid(player)) return;
        AbilitySounds.play(player, AbilitySounds.PROPULSION_HIT,
                0.62F, 0.94F + player.m_217043_().m_188501_() * 0.15F);
        Vec3 eye = player.m_146892_();
        AABB box = event.getEntity().m_20191_();
        // Clamps the eye position, lowered by 0.15, into the victim's bounding box on each axis.
        // This gives the point of the box nearest to that spot.
        Vec3 at = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(eye.f_82480_ - 0.15, box.f_82289_, box.f_82292_),
                Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
        // Pulls the point 0.14 blocks back toward the eye so the wound sits just outside the
        // surface that faces the attacker.
        at = at.m_82549_(eye.m_82546_(at).m_82541_().m_82490_(0.14));
        TojiNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player), new DashHitVisualPacket());
        // The offset is taken from the victim's position, so the client can place the wound on the
        // entity.
        Vec3 local = at.m_82546_(event.getEntity().m_20182_());
        TojiNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new DashWoundPacket(event.getEntity().m_19879_(),
                        local.f_82479_, local.f_82480_, local.f_82481_, -0.55F));
    }
}
