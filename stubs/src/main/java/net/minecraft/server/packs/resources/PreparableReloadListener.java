// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.packs.resources;

/** Something that reloads its state when the resources are (re)loaded. */
public interface PreparableReloadListener {
    /** Called with the new resources; the default reloads nothing. */
    default void reloadFrom(ResourceManager manager) {}
}
