/*
 * A spear weapon built on the sword class. Holding use charges a throw, and releasing after at
 * least 10 ticks calls SpearProjectile.launch. A stack counts as in flight while its tag holds
 * SpearFlight, and such a stack cannot be used or thrown until that entry is cleared. Every throw
 * also has to pass KitInventory.usable.
 */
package nl.dorranor.toji.kit;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public final class SpearItem extends SwordItem {
    public SpearItem() {
        // Stack size 1; the wood tier together with 3 and -2.4 sets the sword attack values.
        super(Tiers.WOOD, 3, -2.4F, new Item.Properties().m_41487_(1).m_41486_());
    }

    public static boolean flying(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128403_("SpearFlight");
    }

    /**
     * Returning 0 means the spear never loses durability.
     */
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> broken) {
        return 0;
    }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    public boolean m_142095_() {
        return true;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Allows Enchantments.f_44955_, which SpearProjectile uses to scale return speed, and any
        // weapon-category enchantment, in addition to the sword's own rules.
        return enchantment == Enchantments.f_44955_ || enchantment.f_44672_ == EnchantmentCategory.WEAPON
                || super.canApplyAtEnchantingTable(stack, enchantment);
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    /**
     * m_5551_ receives the ticks left, so the time held is 72000 minus left.
     */
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Fails when the kit check rejects the stack or the spear is already out, so no charge
        // starts.
        if (!KitInventory.usable(player, stack) || flying(stack)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int left) {
        // Released with 71992 ticks left means 8 ticks held, which is below 10, so nothing is
        // thrown; 71990 left gives 10 and launches.
        if (entity instanceof ServerPlayer player && ((m_8105_(stack) - left) >= 10)
                && KitInventory.usable(player, stack) && !flying(stack)) {
            SpearProjectile.launch(player, stack);
        }
    }
}
