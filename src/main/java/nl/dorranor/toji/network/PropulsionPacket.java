/*
 * Carries a look direction from a client to the server. For the sending player, the server starts
 * exactly one of two moves: GirlTeleport when GirlAbility is active, otherwise PropulsionAbility.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.abilities.girl.GirlTeleport;
import nl.dorranor.toji.abilities.propulsion.PropulsionAbility;

public record PropulsionPacket(float yaw, float pitch) {
	public static void encode(PropulsionPacket message, FriendlyByteBuf buffer) {
		buffer.writeFloat(message.yaw);
		buffer.writeFloat(message.pitch);
	}

	public static PropulsionPacket decode(FriendlyByteBuf buffer) {
		// Yaw and pitch are not range-checked here and pass through as read.
		return new PropulsionPacket(buffer.readFloat(), buffer.readFloat());
	}

	public static void handle(PropulsionPacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> {
			if (current.getSender() != null)
				if (GirlAbility.active(current.getSender()))
					GirlTeleport.activate(current.getSender(), message.yaw, message.pitch);
				else
					PropulsionAbility.activate(current.getSender(), message.yaw, message.pitch);
		});
		current.setPacketHandled(true);
	}
}
