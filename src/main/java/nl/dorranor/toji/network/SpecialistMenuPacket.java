/*
 * Gives the client what SpecialistScreen.open needs to show a school specialist's menu: the NPC's
 * UUID and three single-byte values, kind, state and power.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.client.SpecialistScreen;

public record SpecialistMenuPacket(UUID npc, byte kind, byte state, byte power) {
    /**
     * The fields go out as UUID, then kind, state, power, which is the order decode reads them.
     * The bytes are read back signed, so a value written as 200 would come back as -56.
     */
    public static void encode(SpecialistMenuPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.npc);
        buffer.writeByte(packet.kind);
        buffer.writeByte(packet.state);
        buffer.writeByte(packet.power);
    }
    public static SpecialistMenuPacket decode(FriendlyByteBuf buffer) {
        return new SpecialistMenuPacket(buffer.m_130259_(), buffer.readByte(), buffer.readByte(), buffer.readByte());
    }
    public static void handle(SpecialistMenuPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        // The nested supplier under Dist.CLIENT keeps SpecialistScreen from loading on a dedicated
        // server, and the open call waits for the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SpecialistScreen.open(packet)));
        context.setPacketHandled(true);
    }
}
