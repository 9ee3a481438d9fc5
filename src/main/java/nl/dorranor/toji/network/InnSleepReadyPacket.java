/*
 * Carries a token and a cancel flag from a client to the server, where InnSleep.ready is called
 * for the sending player on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.guild.InnSleep;

public record InnSleepReadyPacket(long token, boolean cancel) {
	public static void encode(InnSleepReadyPacket message, FriendlyByteBuf buffer) {
		buffer.writeLong(message.token);
		buffer.writeBoolean(message.cancel);
	}

	public static InnSleepReadyPacket decode(FriendlyByteBuf buffer) {
		return new InnSleepReadyPacket(buffer.readLong(), buffer.readBoolean());
	}

	public static void handle(InnSleepReadyPacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> {
			// When getSender returns null there is no player to act for, so the message is dropped
			// without effect.
			if (current.getSender() != null)
				InnSleep.ready(current.getSender(), message.token, message.cancel);
		});
		current.setPacketHandled(true);
	}
}
