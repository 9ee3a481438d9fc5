/*
 * Carries one infusion art effect to clients. encode writes the record's fields in a fixed order,
 * and decode reads them back in that same order and rebuilds the record. handle queues
 * InfusionFx.art, which runs only on the client side. The point list is capped at MAX_POINTS on
 * decode, and the compact constructor stores points as an unmodifiable copy.
 */
package nl.dorranor.toji.infusion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.infusion.client.InfusionFx;

public record InfusionArtPacket(
        int type, int caster, Vec3 origin, Vec3 target, List<Vec3> points, boolean soul, long seed) {
    /**
     * decode rejects any count above this, but encode writes whatever size the list has, so
     * senders must keep lists at eight points or fewer.
     */
    public static final int MAX_POINTS = 8;

    public InfusionArtPacket {
        // List.copyOf gives an unmodifiable list detached from the caller's list, and it throws
        // NullPointerException if points or any element is null.
        points = List.copyOf(points);
    }

    /**
     * Writes the three coordinates as doubles, in the order the reading overload consumes them.
     */
    private static void vector(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    private static Vec3 vector(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Field order must match decode exactly: type, caster, origin, target, point count, points,
     * soul, seed.
     */
    public static void encode(InfusionArtPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.type);
        buffer.writeInt(packet.caster);
        vector(buffer, packet.origin);
        vector(buffer, packet.target);
        // The count goes before the points so decode knows how many vectors to read.
        buffer.m_130130_(packet.points.size());
        for (Vec3 point : packet.points) {
            vector(buffer, point);
        }
        buffer.writeBoolean(packet.soul);
        buffer.writeLong(packet.seed);
    }

    public static InfusionArtPacket decode(FriendlyByteBuf buffer) {
        int type = buffer.m_130242_();
        int caster = buffer.readInt();
        Vec3 origin = vector(buffer);
        Vec3 target = vector(buffer);
        int size = buffer.m_130242_();
        // The count is checked before any point is read, so a malformed count cannot drive a huge
        // read. For example, 9 throws here and 0 yields an empty list.
        if (size < 0 || size > MAX_POINTS) {
            throw new IllegalArgumentException("Too many Infusion Art points");
        }
        ArrayList<Vec3> points = new ArrayList<>();
        for (int index = 0; index < size; ++index) {
            points.add(vector(buffer));
        }
        // soul and seed are read inside the argument list, and Java evaluates arguments left to
        // right, so the boolean is read before the long, matching encode.
        return new InfusionArtPacket(
                type, caster, origin, target, points, buffer.readBoolean(), buffer.readLong());
    }

    public static void handle(InfusionArtPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // enqueueWork defers the effect to the main thread, and the nested supplier keeps
        // InfusionFx from being touched off the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InfusionFx.art(packet)));
        ctx.setPacketHandled(true);
    }
}
