// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

/** The stacks of one slot type, whose count can change. */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
