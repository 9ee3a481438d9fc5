/*
 * Sends a snapshot of an Isa entity's menu state from the server to the client: its UUID and
 * entity id, several flags, a heart count and a session number. The handler opens IsaMenuClient on
 * the client main thread. Encode writes the fields in declaration order and decode reads them in
 * that same order, so a new field must go at the same position in both.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.client.IsaMenuClient;

public record IsaMenuPacket(UUID isa, int entityId, boolean hired, boolean mine, boolean following, boolean vow, boolean trade, int hearts, boolean creative, boolean customHome, long session) {
	public static void encode(IsaMenuPacket message, FriendlyByteBuf buffer) {
		buffer.m_130077_(message.isa);
		buffer.m_130130_(message.entityId);
		buffer.writeBoolean(message.hired);
		buffer.writeBoolean(message.mine);
		buffer.writeBoolean(message.following);
		buffer.writeBoolean(message.vow);
		buffer.writeBoolean(message.trade);
		// Hearts travel as one byte. Decode reads the byte unsigned and caps it at 5, so 9 arrives
		// as 5, and -1 arrives as 255 and then becomes 5.
		buffer.writeByte(message.hearts);
		buffer.writeBoolean(message.creative);
		buffer.writeBoolean(message.customHome);
		buffer.writeLong(message.session);
	}

	public static IsaMenuPacket decode(FriendlyByteBuf buffer) {
		// Java evaluates constructor arguments left to right, which is what keeps the argument
		// order the same as the wire order.
		return new IsaMenuPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(),
				buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), Math.min(5, buffer.readUnsignedByte()),
				buffer.readBoolean(), buffer.readBoolean(), buffer.readLong());
	}

	public static void handle(IsaMenuPacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> IsaMenuClient.open(message)));
		current.setPacketHandled(true);
	}
}
