/*
 * Every 100 ticks, looks at up to 32 living villagers near each non-spectator player in one
 * dimension and tries to spawn one sorcerer for each villager. populate finds the villager's saved
 * home, stops once that home's budget is spent, needs a free bed within 16 blocks, then tries up
 * to 24 random spots. Only a sorcerer actually added to the level counts against the budget.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageSorcererSpawner {
    public static int populate(ServerLevel level, BlockPos resident) {
        if (level.m_46472_() != Level.f_46428_ || !level.m_8802_(resident) || SocietySpawnProtection.insideMeidenlife(level, resident)) return 0;
        VillageSorcererHomes data = level.m_8895_().m_164861_(VillageSorcererHomes::load, VillageSorcererHomes::new, VillageSorcererHomes.ID);
        VillageSorcererHomes.Home home = data.home(resident); if (home.spawned >= home.budget) return 0;
        BlockPos bed = SorcererBeds.findAvailable(level, resident, 16); if (bed == null) return 0;
        for (int attempt=0; attempt<24; attempt++) {
            // X and Z offsets range from -6 to 6, and the Y offset cycles -1, 0, 1, so attempt 4
            // tries one block level with the villager.
            BlockPos pos = resident.m_7918_(level.f_46441_.m_188503_(13)-6, (attempt%3)-1, level.f_46441_.m_188503_(13)-6);
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_8055_(pos.m_7495_()).m_280296_() || !level.m_6425_(pos).m_76178_()) continue;
            // One spawn in four is the Meidenlife type, and both types are cast to
            // JujutsuSorcerer.
            JujutsuSorcerer sorcerer = level.f_46441_.m_188503_(4)==0 ? (JujutsuSorcerer) ((EntityType) TojiContent.MEIDENLIFE_SORCERER.get()).m_20615_(level) : (JujutsuSorcerer) ((EntityType) TojiContent.JUJUTSU_SORCERER.get()).m_20615_(level);
            // A null entity ends the whole call, not just this attempt.
            if (sorcerer == null) return 0; sorcerer.m_7678_(pos.m_123341_()+.5, pos.m_123342_(), pos.m_123343_()+.5, level.f_46441_.m_188501_()*360, 0);
            if (!level.m_45786_(sorcerer)) continue;
            sorcerer.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null, null); sorcerer.villageHome(home.pos); sorcerer.assignBed(bed);
            if (!level.m_7967_(sorcerer)) continue;
            data.spawned(home); return 1;
        }
        return 0;
    }
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server == null || server.m_129783_().m_46467_()%100L != 0L) return;
        // scanned counts every living villager, even when populate returned 0, so at most 32 calls
        // run per player. Players whose ranges overlap can call for the same home, but its budget
        // still caps the spawns.
        for (ServerPlayer player : server.m_6846_().m_11314_()) { if (player.m_9236_().m_46472_() != Level.f_46428_ || player.m_5833_()) continue; int scanned=0; for (Villager villager : player.m_284548_().m_45976_(Villager.class, player.m_20191_().m_82400_(96D))) { if (!villager.m_6084_()) continue; populate(player.m_284548_(), villager.m_20183_()); if (++scanned>=32) break; } }
    }
}
