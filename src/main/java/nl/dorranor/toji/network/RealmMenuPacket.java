/*
 * Opens the realm screen on the client. The server sends an exit position and a CompoundTag view,
 * and RealmScreen.open receives the whole packet.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.realm.client.RealmScreen;

public record RealmMenuPacket(BlockPos exit, CompoundTag view) {
    public static void encode(RealmMenuPacket p, FriendlyByteBuf b) { b.m_130064_(p.exit); b.m_130079_(p.view); }
    /**
     * The position must be read before the tag, matching encode. A null tag becomes empty, so the
     * screen always gets a view.
     */
    public static RealmMenuPacket decode(FriendlyByteBuf b) { BlockPos pos = b.m_130135_(); CompoundTag n = b.m_130260_(); return new RealmMenuPacket(pos, n == null ? new CompoundTag() : n); }
    /**
     * The screen opens on the main thread, and only on the client dist.
     */
    public static void handle(RealmMenuPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RealmScreen.open(p))); c.setPacketHandled(true); }
}
