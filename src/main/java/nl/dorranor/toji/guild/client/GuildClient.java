package nl.dorranor.toji.guild.client;

import net.minecraft.client.Minecraft;

import nl.dorranor.toji.network.GuildMenuPacket;

/**
 * Opens a screen chosen by flags in the packet's view tag. "Close" only shuts a ReceptionistScreen
 * that is already open and opens nothing; otherwise "QuestLog" takes precedence over "Desk", and
 * everything else gets a GuildScreen.
 */
public final class GuildClient { public static void open(GuildMenuPacket state) { if (state.view().m_128471_("Close")) { Minecraft mc = Minecraft.m_91087_(); if(mc.f_91080_ instanceof ReceptionistScreen) mc.m_91152_(null); return; } Minecraft.m_91087_().m_91152_(state.view().m_128471_("QuestLog") ? new QuestLogScreen(state.view()) : state.view().m_128471_("Desk") ? new ReceptionistScreen(state) : new GuildScreen(state)); }}
