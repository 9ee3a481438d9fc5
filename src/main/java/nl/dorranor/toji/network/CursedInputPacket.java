/*
 * Sends a cursed-ability input from the client to the server. The input is an action code plus the
 * look yaw and pitch, and the server hands these to CursedAbility.input on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.cursed.CursedAbility;

public record CursedInputPacket(int action, float yaw, float pitch) {
    /**
     * The action goes out as a single byte and is read back unsigned, so only 0 to 255 round-trip.
     * For example, 300 keeps its low eight bits and arrives as 44.
     */
    public static void encode(CursedInputPacket p, FriendlyByteBuf b) { b.writeByte(p.action); b.writeFloat(p.yaw); b.writeFloat(p.pitch); }
    public static CursedInputPacket decode(FriendlyByteBuf b) { return new CursedInputPacket(b.readUnsignedByte(), b.readFloat(), b.readFloat()); }
    /**
     * The work is queued onto the main thread and skipped when the context has no sending player.
     */
    public static void handle(CursedInputPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> { if (c.getSender() != null) CursedAbility.input(c.getSender(), p.action, p.yaw, p.pitch); }); c.setPacketHandled(true); }
}
