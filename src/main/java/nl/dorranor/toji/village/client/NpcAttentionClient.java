/*
 * Tracks whether the player still has a conversation screen open for one bound NPC, and tells the
 * server through NpcAttentionPacket. bind stores the NPC's UUID and starts an 8-tick grace period.
 * Afterwards, each client tick either sends a periodic packet with false every 20 handled ticks,
 * or sends one packet with true and unbinds when the open screen is not one of the listed screens.
 * Losing the player or the connection unbinds silently.
 */
package nl.dorranor.toji.village.client;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.network.NpcAttentionPacket;
import nl.dorranor.toji.network.TojiNetwork;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class NpcAttentionClient {
    /**
     * Shared static state; null means nothing is bound and the tick handler does nothing.
     */
    private static UUID npc;
    private static int ticks;
    private static int grace;

    private NpcAttentionClient() {
    }

    public static void bind(UUID uuid) {
        npc = uuid;
        ticks = 0;
        // Leaves 8 end-phase ticks in which the screen is not checked, so a screen that has not
        // opened yet does not end the binding at once.
        grace = 8;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || npc == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or connection no packet can be sent, so the binding is dropped with no
        // packet.
        if (mc.f_91074_ == null || mc.m_91403_() == null) {
            npc = null;
            return;
        }
        if (grace > 0) {
            grace--;
            return;
        }
        Screen screen = mc.f_91080_;
        String type = screen == null ? "" : screen.getClass().getName();
        // Screens match by simple class name, or by being a MerchantScreen. With no screen open
        // the name is "", which never matches, so closing the screen counts as not handled.
        boolean handled = Set.of(
                "IsaScreen", "IsaInventoryScreen", "SorcererScreen", "GuildScreen",
                "ReceptionistScreen", "DialogueScreen", "TravelWarningScreen", "InnScreen", "SpecialistScreen"
        ).contains(screen == null ? "" : screen.getClass().getSimpleName()) || screen instanceof MerchantScreen;
        if (!handled) {
            TojiNetwork.CHANNEL.sendToServer(new NpcAttentionPacket(npc, true));
            npc = null;
            return;
        }
        // ticks starts at 0 on bind, so the first periodic packet goes out on the 20th handled
        // tick after the grace period, then every 20 after that.
        if (++ticks % 20 == 0) TojiNetwork.CHANNEL.sendToServer(new NpcAttentionPacket(npc, false));
    }
}
