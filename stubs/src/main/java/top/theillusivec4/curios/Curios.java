// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios;

import net.minecraftforge.fml.common.Mod;

/** Curios as a mod, so that it is loaded; its slots are read with the data (see CuriosApi). */
@Mod("curios")
public final class Curios {
}
