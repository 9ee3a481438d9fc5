// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.SlotContext;

/** What a curio item allows while worn. */
public interface ICurio {
    default boolean canEquip(SlotContext slotContext) {
        return true;
    }

    default boolean canUnequip(SlotContext slotContext) {
        return true;
    }
}
