/*
 * Asks the client to show the finger warning screen. The two flags are written and read in the
 * same order.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.ClientPacketScreens;

public record FingerWarningPacket(boolean offhand, boolean weak) {
    public static void encode(FingerWarningPacket p, FriendlyByteBuf b) { b.writeBoolean(p.offhand); b.writeBoolean(p.weak); }
    public static FingerWarningPacket decode(FriendlyByteBuf b) { return new FingerWarningPacket(b.readBoolean(), b.readBoolean()); }
    /**
     * ClientPacketScreens.fingerWarning receives only the weak flag. It is reached through
     * DistExecutor, so the client-only screen class is touched only on the client dist.
     */
    public static void handle(FingerWarningPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketScreens.fingerWarning(p.weak)) ); c.setPacketHandled(true); }
}
