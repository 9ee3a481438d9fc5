// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * The Curios entry points. The stand-in defines no curio slot types (they come from Curios' own
 * data), so no entity has a curio inventory and no item is a curio.
 */
public class CuriosApi {
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return LazyOptional.empty();
    }

    public static Optional<ISlotType> getSlot(String identifier, Level level) {
        return Optional.empty();
    }

    public static LazyOptional<ICurio> getCurio(ItemStack stack) {
        return LazyOptional.empty();
    }

    /** A stack fits a slot type when the item carries the curios tag of that type (or "curio"). */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", slotContext.identifier())))
                || stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", "curio")));
    }
}
