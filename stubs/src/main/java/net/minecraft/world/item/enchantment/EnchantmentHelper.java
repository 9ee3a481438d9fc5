// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reads and writes the enchantments kept in a stack's tag. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    private static ListTag list(ItemStack stack) {
        return stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_();
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        ListTag list = list(stack);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Enchantment e = Enchantment.byId(entry.m_128461_("id"));
            // The level is used exactly as stored, whereas Minecraft clamps it to the range 0
            // through 255.
            if (e != null) out.put(e, entry.m_128451_("lvl"));
        }
        return out;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
            if (e.getKey() == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", String.valueOf(e.getKey().id()));
            entry.m_128376_("lvl", e.getValue().shortValue());
            list.add(entry);
        }
        // For an enchanted book, this stub replaces or clears the stored list, whereas Minecraft
        // adds to it and never removes it.
        String key = stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments";
        if (list.isEmpty()) stack.m_41749_(key);
        else stack.m_41784_().m_128365_(key, list);
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        // This stub counts a book's stored enchantments here, whereas Minecraft reads only the
        // Enchantments list.
        if (stack.m_41619_()) return 0;
        return m_44831_(stack).getOrDefault(enchantment, 0);
    }

    public static float m_44833_(ItemStack stack, MobType type) {
        float bonus = 0;
        for (Map.Entry<Enchantment, Integer> e : m_44831_(stack).entrySet()) bonus += e.getKey().m_7335_(e.getValue(), type);
        return bonus;
    }

    public static boolean m_44920_(ItemStack stack) {
        for (Enchantment e : m_44831_(stack).keySet()) if (e.m_6589_()) return true;
        return false;
    }

    /** After the victim is hurt by the attacker: its worn enchantments react. */
    public static void m_44823_(LivingEntity victim, Entity attacker) {
        if (victim == null) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            for (Map.Entry<Enchantment, Integer> e : m_44831_(victim.m_6844_(slot)).entrySet()) {
                e.getKey().m_7675_(victim, attacker, e.getValue());
            }
        }
    }

    /** After the attacker hurt the target: the attacker's enchantments act. */
    public static void m_44896_(LivingEntity attacker, Entity target) {
        if (attacker == null) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            for (Map.Entry<Enchantment, Integer> e : m_44831_(attacker.m_6844_(slot)).entrySet()) {
                e.getKey().m_7677_(attacker, target, e.getValue());
            }
        }
    }
}
