/*
 * Keeps, for each server level, a queue of smoke trails between two points. Particles are spawned
 * along a trail when it is added, and again every eighth tick in the level's END phase, until the
 * trail is 200 ticks old. Empty queues are dropped from the map, and all trails are cleared when
 * the server stops.
 */
package nl.dorranor.toji.village;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/** Short-lived Black Flash smoke trails, re-emitted periodically until they expire. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class BlackFlashSmoke {
	private record Trail(Vec3 from, Vec3 to, long until) {
	}

	/**
	 * A level has an entry only while its queue holds trails: add creates the entry, and tick
	 * removes it once the queue empties.
	 */
	private static final Map<ServerLevel, ArrayDeque<Trail>> TRAILS = new HashMap<>();
	public static void add(ServerLevel world, Vec3 from, Vec3 to) {
		ArrayDeque<Trail> queue = TRAILS.computeIfAbsent(world, w -> new ArrayDeque<>());
		// Holds at most 16 trails per level by evicting the oldest, so a 17th add discards the
		// first trail.
		if (queue.size() >= 16) {
			queue.removeFirst();
		}
		// Expiry is 200 ticks after the add, measured on the same m_46467_ clock that tick
		// compares against.
		queue.add(new Trail(from, to, world.m_46467_() + 200L));
		emit(world, queue.getLast());
	}
	private static void emit(ServerLevel w, Trail t) {
		int n = 16;
		// With i running from 0 to 16 inclusive, t goes from 0.0 to 1.0 in 17 steps, so both
		// endpoints get smoke. Points whose block position fails m_46805_ are skipped, and
		// particles spawn 0.5 below each point.
		for (int i = 0; i <= n; i++) {
			Vec3 p = t.from.m_165921_(t.to, i / 16.0);
			if (w.m_46805_(BlockPos.m_274446_(p))) {
				w.m_8767_(TojiContent.BLACK_FLASH_SMOKE.get(), p.f_82479_, p.f_82480_ - 0.5, p.f_82481_, 3, 1.4, 0.45, 1.4, 0.01);
			}
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.LevelTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel world)) {
			return;
		}
		ArrayDeque<Trail> queue = TRAILS.get(world);
		if (queue == null) {
			return;
		}
		// Expired trails are pruned before emitting, so a trail does not emit on its expiry tick.
		queue.removeIf(trail -> world.m_46467_() >= trail.until);
		if (world.m_46467_() % 8L == 0L) {
			for (Trail trail : queue) {
				emit(world, trail);
			}
		}
		if (queue.isEmpty()) {
			TRAILS.remove(world);
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		TRAILS.clear();
	}

	private BlackFlashSmoke() {
	}
}
