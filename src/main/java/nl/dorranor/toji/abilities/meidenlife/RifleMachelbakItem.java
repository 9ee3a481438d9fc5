/*
 * An item held to charge. m_7203_ runs the gating checks and starts using the item. m_5929_
 * receives the remaining use ticks, derives the charge, fires through MeidenlifeAbility.fireRifle
 * once it reaches RIFLE_CHARGE_TICKS, then ends the use. m_5551_ is empty, so letting go before
 * the charge completes fires nothing.
 */
package nl.dorranor.toji.abilities.meidenlife;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.kit.KitInventory;

/** The Meidenlife rifle: held to charge, it fires once charged while the horse is near. */
public final class RifleMachelbakItem extends Item {
	public RifleMachelbakItem() {
		super(new Item.Properties().m_41487_(1).m_41486_());
	}

	@Override
	public int m_8105_(ItemStack stack) {
		// m_5929_ subtracts the remaining ticks from this value to get the charge; for example,
		// remaining 71988 gives a charge of 12.
		return 72000;
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.BOW;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Checked on both sides: the ability is active, the stack is usable, and the item is not
		// on the player's item cooldown. Any failure returns m_19100_ without starting use.
		if (!MeidenlifeAbility.active(player) || !KitInventory.usable(player, stack)
				|| player.m_36335_().m_41519_(this)) {
			return InteractionResultHolder.m_19100_(stack);
		}
		// Charging needs the horse nearby and the rifle off cooldown.
		if (player instanceof ServerPlayer serverPlayer) {
			if (!MeidenlifeAbility.nearHorse(serverPlayer)) {
				serverPlayer.m_5661_(Component.m_237115_("meidenlife.tojisurvival.need_horse"), true);
				return InteractionResultHolder.m_19100_(stack);
			}
			// A cooling rifle returns quietly, with no message, unlike the missing-horse case.
			if (MeidenlifeAbility.rifleCooling(serverPlayer) > 0) return InteractionResultHolder.m_19100_(stack);
			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_215772_, SoundSource.PLAYERS, 0.24F, 1.65F);
		}
		// Clients skip the horse and rifle-cooldown checks and start using anyway; the server
		// decides whether a shot ever fires.
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(stack);
	}

	/** Fires as soon as the charge is complete. */
	@Override
	public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {
		if (!(user instanceof ServerPlayer player)) return;
		// Re-checked on every call because the player may lose the ability, the usable stack or
		// the nearby horse mid-charge. Any failure calls m_5810_, the same call made after firing.
		if (!MeidenlifeAbility.active(player) || !KitInventory.usable(player, stack)
				|| !MeidenlifeAbility.nearHorse(player)) {
			player.m_5810_();
			return;
		}
		int charge = m_8105_(stack) - remaining;
		if (charge >= MeidenTuning.RIFLE_CHARGE_TICKS) {
			MeidenlifeAbility.fireRifle(player, charge);
			// Ending use right after firing gives one shot per hold; the next shot needs a new use
			// and a full charge.
			player.m_5810_();
		}
	}

	@Override
	public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remaining) {}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("item.tojisurvival.rifle_machelbak.tooltip"));
	}
}
