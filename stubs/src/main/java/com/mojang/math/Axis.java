// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the quaternion turning about it. */
@FunctionalInterface
public interface Axis {
    Axis f_252529_ = a -> new Quaternionf().rotationX(a);
    Axis f_252436_ = a -> new Quaternionf().rotationY(a);
    Axis f_252403_ = a -> new Quaternionf().rotationZ(a);

    /** rotation, in radians */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180f));
    }
}
