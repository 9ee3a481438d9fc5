// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Wings worn on the chest: a jump in the air spreads them and the player glides. */
public class ElytraItem extends Item {
    public ElytraItem(Item.Properties properties) {
        super(properties);
    }

    /** Whether the stack is wings that can still carry (not worn down to the last point). */
    public static boolean isFlyEnabled(ItemStack stack) {
        return stack.m_41720_() instanceof ElytraItem && stack.m_41773_() < stack.m_41776_() - 1;
    }

    /** Using the wings puts them on, swapping with what was worn on the chest. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        ItemStack worn = player.m_6844_(EquipmentSlot.CHEST);
        player.m_8061_(EquipmentSlot.CHEST, held.m_41777_());
        return InteractionResultHolder.m_19096_(worn.m_41777_());
    }
}
