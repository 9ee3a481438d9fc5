// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.pathfinder;

/** What a block is to a walker; a mob keeps a cost (malus) per type. */
public enum BlockPathTypes {
    BLOCKED, OPEN, WALKABLE, WATER, LAVA, DANGER_FIRE, DAMAGE_FIRE, DOOR_OPEN, DOOR_WOOD_CLOSED, FENCE, LEAVES
}
