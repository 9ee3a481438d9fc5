/*
 * Carries a skill-tree action code and a power byte from a client to the server, where
 * SkillProgression.action receives them for the sending player on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.progression.SkillProgression;

public record SkillTreePacket(int action, byte power) {
	public static void encode(SkillTreePacket message, FriendlyByteBuf buffer) {
		buffer.writeByte(message.action);
		buffer.writeByte(message.power);
	}

	public static SkillTreePacket decode(FriendlyByteBuf buffer) {
		// Action is read unsigned (0..255), so an action of -1 written arrives as 255. Power is
		// read signed, so any value from -128 to 127 arrives as written.
		return new SkillTreePacket(buffer.readUnsignedByte(), buffer.readByte());
	}

	public static void handle(SkillTreePacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> {
			ServerPlayer player = current.getSender();
			if (player != null)
				SkillProgression.action(player, message.action, message.power);
		});
		current.setPacketHandled(true);
	}
}
