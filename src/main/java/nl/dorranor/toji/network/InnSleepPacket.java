/*
 * Tells the client to show or update the inn sleep screen. The packet carries a long token, an
 * active flag and a together flag.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.ClientPacketScreens;

public record InnSleepPacket(long token, boolean active, boolean together) {
    /**
     * This form leaves together false.
     */
    public InnSleepPacket(long token, boolean active) { this(token, active, false); }
    public static void encode(InnSleepPacket p, FriendlyByteBuf b) { b.writeLong(p.token); b.writeBoolean(p.active); b.writeBoolean(p.together); }
    public static InnSleepPacket decode(FriendlyByteBuf b) { return new InnSleepPacket(b.readLong(), b.readBoolean(), b.readBoolean()); }
    /**
     * The whole packet goes to ClientPacketScreens.innSleep, and the call is made only on the
     * client dist.
     */
    public static void handle(InnSleepPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketScreens.innSleep(p))); c.setPacketHandled(true); }
}
