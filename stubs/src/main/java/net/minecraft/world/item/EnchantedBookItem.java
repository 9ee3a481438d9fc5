// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/** A book holding enchantments under StoredEnchantments. */
public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        CompoundTag root = stack.m_41784_();
        ListTag list = m_41163_(stack);
        String id = String.valueOf(instance.f_44947_.id());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128461_("id").equals(id)) {
                if (entry.m_128451_("lvl") < instance.f_44948_) entry.m_128376_("lvl", (short) instance.f_44948_);
                root.m_128365_("StoredEnchantments", list);
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", id);
        entry.m_128376_("lvl", (short) instance.f_44948_);
        list.add(entry);
        root.m_128365_("StoredEnchantments", list);
    }

    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack book = new ItemStack(Items.f_42690_);
        m_41153_(book, instance);
        return book;
    }
}
