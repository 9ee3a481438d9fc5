/*
 * Ties trial mobs to an arena and a player through the mob's persistent data, then keeps them in
 * line on each tick. bind writes ShrineCurse, ShrineAltar and ShrinePlayer; tick reads the same
 * keys and looks the arena up in ShrineData by its altar. tick removes the mob once the arena is
 * gone or no longer lists it in enemies. While the player is missing, elsewhere or outside the
 * arena, or the game is peaceful, the mob drops its target; otherwise it keeps targeting the
 * player and is pulled back when it strays too far.
 */
package nl.dorranor.toji.shrine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.village.CursedBiteEffect;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class TrialCurse {
    private TrialCurse() {}

    /**
     * Only writes tags; tick also requires arena.enemies to hold the mob, and this method does not
     * add it there.
     */
    public static void bind(Mob mob, ServerPlayer owner, ShrineData.Arena arena) {
        CompoundTag tag = mob.getPersistentData();
        tag.m_128379_("ShrineCurse", true);
        tag.m_128356_("ShrineAltar", arena.altar.m_121878_());
        tag.m_128362_("ShrinePlayer", owner.m_20148_());
        mob.m_21530_();
        mob.m_6710_(owner);
        mob.m_21153_(mob.m_21233_());
    }

    public static void tick(Mob mob) {
        // Mobs without the ShrineCurse flag, dead mobs and mobs not on a ServerLevel are skipped.
        if (!(mob.m_9236_() instanceof ServerLevel level)
                || !mob.getPersistentData().m_128471_("ShrineCurse") || !mob.m_6084_()) {
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        ShrineData.Arena arena = ShrineData.get(level).at(BlockPos.m_122022_(tag.m_128454_("ShrineAltar")));
        if (arena == null || !arena.enemies.contains(mob.m_20148_())) {
            // The arena is gone or no longer tracks this mob, so remove it.
            level.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 12, 0.3, 0.4, 0.3, 0.02);
            mob.m_146870_();
            return;
        }
        ServerPlayer player = tag.m_128403_("ShrinePlayer")
            ? level.m_7654_().m_6846_().m_11259_(tag.m_128342_("ShrinePlayer"))
            : null;
        if (arena == null || player == null || !player.m_6084_() || player.m_9236_() != level
                || !arena.inside(player) || level.m_46791_() == Difficulty.PEACEFUL) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            return;
        }
        // m_146915_(true) is called again on every tick once the arena is revealed.
        if (arena.revealed) {
            mob.m_146915_(true);
        }
        mob.m_6710_(player);

        // Runs once every 20 values of f_19797_.
        if (mob.f_19797_ % 20 == 0) {
            // The limit is (radius + 5) squared, which is 400 for a radius of 15; a mob beyond it
            // is put back at altar x + 4.5, y + 1, z + 0.5.
            if (mob.m_20275_(arena.altar.m_123341_() + 0.5, arena.altar.m_123342_() + 1, arena.altar.m_123343_() + 0.5) > (arena.radius + 5) * (arena.radius + 5)) {
                mob.m_6021_(arena.altar.m_123341_() + 4.5, arena.altar.m_123342_() + 1, arena.altar.m_123343_() + 0.5);
            }
            level.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(), mob.m_20186_() + 0.4, mob.m_20189_(),
                2, 0.25, 0.3, 0.25, 0.01);
        }
    }

    public static boolean bite(Mob mob, Entity target, boolean hit) {
        if (hit && target instanceof LivingEntity living) {
            CursedBiteEffect.apply(living, mob);
        }
        // The hit result is passed through unchanged; the effect is applied only on a hit against
        // a living target.
        return hit;
    }

    public static boolean allied(Mob mob, Entity other) {
        // Any CursedTrialMob counts as an ally, whatever mob is asking.
        return other instanceof CursedTrialMob;
    }

    @SubscribeEvent
    public static void noTaming(PlayerInteractEvent.EntityInteract event) {
        // Cancelling with FAIL makes every player interaction with a CursedTrialMob fail.
        if (event.getTarget() instanceof CursedTrialMob) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }
}
