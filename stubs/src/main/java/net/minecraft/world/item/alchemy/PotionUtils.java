// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/** The potion and extra effects kept in a stack's tag. */
public final class PotionUtils {
    private PotionUtils() {
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.m_41784_().m_128359_("Potion", potion.name());
        return stack;
    }

    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return Potions.byName(tag == null ? "" : tag.m_128461_("Potion"));
    }

    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (effects.isEmpty()) return stack;
        CompoundTag tag = stack.m_41784_();
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        for (MobEffectInstance effect : effects) list.add(effect.m_19555_(new CompoundTag()));
        tag.m_128365_("CustomPotionEffects", list);
        return stack;
    }

    /** The potion's effects followed by the stack's own. */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> out = new ArrayList<>(m_43579_(stack).m_43488_());
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            ListTag list = tag.m_128437_("CustomPotionEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (effect != null) out.add(effect);
            }
        }
        return out;
    }
}
