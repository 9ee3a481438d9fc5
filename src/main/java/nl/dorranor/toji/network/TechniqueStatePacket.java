/*
 * Pushes a player's technique state to the client as a single CompoundTag, which
 * TechniqueClient.update receives on the main thread, client side only.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.TechniqueClient;

public record TechniqueStatePacket(CompoundTag state) {
    public static void encode(TechniqueStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.state);
    }
    public static TechniqueStatePacket decode(FriendlyByteBuf buffer) {
        // A null result is replaced by a new CompoundTag with no entries, so
        // TechniqueClient.update never receives null.
        CompoundTag tag = buffer.m_130260_();
        return new TechniqueStatePacket(tag == null ? new CompoundTag() : tag);
    }
    public static void handle(TechniqueStatePacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TechniqueClient.update(packet.state)));
        context.setPacketHandled(true);
    }
}
