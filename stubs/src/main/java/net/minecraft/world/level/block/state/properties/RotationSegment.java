// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Sixteen rotation segments; a horizontal direction maps to its segment (south is 0, clockwise). */
public class RotationSegment {
    public static int m_245225_(Direction direction) {
        return switch (direction) {
            case SOUTH -> 0;
            case WEST -> 4;
            case NORTH -> 8;
            case EAST -> 12;
            default -> 0;
        };
    }
}
