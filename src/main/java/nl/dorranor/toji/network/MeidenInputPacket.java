/*
 * Carries an action code and a view direction from a client to the server, where
 * MeidenlifeAbility.input receives them for the sending player on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.meidenlife.MeidenlifeAbility;

public record MeidenInputPacket(int action, float yaw, float pitch) {
	public static void encode(MeidenInputPacket message, FriendlyByteBuf buffer) {
		// Sent as one byte and read unsigned, so only action codes from 0 to 255 arrive unchanged.
		buffer.writeByte(message.action);
		buffer.writeFloat(message.yaw);
		buffer.writeFloat(message.pitch);
	}

	public static MeidenInputPacket decode(FriendlyByteBuf buffer) {
		// Yaw and pitch are passed on as read, with no range or NaN check in this class.
		return new MeidenInputPacket(buffer.readUnsignedByte(), buffer.readFloat(), buffer.readFloat());
	}

	public static void handle(MeidenInputPacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> {
			if (current.getSender() != null)
				MeidenlifeAbility.input(current.getSender(), message.action, message.yaw, message.pitch);
		});
		current.setPacketHandled(true);
	}
}
