/*
 * Builds a PoseStack for a frame oriented by the camera's look and up vectors, after first
 * cancelling the render system's current model-view matrix.
 */
package nl.dorranor.toji.visuals.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

import nl.dorranor.toji.visuals.geometry.SukunaGeometry;
import nl.dorranor.toji.visuals.geometry.WorldViewBasis;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WorldEffectView {
    public static PoseStack create(Camera camera) {
        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        WorldViewBasis basis = WorldViewBasis.looking(
                new SukunaGeometry.V(look.x(), look.y(), look.z()),
                new SukunaGeometry.V(up.x(), up.y(), up.z()));
        // The result depends on the model-view matrix at the moment of the call. The normal matrix
        // below is the inverse-transpose of the upper 3×3, which keeps normals perpendicular under
        // non-uniform scale.
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix())
                .invert()
                .mul(new Matrix4f().set(basis.matrix()));
        PoseStack poses = new PoseStack();
        poses.m_85850_().m_252922_().set(matrix);
        poses.m_85850_().m_252943_().set(matrix).invert().transpose();
        return poses;
    }

    private WorldEffectView() {
    }
}
