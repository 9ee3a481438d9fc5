// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** A menu: its slots over containers, its data slots, the carried stack and the clicks on them. */
public class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /** Sends changed slots and data to the viewer; the stand-in's menus are shared, so it only clears the change flags. */
    public void m_38946_() {
        for (DataSlot d : dataSlots) d.m_39409_();
    }

    /**
     * The client's copy takes the server's slots, carried stack and data, as the container
     * content and data packets bring them.
     */
    public void copyFrom(AbstractContainerMenu server) {
        for (int i = 0; i < Math.min(f_38839_.size(), server.f_38839_.size()); i++) {
            Slot slot = f_38839_.get(i);
            ItemStack stack = server.f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(slot.m_7993_(), stack)) slot.f_40218_.m_6836_(slot.getSlotIndex(), stack.m_41777_());
        }
        carried = server.carried.m_41777_();
        for (int i = 0; i < Math.min(dataSlots.size(), server.dataSlots.size()); i++) dataSlots.get(i).m_6422_(server.dataSlots.get(i).m_6501_());
    }

    public void m_150429_() {
        m_38946_();
    }

    public void m_6199_(Container container) {
        m_38946_();
    }

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    public boolean m_6875_(Player player) {
        return true;
    }

    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** A shift-click's plain part: move puts the slot's stack elsewhere; gives it as it was, or EMPTY when nothing moved. */
    protected ItemStack quickMove(int index, java.util.function.Predicate<ItemStack> move) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        if (!move.test(stack)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return before;
    }

    /** The menu closes: a carried stack goes back to the player. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            giveBack(player, carried);
            carried = ItemStack.f_41583_;
        }
    }

    /** Gives the container's stacks back to the player. */
    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_()) giveBack(player, stack);
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
    }

    public static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    /** Moves the stack into slots start..end (end exclusive), merging first; true if anything moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack in = slot.m_7993_();
                if (in.m_41619_() || !ItemStack.m_150942_(stack, in)) continue;
                int limit = slot.m_5866_(in);
                int room = limit - in.m_41613_();
                if (room <= 0) continue;
                int put = Math.min(room, stack.m_41613_());
                stack.m_41774_(put);
                in.m_41769_(put);
                slot.m_6654_();
                moved = true;
            }
        }
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (slot.m_6657_() || !slot.m_5857_(stack)) continue;
            int put = Math.min(stack.m_41613_(), slot.m_5866_(stack));
            slot.m_5852_(stack.m_41620_(put));
            moved = true;
            break;
        }
        return moved;
    }

    /** A click on a slot (slotId -999 is outside the window): pick up, put down, swap or quick-move. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (type == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            if (!slot.m_8010_(player)) return;
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                moved = m_7648_(player, slotId);
            }
            return;
        }
        if (type != ClickType.PICKUP || slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        ItemStack in = slot.m_7993_();
        if (carried.m_41619_()) {
            if (in.m_41619_() || !slot.m_8010_(player)) return;
            int take = button == 0 ? in.m_41613_() : (in.m_41613_() + 1) / 2;
            ItemStack taken = slot.m_6201_(take);
            carried = taken;
            slot.m_142406_(player, taken);
        } else if (slot.m_5857_(carried)) {
            if (in.m_41619_() || ItemStack.m_150942_(in, carried)) {
                carried = slot.m_150659_(carried, button == 0 ? carried.m_41613_() : 1);
            } else if (carried.m_41613_() <= slot.m_5866_(carried) && slot.m_8010_(player)) {
                ItemStack old = in;
                slot.m_5852_(carried);
                carried = old;
            }
        }
    }
}
