/*
 * Tells the client which realm dimension it is in and the glow setting as a short string, so that
 * RealmAtmosphere.set can apply them.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.realm.client.RealmAtmosphere;

public record RealmEnvironmentPacket(ResourceLocation dimension, String glow) {
    public static void encode(RealmEnvironmentPacket p, FriendlyByteBuf b) { b.m_130085_(p.dimension); b.m_130072_(p.glow, 32); }
    /**
     * The dimension is read first and the glow second, with the same 32 limit that encode uses.
     */
    public static RealmEnvironmentPacket decode(FriendlyByteBuf b) { return new RealmEnvironmentPacket(b.m_130281_(), b.m_130136_(32)); }
    /**
     * RealmAtmosphere is touched only on the client dist, through DistExecutor.
     */
    public static void handle(RealmEnvironmentPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RealmAtmosphere.set(p))); c.setPacketHandled(true); }
}
