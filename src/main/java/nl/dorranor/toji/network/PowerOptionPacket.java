/*
 * Lets a client set one power option and its onlyEnemies flag. The server stores the change
 * through PowerOptions.set and then sends the options back through TojiNetwork.syncOptions.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.origins.PowerOptions;

public record PowerOptionPacket(int option, boolean onlyEnemies) {
	public static void encode(PowerOptionPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130130_(packet.option);
		buffer.writeBoolean(packet.onlyEnemies);
	}

	public static PowerOptionPacket decode(FriendlyByteBuf buffer) {
		return new PowerOptionPacket(buffer.m_130242_(), buffer.readBoolean());
	}

	public static void handle(PowerOptionPacket packet, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> {
			ServerPlayer player = current.getSender();
			// Option is an index into PowerOptions.Option.values(). A negative index, or one at or
			// past the number of options, is dropped silently; with 4 options, 4 is rejected.
			if (player != null && packet.option >= 0 && packet.option < PowerOptions.Option.values().length) {
				PowerOptions.set(player, PowerOptions.Option.values()[packet.option], packet.onlyEnemies);
				// The sync comes after the set, so the client receives the stored value.
				TojiNetwork.syncOptions(player);
			}
		});
		current.setPacketHandled(true);
	}
}
