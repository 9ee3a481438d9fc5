/*
 * Carries one technique visual from server to client, passed to SukunaEffects.receive. It holds a
 * Kind, centre and axis vectors, radius, duration, age, seed, an entity id, a red flag and up to
 * 16 extra points. The compact constructor copies the points, and encode writes the kind as its
 * ordinal. decode checks the ordinal and the point count before building the record and throws on
 * values out of range.
 */
package nl.dorranor.toji.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.visuals.client.SukunaEffects;

public record TechniqueFxPacket(TechniqueFxPacket.Kind kind, Vec3 center, Vec3 axis, float radius,
                                int duration, int age, long seed, int entity, boolean red,
                                List<Vec3> points) {
    /**
     * The wire id is ordinal(), so client and server need the same constant order. With 13
     * constants, the valid ids run from 0 to 12.
     */
    public enum Kind {
        FUGA_CHARGE, SLASH_CHARGE, FUGA_BLAST, MALEVOLENT_VOID, IMPACTS, STOP, CUT,
        WEB, CLEAVE_IMPACTS, MALEVOLENT_SHRINE, UNLIMITED_VOID, DOMAIN_STOP,
        SUKUNA_SHRINE
    }

    public TechniqueFxPacket {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the packet. It throws NullPointerException on a null list or a null element.
        points = List.copyOf(points);
    }

    /**
     * Writes the three components as doubles in the same order the read overload below hands them
     * to the Vec3 constructor.
     */
    static void vector(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_);
        buffer.writeDouble(vector.f_82480_);
        buffer.writeDouble(vector.f_82481_);
    }

    static Vec3 vector(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void encode(TechniqueFxPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.kind.ordinal());
        vector(buffer, packet.center);
        vector(buffer, packet.axis);
        buffer.writeFloat(packet.radius);
        buffer.m_130130_(packet.duration);
        buffer.m_130130_(packet.age);
        buffer.writeLong(packet.seed);
        buffer.writeInt(packet.entity);
        buffer.writeBoolean(packet.red);
        // The count goes first so decode knows how many vectors follow. encode sets no cap, but
        // decode rejects more than 16, so senders must keep points at 16 or fewer.
        buffer.m_130130_(packet.points.size());
        for (Vec3 point : packet.points) {
            vector(buffer, point);
        }
    }

    public static TechniqueFxPacket decode(FriendlyByteBuf buffer) {
        int id = buffer.m_130242_();
        // A bad kind id ends the decode with IllegalArgumentException instead of indexing
        // Kind.values() out of range.
        if (id < 0 || id >= Kind.values().length) {
            throw new IllegalArgumentException("Invalid technique FX kind");
        }
        Vec3 center = vector(buffer);
        Vec3 axis = vector(buffer);
        float radius = buffer.readFloat();
        int duration = buffer.m_130242_();
        int age = buffer.m_130242_();
        long seed = buffer.readLong();
        int entity = buffer.readInt();
        boolean red = buffer.readBoolean();
        int count = buffer.m_130242_();
        // The count is checked before any point is read: 16 points is 384 bytes of doubles, while
        // 17 or a negative count is rejected.
        if (count < 0 || count > 16) throw new IllegalArgumentException("Too many technique impacts");
        ArrayList<Vec3> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            points.add(vector(buffer));
        }
        return new TechniqueFxPacket(Kind.values()[id], center, axis, radius,
                duration, age, seed, entity, red, points);
    }

    public static void handle(TechniqueFxPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SukunaEffects.receive(packet)));
        context.setPacketHandled(true);
    }
}
