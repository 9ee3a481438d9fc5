/*
 * Sends four ints from the sender to the client: charges, max, progress and interval. There
 * ChargeDisplay.update receives them unchanged on the main thread. No range check is applied, so
 * the display gets whatever values were written.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.ChargeDisplay;

public record ChargesPacket(int charges, int max, int progress, int interval) {

    public static void encode(ChargesPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.charges);
        buffer.m_130130_(packet.max);
        buffer.m_130130_(packet.progress);
        buffer.m_130130_(packet.interval);
    }

    public static ChargesPacket decode(FriendlyByteBuf buffer) {
        // The four reads must follow encode's order, since the fields share one type and a swap
        // would not fail but silently mislabel values.
        return new ChargesPacket(buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ChargesPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Wrapping the call in unsafeRunWhenOn with Dist.CLIENT means a dedicated server never
        // calls ChargeDisplay.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChargeDisplay.update(packet.charges, packet.max,
                        packet.progress, packet.interval)));
        context.setPacketHandled(true);
    }
}
