// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int dx, dy, dz, data2d;

    Direction(int dx, int dy, int dz, int data2d) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.data2d = data2d;
    }

    /** getStepX */
    public int m_122429_() { return dx; }
    /** getStepY */
    public int m_122430_() { return dy; }
    /** getStepZ */
    public int m_122431_() { return dz; }

    /** getNormal */
    public Vec3i m_122436_() { return new Vec3i(dx, dy, dz); }

    /** getAxis */
    public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }

    /** getOpposite */
    public Direction m_122424_() { return m_122378_(-dx, -dy, -dz); }

    /** getClockWise (seen from above: north, east, south, west) */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** get2DDataValue: south 0, west 1, north 2, east 3 */
    public int m_122416_() { return data2d; }

    /** from2DDataValue */
    public static Direction m_122407_(int v) {
        return switch (Math.floorMod(v, 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }

    /** toYRot: the yaw a mob faces this way with */
    public float m_122435_() { return (data2d & 3) * 90f; }

    /** fromYRot */
    public static Direction m_122364_(double yaw) { return m_122407_((int) Math.floor(yaw / 90.0 + 0.5) & 3); }

    /** fromNormal, or null */
    public static Direction m_122378_(int x, int y, int z) {
        for (Direction d : values()) if (d.dx == x && d.dy == y && d.dz == z) return d;
        return null;
    }

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        /** isHorizontal */
        public boolean m_122479_() { return this != Y; }

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
