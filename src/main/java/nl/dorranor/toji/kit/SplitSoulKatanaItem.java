/*
 * Defines a single-stack sword whose durability is kept from dropping: the Forge damageItem hook
 * reports 0 damage, and the default stack carries the vanilla Unbreakable tag.
 */
package nl.dorranor.toji.kit;

import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/** Sword that never takes durability damage. */
public final class SplitSoulKatanaItem extends SwordItem {
	public SplitSoulKatanaItem() {
		super(Tiers.WOOD, 4, -2.4F, new Item.Properties().m_41487_(1).m_41486_());
	}

	public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> broken) {
		return 0;
	}

	/**
	 * True only for a stack of exactly one.
	 */
	public boolean m_8120_(ItemStack stack) { return stack.m_41613_() == 1; }

	public int m_6473_() { return 22; }

	@Override
	public ItemStack m_7968_() {
		ItemStack stack = super.m_7968_();
		stack.m_41784_().m_128379_("Unbreakable", true);
		return stack;
	}
}
