// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A posed part of a model: boxes in pixels, an offset, a rotation, a scale, and named children. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1f;
    public float f_233554_ = 1f;
    public float f_233555_ = 1f;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
        children.forEach((name, child) -> child.name = name);
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public boolean m_233562_(String name) {
        return children.containsKey(name);
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    /** Puts the part at a pose. */
    public void pose(PartPose pose) {
        m_104227_(pose.f_171405_, pose.f_171406_, pose.f_171407_);
        m_171327_(pose.f_171408_, pose.f_171409_, pose.f_171410_);
    }

    /** Moves the pose to this part: offset in pixels (1/16 block), then rotation, then scale. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16f, f_104201_ / 16f, f_104202_ / 16f);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) {
            pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1 || f_233554_ != 1 || f_233555_ != 1) {
            pose.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) {
        m_104306_(pose, out, light, overlay, 1f, 1f, 1f, 1f);
    }

    /** Writes each visible box as six quads, then the children, under this part's pose. */
    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b,
            float a) {
        if (posedParts != null && !name.isEmpty() && !f_104207_) posedParts.add(name + " hidden");
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        if (posedParts != null && !name.isEmpty() && (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0)) {
            posedParts.add(String.format("%s %.2f %.2f %.2f", name, f_104203_, f_104204_, f_104205_));
        }
        pose.m_85836_();
        m_104299_(pose);
        if (!f_233556_) {
            Matrix4f matrix = pose.m_85850_().m_252922_();
            Matrix3f normal = pose.m_85850_().m_252943_();
            for (Cube cube : cubes) {
                cube.write(matrix, normal, out, light, overlay, r, g, b, a);
            }
        }
        if (drawnParts != null && !f_233556_ && !cubes.isEmpty() && !name.isEmpty()) drawnParts.add(name);
        for (ModelPart child : children.values()) {
            child.m_104306_(pose, out, light, overlay, r, g, b, a);
        }
        pose.m_85849_();
    }

    /** The name its parent knows it by ("" for a root). */
    private String name = "";
    private static java.util.Collection<String> drawnParts;
    private static java.util.Collection<String> posedParts;

    /** From now on each named part that is hidden, or turned (x, y, z rotation in radians), goes to sink (none when null). */
    public static void recordPoses(java.util.Collection<String> sink) {
        posedParts = sink;
    }

    /** From now on the names of the parts that draw boxes go to sink (none when null). */
    public static void recordDrawnParts(java.util.Collection<String> sink) {
        drawnParts = sink;
    }

    /** A box from (x,y,z) to (x+w,y+h,z+d) in pixels, grown on every side by the deformation. */
    public record Cube(float x0, float y0, float z0, float x1, float y1, float z1) {
        private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        private static final float[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

        void write(Matrix4f matrix, Matrix3f normal, VertexConsumer out, int light, int overlay,
                float r, float g, float b, float a) {
            for (int f = 0; f < 6; f++) {
                Vector3f n = normal.transform(new Vector3f(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]));
                for (int corner : FACES[f]) {
                    float x = (corner & 4) == 0 ? x0 : x1;
                    float y = (corner & 2) == 0 ? y0 : y1;
                    float z = (corner & 1) == 0 ? z0 : z1;
                    Vector4f p = matrix.transform(new Vector4f(x / 16f, y / 16f, z / 16f, 1f));
                    out.m_5954_(p.x(), p.y(), p.z(), r, g, b, a, 0f, 0f, overlay, light, n.x(), n.y(), n.z());
                }
            }
        }
    }
}
