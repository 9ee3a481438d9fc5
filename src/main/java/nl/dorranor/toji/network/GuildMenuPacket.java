/*
 * Sends an NPC's UUID together with a tag describing a guild view to the client, where
 * GuildClient.open receives the message on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.guild.client.GuildClient;

public record GuildMenuPacket(UUID npc, CompoundTag view) {
	public static void encode(GuildMenuPacket message, FriendlyByteBuf buffer) {
		buffer.m_130077_(message.npc);
		buffer.m_130079_(message.view);
	}

	public static GuildMenuPacket decode(FriendlyByteBuf buffer) {
		UUID npc = buffer.m_130259_();
		CompoundTag view = buffer.m_130260_();
		// A null tag read from the buffer is replaced by an empty CompoundTag, so decoded messages
		// never carry a null view.
		return new GuildMenuPacket(npc, view == null ? new CompoundTag() : view);
	}

	public static void handle(GuildMenuPacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		// The call to GuildClient sits behind DistExecutor, so it only runs on the client side.
		current.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuildClient.open(message)));
		current.setPacketHandled(true);
	}
}
