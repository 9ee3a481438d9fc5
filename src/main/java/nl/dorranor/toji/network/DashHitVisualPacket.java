/*
 * An empty server-to-client signal: arriving at all is the message. handle queues
 * DashImpactOverlay.hit onto the main thread, and DistExecutor runs it only when the side is the
 * client.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.dashattack.client.DashImpactOverlay;

/**
 * Server-to-client cue that the attacker's dash hit landed; it carries no fields.
 */
public record DashHitVisualPacket() {
    /**
     * Nothing is written, so decode reads nothing and just builds a fresh instance; a field added
     * later has to be handled in both methods together.
     */
    public static void encode(DashHitVisualPacket packet, FriendlyByteBuf buffer) {
    }

    public static DashHitVisualPacket decode(FriendlyByteBuf buffer) {
        return new DashHitVisualPacket();
    }

    public static void handle(DashHitVisualPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DashImpactOverlay.hit()));
        context.setPacketHandled(true);
    }
}
