// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);

    @Override
    default void reloadFrom(ResourceManager manager) {
        m_6213_(manager);
    }
}
