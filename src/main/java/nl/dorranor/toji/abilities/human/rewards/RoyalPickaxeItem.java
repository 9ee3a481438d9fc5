/*
 * Netherite-tier pickaxe reward that never wears down: damageItem returns 0 for any amount. The
 * default stack also carries an Unbreakable tag. onDroppedByPlayer returns true, so dropping is
 * not blocked.
 */
package nl.dorranor.toji.abilities.human.rewards;

import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tiers;

public final class RoyalPickaxeItem extends PickaxeItem {

    public RoyalPickaxeItem() {
        // Attack bonus 1 and attack speed -2.8 are applied on top of the netherite tier values.
        super(Tiers.NETHERITE, 1, -2.8F, new Item.Properties().m_41486_());
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack s, Player p) {
        return true;
    }

    @Override
    public boolean m_142095_() {
        return true;
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> broken) {
        // Returning 0 discards the incoming amount, so stacks that lack the Unbreakable tag still
        // take no damage.
        return 0;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        // Only stacks holding exactly one item pass this check.
        return stack.m_41613_() == 1;
    }

    @Override
    public int m_6473_() {
        return 22;
    }

    @Override
    public ItemStack m_7968_() {
        ItemStack stack = super.m_7968_();
        // The Unbreakable tag is written only into stacks made through this default path.
        stack.m_41784_().m_128379_("Unbreakable", true);
        return stack;
    }
}
