/*
 * One boolean from the server tells the client either to show a notice to the local player or to
 * open the power menu. The handler acts on this on the client main thread only.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.PowerMenuControls;

public record PowerMenuPacket(boolean notice) {
	public static void encode(PowerMenuPacket message, FriendlyByteBuf buffer) {
		buffer.writeBoolean(message.notice);
	}

	public static PowerMenuPacket decode(FriendlyByteBuf buffer) {
		return new PowerMenuPacket(buffer.readBoolean());
	}

	public static void handle(PowerMenuPacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			if (message.notice) {
				// The notice needs a local player; when there is none, nothing is shown.
				LocalPlayer player = Minecraft.m_91087_().f_91074_;
				if (player != null)
					player.m_213846_(PowerMenuControls.notice());
			} else
				PowerMenuControls.open();
		}));
		current.setPacketHandled(true);
	}
}
