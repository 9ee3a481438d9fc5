/*
 * Lets a client ask the server to act on an entity given by UUID. The handler looks that UUID up
 * for the sending player and goes on only if the result is a SorcererHead. It then sends the
 * action code to one of two paths, passing the session number along on both.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.RoxxyInteraction;
import nl.dorranor.toji.village.SorcererHead;

public record IsaActionPacket(UUID isa, int action, long session) {
	public static void encode(IsaActionPacket message, FriendlyByteBuf buffer) {
		buffer.m_130077_(message.isa);
		// Written as one byte and read back unsigned, so only codes 0 to 255 arrive unchanged; for
		// example, 256 arrives as 0.
		buffer.writeByte(message.action);
		buffer.writeLong(message.session);
	}

	public static IsaActionPacket decode(FriendlyByteBuf buffer) {
		return new IsaActionPacket(buffer.m_130259_(), buffer.readUnsignedByte(), buffer.readLong());
	}

	public static void handle(IsaActionPacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> {
			ServerPlayer player = current.getSender();
			if (player == null)
				return;
			Entity entity = player.m_284548_().m_8791_(message.isa);
			// A missing entity, or any entity that is not a SorcererHead, is ignored.
			if (entity instanceof SorcererHead isa)
				if (message.action == 6 || message.action == 7)
					RoxxyInteraction.pulse(isa, player, message.session, message.action == 7);
				else if (RoxxyInteraction.validMenu(isa, player, message.session))
					IsaCompanion.action(isa, player, message.action);
		});
		current.setPacketHandled(true);
	}
}
