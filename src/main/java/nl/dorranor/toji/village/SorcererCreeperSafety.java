package nl.dorranor.toji.village;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Creepers leave village defenders alone and don't blow up on them.
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SorcererCreeperSafety {

    /**
     * instanceof already rejects null. The null check guards the companion lookup.
     */
    private static boolean defender(Entity entity) {
        return entity instanceof JujutsuSorcerer || entity instanceof MeidenlifeEnforcer
                || entity instanceof SorcererDog
                || (entity != null && CursedCompanions.isCursed(entity));
    }

    // Never chase our own.
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // The new target may be null, which is not a defender, so the change goes through.
        if (event.getEntity() instanceof Creeper creeper && defender(event.getNewTarget())) {
            event.setCanceled(true);
            creeper.m_32283_(-1);   // also stop the fuse
        }
    }

    // Hit by a defender: drop a defender target, stop the fuse and don't explode for 5 seconds.
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Creeper creeper)) return;
        Entity attacker = event.getSource().m_7639_();
        // A projectile hit is credited to the projectile's owner.
        if (attacker instanceof Projectile projectile) {
            attacker = projectile.m_19749_();
        }
        if (defender(attacker)) {
            // Grace window of 100 ticks (5 seconds) from this hit, read by explosion.
            creeper.getPersistentData().m_128356_("TojiDefenderHit", creeper.m_9236_().m_46467_() + 100);
            if (defender(creeper.m_5448_())) creeper.m_6710_(null);
            creeper.m_32283_(-1);   // never kill a sorcerer in self-defense
        }
    }

    // A creeper that targets a defender forgets it.
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Server side only.
        if (!(event.getEntity() instanceof Creeper creeper) || creeper.m_9236_().f_46443_) return;
        if (defender(creeper.m_5448_())) {
            creeper.m_6710_(null);
            creeper.m_32283_(-1);
        }
    }

    // Cancel the blast of a creeper recently hit by a defender, unless it is charged or targets a player.
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Start event) {
        if (!(event.getExplosion().m_253049_() instanceof Creeper creeper)) return;
        boolean charged = creeper.m_32311_();             // charged creepers are the exception
        if (charged) return;
        // A creeper aimed at a player still explodes even during the grace window.
        if (creeper.m_5448_() instanceof Player) return;
        if (creeper.getPersistentData().m_128454_("TojiDefenderHit") > creeper.m_9236_().m_46467_()) {
            event.setCanceled(true);
            creeper.m_32283_(-1);
        }
    }

    // Creeper blasts with no player within 20 blocks destroy no blocks.
    @SubscribeEvent
    public static void terrain(ExplosionEvent.Detonate event) {
        if (!(event.getExplosion().m_253049_() instanceof Creeper creeper)) return;
        // 20 blocks is compared as 400 squared. Only the block list is cleared, so the blast
        // itself still happens.
        boolean nearPlayer = creeper.m_9236_().m_6907_().stream()
                .anyMatch(player -> player.m_6084_() && !player.m_5833_()
                        && player.m_20280_(creeper) <= 20.0 * 20.0);
        if (!nearPlayer) event.getAffectedBlocks().clear();
    }

    private SorcererCreeperSafety() {
    }
}
