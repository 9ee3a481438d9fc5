/*
 * Puts a dash wound on an entity on the client. The entity travels as its network id, the wound
 * position as an offset from that entity's position, and an angle comes last. handle queues
 * DashImpactParticle.show with the whole record on the main thread, and it runs only on the client
 * side.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.dashattack.client.DashImpactParticle;

/**
 * Server-to-client dash wound on an entity; x, y and z are relative to the entity's position.
 */
public record DashWoundPacket(int entity, double x, double y, double z, float angle) {
    public static void encode(DashWoundPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entity);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.angle);
    }

    public static DashWoundPacket decode(FriendlyByteBuf buffer) {
        // The id comes back through m_130242_, the reader paired with encode's m_130130_, and the
        // three doubles and the float follow in the order they were written.
        return new DashWoundPacket(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat());
    }

    public static void handle(DashWoundPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DashImpactParticle.show(packet)));
        context.setPacketHandled(true);
    }
}
