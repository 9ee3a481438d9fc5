/*
 * Carries a cursed slash or spider-web visual from the server to clients as two end points, a
 * color int, a web flag and a radius. encode and decode walk the fields in one fixed order, and
 * handle queues the work onto the main thread, where CursedClient.visual runs only when the side
 * is the client.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.CursedClient;

/**
 * Server-to-client slash or spider web visual from start to end.
 */
public record CursedVisualPacket(Vec3 start, Vec3 end, int color, boolean web, double radius) {
    public static void encode(CursedVisualPacket packet, FriendlyByteBuf buffer) {
        TechniqueFxPacket.vector(buffer, packet.start);
        TechniqueFxPacket.vector(buffer, packet.end);
        buffer.writeInt(packet.color);
        buffer.writeBoolean(packet.web);
        buffer.writeDouble(packet.radius);
    }

    public static CursedVisualPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so the two vector reads take start and
        // then end, as encode wrote them; reordering them would swap the points or misread every
        // field after them.
        return new CursedVisualPacket(TechniqueFxPacket.vector(buffer), TechniqueFxPacket.vector(buffer), buffer.readInt(), buffer.readBoolean(), buffer.readDouble());
    }

    public static void handle(CursedVisualPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CursedClient.visual(packet)));
        context.setPacketHandled(true);
    }
}
