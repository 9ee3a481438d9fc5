// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape held as the list of its boxes, in block units (0..1). */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public boolean isEmpty() {
        return m_83281_();
    }

    public List<AABB> m_83299_() {
        return boxes;
    }

    /** The box around all parts; throws for an empty shape. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.get(0);
        for (AABB b : boxes) all = all.m_82367_(b);
        return all;
    }

    /** The far edge along an axis, in block units; below everything when empty. */
    public double max(Direction.Axis axis) {
        return m_83297_(axis);
    }

    public double m_83297_(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = m_83215_();
        return switch (axis) {
            case X -> b.maxX;
            case Y -> b.maxY;
            case Z -> b.maxZ;
        };
    }
}
