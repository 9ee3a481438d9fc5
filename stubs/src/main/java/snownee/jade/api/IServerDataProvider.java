// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** Collects on the server the data a tooltip shows on the client. */
public interface IServerDataProvider<T> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);
}
