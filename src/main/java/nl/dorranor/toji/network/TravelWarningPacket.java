/*
 * Carries an NPC's UUID and three flags from server to client, where it opens the travel warning
 * screen through ClientPacketScreens.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.ClientPacketScreens;

public record TravelWarningPacket(UUID npc, boolean waystones, boolean meidenlife, boolean traveler) {
    /**
     * The three-argument form sets traveler to false.
     */
    public TravelWarningPacket(UUID npc, boolean waystones, boolean meidenlife) {
        this(npc, waystones, meidenlife, false);
    }

    /**
     * Write order must match decode's read order: UUID first, then the three flags.
     */
    public static void encode(TravelWarningPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.npc);
        buffer.writeBoolean(packet.waystones);
        buffer.writeBoolean(packet.meidenlife);
        buffer.writeBoolean(packet.traveler);
    }

    public static TravelWarningPacket decode(FriendlyByteBuf buffer) {
        return new TravelWarningPacket(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
    }

    public static void handle(TravelWarningPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The work runs on the main thread and only on a client dist, so a server never loads the
        // client screen code.
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketScreens.travelWarning(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
