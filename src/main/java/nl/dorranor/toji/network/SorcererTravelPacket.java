/*
 * Tells the client about a sorcerer travel attempt, keyed by token: whether it starts, a stage
 * label and done/total progress counts, which ClientPacketScreens.sorcererTravel receives. The
 * two-argument constructor fills the stage with "Searching for village" and the progress with 0 of
 * 0.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.ClientPacketScreens;

public record SorcererTravelPacket(long token, boolean start, String stage,
                                   int done, int total) {
    public SorcererTravelPacket(long token, boolean start) {
        this(token, start, "Searching for village", 0, 0);
    }

    public static void encode(SorcererTravelPacket packet, FriendlyByteBuf buffer) {
        buffer.writeLong(packet.token);
        buffer.writeBoolean(packet.start);
        // The argument 128 here matches the one decode passes; changing it on only one side would
        // make the two ends read the stream differently.
        buffer.m_130072_(packet.stage, 128);
        buffer.m_130130_(packet.done);
        buffer.m_130130_(packet.total);
    }
    public static SorcererTravelPacket decode(FriendlyByteBuf buffer) {
        return new SorcererTravelPacket(buffer.readLong(), buffer.readBoolean(),
                buffer.m_130136_(128), buffer.m_130242_(), buffer.m_130242_());
    }
    public static void handle(SorcererTravelPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        // This runs only on the client dist and only once the main thread picks it up.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketScreens.sorcererTravel(packet)));
        context.setPacketHandled(true);
    }
}
