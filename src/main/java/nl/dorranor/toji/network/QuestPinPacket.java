/*
 * Asks the server to pin or unpin a quest for the sending player. The quest is identified by
 * dimension string, town and quest string, and a request number is passed along to QuestPins.set.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.guild.QuestPins;

public record QuestPinPacket(String dimension, long town, String quest, boolean pin, long request) {
    public static void encode(QuestPinPacket p, FriendlyByteBuf b) { b.m_130072_(p.dimension, 100); b.writeLong(p.town); b.m_130072_(p.quest, 100); b.writeBoolean(p.pin); b.m_130103_(p.request); }
    /**
     * Fields are read in the same order encode writes them, with the same 100 limit on both
     * strings.
     */
    public static QuestPinPacket decode(FriendlyByteBuf b) { return new QuestPinPacket(b.m_130136_(100), b.readLong(), b.m_130136_(100), b.readBoolean(), b.m_130258_()); }
    /**
     * The pin change is queued for the main thread and skipped when there is no sending player.
     */
    public static void handle(QuestPinPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> { ServerPlayer sp = c.getSender(); if (sp != null) QuestPins.set(sp, p.dimension, p.town, p.quest, p.pin, p.request); }); c.setPacketHandled(true); }
}
