/*
 * Reports that the player is attending to an NPC. The server receives the NPC's UUID and a close
 * flag and passes them with the sender to NpcAttention.pulse.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.NpcAttention;

public record NpcAttentionPacket(UUID npc, boolean close) {
    public static void encode(NpcAttentionPacket p, FriendlyByteBuf b) { b.m_130077_(p.npc); b.writeBoolean(p.close); }
    public static NpcAttentionPacket decode(FriendlyByteBuf b) { return new NpcAttentionPacket(b.m_130259_(), b.readBoolean()); }
    /**
     * The pulse is queued for the main thread and dropped when there is no sending player.
     */
    public static void handle(NpcAttentionPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> { if (c.getSender() != null) NpcAttention.pulse(c.getSender(), p.npc, p.close); }); c.setPacketHandled(true); }
}
