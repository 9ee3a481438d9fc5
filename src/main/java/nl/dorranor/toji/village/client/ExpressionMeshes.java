/*
 * Builds one mesh per face expression from a base name, appending each listed face's suffix, with
 * NEUTRAL given the bare base. Lookups for faces that were not listed fall back to the NEUTRAL
 * mesh, and an entity that is not an expression holder counts as NEUTRAL.
 */
package nl.dorranor.toji.village.client;

import java.util.EnumMap;

import net.minecraft.world.entity.Entity;

import nl.dorranor.toji.faces.FaceExpression;

public final class ExpressionMeshes {
    private final EnumMap<FaceExpression, AuthoredMesh> meshes = new EnumMap<>(FaceExpression.class);
    public ExpressionMeshes(String base, FaceExpression... faces) {
        meshes.put(FaceExpression.NEUTRAL, new AuthoredMesh(base));
        // A NEUTRAL entry in faces replaces the bare base mesh with base plus its suffix.
        for (FaceExpression face : faces) meshes.put(face, new AuthoredMesh(base + face.suffix()));
    }
    public AuthoredMesh get(FaceExpression face) {
        return meshes.getOrDefault(face, meshes.get(FaceExpression.NEUTRAL));
    }
    public AuthoredMesh get(Entity npc) {
        return get(npc instanceof FaceExpression.Holder holder ? holder.faceExpression() : FaceExpression.NEUTRAL);
    }
    /**
     * A preset face list to pass into the constructor.
     */
    public static final FaceExpression[] COMPANION = {FaceExpression.ANGRY, FaceExpression.HAPPY, FaceExpression.WINK, FaceExpression.OVERJOYED};
}
