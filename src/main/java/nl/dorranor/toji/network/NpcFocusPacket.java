/*
 * Names, by UUID, the NPC that now gives this player its attention. The UUID is written with
 * m_130077_ and read back with m_130259_, and handle binds it through NpcAttentionClient.bind on
 * the main thread, only when the side is the client.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.client.NpcAttentionClient;

/**
 * Server-to-client: the NPC that now gives this player its attention.
 */
public record NpcFocusPacket(UUID npc) {
    public static void encode(NpcFocusPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.npc);
    }

    public static NpcFocusPacket decode(FriendlyByteBuf buffer) {
        return new NpcFocusPacket(buffer.m_130259_());
    }

    public static void handle(NpcFocusPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NpcAttentionClient.bind(packet.npc)));
        context.setPacketHandled(true);
    }
}
