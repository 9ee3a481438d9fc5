/*
 * Delivers a named NPC's dialogue to the client: a list of sentences tagged with the NPC UUID and
 * a session number, for ClientPacketScreens.dialogue. decode accepts only one to eight sentences
 * and stores them in an unmodifiable list.
 */
package nl.dorranor.toji.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.client.ClientPacketScreens;

public record NpcDialoguePacket(UUID npc, String name, List<String> sentences, long session) {
    /**
     * The sentence count is written before the sentences, with 128 as the name limit and 512 for
     * each sentence. Senders must keep the list between 1 and 8 entries, or decode will throw.
     */
    public static void encode(NpcDialoguePacket p, FriendlyByteBuf b) { b.m_130077_(p.npc); b.m_130072_(p.name, 128); b.m_130130_(p.sentences.size()); for (String s : p.sentences) b.m_130072_(s, 512); b.writeLong(p.session); }
    /**
     * The count is checked before any sentence is read, so a count of 0 or 9 fails immediately.
     * List.copyOf leaves the packet holding an unmodifiable list.
     */
    public static NpcDialoguePacket decode(FriendlyByteBuf b) { UUID id = b.m_130259_(); String name = b.m_130136_(128); int n = b.m_130242_(); if (n < 1 || n > 8) throw new IllegalArgumentException("Invalid dialogue length"); ArrayList<String> lines = new ArrayList<>(); for (int i = 0; i < n; i++) lines.add(b.m_130136_(512)); return new NpcDialoguePacket(id, name, List.copyOf(lines), b.readLong()); }
    public static void handle(NpcDialoguePacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketScreens.dialogue(p))); c.setPacketHandled(true); }
}
