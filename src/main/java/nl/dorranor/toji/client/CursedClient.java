/*
 * Holds the client's copy of the synced cursed-technique tag with the game time it arrived, reads
 * values from it, and sends cursed input to the server. update stores the tag and stamps the time,
 * so cooldown and charge can move forward between syncs by the ticks elapsed since then. The
 * logout handler replaces the tag with a new empty one and clears SukunaEffects and the input
 * fields.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.network.CursedInputPacket;
import nl.dorranor.toji.network.CursedVisualPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.visuals.client.SukunaEffects;

/** Client copy of the synced cursed-technique state, plus input and visual forwarding. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class CursedClient {
    private static CompoundTag state = new CompoundTag();
    private static long updated;
    private static boolean down;
    private static int heartbeat;

    public static void update(CompoundTag data) {
        // The game time is stamped along with the tag so elapsed() can count ticks since this
        // sync; with no level it is 0.
        state = data.m_6426_();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        updated = level == null ? 0 : level.m_46467_();
    }
    /**
     * Active only when the tag's power matches the client's current origin and SukunaClient also
     * accepts that origin.
     */
    public static boolean active() { return state.m_128471_("Active") && state.m_128445_("Power") == OriginClientState.origin() && SukunaClient.active(OriginClientState.origin()); }
    public static float energy() { return state.m_128457_("Energy"); }
    /**
     * Clamped to at least 1 because CursedHud divides energy by it.
     */
    public static int capacity() { return Math.max(1, state.m_128451_("Capacity")); }
    /**
     * floorMod keeps the slot in 0..2 even for a negative stored value; -1 becomes 2.
     */
    public static int selected() { return Math.floorMod(state.m_128451_("Selected"), 3); }
    public static int charges() { return state.m_128451_("Propulsion"); }
    public static int maxCharges() { return state.m_128451_("PropulsionMax"); }
    /**
     * Ticks since the last update, never below 0, and 0 with no level.
     */
    private static long elapsed() { ClientLevel level = Minecraft.m_91087_().f_91073_; return level == null ? 0 : Math.max(0, level.m_46467_() - updated); }
    /** Remaining cooldown in game ticks, counted down from the last sync. */
    public static int cooldown(int slot) { return (int) Math.max(0, state.m_128451_("Cooldown" + slot) - elapsed()); }
    /**
     * A stored 0 means no charge is in progress; otherwise the charge rises one per elapsed tick
     * and caps at 40, the full bar in CursedHud. Example: stored 25 with 10 ticks since the sync
     * gives 35.
     */
    public static int charge() { return state.m_128451_("Charge") == 0 ? 0 : (int) Math.min(40, state.m_128451_("Charge") + elapsed()); }
    public static void send(int action) { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (player != null) TojiNetwork.CHANNEL.sendToServer(new CursedInputPacket(action, player.m_146908_(), player.m_146909_())); }

    public static void visual(CursedVisualPacket payload) { SukunaEffects.legacy(payload); }

    /**
     * Clears the state, SukunaEffects and the input fields so nothing carries into the next
     * session.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { state = new CompoundTag(); SukunaEffects.clear(); down = false; heartbeat = 0; }

    private CursedClient() {}
}
