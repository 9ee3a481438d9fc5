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
        vector(buffer, packet.start);
        vector(buffer, packet.end);
        buffer.writeInt(packet.color);
        buffer.writeBoolean(packet.web);
        buffer.writeDouble(packet.radius);
    }

    public static CursedVisualPacket decode(FriendlyByteBuf buffer) {
        return new CursedVisualPacket(vector(buffer), vector(buffer), buffer.readInt(), buffer.readBoolean(), buffer.readDouble());
    }

    private static void vector(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_);
        buffer.writeDouble(vector.f_82480_);
        buffer.writeDouble(vector.f_82481_);
    }

    private static Vec3 vector(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(CursedVisualPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CursedClient.visual(packet)));
        context.setPacketHandled(true);
    }
}
