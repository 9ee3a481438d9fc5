// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

public enum StructureCheckResult {
    START_PRESENT, START_NOT_PRESENT, CHUNK_LOAD_NEEDED
}
