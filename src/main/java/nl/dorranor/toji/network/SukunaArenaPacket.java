/*
 * Syncs a Sukuna arena to the client for SukunaAtmosphere.receive: an active flag, an entity id, a
 * centre with radius, a state byte with stateStart, a phase, a vessel component and shrineRadius.
 * The same record type serves both live updates and, through ended, the message that the arena has
 * stopped.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.boss.client.SukunaAtmosphere;

public record SukunaArenaPacket(boolean active, int entity, int cx, int floorY,
                                int cz, int radius, byte state, long stateStart, byte phase,
                                Component vessel, float shrineRadius) {
    /**
     * Keeps only the entity id and sets active to false. Every other number is zero and vessel is
     * Component.m_237119_().
     */
    public static SukunaArenaPacket ended(int entity) {
        return new SukunaArenaPacket(false, entity, 0, 0, 0, 0, (byte) 0, 0L, (byte) 0,
                Component.m_237119_(), 0F);
    }

    public static void encode(SukunaArenaPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.writeInt(packet.entity);
        // writeInt returns the buffer, so the three coordinates can be chained; each takes four
        // bytes, and decode reads them in this order.
        buffer.writeInt(packet.cx).writeInt(packet.floorY).writeInt(packet.cz);
        // radius uses m_130130_ rather than writeInt, so decode reads that slot with m_130242_;
        // mixing up the two would shift every later field.
        buffer.m_130130_(packet.radius);
        buffer.writeByte(packet.state);
        buffer.writeLong(packet.stateStart);
        buffer.writeByte(packet.phase);
        buffer.m_130083_(packet.vessel);
        buffer.writeFloat(packet.shrineRadius);
    }
    public static SukunaArenaPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so the reads follow the write order from
        // active through shrineRadius.
        return new SukunaArenaPacket(buffer.readBoolean(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.m_130242_(), buffer.readByte(), buffer.readLong(), buffer.readByte(),
                buffer.m_130238_(), buffer.readFloat());
    }
    public static void handle(SukunaArenaPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SukunaAtmosphere.receive(packet)));
        context.setPacketHandled(true);
    }
}
