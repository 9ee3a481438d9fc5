// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/** Quarter turns about the vertical axis, clockwise seen from above. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation m_55952_(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    public Direction m_55954_(Direction direction) {
        if (direction.m_122434_() == Direction.Axis.Y) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.m_122427_();
            case CLOCKWISE_180 -> direction.m_122424_();
            case COUNTERCLOCKWISE_90 -> direction.m_122427_().m_122424_();
        };
    }

    /** A value out of count around a circle, turned by this rotation (a quarter is count / 4). */
    public int m_55949_(int value, int count) {
        return switch (this) {
            case NONE -> value;
            case CLOCKWISE_90 -> (value + count / 4) % count;
            case CLOCKWISE_180 -> (value + count / 2) % count;
            case COUNTERCLOCKWISE_90 -> (value + count * 3 / 4) % count;
        };
    }

    public static Rotation m_221990_(RandomSource random) {
        return values()[random.m_188503_(4)];
    }
}
