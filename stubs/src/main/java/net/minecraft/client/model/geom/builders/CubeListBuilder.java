// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** Collects the boxes of one part; texture offset and mirroring are remembered per box. */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder m_171480_() {
        this.mirror = true;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        return m_171488_(x, y, z, w, h, d, CubeDeformation.f_171458_);
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new ModelPart.Cube(x - grow.growX, y - grow.growY, z - grow.growZ,
                x + w + grow.growX, y + h + grow.growY, z + d + grow.growZ));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return cubes;
    }
}
