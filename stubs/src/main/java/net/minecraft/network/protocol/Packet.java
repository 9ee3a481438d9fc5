// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;

/** A message from one side to the other; T is the listener that handles it. */
public interface Packet<T> {
    /** write: the packet's fields in order */
    default void m_5779_(FriendlyByteBuf buf) {
    }
}
