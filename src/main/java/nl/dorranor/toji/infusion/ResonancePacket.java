/*
 * Sends one entity's resonance type, value and cooldown from server to client, where the handler
 * passes it to InfusionHud on the main thread.
 */
package nl.dorranor.toji.infusion;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.infusion.client.InfusionHud;

/** Carries an entity's resonance state to the client HUD. */
public record ResonancePacket(int entity, int type, int value, int cooldown) {
    /**
     * decode has to read the fields in this order with matching methods: the entity id as a
     * fixed-size int, the rest through the other write call.
     */
    public static void encode(ResonancePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entity);
        buf.m_130130_(packet.type);
        buf.m_130130_(packet.value);
        buf.m_130130_(packet.cooldown);
    }

    public static ResonancePacket decode(FriendlyByteBuf buf) {
        return new ResonancePacket(buf.readInt(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(ResonancePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork moves handling off the network thread, and the client-only dispatch keeps
        // HUD classes from loading on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> InfusionHud.receive(packet)));
        context.setPacketHandled(true);
    }
}
