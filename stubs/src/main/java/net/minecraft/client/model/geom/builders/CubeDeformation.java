// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model.geom.builders;

/** How far a box grows past its size on each side, per axis, in pixels. */
public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0f);

    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float x, float y, float z) {
        this.growX = x;
        this.growY = y;
        this.growZ = z;
    }

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    /** This deformation grown further on every side (a layer over the skin, such as a sleeve). */
    public CubeDeformation extend(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }
}
