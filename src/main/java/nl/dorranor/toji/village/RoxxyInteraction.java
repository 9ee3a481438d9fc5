/*
 * Keeps at most one companion view per player UUID in a static map, so a new view from the same
 * player replaces the old one. menu returns a token that validMenu and pulse must receive, and
 * each pulse renews the 60-tick expiry. An inventory view never expires by time and ends through
 * inventoryClosed, forget or the server tick sweep. holding reports whether any unexpired view
 * points at her.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds the companion in place while a player's menu or inventory view of her is open. Menu
 * views expire 60 ticks after their last pulse; inventory views last until they are closed.
 * Views are dropped when the player or companion is gone or out of range. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RoxxyInteraction {
	private record View(UUID roxxy, long token, long until, boolean inventory) {}

	private static final Map<UUID, View> VIEWS = new HashMap<>();
	/**
	 * Shared counter, so every view gets a new token and a token from an earlier menu fails
	 * validMenu.
	 */
	private static long serial;

	private static long now(SorcererHead npc) {
		// Uses the same server clock as the tick sweep, so the until values compare with the
		// sweep's now whichever level she is in.
		return npc.m_9236_().m_7654_().m_129783_().m_46467_();
	}

	public static long menu(SorcererHead npc, ServerPlayer player) {
		long token = ++serial;
		VIEWS.put(player.m_20148_(), new View(npc.m_20148_(), token, now(npc) + 60L, false));
		npc.holdPosition();
		return token;
	}

	public static void inventory(SorcererHead npc, ServerPlayer player) {
		VIEWS.put(player.m_20148_(), new View(npc.m_20148_(), ++serial, Long.MAX_VALUE, true));
		npc.holdPosition();
	}

	public static void inventoryClosed(SorcererHead npc, ServerPlayer player) {
		View view = VIEWS.get(player.m_20148_());
		// Removes the view only if it is an inventory view of this companion, so closing an old
		// inventory leaves a newer menu view in place.
		if (view != null && view.inventory && view.roxxy.equals(npc.m_20148_())) {
			VIEWS.remove(player.m_20148_());
		}
	}

	public static boolean validMenu(SorcererHead npc, ServerPlayer player, long token) {
		View v = VIEWS.get(player.m_20148_());
		// 81.0 is a squared distance, meaning 9 blocks.
		return v != null && !v.inventory
				&& v.token == token && v.roxxy.equals(npc.m_20148_()) && v.until > now(npc)
				&& player.m_6084_() && player.m_9236_() == npc.m_9236_()
				&& player.m_20280_(npc) <= 81.0;
	}

	public static void pulse(SorcererHead npc, ServerPlayer player, long token, boolean close) {
		if (!validMenu(npc, player, token)) return;
		// Closing drops the view. Otherwise the same token gets a fresh 60-tick expiry.
		if (close) VIEWS.remove(player.m_20148_());
		else VIEWS.put(player.m_20148_(), new View(npc.m_20148_(), token, now(npc) + 60L, false));
	}

	public static boolean holding(SorcererHead npc) {
		// Always false on the client, where the map is not used.
		if (npc.m_9236_().f_46443_) return false;
		long now = now(npc);
		return VIEWS.values().stream()
				.anyMatch(v -> v.roxxy.equals(npc.m_20148_()) && v.until > now);
	}

	public static void forget(SorcererHead npc) {
		VIEWS.values().removeIf(v -> v.roxxy.equals(npc.m_20148_()));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || VIEWS.isEmpty()) return;
		long now = event.getServer().m_129783_().m_46467_();
		// Drops views whose player is gone or dead, whose time has passed, or whose companion is
		// missing, dead or more than 9 blocks away.
		VIEWS.entrySet().removeIf(entry -> {
			ServerPlayer p = event.getServer().m_6846_().m_11259_(entry.getKey());
			View v = entry.getValue();
			if (p == null || !p.m_6084_() || now >= v.until) return true;
			Entity entity = p.m_284548_().m_8791_(v.roxxy);
			if (!(entity instanceof SorcererHead npc) || !npc.m_6084_()
					|| p.m_20280_(npc) > 81.0) {
				return true;
			}
			// Menu views otherwise stay until they expire.
			if (!v.inventory) return false;
			AbstractContainerMenu openMenu = p.f_36096_;
			// An inventory view ends once the player's open menu is neither this companion's
			// IsaInventoryMenu nor a merchant menu in which she trades with this player.
			return (!(openMenu instanceof IsaInventoryMenu menu)
					|| menu.companion() != npc)
					&& (!(openMenu instanceof MerchantMenu)
					|| npc.m_7962_() != p);
		});
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// The map is static, so it would otherwise carry views into the next server started in the
		// same JVM.
		VIEWS.clear();
	}

	private RoxxyInteraction() {
	}
}
