/*
 * Carries three integers, entity, stacks and ticks, to the client, whose handler passes the packet
 * to SoulDamageDisplay.update on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.kit.client.SoulDamageDisplay;

public record SoulDamagePacket(int entity, int stacks, int ticks) {
    /**
     * Writes the fields in the same order decode reads them back, so the two methods must change
     * together.
     */
    public static void encode(SoulDamagePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entity);
        buffer.m_130130_(packet.stacks);
        buffer.m_130130_(packet.ticks);
    }

    public static SoulDamagePacket decode(FriendlyByteBuf buffer) {
        return new SoulDamagePacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(SoulDamagePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        // DistExecutor runs the update only on the client, so a dedicated server never loads the
        // display class.
        value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SoulDamageDisplay.update(packet)));
        value.setPacketHandled(true);
    }
}
