// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; with no real projection here every box counts as visible. */
public class Frustum {
    public boolean m_113029_(AABB box) {
        return box != null;
    }
}
