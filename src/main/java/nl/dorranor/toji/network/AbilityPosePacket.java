/*
 * Carries a pose for a player, identified by entity id, from the sender to the client. On the
 * client's main thread PlayerPoses.receive gets the whole packet, including the started and ends
 * longs.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.animation.client.PlayerPoses;

public record AbilityPosePacket(int playerId, int pose, long started, long ends) {

    public static void encode(AbilityPosePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.playerId);
        buffer.m_130130_(packet.pose);
        buffer.writeLong(packet.started);
        buffer.writeLong(packet.ends);
    }

    public static AbilityPosePacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads match the write order in encode.
        // Reordering either side would swap playerId with pose, or started with ends.
        return new AbilityPosePacket(buffer.m_130242_(), buffer.m_130242_(),
                buffer.readLong(), buffer.readLong());
    }

    public static void handle(AbilityPosePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork defers the call to the main thread, and unsafeRunWhenOn runs it only on the
        // client dist, so a dedicated server never calls PlayerPoses.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PlayerPoses.receive(packet)));
        // The packet is marked handled immediately, before the queued work has run.
        context.setPacketHandled(true);
    }
}
