/*
 * Sends an action number chosen against an NPC, identified by UUID, from the client to the server.
 * On the main thread, the handler takes the entity from sp.m_284548_().m_8791_(p.npc) and tests
 * the entity against the NPC types in a fixed order. The Elowen, angel and panda branches fire
 * only when their quest class also owns the action number; otherwise the tests fall through to
 * later branches. A null result, or an entity of no listed type, ends up in GuildService.action
 * with the raw UUID.
 */
package nl.dorranor.toji.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.guild.PersonalQuests;
import nl.dorranor.toji.guild.WanderingMerchant;
import nl.dorranor.toji.guild.WiseWitch;
import nl.dorranor.toji.village.CompanionActivities;
import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.MeidenlifeAngel;
import nl.dorranor.toji.village.MeidenlifeQuest;
import nl.dorranor.toji.village.PandaQuest;
import nl.dorranor.toji.village.SchoolPanda;
import nl.dorranor.toji.village.SorcererHead;

/**
 * session is forwarded only to CompanionActivities.action; every other branch ignores it.
 */
public record GuildActionPacket(UUID npc, int action, long session) {
    /**
     * The two-argument form sets session to 0L.
     */
    public GuildActionPacket(UUID npc, int action) { this(npc, action, 0L); }
    /**
     * decode reads the UUID, action and session in the same order they are written here.
     */
    public static void encode(GuildActionPacket p, FriendlyByteBuf b) { b.m_130077_(p.npc); b.m_130130_(p.action); b.writeLong(p.session); }
    public static GuildActionPacket decode(FriendlyByteBuf b) { return new GuildActionPacket(b.m_130259_(), b.m_130242_(), b.readLong()); }
    // Route the action to the targeted NPC's own handler, falling back to the guild service
    public static void handle(GuildActionPacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> { ServerPlayer sp = c.getSender(); if (sp != null) { Entity entity = sp.m_284548_().m_8791_(p.npc); if (entity instanceof ElowenCompanion elowen && PersonalQuests.elowenOwns(p.action)) PersonalQuests.elowenAction(elowen, sp, p.action); else if (entity instanceof SorcererHead companion) CompanionActivities.action(companion, sp, p.action, p.session); else if (entity instanceof MeidenlifeAngel angel && MeidenlifeQuest.owns(p.action)) MeidenlifeQuest.action(angel, sp, p.action); else if (entity instanceof SchoolPanda panda && PandaQuest.owns(p.action)) PandaQuest.action(panda, sp, p.action); else if (entity instanceof WanderingMerchant merchant) PersonalQuests.merchantAction(merchant, sp, p.action); else if (entity instanceof WiseWitch witch) PersonalQuests.witchAction(witch, sp, p.action); else GuildService.action(sp, p.npc, p.action); } }); c.setPacketHandled(true); }
}
