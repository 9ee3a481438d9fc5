/*
 * Sends a realm menu choice from the client to the server. The choice is an exit position, an
 * action number, a short value string and a token, and RealmMenu.action receives them with the
 * sending player.
 */
package nl.dorranor.toji.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.realm.RealmMenu;

public record RealmActionPacket(BlockPos exit, int action, String value, long token) {
    public static void encode(RealmActionPacket p, FriendlyByteBuf b) { b.m_130064_(p.exit); b.m_130130_(p.action); b.m_130072_(p.value, 32); b.writeLong(p.token); }
    /**
     * decode reads the fields back in encode's order, with the same 32 limit on the value string.
     */
    public static RealmActionPacket decode(FriendlyByteBuf b) { return new RealmActionPacket(b.m_130135_(), b.m_130242_(), b.m_130136_(32), b.readLong()); }
    /**
     * The action is queued onto the main thread and ignored when there is no sending player.
     */
    public static void handle(RealmActionPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> { ServerPlayer sp = c.getSender(); if (sp != null) RealmMenu.action(sp, p.exit, p.action, p.value, p.token); }); c.setPacketHandled(true); }
}
