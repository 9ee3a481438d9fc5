/*
 * Runs a short delayed stomp for server players. begin records the dimension, the feet position
 * and a contact time, then plays the STOMP pose. Each server player tick end rechecks the stored
 * entry and, once contact is reached, calls GroundSlamAbility.impact with the configured stomp
 * radius. Entries live in one static map keyed by UUID and are dropped on cancel, logout, clone,
 * dimension change and server stop. canTrigger and stationary let callers check, before begin,
 * that the player is looking straight down and barely moving.
 */
package nl.dorranor.toji.abilities.groundstomp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.groundslam.GroundSlamAbility;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GroundStompAbility {
	/**
	 * Delay, in level game time, between begin and impact.
	 */
	public static final int CONTACT_TICKS = 3;

	private record Pending(ResourceKey<Level> dimension, Vec3 feet, long contact) {}

	/**
	 * Holds at most one pending stomp per UUID; calling begin again replaces the earlier entry and
	 * its contact time.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();

	public static boolean pending(ServerPlayer p) {
		return PENDING.containsKey(p.m_20148_());
	}

	public static void begin(ServerPlayer p) {
		// For example, begin at game time 1000 sets contact to 1003.
		PENDING.put(p.m_20148_(), new Pending(p.m_9236_().m_46472_(), p.m_20182_(),
				p.m_9236_().m_46467_() + CONTACT_TICKS));
		AbilityAnimations.play(p, AbilityPose.STOMP);
	}

	public static void cancel(ServerPlayer p) {
		// The pose is reset only if a stomp was actually pending and STOMP is still playing, so an
		// animation started in the meantime is left alone.
		if (PENDING.remove(p.m_20148_()) != null && AbilityAnimations.current(p) == AbilityPose.STOMP)
			AbilityAnimations.play(p, AbilityPose.NONE);
	}

	public static void tick(ServerPlayer p) {
		final Pending stomp = PENDING.get(p.m_20148_());
		if (stomp == null) return;
		// Any failed check aborts the stomp, including a dimension change or the position drifting
		// past the 0.36 limit that m_82557_ is compared against.
		if (!p.m_6084_() || !OriginState.isHeavenly(p) || p.m_5833_()
				|| p.m_5803_() || p.m_20159_() || !p.m_20096_()
				|| !stomp.dimension.equals(p.m_9236_().m_46472_())
				|| p.m_20182_().m_82557_(stomp.feet) > 0.36) {
			cancel(p);
			return;
		}
		// With contact 1003, ticks at 1000..1002 return here, and the first tick at 1003 or later
		// fires.
		if (p.m_9236_().m_46467_() < stomp.contact) return;
		// The entry is removed before impact runs, so a later tick cannot fire it a second time.
		PENDING.remove(p.m_20148_());
		impact(p);
	}

	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase for server players is handled, so tick runs once per player tick.
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p) tick(p);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		PENDING.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		PENDING.remove(event.getOriginal().m_20148_());
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		PENDING.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		PENDING.clear();
	}

	public static boolean canTrigger(ServerPlayer p, float pitch) {
		// Pitch must be finite and within [89.99, 90], which means looking straight down; NaN
		// fails the isFinite check.
		return Float.isFinite(pitch) && pitch >= 89.99f && pitch <= 90.0f && stationary(p);
	}

	public static boolean stationary(ServerPlayer p) {
		// dx and dz are the movement since the previous tick. Both this distance and m_165925_ of
		// m_20184_ are compared against the squared limit, so a limit of 0.1 allows 0.01.
		final double dx = p.m_20185_() - p.f_19854_, dz = p.m_20189_() - p.f_19856_;
		final double limit = TojiConfig.STOMP_MAX_SPEED.get();
		return p.m_20096_() && p.m_20184_().m_165925_() <= limit * limit
				&& dx * dx + dz * dz <= limit * limit;
	}

	public static void impact(ServerPlayer p) {
		GroundSlamAbility.impact(p, TojiConfig.STOMP_RADIUS.get(), true);
	}
}
