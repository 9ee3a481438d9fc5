package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.origins.PowerSelection;

/**
 * Client-to-server choice of a power from the selection screen.
 */
public record ChooseOriginPacket(byte power) {
    public static void encode(ChooseOriginPacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.power);
    }

    public static ChooseOriginPacket decode(FriendlyByteBuf buffer) {
        return new ChooseOriginPacket(buffer.readByte());
    }

    public static void handle(ChooseOriginPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The screen waits for the echo, so the state is synced even when the switch is refused.
            PowerSelection.select(player, packet.power);
            TojiNetwork.syncOrigin(player);
        });
        context.setPacketHandled(true);
    }
}
