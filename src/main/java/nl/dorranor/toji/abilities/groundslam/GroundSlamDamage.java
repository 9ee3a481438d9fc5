/*
 * Deals the configured pound or stomp damage under a custom damage type and then pins the final
 * amount. hit builds a source with the player as both causing and direct entity and applies it
 * with absorption cleared. The flat handler runs last on LivingDamageEvent and resets any positive
 * damage of either type to SorcererHead.protectedDamage of the configured amount, which undoes
 * earlier reductions.
 */
package nl.dorranor.toji.abilities.groundslam;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.village.SorcererHead;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GroundSlamDamage {
    public static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("tojisurvival", "ground_pound"));
    public static final ResourceKey<DamageType> STOMP_TYPE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("tojisurvival", "ground_stomp"));

    /**
     * Defaults to the pound type and SLAM_DAMAGE.
     */
    public static boolean hit(ServerPlayer p, LivingEntity victim) {
        return hit(p, victim, false);
    }

    public static boolean hit(ServerPlayer p, LivingEntity victim, boolean stomp) {
        float damage = stomp ? TojiConfig.STOMP_DAMAGE.get().floatValue() : TojiConfig.SLAM_DAMAGE.get().floatValue();
        Holder.Reference<DamageType> type = p.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(stomp ? STOMP_TYPE : TYPE);
        DamageSource source = new DamageSource(type, p, p);
        // Absorption is removed for the hit and restored afterwards.
        float absorption = victim.m_6103_();
        victim.m_7911_(0);
        // The finally block restores the saved absorption even when the hurt call throws or
        // returns early.
        try {
            // The dragon is hurt through its f_31080_ part via m_31120_ instead of m_6469_.
            if (victim instanceof EnderDragon dragon) {
                return dragon.m_31120_(dragon.f_31080_, source, damage);
            }
            return victim.m_6469_(source, damage);
        } finally {
            victim.m_7911_(absorption);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void flat(LivingDamageEvent e) {
        // Written as a negated comparison so that zero, negative and NaN amounts all pass through
        // untouched.
        if (!(e.getAmount() > 0)) return;
        if (e.getSource().m_276093_(TYPE)) {
            // For example, with SLAM_DAMAGE at 8, an amount cut to 5 by earlier steps is set back
            // to protectedDamage of 8.
            e.setAmount(SorcererHead.protectedDamage(e.getEntity(), e.getSource(),
                    TojiConfig.SLAM_DAMAGE.get().floatValue()));
        } else if (e.getSource().m_276093_(STOMP_TYPE)) {
            e.setAmount(SorcererHead.protectedDamage(e.getEntity(), e.getSource(),
                    TojiConfig.STOMP_DAMAGE.get().floatValue()));
        }
    }
}
