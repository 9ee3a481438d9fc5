/*
 * Delivers a Sukuna warning to the client for one sorcerer, carrying that sorcerer's UUID and a
 * diameter, and passes it to SukunaClient.warning on the main thread, client side only.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.boss.client.SukunaClient;

public record SukunaWarningPacket(UUID sorcerer, int diameter) {
    public static void encode(SukunaWarningPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sorcerer);
        // diameter is written with m_130130_ and read back with m_130242_ in decode; the pair must
        // stay matched, or the read ends up misaligned.
        buffer.m_130130_(packet.diameter);
    }
    public static SukunaWarningPacket decode(FriendlyByteBuf buffer) {
        return new SukunaWarningPacket(buffer.m_130259_(), buffer.m_130242_());
    }
    public static void handle(SukunaWarningPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SukunaClient.warning(packet)));
        context.setPacketHandled(true);
    }
}
