/*
 * Sends a camera shake strength and a duration in ticks to the client, where KitVisuals.shake
 * applies them on the main thread. The compact constructor bounds both fields, so creating an
 * out-of-range packet before sending, or decoding one, throws.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.kit.client.KitVisuals;

public record CameraShakePacket(float strength, int ticks) {

    public CameraShakePacket {
        // Accepted values are a finite strength from 0 to 2 inclusive and ticks from 0 to 40. NaN
        // and infinities fail isFinite, so for example (2.5F, 10) or (1F, 41) throws.
        if (!Float.isFinite(strength) || strength < 0.0F || strength > 2.0F
                || ticks < 0 || ticks > 40) {
            throw new IllegalArgumentException("Invalid camera shake");
        }
    }

    public static void encode(CameraShakePacket packet, FriendlyByteBuf buffer) {
        buffer.writeFloat(packet.strength);
        buffer.m_130130_(packet.ticks);
    }

    public static CameraShakePacket decode(FriendlyByteBuf buffer) {
        // An out-of-range payload throws from the constructor during decode, so shake never
        // receives it.
        return new CameraShakePacket(buffer.readFloat(), buffer.m_130242_());
    }

    public static void handle(CameraShakePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> KitVisuals.shake(packet.strength, packet.ticks)));
        context.setPacketHandled(true);
    }
}
