/*
 * Sends the player's quest pin data as a CompoundTag from the server to the client, where
 * QuestPinsClient.update takes it on the main thread.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.guild.client.QuestPinsClient;

public record QuestPinsPacket(CompoundTag data) {
    public static void encode(QuestPinsPacket p, FriendlyByteBuf b) { b.m_130079_(p.data); }
    /**
     * A null tag is replaced with an empty CompoundTag, so the client update always gets a tag.
     */
    public static QuestPinsPacket decode(FriendlyByteBuf b) { CompoundTag n = b.m_130260_(); return new QuestPinsPacket(n == null ? new CompoundTag() : n); }
    /**
     * DistExecutor limits the QuestPinsClient call to the client dist.
     */
    public static void handle(QuestPinsPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QuestPinsClient.update(p.data))); c.setPacketHandled(true); }
}
