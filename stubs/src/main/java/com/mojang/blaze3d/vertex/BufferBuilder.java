// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Records the vertices written to it: position, colour and texture coordinates. */
public class BufferBuilder implements VertexConsumer {
    public record Vertex(double x, double y, double z, int color, float u, float v) {
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private double x, y, z;
    private int color = 0xFFFFFFFF;
    private float u, v;

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public void m_5752_() {
        vertices.add(new Vertex(x, y, z, color, u, v));
    }

    public List<Vertex> vertices() {
        return vertices;
    }
}
