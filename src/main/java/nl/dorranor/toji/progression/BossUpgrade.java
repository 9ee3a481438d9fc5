/*
 * When an entity whose type is in UpgradeBosses.TAG dies on the server, this finds the player
 * responsible and rewards them once for that entity. The player is found from the direct killer,
 * then the owner of an owned killer, then a player returned by the boss's m_21232_, then
 * RoxxyBond.playerOf for the killer, in that order.
 */
package nl.dorranor.toji.progression;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.shrine.CursedRavager;
import nl.dorranor.toji.village.RoxxyBond;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class BossUpgrade {
    /**
     * Lowest priority lets other handlers cancel the death first, and a cancelled death is
     * skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        LivingEntity boss = event.getEntity();
        if (event.isCanceled() || boss.m_9236_().f_46443_ || !boss.m_6095_().m_204039_(UpgradeBosses.TAG)
                || boss.getPersistentData().m_128471_("TojiBossRewarded")) return;
        Entity killer = event.getSource().m_7639_();
        ServerPlayer player = killer instanceof ServerPlayer p ? p
                : killer instanceof OwnableEntity owned && owned.m_269323_() instanceof ServerPlayer p ? p
                : boss.m_21232_() instanceof ServerPlayer p ? p : null;
        if (player == null) player = RoxxyBond.playerOf(killer);
        if (player == null) return;
        // The boss is marked before any reward is paid, so a repeated death event for the same
        // entity pays nothing.
        boss.getPersistentData().m_128379_("TojiBossRewarded", true);
        // A CursedRavager still counts as a unique boss and is synced, but it grants no
        // BindingVows reward.
        if (!(boss instanceof CursedRavager)) BindingVows.reward(player);
        SkillProgression.awardUniqueBoss(player, boss.m_6095_());
        TojiNetwork.syncOrigin(player);
    }
}
