// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client-side rendering hooks of an item. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() { };

    /** The extensions the stack's item gave in its initializeClient, or the defaults. */
    static IClientItemExtensions of(ItemStack stack) {
        return Cache.BY_ITEM.computeIfAbsent(stack.m_41720_(), item -> {
            IClientItemExtensions[] given = {DEFAULT};
            item.initializeClient(extensions -> given[0] = extensions);
            return given[0];
        });
    }

    /** The armor model to draw; the default keeps the vanilla one. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
            HumanoidModel<?> original) {
        return original;
    }

    final class Cache {
        private static final java.util.Map<net.minecraft.world.item.Item, IClientItemExtensions> BY_ITEM = new java.util.HashMap<>();

        private Cache() {
        }
    }
}
