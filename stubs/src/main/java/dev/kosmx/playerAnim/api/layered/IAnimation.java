// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Something that moves a player's body parts; by default it leaves every part where it is. */
public interface IAnimation {
    default boolean isActive() {
        return false;
    }

    default void tick() {
    }

    default Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        return value;
    }
}
