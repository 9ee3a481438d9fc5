package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/**
 * Turns a villager into a {@code JujutsuSorcerer} when a player uses a binding vow on it.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class BindingVowSorcerers {
	/**
	 * Vows a villager into a {@code JujutsuSorcerer} bound to a free bed nearby.
	 *
	 * <p>The villager is removed only after the replacement is actually accepted by the world.</p>
	 */
	@SubscribeEvent
	public static void convert(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getTarget() instanceof Villager villager)
				|| !villager.m_6084_()
				|| villager.m_213877_()
				|| !event.getItemStack().m_150930_(TojiContent.BINDING_VOW.get())) {
			return;
		}

		// Once a vow is used on a villager the interaction is cancelled on both sides. The
		// villager's own handling never runs, even when no conversion follows.
		event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().m_5776_()));
		event.setCanceled(true);

		if (!(event.getEntity() instanceof ServerPlayer user) || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		// The bed search uses a radius of 16 around the villager. Without a free bed the player
		// only gets a message, and neither the villager nor the vow is used up.
		BlockPos bed = SorcererBeds.findAvailable(level, villager.m_20183_(), 16);
		if (bed == null) {
			user.m_5661_(Component.m_237115_("message.tojisurvival.sorcerer_no_bed"), true);
			return;
		}

		JujutsuSorcerer sorcerer = TojiContent.JUJUTSU_SORCERER.get().m_20615_(level);
		if (sorcerer == null) {
			return;
		}

		// The replacement takes the villager's position, rotation and two further properties
		// before it is spawned, so it appears in the villager's place.
		sorcerer.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(), villager.m_146908_(), villager.m_146909_());
		sorcerer.m_6593_(villager.m_7770_());
		sorcerer.m_20340_(villager.m_20151_());
		sorcerer.assignBed(bed);
		sorcerer.villageHome(villager.m_20183_());

		if (level.m_7967_(sorcerer)) {
			// Only consume the villager and the vow once the replacement is in the world.
			villager.m_146870_();
			if (!user.m_150110_().f_35937_) {
				event.getItemStack().m_41774_(1);
			}
		}
	}
}
