/*
 * Counts, grants and spends binding vows in a player's inventory. count scans every slot and sums
 * the stacks that hold a vow. reward tries the inventory first and drops the vow when there is no
 * room. consume takes one vow from the first slot that holds any. reward and consume both mark the
 * inventory changed and update the player's inventory menu, so the client sees the new stacks.
 */
package nl.dorranor.toji.progression;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.TojiContent;

public final class BindingVows {
    public static int count(Player player) {
        int count = 0;
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (stack.m_150930_(TojiContent.BINDING_VOW.get())) {
                // Whole stack sizes are added, so stacks of 64 and 3 give 67.
                count += stack.m_41613_();
            }
        }
        return count;
    }

    public static void reward(ServerPlayer player) {
        ItemStack binding = new ItemStack(TojiContent.BINDING_VOW.get());
        // Room exists if there is a free slot or a stack of vows that is not full yet
        boolean stored = player.m_150109_().m_36062_() >= 0;
        if (!stored) {
            for (ItemStack slot : player.m_150109_().f_35974_) {
                if (ItemStack.m_150942_(slot, binding) && slot.m_41613_() < slot.m_41741_()) {
                    stored = true;
                    break;
                }
            }
            ItemStack held = player.m_21206_();
            stored = stored || (ItemStack.m_150942_(held, binding) && held.m_41613_() < held.m_41741_());
        }
        // Drop the vow at the player when it cannot be added to the inventory
        if (!stored || !player.m_150109_().m_36054_(binding)) {
            player.m_36176_(binding, false);
        }
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    public static boolean consume(ServerPlayer player) {
        // Slots are checked in index order and only the first matching one is shrunk by one; with
        // no vow anywhere the method returns false and changes nothing.
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (stack.m_150930_(TojiContent.BINDING_VOW.get())) {
                stack.m_41774_(1);
                player.m_150109_().m_6596_();
                player.f_36095_.m_38946_();
                return true;
            }
        }
        return false;
    }
}
