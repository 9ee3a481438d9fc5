/*
 * Forwards an action code with a yaw and pitch from the client to GojoAbility.input for the
 * sending player, on the server's main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.gojo.GojoAbility;

public record GojoInputPacket(int action, float yaw, float pitch) {

    public static void encode(GojoInputPacket packet, FriendlyByteBuf buffer) {
        // writeByte keeps only the low 8 bits and decode reads them unsigned, so action survives
        // the round trip only within 0 to 255. For example, 256 arrives as 0 and -1 arrives as
        // 255.
        buffer.writeByte(packet.action);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
    }

    public static GojoInputPacket decode(FriendlyByteBuf buffer) {
        return new GojoInputPacket(buffer.readUnsignedByte(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(GojoInputPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player the input is dropped.
            if (player != null) {
                GojoAbility.input(player, packet.action, packet.yaw, packet.pitch);
            }
        });
        context.setPacketHandled(true);
    }
}
