// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** Tells the client a criterion of one advancement was completed, and whether that completed it. */
public record ClientboundUpdateAdvancementsPacket(ResourceLocation advancement, String criterion, boolean done)
        implements Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "Advancement[" + advancement + " " + criterion + (done ? ", done" : "") + "]";
    }
}
