/*
 * Starts a raid countdown on the client. The packet holds an end value and a title, and
 * RaidCountdownClient.start receives the whole packet.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.guild.client.RaidCountdownClient;

public record RaidCountdownPacket(long end, String title) {
    /**
     * The title uses the limit 120, matched in decode.
     */
    public static void encode(RaidCountdownPacket p, FriendlyByteBuf b) { b.writeLong(p.end); b.m_130072_(p.title, 120); }
    public static RaidCountdownPacket decode(FriendlyByteBuf b) { return new RaidCountdownPacket(b.readLong(), b.m_130136_(120)); }
    /**
     * The client-only countdown class is reached only through DistExecutor on the client dist.
     */
    public static void handle(RaidCountdownPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RaidCountdownClient.start(p))); c.setPacketHandled(true); }
}
