/*
 * Confines natural spawning of the horserer healer to ground near temple buildings. nearTemple
 * scans the society structure starts that VillageStructureLookup returns for a position and tests
 * each temple piece's box. Three hooks use it: one adds a healer entry to creature spawn lists
 * near temples, one denies NATURAL and CHUNK_GENERATION healer spawns elsewhere, and one is a
 * replacing placement rule registered on the mod bus. Healer spawns of other types, such as the
 * STRUCTURE spawns made by TempleHealers, pass the position check untouched.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/** Limits natural healer spawns to the area around Meidenlife temples. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class TempleHealerSpawns {
	public static boolean nearTemple(ServerLevelAccessor level, BlockPos at) {
		for (StructureStart start : VillageStructureLookup.availableStarts(level, at, SocietyStructure.class::isInstance)) {
			for (StructurePiece piece : start.m_73602_()) {
				if (piece instanceof SocietyBuildingPiece building
						&& MeidenlifeTemple.is(building.templateId())) {
					BoundingBox box = building.m_73547_();
					// Two coordinates are compared with the box bounds widened by 20 blocks, so
					// bounds of 100 to 130 accept 80 to 150. The third coordinate may differ from
					// one box bound by at most 18.
					if (at.m_123341_() >= box.m_162395_() - 20 && at.m_123341_() <= box.m_162399_() + 20
							&& at.m_123343_() >= box.m_162398_() - 20 && at.m_123343_() <= box.m_162401_() + 20
							&& Math.abs(at.m_123342_() - box.m_162396_()) <= 18) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@SubscribeEvent public static void list(LevelEvent.PotentialSpawns event) {
		if (event.getMobCategory() != MobCategory.CREATURE || !(event.getLevel() instanceof ServerLevelAccessor level)) return;
		if (!nearTemple(level, event.getPos())) return;
		// The entry is added only when no entry for the healer exists yet, so repeated events
		// don't stack weight. The new entry has weight 18 and groups of 1 to 2.
		if (event.getSpawnerDataList().stream().noneMatch(spawner -> spawner.f_48404_ == TojiContent.HORSERER_HEALER.get()))
			event.addSpawnerData(new MobSpawnSettings.SpawnerData(TojiContent.HORSERER_HEALER.get(), 18, 1, 2));
	}

	@SubscribeEvent public static void check(MobSpawnEvent.PositionCheck event) {
		if (!(event.getEntity() instanceof HorsererHealer)) return;
		if ((event.getSpawnType() == MobSpawnType.NATURAL || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION)
				&& !nearTemple(event.getLevel(), BlockPos.m_274561_(event.getX(), event.getY(), event.getZ())))
			event.setResult(Event.Result.DENY);
	}

	@Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent public static void register(SpawnPlacementRegisterEvent event) {
			// REPLACE drops any earlier placement rule for the healer. The new rule demands
			// nearTemple plus three more level checks, one of them a reading above 8 at the
			// position itself.
			event.register(TojiContent.HORSERER_HEALER.get(), SpawnPlacements.Type.ON_GROUND,
					Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					(type, level, reason, at, random) -> TempleHealerSpawns.nearTemple(level, at)
							&& level.m_45524_(at, 0) > 8 && level.m_6425_(at).m_76178_()
							&& level.m_8055_(at.m_7495_()).m_280296_(),
					SpawnPlacementRegisterEvent.Operation.REPLACE);
		}
	}

	private TempleHealerSpawns() {}
}
