/*
 * Serializes one infusion hit for clients. encode writes kind as its ordinal, then the attacker
 * id, position, type index, soul flag and seed. decode reads them back in that same order and
 * validates kind first. handle queues InfusionFx.receive on the main thread, running it only on
 * the client.
 */
package nl.dorranor.toji.infusion;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.infusion.client.InfusionFx;

/**
 * A server-observed infusion hit, played on the receiving client. The server decides that the hit
 * happened; the client only decides how to render it.
 */
public record InfusionFxPacket(Kind kind, int attacker, Vec3 at, int type, boolean soul, long seed) {
    public enum Kind { SLASH, THRUST, IMPACT }

    public static void encode(InfusionFxPacket packet, FriendlyByteBuf buffer) {
        // Sending the ordinal ties the wire format to Kind's declaration order, so reordering
        // SLASH, THRUST and IMPACT changes what each side reads.
        buffer.m_130130_(packet.kind.ordinal());
        buffer.writeInt(packet.attacker);
        buffer.writeDouble(packet.at.f_82479_);
        buffer.writeDouble(packet.at.f_82480_);
        buffer.writeDouble(packet.at.f_82481_);
        buffer.m_130130_(packet.type);
        buffer.writeBoolean(packet.soul);
        buffer.writeLong(packet.seed);
    }

    public static InfusionFxPacket decode(FriendlyByteBuf buffer) {
        int kind = buffer.m_130242_();
        // Rejects ordinals outside 0 to 2 before indexing values(), which would otherwise throw
        // ArrayIndexOutOfBoundsException.
        if (kind < 0 || kind >= Kind.values().length) {
            throw new IllegalArgumentException("Invalid infusion FX kind");
        }
        int attacker = buffer.readInt();
        Vec3 at = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // type, soul and seed are read left to right as arguments, matching the order encode wrote
        // them.
        return new InfusionFxPacket(Kind.values()[kind], attacker, at, buffer.m_130242_(),
                buffer.readBoolean(), buffer.readLong());
    }

    public static void handle(InfusionFxPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InfusionFx.receive(packet)));
        ctx.setPacketHandled(true);
    }
}
