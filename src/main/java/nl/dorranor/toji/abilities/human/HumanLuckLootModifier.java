/*
 * A global loot modifier for players with the HUMAN origin whose loot table id path starts with
 * chests/. It gives a 15% chance to add one more single item, chosen from the loot already rolled.
 * CODEC reads only the standard conditions, so the modifier has no settings of its own.
 */
package nl.dorranor.toji.abilities.human;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import nl.dorranor.toji.origins.OriginState;

public final class HumanLuckLootModifier extends LootModifier {
	public static final Codec<HumanLuckLootModifier> CODEC = RecordCodecBuilder.create(i -> codecStart(i)
			.apply(i, HumanLuckLootModifier::new));

	public HumanLuckLootModifier(LootItemCondition[] conditions) {
		super(conditions);
	}

	@Override
	public Codec<? extends IGlobalLootModifier> codec() {
		return CODEC;
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
		// The loot is returned unchanged unless all four checks pass; the m_188501_ roll below
		// 0.15 is the 15% chance.
		if (!(context.m_78953_(LootContextParams.f_81455_) instanceof Player player)
				|| OriginState.origin(player) != OriginState.HUMAN
				|| !context.getQueriedLootTableId().m_135815_().startsWith("chests/")
				|| context.m_230907_().m_188501_() >= 0.15f) return loot;
		// Only stacks passing both !m_41619_ and m_41753_ are candidates, so a loot list with none
		// of them gains nothing.
		final List<ItemStack> candidates = loot.stream().filter(stack -> !stack.m_41619_() && stack.m_41753_()).toList();
		if (!candidates.isEmpty()) {
			// The pick is uniform over the candidates, and the m_41777_ result is set to count 1
			// and appended as a new entry. For example, a stack of 12 arrows adds one more arrow
			// entry.
			final ItemStack bonus = candidates.get(context.m_230907_().m_188503_(candidates.size())).m_41777_();
			bonus.m_41764_(1);
			loot.add(bonus);
		}
		return loot;
	}
}
