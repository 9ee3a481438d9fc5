/*
 * Starts a titled cutscene on the client. The server sends a title, a subtitle and a tick count,
 * and GuildCutsceneClient.start runs on the client.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.guild.client.GuildCutsceneClient;

public record GuildCutscenePacket(String title, String subtitle, int duration) {
    /**
     * The limits 200 and 300 passed here are repeated in decode for the matching fields.
     */
    public static void encode(GuildCutscenePacket p, FriendlyByteBuf b) { b.m_130072_(p.title, 200); b.m_130072_(p.subtitle, 300); b.m_130130_(p.duration); }
    /**
     * Only the receiving side bounds the duration, to 20 to 400. For example, 5 becomes 20 and
     * 1000 becomes 400.
     */
    public static GuildCutscenePacket decode(FriendlyByteBuf b) { return new GuildCutscenePacket(b.m_130136_(200), b.m_130136_(300), Math.max(20, Math.min(400, b.m_130242_()))); }
    public static void handle(GuildCutscenePacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuildCutsceneClient.start(p))); c.setPacketHandled(true); }
}
