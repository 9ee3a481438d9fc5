/*
 * Echoes the server's copy of the player's target options bit mask to the client, which hands it
 * to ClientPacketScreens.powerOptions on the main thread. The mask travels as a plain four-byte
 * int both ways, so all 32 bits arrive as they were sent.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.ClientPacketScreens;

/**
 * Server-to-client echo of the player's target options mask.
 */
public record PowerOptionsStatePacket(int mask) {
    public static void encode(PowerOptionsStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.mask);
    }

    public static PowerOptionsStatePacket decode(FriendlyByteBuf buffer) {
        return new PowerOptionsStatePacket(buffer.readInt());
    }

    public static void handle(PowerOptionsStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketScreens.powerOptions(packet.mask)));
        context.setPacketHandled(true);
    }
}
