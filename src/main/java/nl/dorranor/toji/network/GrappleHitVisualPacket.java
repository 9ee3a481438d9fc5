/*
 * Describes one grapple punch for the client: the puncher's entity id, the hit point, whether the
 * off hand struck, a hit count and whether the punch is part of a pummel. encode writes the two
 * ints with m_130130_ and the rest as plain values, decode reads them back in the same order, and
 * handle gives the record to GrappleHitVisuals.show on the client's main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.grapple.client.GrappleHitVisuals;

/**
 * Server-to-client grapple punch: who hit, where, with which hand, the hit count and pummel mode.
 */
public record GrappleHitVisualPacket(int playerId, double x, double y, double z, boolean offhand, int hit, boolean pummel) {
    public static void encode(GrappleHitVisualPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.playerId);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeBoolean(packet.offhand);
        buffer.m_130130_(packet.hit);
        buffer.writeBoolean(packet.pummel);
    }

    public static GrappleHitVisualPacket decode(FriendlyByteBuf buffer) {
        // The two m_130242_ calls pair with the two m_130130_ writes: the first is the player id,
        // the second the hit count in sixth place.
        return new GrappleHitVisualPacket(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readBoolean(), buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(GrappleHitVisualPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GrappleHitVisuals.show(packet)));
        context.setPacketHandled(true);
    }
}
