// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api.type;

import net.minecraft.resources.ResourceLocation;

/** A kind of curio slot (ring, necklace, ...). */
public interface ISlotType {
    String getIdentifier();

    ResourceLocation getIcon();
}
