// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The player's 36 main slots (0-8 the hotbar), 4 armor slots (100-103 when saved) and the offhand (150). */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private List<ItemStack> compartment(int slot) {
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        return f_35976_;
    }

    private int offset(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot < 0 || slot >= 41 ? ItemStack.f_41583_ : compartment(slot).get(offset(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < 41) compartment(slot).set(offset(slot), stack);
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** Adds the stack: first onto matching stacks, then into free slots; true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        // Unlike the game, which tops up the selected slot and then the offhand before the main
        // slots, only main slots take items here, and a free slot gets the whole remainder even
        // past the item's maximum stack size.
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41613_() < here.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                here.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36062_();
            if (free < 0) return false;
            f_35974_.set(free, stack.m_41777_());
            stack.m_41764_(0);
        }
        return true;
    }

    public boolean m_18949_(Set<Item> items) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (!stack.m_41619_() && items.contains(stack.m_41720_())) return true;
        }
        return false;
    }

    public int m_18947_(Item item) {
        int count = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41720_() == item) count += stack.m_41613_();
        }
        return count;
    }

    /** Each stack's inventory tick, slot by slot of each compartment (selected: the slot number is the held one). */
    public void tick() {
        for (List<ItemStack> compartment : List.of(f_35974_, f_35975_, f_35976_))
            for (int i = 0; i < compartment.size(); i++)
                if (!compartment.get(i).m_41619_()) compartment.get(i).m_41666_(f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, other.m_8020_(i));
        f_35977_ = other.f_35977_;
    }

    public void dropAll() {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (!stack.m_41619_()) {
                f_35978_.m_36176_(stack, true);
                m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128344_("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            stack.m_41739_(tag);
            list.add(tag);
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < 36) m_6836_(slot, stack);
            else if (slot >= 100 && slot < 104) m_6836_(36 + slot - 100, stack);
            else if (slot == 150) m_6836_(40, stack);
        }
    }
}
