/*
 * Sends the state of a Meiden ability from the server to the client for display: the selected
 * technique, energy, several flags, speed, the technique count and a cooldown. Decode clamps every
 * numeric field before building the record. MeidenDisplay.update then receives the record on the
 * client main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.abilities.meidenlife.client.MeidenDisplay;

public record MeidenStatePacket(int selected, int energy, boolean flight, boolean a2, boolean laser, boolean nearHorse, float speed, int techniques, int cooldown) {
	public MeidenStatePacket(int selected, int energy, boolean flight, boolean a2, boolean laser, boolean nearHorse, float speed) {
		// This short form sets techniques to 5 and cooldown to 0.
		this(selected, energy, flight, a2, laser, nearHorse, speed, 5, 0);
	}

	public static void encode(MeidenStatePacket message, FriendlyByteBuf buffer) {
		buffer.writeByte(message.selected);
		buffer.m_130130_(message.energy);
		buffer.writeBoolean(message.flight);
		buffer.writeBoolean(message.a2);
		buffer.writeBoolean(message.laser);
		buffer.writeBoolean(message.nearHorse);
		buffer.writeFloat(message.speed);
		buffer.writeByte(message.techniques);
		buffer.m_130130_(message.cooldown);
	}

	public static MeidenStatePacket decode(FriendlyByteBuf buffer) {
		int selected = buffer.readUnsignedByte();
		int energy = buffer.m_130242_();
		boolean flight = buffer.readBoolean();
		boolean a2 = buffer.readBoolean();
		boolean laser = buffer.readBoolean();
		boolean nearHorse = buffer.readBoolean();
		float speed = buffer.readFloat();
		// The server sends the player's technique count (4 base, 7 upgraded) as it is.
		int techniques = Math.max(1, buffer.readUnsignedByte());
		int cooldown = buffer.m_130242_();
		// The selected index is capped at techniques - 1, so selected 6 with 4 techniques gives 3,
		// and a count of 0 read as 1 forces 0. Energy is kept in 0..100 and cooldown in 0..300.
		return new MeidenStatePacket(Math.min(techniques - 1, selected), Math.max(0, Math.min(100, energy)),
				flight, a2, laser, nearHorse,
				Float.isFinite(speed) ? Math.max(1, Math.min(1.5F, speed)) : 1,
				techniques, Math.max(0, Math.min(300, cooldown)));
	}

	public static void handle(MeidenStatePacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MeidenDisplay.update(message)));
		current.setPacketHandled(true);
	}
}
