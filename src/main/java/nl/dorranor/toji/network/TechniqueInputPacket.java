/*
 * Sends a client's technique-wheel input to the server, where TechniqueWheel.input handles it for
 * the sending player. It carries an action code, a technique id string, and yaw and pitch.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.techniques.TechniqueWheel;

public record TechniqueInputPacket(int action, String id, float yaw, float pitch) {
    public static void encode(TechniqueInputPacket packet, FriendlyByteBuf buffer) {
        // action is one byte on the wire and read unsigned, so only 0–255 round-trip. id is
        // written with the argument 128, which decode repeats.
        buffer.writeByte(packet.action);
        buffer.m_130072_(packet.id, 128);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
    }

    public static TechniqueInputPacket decode(FriendlyByteBuf buffer) {
        return new TechniqueInputPacket(buffer.readUnsignedByte(), buffer.m_130136_(128),
                buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(TechniqueInputPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> {
            // A null sender, which happens when no player sent the packet, drops the input without
            // calling TechniqueWheel.input.
            if (context.getSender() != null) {
                TechniqueWheel.input(context.getSender(),
                        packet.action, packet.id, packet.yaw, packet.pitch);
            }
        });
        context.setPacketHandled(true);
    }
}
