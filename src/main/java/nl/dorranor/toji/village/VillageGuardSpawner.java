/*
 * Places village guards near villagers in the overworld. Every 100 ticks of overworld time, tick
 * takes up to 32 living villagers near each non-spectator overworld player and calls populate for
 * each. populate gets the shared home from saved data and, while the home is under budget, places
 * at most one guard per call.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageGuardSpawner {
    public static int populate(ServerLevel level, BlockPos resident) {
        if (level.m_46472_() != Level.f_46428_ || !level.m_8802_(resident)) return 0;
        // Loads the saved home list under ID, or creates an empty one.
        VillageGuardHomes data = level.m_8895_().m_164861_(VillageGuardHomes::load,
                VillageGuardHomes::new, VillageGuardHomes.ID);
        VillageGuardHomes.Home home = data.home(resident);
        if (home.spawned >= home.budget) return 0;
        // Try random spots around the resident until one guard is placed
        for (int attempt = 0; attempt < 24; attempt++) {
            // Horizontal offsets run from -6 to 6. The vertical offset cycles -1, 0, 1 by attempt,
            // so attempt 4 gives 0.
            BlockPos pos = resident.m_7918_(level.f_46441_.m_188503_(13) - 6, attempt % 3 - 1,
                    level.f_46441_.m_188503_(13) - 6);
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) continue;
            // Requires a solid block below and no fluid in the spot.
            if (!level.m_8055_(pos.m_7495_()).m_280296_()
                    || !level.m_6425_(pos).m_76178_()) continue;
            VillageGuard guard = level.f_46441_.m_188503_(4) == 0
                    ? TojiContent.MEIDENLIFE_GUARD.get().m_20615_(level) : TojiContent.VILLAGE_GUARD.get().m_20615_(level);
            // If the type cannot create an entity, the whole call gives up instead of trying other
            // spots.
            if (guard == null) return 0;
            guard.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360, 0);
            // Skips spots where the guard would collide with blocks or entities.
            if (!level.m_45786_(guard)) continue;
            guard.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
            guard.villageHome(home.pos);
            // The spawned count rises only after the guard is actually added to the level.
            if (!level.m_7967_(guard)) continue;
            data.spawned(home);
            return 1;
        }
        return 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The gate uses overworld game time, so all players are scanned in the same tick.
        if (server == null || server.m_129783_().m_46467_() % 100 != 0) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().m_46472_() != Level.f_46428_ || player.m_5833_()) continue;
            int scanned = 0;
            for (Villager villager : player.m_284548_().m_45976_(Villager.class,
                    player.m_20191_().m_82400_(96))) {
                if (!villager.m_6084_()) continue;
                populate(player.m_284548_(), villager.m_20183_());
                // Caps the scan at 32 villagers per player. Villagers in the same village share
                // one home, whose budget still limits the total.
                if (++scanned >= 32) break;
            }
        }
    }
}
