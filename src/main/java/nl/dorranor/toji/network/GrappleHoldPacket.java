/*
 * Sends one boolean from the client to the server, where BossGrappleAbility.hold gets it with the
 * sending player on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;

public record GrappleHoldPacket(boolean holding) {

    public static void encode(GrappleHoldPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.holding);
    }

    public static GrappleHoldPacket decode(FriendlyByteBuf buffer) {
        return new GrappleHoldPacket(buffer.readBoolean());
    }

    public static void handle(GrappleHoldPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Without a sender the flag is discarded, yet the packet is still marked handled
            // below.
            if (context.getSender() != null) {
                BossGrappleAbility.hold(context.getSender(), packet.holding);
            }
        });
        context.setPacketHandled(true);
    }
}
