/*
 * Sends a player's choice from a sorcerer's menu to the server as a target UUID plus a small
 * action code. On the server it is routed to the travel, dialogue, guild or Sukuna handlers.
 * encode and decode must keep the same field order. handle queues the work for the main thread and
 * marks the packet handled at once.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.boss.SukunaActivation;
import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.SorcererDialogue;
import nl.dorranor.toji.village.SorcererHead;
import nl.dorranor.toji.village.SorcererTravel;

public record SorcererActionPacket(UUID sorcerer, int action) {
    public static void encode(SorcererActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sorcerer);
        // action is sent as one byte and read back unsigned, so only 0–255 round-trip; for
        // example, 256 would arrive as 0.
        buffer.writeByte(packet.action);
    }
    public static SorcererActionPacket decode(FriendlyByteBuf buffer) {
        return new SorcererActionPacket(buffer.m_130259_(), buffer.readUnsignedByte());
    }
    public static void handle(SorcererActionPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The sender is null when no player sent the packet. The target must resolve to a
            // JujutsuSorcerer that is not a SorcererHead, or nothing happens.
            if (player != null && player.m_284548_().m_8791_(packet.sorcerer) instanceof JujutsuSorcerer sorcerer
                    && !(sorcerer instanceof SorcererHead)) {
                // The codes are not checked in numeric order: 0 warns, 3 requests travel, 2 talks,
                // 1 opens the guild view with 5 and "", and 4 then 5 are the Sukuna request and
                // confirmation. Any other code is ignored.
                if (packet.action == 0) {
                    SorcererTravel.warn(sorcerer, player);
                } else if (packet.action == 3) {
                    SorcererTravel.request(sorcerer, player);
                } else if (packet.action == 2) {
                    SorcererDialogue.talk(sorcerer, player);
                } else if (packet.action == 1) {
                    GuildService.open(sorcerer, player, 5, "");
                } else if (packet.action == 4) {
                    SukunaActivation.request(sorcerer, player);
                } else if (packet.action == 5) {
                    SukunaActivation.confirmAndStart(sorcerer, player);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
