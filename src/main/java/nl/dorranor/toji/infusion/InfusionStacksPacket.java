/*
 * Carries an entity id and three numbers (type, count and ticks) to the client, where the record
 * is passed whole to InfusionFx.stacks.
 */
package nl.dorranor.toji.infusion;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.infusion.client.InfusionFx;

public record InfusionStacksPacket(int entity, int type, int count, int ticks) {
    public static void encode(InfusionStacksPacket p, FriendlyByteBuf b) {
        // The entity id is written as a fixed int and the other three through the buffer's other
        // write call. decode must read them in this same order with the matching calls.
        b.writeInt(p.entity);
        b.m_130130_(p.type);
        b.m_130130_(p.count);
        b.m_130130_(p.ticks);
    }

    public static InfusionStacksPacket decode(FriendlyByteBuf b) {
        return new InfusionStacksPacket(b.readInt(), b.m_130242_(), b.m_130242_(), b.m_130242_());
    }

    public static void handle(InfusionStacksPacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued off the network thread, and the client-only call runs only on the
        // client. The packet is marked handled in either case.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InfusionFx.stacks(p)));
        context.setPacketHandled(true);
    }
}
