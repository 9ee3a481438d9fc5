/*
 * Builds an orthonormal camera basis from a forward direction and an up hint, then turns
 * eye-relative world points into eye space or into a 4x4 rotation matrix.
 */
package nl.dorranor.toji.visuals.geometry;

import nl.dorranor.toji.visuals.geometry.SukunaGeometry.V;

/** Camera rotation basis for world drawing. */
public record WorldViewBasis(V right, V up, V back) {
    /**
     * back is the opposite of forward; when forward is parallel to worldUp, another axis is
     * crossed instead so right never collapses to zero.
     */
    public static WorldViewBasis looking(V forwardToWorld, V worldUp) {
        V z = forwardToWorld.norm();
        V x = z.cross(worldUp);
        if (x.length() < 1.0E-8) x = z.cross(Math.abs(z.y()) > 0.9 ? V.X : V.UP);
        x = x.norm();
        V y = z.scale(-1.0).cross(x).norm();
        return new WorldViewBasis(x, y, z.scale(-1.0));
    }

    private static double dot(V a, V b) { return a.x() * b.x() + a.y() * b.y() + a.z() * b.z(); }

    public V eye(V worldRelativeToEye) {
        // R is orthonormal; dotting with its columns is R-transpose * point.
        return new V(dot(right, worldRelativeToEye), dot(up, worldRelativeToEye), dot(back, worldRelativeToEye));
    }

    /** Column-major rotation matrix. */
    public float[] matrix() {
        // Each basis vector fills a row, which makes this the transpose of the basis, the same
        // mapping eye applies.
        return new float[] {
                (float) right.x(), (float) up.x(), (float) back.x(), 0f,
                (float) right.y(), (float) up.y(), (float) back.y(), 0f,
                (float) right.z(), (float) up.z(), (float) back.z(), 0f,
                0f, 0f, 0f, 1f };
    }
}
