/*
 * Sends a player's origin and progression values, plus a Sukuna tag, from the server to the
 * client. On the client main thread, the handler passes the tag to SukunaClient.update first and
 * then the other fields to OriginClientState.update. The shorter constructors fill in defaults: an
 * empty tag and zero counts.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.OriginClientState;
import nl.dorranor.toji.client.SukunaClient;
import nl.dorranor.toji.progression.SkillProgression;

public record OriginStatePacket(byte origin, int upgraded, int points, int unlocked, boolean diamonds, int bosses, CompoundTag sukuna) {
	public OriginStatePacket(byte origin, int upgraded, int points, int unlocked, boolean diamonds, int bosses) {
		this(origin, upgraded, points, unlocked, diamonds, bosses, new CompoundTag());
	}

	public OriginStatePacket(byte origin, int upgraded) {
		// Sets unlocked to upgraded OR SkillProgression.bit(origin), so the origin's own bit is
		// always set. Points and bosses become 0, and diamonds becomes false.
		this(origin, upgraded, 0, upgraded | SkillProgression.bit(origin), false, 0);
	}

	public static void encode(OriginStatePacket message, FriendlyByteBuf buffer) {
		buffer.writeByte(message.origin);
		buffer.m_130130_(message.upgraded);
		buffer.m_130130_(message.points);
		buffer.m_130130_(message.unlocked);
		buffer.writeBoolean(message.diamonds);
		buffer.m_130130_(message.bosses);
		buffer.m_130079_(message.sukuna);
	}

	public static OriginStatePacket decode(FriendlyByteBuf buffer) {
		// Origin and upgraded are kept as read. Points are clamped to 0..1,000,000 and bosses to
		// 0..1024. Masking unlocked with Integer.MAX_VALUE clears the sign bit, so -1 becomes
		// 2147483647. The arguments are evaluated left to right, which matches the order encode
		// writes them.
		return new OriginStatePacket(buffer.readByte(), buffer.m_130242_(),
				Math.max(0, Math.min(1_000_000, buffer.m_130242_())), buffer.m_130242_() & Integer.MAX_VALUE,
				buffer.readBoolean(), Math.max(0, Math.min(1_024, buffer.m_130242_())), buffer.m_130260_());
	}

	public static void handle(OriginStatePacket message, Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context current = context.get();
		current.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			SukunaClient.update(message.sukuna);
			OriginClientState.update(message.origin, message.upgraded, message.points, message.unlocked,
					message.diamonds, message.bosses);
		}));
		current.setPacketHandled(true);
	}
}
