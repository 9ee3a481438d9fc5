/*
 * When a ServerPlayer for whom GirlAbility.active holds dies, death stores Items, Level, Total and
 * Progress in a compound under KEY in that player's persistent data. On cloning, restore reads
 * that compound from the old player, copies OriginState, writes the values into the new player and
 * then calls KitInventory.snapshot and GirlAbility.update. tick drops KEY from any player still
 * alive at the end of a tick. respawn then resends the player's state to the client.
 */
package nl.dorranor.toji.abilities.girl;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.kit.KitInventory;
import nl.dorranor.toji.origins.OriginState;

/** Saves a Girl's items and experience at death so they can be restored on respawn. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GirlKeepInventory {
	private static final String KEY = "TojiGirlDeathInventory";

	public static boolean captured(Player player) {
		// Only a compound under KEY counts as captured; any other tag type there reads as false.
		return player.getPersistentData().m_128425_(KEY, Tag.TAG_COMPOUND);
	}

	/**
	 * HIGH priority runs this ahead of normal- and low-priority death listeners.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void death(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !GirlAbility.active(player)) return;
		CompoundTag snapshot = new CompoundTag();
		snapshot.m_128365_("Items", player.m_150109_().m_36026_(new ListTag()));
		snapshot.m_128405_("Level", player.f_36078_);
		snapshot.m_128405_("Total", player.f_36079_);
		snapshot.m_128350_("Progress", player.f_36080_);
		// A later death overwrites any earlier snapshot under KEY.
		player.getPersistentData().m_128365_(KEY, snapshot);
	}

	public static void restore(ServerPlayer player, ServerPlayer old, boolean keepEverything) {
		// Nothing changes when keepEverything is set, the old player is not active or it holds no
		// snapshot.
		if (keepEverything || !GirlAbility.active(old) || !captured(old)) return;
		CompoundTag snapshot = old.getPersistentData().m_128469_(KEY);
		OriginState.copy(old, player);
		player.m_150109_().m_36035_(snapshot.m_128437_("Items", Tag.TAG_COMPOUND));
		player.f_36078_ = snapshot.m_128451_("Level");
		player.f_36079_ = snapshot.m_128451_("Total");
		player.f_36080_ = snapshot.m_128457_("Progress");
		// The old player keeps it, so the clone handler in GirlAbility skips its copy of the old
		// inventory (from which the kits were already stashed) over this one.
		player.getPersistentData().m_128473_(KEY);
		KitInventory.snapshot(player);
		GirlAbility.update(player);
		player.m_150109_().m_6596_();
	}
	/** A living player no longer needs the death snapshot. */
	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// The negated comparison also rejects a NaN health value, not just zero or below.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !player.m_6084_() || !(player.m_21223_() > 0.0F)) return;
		player.getPersistentData().m_128473_(KEY);
	}
	/**
	 * LOWEST priority runs this after other respawn listeners have changed the player.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !GirlAbility.active(player)) return;
		player.m_150109_().m_6596_();
		player.f_36095_.m_150429_();
		player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_, player.f_36079_, player.f_36078_));
	}
}
