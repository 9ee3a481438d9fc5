/*
 * Sends the Girl power's teleport cooldown and shout cooldown to the client, where handle passes
 * both to GirlDisplay.update on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.girl.client.GirlDisplay;

/**
 * Server-to-client teleport and shout cooldowns of the Girl power.
 */
public record GirlStatePacket(int cooldown, int shoutCooldown) {
    public static void encode(GirlStatePacket packet, FriendlyByteBuf buffer) {
        // The teleport cooldown goes first and the shout cooldown second. decode reads them in
        // that order by left-to-right argument evaluation, so swapping either side would swap the
        // two values the client shows.
        buffer.m_130130_(packet.cooldown);
        buffer.m_130130_(packet.shoutCooldown);
    }

    public static GirlStatePacket decode(FriendlyByteBuf buffer) {
        return new GirlStatePacket(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(GirlStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GirlDisplay.update(packet.cooldown, packet.shoutCooldown)));
        context.setPacketHandled(true);
    }
}
