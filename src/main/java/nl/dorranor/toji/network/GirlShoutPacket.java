/*
 * Carries a yaw and pitch from the client to the server, where GirlShout.activate runs for the
 * sending player on the main thread. A packet without a sender is dropped.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.girl.GirlShout;

public record GirlShoutPacket(float yaw, float pitch) {

    public static void encode(GirlShoutPacket packet, FriendlyByteBuf buffer) {
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
    }

    public static GirlShoutPacket decode(FriendlyByteBuf buffer) {
        return new GirlShoutPacket(buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(GirlShoutPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Both floats are passed on unchanged, with no range or finiteness check, so activate
            // receives whatever angles the client wrote.
            if (context.getSender() != null) {
                GirlShout.activate(context.getSender(), packet.yaw, packet.pitch);
            }
        });
        context.setPacketHandled(true);
    }
}
