// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.resources.model;

/** Baked block and item models are not loaded in the stand-in; this only stands for their store. */
public class ModelManager {
}
