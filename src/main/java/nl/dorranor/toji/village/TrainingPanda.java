/*
 * Maintains one school panda per campus, academy or training-area yard near non-spectator players.
 * When a server counter modulo 100 equals 53, tick passes every yard that yard finds to keep. keep
 * returns an existing live panda bound to the yard's key, or spawns one unless PandaQuest reports
 * the panda away or BACK says it is too early. BACK maps a yard key to the level time before which
 * no replacement is made; knockedOut and a failed spot search set it, and server shutdown clears
 * it.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/**
 * Keeps a school panda at each campus or training area yard. Replacement is
 * suppressed while the panda is away and for a while after it is knocked out.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class TrainingPanda {
	private static final ResourceLocation CAMPUS =
			new ResourceLocation("tojisurvival", "jujutsu_society/school_campus");
	private static final Map<Long, Long> BACK = new HashMap<>();

	static BlockPos yard(SocietyBuildingPiece building) {
		ResourceLocation id = building.templateId();
		if (id.equals(CAMPUS) || id.equals(SchoolLife.ACADEMY))
			return building.world(new BlockPos(37, 1, 13));
		// The training area is matched by comparing the id's two parts. Any other template returns
		// null, so tick skips it.
		if (id.m_135827_().equals("tojisurvival")
				&& id.m_135815_().equals("jujutsu_society/training_area"))
			return building.world(new BlockPos(18, 1, 6));
		return null;
	}

	@SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 53) return;
		for (ServerLevel level : event.getServer().m_129785_())
			for (ServerPlayer player : level.m_6907_()) {
				if (player.m_5833_()) continue;
				for (StructureStart start : VillageStructureLookup.availableStarts(level, player.m_20183_(),
						SocietyStructure.class::isInstance))
					for (StructurePiece piece : start.m_73602_())
						if (piece instanceof SocietyBuildingPiece building) {
							BlockPos yard = yard(building);
							if (yard != null) keep(level, yard);
						}
			}
	}

	static SchoolPanda keep(ServerLevel level, BlockPos yard) {
		if (!level.m_143340_(yard)) return null;
		long key = yard.m_121878_();
		if (PandaQuest.away(level.m_7654_(), key)) return null;
		// Any live panda within 48 blocks whose key matches counts as present, and the first of
		// them is returned.
		List<SchoolPanda> present = level.m_6443_(SchoolPanda.class, new AABB(yard).m_82400_(48),
				panda -> panda.m_6084_() && panda.schoolKey() == key);
		if (!present.isEmpty()) return present.get(0);
		long now = level.m_46467_();
		// A missing key reads as 0, so a yard with no delay set is refilled at the first scan that
		// finds it empty, with no grace period.
		if (now < BACK.getOrDefault(key, 0L)) return null;
		SchoolPanda panda = TojiContent.SCHOOL_PANDA.get().m_20615_(level);
		if (panda == null) return null;
		BlockPos at = stand(level, yard, panda);
		// When none of the 121 columns has a spot, retries are held off for 600 units of level
		// time.
		if (at == null) { BACK.put(key, now + 600); return null; }
		panda.m_7678_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, level.f_46441_.m_188501_() * 360, 0);
		panda.home(key, yard);
		// Returns null when the level refuses the entity, even though the panda was already homed.
		return level.m_7967_(panda) ? panda : null;
	}

	static void knockedOut(ServerLevel level, SchoolPanda panda) {
		// A knock-out blocks replacement for 3600 units of level time; pandas with key 0 set no
		// delay.
		if (panda.schoolKey() != 0) BACK.put(panda.schoolKey(), level.m_46467_() + 3600);
	}

	private static BlockPos stand(ServerLevel level, BlockPos yard, SchoolPanda panda) {
		for (int r = 0; r <= 5; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
			if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
			// heights tried in the order 0, 1, -1, 2, -2, ...
			for (int y = 0; y <= 3; y = y <= 0 ? 1 - y : -y) {
				// The bound 3 stops the height sequence after -3, giving seven heights per column
				// over rings of radius 0 to 5.
				BlockPos at = yard.m_7918_(x, y, z);
				if (!level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)) continue;
				panda.m_6027_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5);
				if (level.m_45786_(panda) && !level.m_46855_(panda.m_20191_())) return at;
			}
		}
		return null;
	}

	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { BACK.clear(); }
	private TrainingPanda() {}
}
