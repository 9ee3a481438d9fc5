/*
 * Sends an entity id and an active flag from the server to the client, where
 * GrappleVisualState.update receives them on the main thread. On a dedicated server the queued
 * task does nothing.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.GrappleVisualState;

public record GrappleStatePacket(int entityId, boolean active) {

    public static void encode(GrappleStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.writeBoolean(packet.active);
    }

    public static GrappleStatePacket decode(FriendlyByteBuf buffer) {
        // The reads must match encode's order, with the id written through m_130130_ first and
        // then the boolean.
        return new GrappleStatePacket(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(GrappleStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GrappleVisualState.update(packet.entityId, packet.active)));
        context.setPacketHandled(true);
    }
}
