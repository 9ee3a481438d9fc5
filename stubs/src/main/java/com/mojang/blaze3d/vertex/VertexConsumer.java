// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    default VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    default VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    default VertexConsumer m_86008_(int overlay) {
        return this;
    }

    default VertexConsumer m_85969_(int light) {
        return this;
    }

    default void m_5752_() {
    }

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f p = matrix.transform(new Vector4f(x, y, z, 1f));
        return m_5483_(p.x(), p.y(), p.z());
    }

    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        return this;
    }

    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
            int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        m_85950_(r, g, b, a);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5752_();
    }
}
