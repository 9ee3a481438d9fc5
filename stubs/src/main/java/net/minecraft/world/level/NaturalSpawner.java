// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Natural spawning, plainly: each tick, for each player and each category of mob of which fewer
 * than eight are within 128 blocks of it, one try at a random column 24 to 48 blocks away, on the
 * ground there (or in the water at its top, for water mobs). The try asks Forge's events as the
 * game does: LevelEvent.PotentialSpawns (the biome's spawn list, which listeners change), then for
 * each of a group of the type picked from it: its spawn placement and rule with
 * MobSpawnEvent.SpawnPlacementCheck, then the made mob's MobSpawnEvent.PositionCheck (DENY refuses,
 * ALLOW skips the mob's own check that it fits there) and MobSpawnEvent.FinalizeSpawn (cancelled, it
 * stays out).
 */
public final class NaturalSpawner {
    private static final int CAP = 8;

    private NaturalSpawner() {
    }

    public static void spawn(ServerLevel level) {
        if (!level.m_46469_().m_46207_(GameRules.f_46134_)) return;
        for (Player player : List.copyOf(level.m_6907_())) {
            if (player.m_5833_()) continue;
            for (MobCategory category : MobCategory.values()) {
                if (category != MobCategory.MISC && near(level, player, category) < CAP) tryAt(level, player, category);
            }
        }
    }

    private static int near(ServerLevel level, Player player, MobCategory category) {
        return level.m_6249_(null, player.m_20191_().m_82400_(128), e -> e instanceof Mob && e.m_6095_().m_20674_() == category).size();
    }

    private static boolean water(MobCategory category) {
        return category == MobCategory.WATER_AMBIENT || category == MobCategory.WATER_CREATURE
                || category == MobCategory.UNDERGROUND_WATER_CREATURE || category == MobCategory.AXOLOTLS;
    }

    /** The spawn spot of a column: above its ground, or the top block of its water; null when it has neither or is not generated. */
    private static BlockPos spot(ServerLevel level, int x, int z, MobCategory category) {
        if (!level.chunkAt(x >> 4, z >> 4).m_6415_().m_62427_(ChunkStatus.f_62326_)) return null;
        BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        boolean wet = !level.m_6425_(top.m_7495_()).m_76178_();
        return water(category) ? (wet ? top.m_7495_() : null) : (wet ? null : top);
    }

    private static void tryAt(ServerLevel level, Player player, MobCategory category) {
        RandomSource random = level.f_46441_;
        double angle = random.m_188500_() * Math.PI * 2, distance = 24 + random.m_188500_() * 24;
        int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
        BlockPos at = spot(level, x, z, category);
        if (at == null) return;
        LevelEvent.PotentialSpawns potential = new LevelEvent.PotentialSpawns(level, category, at,
                level.m_204166_(at).m_203334_().spawns(category));
        if (MinecraftForge.EVENT_BUS.post(potential) || potential.getSpawnerDataList().isEmpty()) return;
        List<MobSpawnSettings.SpawnerData> list = potential.getSpawnerDataList();
        int roll = random.m_188503_(Math.max(1, list.stream().mapToInt(d -> d.weight).sum()));
        MobSpawnSettings.SpawnerData picked = list.get(0);
        for (MobSpawnSettings.SpawnerData data : list) {
            if ((roll -= data.weight) < 0) {
                picked = data;
                break;
            }
        }
        int count = picked.f_48405_ + random.m_188503_(Math.max(1, picked.f_48406_ - picked.f_48405_ + 1));
        for (int i = 0; i < count; i++) {
            BlockPos pos = i == 0 ? at : spot(level, x + random.m_188503_(5) - 2, z + random.m_188503_(5) - 2, category);
            if (pos != null) spawnOne(level, picked, pos, random);
        }
    }

    private static void spawnOne(ServerLevel level, MobSpawnSettings.SpawnerData data, BlockPos pos, RandomSource random) {
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_(), z = pos.m_123343_() + 0.5;
        if (level.m_45924_(x, y, z, 24, false) != null) return;
        if (!SpawnPlacements.isSpawnPositionOk(data.f_48404_, level, pos)
                || !SpawnPlacements.checkSpawnRules(data.f_48404_, level, MobSpawnType.NATURAL, pos, random)) return;
        Entity made = data.f_48404_.m_20615_(level);
        if (!(made instanceof Mob mob)) return;
        mob.m_7678_(x, y, z, random.m_188501_() * 360F, 0F);
        MobSpawnEvent.PositionCheck check = new MobSpawnEvent.PositionCheck(mob, level, MobSpawnType.NATURAL, x, y, z);
        MinecraftForge.EVENT_BUS.post(check);
        if (check.getResult() == Event.Result.DENY || check.getResult() == Event.Result.DEFAULT && !level.m_45786_(mob)) return;
        MobSpawnEvent.FinalizeSpawn finalize = new MobSpawnEvent.FinalizeSpawn(mob, level, x, y, z, MobSpawnType.NATURAL);
        if (MinecraftForge.EVENT_BUS.post(finalize) || finalize.isSpawnCancelled()) return;
        mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
        level.m_7967_(mob);
    }
}
