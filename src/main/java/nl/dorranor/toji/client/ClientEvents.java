/*
 * Turns client key state into server packets each client tick and resets client caches on logout.
 * The tick handler first ticks several client state holders. It then sends a grapple jump on the
 * press edge of jump, handles the menu and shout keys, and gives the propulsion key one of three
 * behaviours: a repeating send while held for the Girl ability, a press, heartbeat and release
 * stream for Meidenlife, or one plain propulsion per press. Fields with WasDown in their names and
 * the heartbeat counters carry key state from one tick to the next. The interaction handler
 * cancels the use key while blue or the grapple is active.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.abilities.girl.client.GirlDisplay;
import nl.dorranor.toji.abilities.gojo.client.GojoDisplay;
import nl.dorranor.toji.abilities.grapple.client.PummelVisuals;
import nl.dorranor.toji.abilities.meidenlife.client.MeidenDisplay;
import nl.dorranor.toji.animation.client.PlayerPoses;
import nl.dorranor.toji.network.GirlShoutPacket;
import nl.dorranor.toji.network.GojoInputPacket;
import nl.dorranor.toji.network.GrappleJumpPacket;
import nl.dorranor.toji.network.MeidenInputPacket;
import nl.dorranor.toji.network.PropulsionPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Key state from the previous tick, used to tell a fresh press from a held key.
     */
    private static boolean jumpWasDown;
    private static boolean gojoWasDown;
    private static boolean girlWasDown, meidenWasDown;
    /**
     * Ticks counted since the last repeat send for a held key.
     */
    private static int chargeHeartbeat;
    private static int girlHeartbeat;
    private static int meidenHeartbeat;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the handler acts once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        OriginClientState.tick();
        EnhancedPerception.tick();
        GrappleVisualState.tick();
        PlayerPoses.tick();
        GojoDisplay.tick();

        Minecraft minecraft = Minecraft.m_91087_();
        boolean jumping = minecraft.f_91066_.f_92089_.m_90857_();
        // Sent only on the tick jump changes from up to down, and only when the other conditions
        // hold and GrappleVisualState reports a local grapple.
        if (jumping && !jumpWasDown && minecraft.f_91074_ != null && minecraft.f_91080_ == null
                && !minecraft.m_91104_() && GrappleVisualState.localActive()) {
            TojiNetwork.CHANNEL.sendToServer(new GrappleJumpPacket());
        }
        jumpWasDown = jumping;
        while (ClientKeys.POWERS.m_90859_()) {
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                PowerMenuControls.open();
            }
        }
        // J opens the cursed technique menu while a cursed branch is on (CursedHud shows "[J / K]").
        while (ClientKeys.CURSED_MENU.m_90859_()) {
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null && CursedClient.active()) minecraft.m_91152_(new CursedWheelScreen());
        }
        while (ClientKeys.GIRL_SHOUT.m_90859_()) {
            // Skipped when the technique kit already uses G.
            if (!TechniqueClient.usesG() && minecraft.f_91074_ != null && minecraft.f_91080_ == null && !minecraft.m_91104_()
                    && GirlAbility.active(minecraft.f_91074_)) {
                TojiNetwork.CHANNEL.sendToServer(new GirlShoutPacket(minecraft.f_91074_.m_146908_(), minecraft.f_91074_.m_146909_()));
            }
        }
        // These flags are computed once per tick and shared by the three propulsion paths below;
        // open requires a local player and gates every propulsion send.
        boolean meidenActive = minecraft.f_91074_ != null && OriginState.origin(minecraft.f_91074_) == OriginState.MEIDENLIFE;
        boolean gojoActive = minecraft.f_91074_ != null && OriginState.origin(minecraft.f_91074_) == OriginState.GOJO;
        boolean open = minecraft.f_91074_ != null && minecraft.f_91080_ == null && !minecraft.m_91104_();
        boolean girlActive = minecraft.f_91074_ != null && GirlAbility.active(minecraft.f_91074_);
        boolean girlDown = girlActive && open && ClientKeys.PROPULSION.m_90857_();
        // Girl propulsion sends once on the press and then every second tick while held, with no
        // send while GirlDisplay reports a cooldown. The counter is incremented before the
        // cooldown check and only reset on a send, so it keeps counting through a cooldown and the
        // first tick after the cooldown sends at once.
        if (girlDown && (!girlWasDown || ++girlHeartbeat >= 2) && GirlDisplay.cooldown() == 0) {
            TojiNetwork.CHANNEL.sendToServer(new PropulsionPacket(minecraft.f_91074_.m_146908_(), minecraft.f_91074_.m_146909_()));
            girlHeartbeat = 0;
        }
        girlWasDown = girlDown;
        // An evolved Meidenlife on a Meiden slot: the press, a heartbeat every 5 ticks while held
        // (it keeps the laser on), and a stop on release.
        boolean meidenDown = meidenActive && open && TechniqueClient.meidenOwn() && ClientKeys.PROPULSION.m_90857_();
        // Action 0 is sent on the press and 5 on each heartbeat; the counter only advances while
        // held, so a hold sends every fifth tick.
        if (meidenDown && (!meidenWasDown || ++meidenHeartbeat >= 5)) {
            meiden(meidenWasDown ? 5 : 0);
            meidenHeartbeat = 0;
        } else if (!meidenDown && meidenWasDown) meiden(3);
        meidenWasDown = meidenDown;

        // Plain propulsion is skipped while a Gojo or Meidenlife origin is set or Girl propulsion
        // is held that tick, so those paths alone use the key.
        while (ClientKeys.PROPULSION.m_90859_()) {
            // Plain propulsion only when neither the technique kit nor another origin handles the key.
            if (open && !TechniqueClient.usesV()
                    && !gojoActive && !girlDown && !meidenActive) {
                TojiNetwork.CHANNEL.sendToServer(new PropulsionPacket(minecraft.f_91074_.m_146908_(), minecraft.f_91074_.m_146909_()));
            }
        }
    }

    /** Meidenlife's own input, which reaches all its techniques (the wheel lists the base four). */
    static void meiden(int action) {
        // Nothing is sent without a local player.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) TojiNetwork.CHANNEL.sendToServer(new MeidenInputPacket(action, player.m_146908_(), player.m_146909_()));
    }

    /**
     * The use key is taken over while blue is active (sent to the server instead) or while the grapple holds.
     */
    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        // The use action is cancelled without a hand swing; with blue active it is sent to the
        // server as GojoInputPacket action 6 instead. The grapple check is separate, and it also
        // cancels use when no player is set.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (event.isUseItem() && player != null && GojoDisplay.blueActive()) {
            TojiNetwork.CHANNEL.sendToServer(new GojoInputPacket(6,
                    player.m_146908_(), player.m_146909_()));
            event.setCanceled(true);
            event.setSwingHand(false);
        }
        if (event.isUseItem() && GrappleVisualState.localActive()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** Drop the per-player client caches when the session ends. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PlayerPoses.clear();
        // Resetting these flags means a key held across a logout counts as a fresh press after
        // rejoining, not a continued hold.
        meidenWasDown = girlWasDown = gojoWasDown = false;
        jumpWasDown = false;
        meidenHeartbeat = 0;
        MeidenDisplay.clear();
        girlHeartbeat = 0;
        chargeHeartbeat = 0;
        PummelVisuals.clear();
        GojoDisplay.clear();
        ChargeDisplay.clear();
        OriginClientState.clear();
        GrappleVisualState.clear();
    }
}
