/*
 * Shows a new SorcererScreen on the client, built from the received menu packet's data.
 */
package nl.dorranor.toji.village.client;

import net.minecraft.client.Minecraft;

import nl.dorranor.toji.network.SorcererMenuPacket;

public final class SorcererMenuClient {
    public static void open(SorcererMenuPacket data) {
        Minecraft.m_91087_().m_91152_(new SorcererScreen(data));
    }
}
