/*
 * Respawns healers at fixed posts inside temple buildings that lie near non-spectator players.
 * When a server counter modulo 100 equals 37, tick walks the society structures around each
 * player, maps the royal or original post offsets to world positions and hands each post to keep.
 * keep counts a post as filled when a live healer tagged with the post's key is nearby. A post
 * that stays empty long enough gets a new healer, which stand places, which is tagged, and which
 * is added to the level. WAIT holds, per post key, the level time the post was first seen empty,
 * and is cleared when the server stops.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/** Keeps a healer standing at each healer post of temples near players. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class TempleHealers {
	/**
	 * Persistent-data tag that binds a healer to the packed position of its post.
	 */
	static final String POST = "TojiTemplePost";
	/**
	 * Post offsets in template coordinates, turned into world positions by building.world. Royal
	 * temples use this list and all others use ORIGINAL.
	 */
	private static final List<BlockPos> ROYAL = List.of(new BlockPos(15, 3, 26), new BlockPos(25, 3, 26));
	private static final List<BlockPos> ORIGINAL = List.of(new BlockPos(17, 8, 14), new BlockPos(23, 8, 14));
	private static final Map<Long, Long> WAIT = new HashMap<>();

	@SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 37) return;
		for (ServerLevel level : event.getServer().m_129785_())
			for (ServerPlayer player : level.m_6907_()) {
				if (player.m_5833_()) continue;
				for (StructureStart start : VillageStructureLookup.availableStarts(level, player.m_20183_(),
						SocietyStructure.class::isInstance))
					for (StructurePiece piece : start.m_73602_())
						if (piece instanceof SocietyBuildingPiece building && MeidenlifeTemple.is(building.templateId()))
							for (BlockPos local : MeidenlifeTemple.royal(building.templateId()) ? ROYAL : ORIGINAL)
								keep(level, building.world(local));
			}
	}

	private static void keep(ServerLevel level, BlockPos post) {
		if (!level.m_143340_(post)) return;
		long key = post.m_121878_();
		// Any live healer within 40 blocks that carries this post's key fills the post and cancels
		// a pending wait.
		if (!level.m_6443_(HorsererHealer.class, new AABB(post).m_82400_(40),
				healer -> healer.m_6084_() && healer.getPersistentData().m_128454_(POST) == key).isEmpty()) {
			WAIT.remove(key); return;
		}
		long now = level.m_46467_();
		// The first empty sighting stores now, and spawning waits until level time has advanced by
		// 400. For example, a post first seen empty at 1000 gets nothing before 1400.
		if (now - WAIT.computeIfAbsent(key, ignored -> now) < 400) return;
		// The wait is dropped before the spawn attempt, so if no spot is found, the next empty
		// sighting starts a fresh 400 wait.
		WAIT.remove(key);
		HorsererHealer healer = TojiContent.HORSERER_HEALER.get().m_20615_(level);
		if (healer == null) return;
		BlockPos at = stand(level, post, healer);
		if (at == null) return;
		healer.m_7678_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, level.f_46441_.m_188501_() * 360f, 0);
		healer.m_6518_(level, level.m_6436_(at), MobSpawnType.STRUCTURE, null, null);
		healer.m_21530_(); healer.m_21446_(post, 6);
		// Tagging with the key is what lets the nearby search recognise this healer on later
		// scans.
		healer.getPersistentData().m_128356_(POST, key);
		level.m_7967_(healer);
	}

	private static BlockPos stand(ServerLevel level, BlockPos post, HorsererHealer healer) {
		// Searches square rings of radius 0 to 3 around the post, 49 columns in all, skipping
		// cells inside the ring's edge. The first column and height that pass both tests wins.
		for (int r = 0; r <= 3; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
			if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
			// heights tried in the order 0, 1, -1, 2, -2, ...
			for (int y = 0; y <= 4; y = y <= 0 ? 1 - y : -y) {
				// With the bound 4, the height sequence runs down to -4, so nine heights are tried
				// per column.
				BlockPos at = post.m_7918_(x, y, z);
				if (!level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)) continue;
				// The healer is moved to the candidate's centre only to test its box against the
				// level; the real placement happens in keep.
				healer.m_6027_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5);
				if (level.m_45786_(healer) && !level.m_46855_(healer.m_20191_())) return at;
			}
		}
		return null;
	}

	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { WAIT.clear(); }
	private TempleHealers() {}
}
