/*
 * Carries a travel token and a cancel flag to the server, where the handler runs on the server
 * thread and passes the sending player and token to SorcererTravel.cancel or SorcererTravel.ready.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.SorcererTravel;

public record SorcererTravelReadyPacket(long token, boolean cancel) {
    public SorcererTravelReadyPacket(long token) {
        this(token, false);
    }

    /**
     * Writes the long and then the boolean, the same order decode reads them back, so the two
     * methods must change together or the flag is read from the wrong bytes.
     */
    public static void encode(SorcererTravelReadyPacket packet, FriendlyByteBuf buffer) {
        buffer.writeLong(packet.token);
        buffer.writeBoolean(packet.cancel);
    }

    public static SorcererTravelReadyPacket decode(FriendlyByteBuf buffer) {
        return new SorcererTravelReadyPacket(buffer.readLong(), buffer.readBoolean());
    }

    public static void handle(SorcererTravelReadyPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        value.enqueueWork(() -> {
            ServerPlayer player = value.getSender();
            // With no sending player there is no one to pass to SorcererTravel, so the packet is
            // ignored.
            if (player == null) {
                return;
            }
            if (packet.cancel) {
                SorcererTravel.cancel(player, packet.token);
            } else {
                SorcererTravel.ready(player, packet.token);
            }
        });
        value.setPacketHandled(true);
    }
}
