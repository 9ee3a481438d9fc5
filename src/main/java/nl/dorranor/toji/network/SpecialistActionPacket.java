/*
 * Forwards a player's action on a school specialist's screen to the server as an NPC UUID and an
 * action code, and hands both to SchoolSpecialists.action.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.SchoolSpecialists;

public record SpecialistActionPacket(UUID npc, int action) {
    public static void encode(SpecialistActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.npc);
        // Sent as one byte and read unsigned, so codes outside 0–255 do not survive; -1 would
        // arrive as 255.
        buffer.writeByte(packet.action);
    }
    public static SpecialistActionPacket decode(FriendlyByteBuf buffer) {
        return new SpecialistActionPacket(buffer.m_130259_(), buffer.readUnsignedByte());
    }
    public static void handle(SpecialistActionPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        // This runs on the main thread. A null sender means no player sent the packet, and the
        // request is dropped. The npc UUID is passed on unchanged, so SchoolSpecialists.action
        // decides what it refers to.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                SchoolSpecialists.action(player, packet.npc, packet.action);
            }
        });
        context.setPacketHandled(true);
    }
}
