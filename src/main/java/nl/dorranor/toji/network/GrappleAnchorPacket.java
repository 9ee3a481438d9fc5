/*
 * Tells the client the point that a grappling player is pinned to; AbilitiesTest sees it go out
 * right after a finishing dash latches on. The three coordinates travel as doubles in x, y, z
 * order and come back the same way, and the client side receives the record through
 * GrappleVisualState.anchor on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.GrappleVisualState;

/**
 * Server-to-client point that the grappling player is pinned to.
 */
public record GrappleAnchorPacket(double x, double y, double z) {
    public static void encode(GrappleAnchorPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
    }

    public static GrappleAnchorPacket decode(FriendlyByteBuf buffer) {
        return new GrappleAnchorPacket(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(GrappleAnchorPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GrappleVisualState.anchor(packet)));
        context.setPacketHandled(true);
    }
}
