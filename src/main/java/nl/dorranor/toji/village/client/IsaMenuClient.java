/*
 * Builds an IsaScreen from the received IsaMenuPacket state and hands it to m_91152_.
 */
package nl.dorranor.toji.village.client;

import net.minecraft.client.Minecraft;

import nl.dorranor.toji.network.IsaMenuPacket;

public final class IsaMenuClient {
    public static void open(IsaMenuPacket state) { Minecraft.m_91087_().m_91152_(new IsaScreen(state)); }
}
