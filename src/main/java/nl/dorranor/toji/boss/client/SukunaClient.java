package nl.dorranor.toji.boss.client;

import net.minecraft.client.Minecraft;

import nl.dorranor.toji.network.SukunaWarningPacket;

public final class SukunaClient {
  private SukunaClient() {}

  /**
   * Open the warning screen for this player.
   */
  public static void warning(SukunaWarningPacket packet) {
    // Any screen already open is replaced by this one.
    Minecraft.m_91087_().m_91152_(new SukunaWarningScreen(packet));
  }
}
