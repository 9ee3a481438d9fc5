// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model.geom;

/** Where a part sits in its parent (pixels) and how it is turned (radians). */
public final class PartPose {
    public static final PartPose f_171404_ = new PartPose(0, 0, 0, 0, 0, 0);

    public final float f_171405_;
    public final float f_171406_;
    public final float f_171407_;
    public final float f_171408_;
    public final float f_171409_;
    public final float f_171410_;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.f_171405_ = x;
        this.f_171406_ = y;
        this.f_171407_ = z;
        this.f_171408_ = xRot;
        this.f_171409_ = yRot;
        this.f_171410_ = zRot;
    }

    public static PartPose m_171419_(float x, float y, float z) {
        return new PartPose(x, y, z, 0, 0, 0);
    }

    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
