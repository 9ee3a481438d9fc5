// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server closed the menu of that id: the client closes its copy and the screen. */
public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
}
