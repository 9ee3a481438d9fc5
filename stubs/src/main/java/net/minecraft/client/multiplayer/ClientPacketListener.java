// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.multiplayer;

/** The client's end of the connection; it exists while the client is in a world. */
public class ClientPacketListener {
}
