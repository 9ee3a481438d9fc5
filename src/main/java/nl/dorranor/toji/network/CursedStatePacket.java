/*
 * Pushes a cursed-state CompoundTag from the server to the client, where CursedClient.update
 * applies it on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.CursedClient;

public record CursedStatePacket(CompoundTag state) {
    public static void encode(CursedStatePacket p, FriendlyByteBuf b) { b.m_130079_(p.state); }
    /**
     * A null tag from the buffer becomes an empty CompoundTag, so CursedClient.update never
     * receives null.
     */
    public static CursedStatePacket decode(FriendlyByteBuf b) { CompoundTag n = b.m_130260_(); return new CursedStatePacket(n == null ? new CompoundTag() : n); }
    /**
     * The nested supplier keeps the reference to the client-only CursedClient inside a lambda that
     * DistExecutor runs only on the client dist.
     */
    public static void handle(CursedStatePacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CursedClient.update(p.state))); c.setPacketHandled(true); }
}
