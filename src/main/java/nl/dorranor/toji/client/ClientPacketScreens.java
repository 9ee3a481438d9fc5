/*
 * Entry points that client packet handling calls to open or update screens; each method passes its
 * packet or value unchanged to the screen class that handles it, and the private constructor
 * prevents instances.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.Minecraft;

import nl.dorranor.toji.guild.client.InnSleepScreen;
import nl.dorranor.toji.network.InnSleepPacket;
import nl.dorranor.toji.network.NpcDialoguePacket;
import nl.dorranor.toji.network.SorcererTravelPacket;
import nl.dorranor.toji.network.TravelWarningPacket;
import nl.dorranor.toji.village.client.DialogueScreen;
import nl.dorranor.toji.village.client.SorcererTravelScreen;
import nl.dorranor.toji.village.client.TravelWarningScreen;

/**
 * Client-side screen handling for incoming packets.
 */
public final class ClientPacketScreens {

    /**
     * Opens a new FingerWarningScreen with the weak flag through m_91152_.
     */
    public static void fingerWarning(boolean weak) {
        Minecraft.m_91087_().m_91152_(new FingerWarningScreen(weak));
    }

    public static void innSleep(InnSleepPacket packet) {
        InnSleepScreen.state(packet);
    }

    public static void dialogue(NpcDialoguePacket packet) {
        DialogueScreen.open(packet);
    }

    /**
     * The mask is passed to PowerOptionsScreen.apply without change.
     */
    public static void powerOptions(int mask) {
        PowerOptionsScreen.apply(mask);
    }

    public static void sorcererTravel(SorcererTravelPacket packet) {
        SorcererTravelScreen.state(packet);
    }

    public static void travelWarning(TravelWarningPacket packet) {
        TravelWarningScreen.open(packet);
    }

    private ClientPacketScreens() {
    }
}
