/*
 * Drives the technique wheel and cast keys on the client and holds the last technique state tag
 * the server sent. update() replaces that tag and stamps the level time, which elapsed(), row()
 * and selected() read for the HUD and wheel screen. Each client tick end feeds the polled wheel
 * key into a WheelGesture, then sends press, heartbeat, release or cancel packets for the cast
 * key. Packets carry an action code, a technique id and the player's two rotation angles. Logging
 * out clears the tag, the hold tracking and the gesture.
 */
package nl.dorranor.toji.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.meidenlife.MeidenTechnique;
import nl.dorranor.toji.network.TechniqueInputPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.techniques.TechniqueCatalog;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class TechniqueClient {
    /**
     * Server-supplied state; fields read here include Selected, Charge, Charging, Lessons and an
     * Entries list of per-technique rows.
     */
    private static CompoundTag state = new CompoundTag();
    /**
     * Level time at the last update(), or 0 if no level was loaded; elapsed() measures from it.
     */
    private static long updated;
    /**
     * Whether the cast key was down on the previous tick, so tick() can tell a fresh press from a
     * release or a continued hold.
     */
    private static boolean held;
    /**
     * Ticks since the last packet during a hold; every fifth one sends a heartbeat.
     */
    private static int heartbeat;
    /**
     * Technique id sent with the press; the release, heartbeats and cancel reuse it even if the
     * selection moves.
     */
    private static String started = "";
    private static final WheelGesture wheelGesture = new WheelGesture();

    private TechniqueClient() {
    }

    public static void update(CompoundTag tag) {
        // Time is stamped here so cooldowns in the tag can be reduced by elapsed() without a new
        // update each tick.
        state = tag.m_6426_();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        updated = level == null ? 0L : level.m_46467_();
    }

    public static List<TechniqueCatalog.Entry> entries() {
        // The available list depends on origin, evolution, the Sukuna flag and the Lessons count
        // from the state tag.
        byte origin = OriginClientState.origin();
        return TechniqueCatalog.available(
                origin,
                OriginClientState.evolved(origin),
                SukunaClient.active(origin),
                state.m_128451_("Lessons")
        );
    }

    public static boolean supported() {
        return !entries().isEmpty();
    }

    public static boolean usesV() {
        // Heavenly and Girl origins fall back to the cursed cast key.
        return supported() && OriginClientState.origin() != OriginState.HEAVENLY && OriginClientState.origin() != OriginState.GIRL;
    }

    /**
     * An evolved Meidenlife has more techniques than the wheel lists (its base four). On a Meiden
     * slot, the wheel key's tap and the cast key go to Meidenlife's own input (ClientEvents).
     */
    public static boolean meidenOwn() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        TechniqueCatalog.Entry entry = TechniqueCatalog.get(selected());
        return player != null && OriginState.origin(player) == OriginState.MEIDENLIFE && MeidenTechnique.count(player) > MeidenTechnique.BASE_COUNT
                && entry != null && entry.backend() == TechniqueCatalog.Backend.MEIDEN;
    }

    public static boolean usesG() {
        return OriginClientState.origin() == OriginState.GIRL && SukunaClient.active(OriginState.GIRL);
    }

    /**
     * Keeps the stored selection only while it is still in entries(); otherwise falls back to the
     * first entry's id, or "" when none are available.
     */
    public static String selected() {
        String key = state.m_128461_("Selected");
        return entries().stream().anyMatch(entry -> entry.id().toString().equals(key))
                ? key
                : entries().isEmpty() ? "" : entries().get(0).id().toString();
    }

    public static CompoundTag row(String id) {
        // Linear search by Id; a missing row gives an empty tag, so readers see zeros, false and
        // empty strings.
        for (Tag raw : state.m_128437_("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            if (tag.m_128461_("Id").equals(id)) {
                return tag;
            }
        }
        return new CompoundTag();
    }

    public static CompoundTag state() {
        return state;
    }

    public static int elapsed() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Clamped at 0 in case the level time is behind the stored stamp.
        return level == null ? 0 : (int) Math.max(0L, level.m_46467_() - updated);
    }

    public static void choose(String id) {
        // Selection is set and the charge cleared locally, so the HUD responds before the server
        // replies with action 5.
        state.m_128359_("Selected", id);
        state.m_128405_("Charge", 0);
        state.m_128379_("Charging", false);
        send(5, id);
    }

    private static void cycleNext() {
        List<TechniqueCatalog.Entry> list = entries();
        if (list.isEmpty()) {
            return;
        }
        String current = selected();
        // Stays -1 when the current id is not in the list, so the formula below picks index 0.
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().toString().equals(current)) {
                index = i;
                break;
            }
        }
        // Wraps at the end: with 4 entries and index 3, (3+1+4)%4 = 0; with index -1, (−1+1+4)%4 =
        // 0.
        choose(list.get((index + 1 + list.size()) % list.size()).id().toString());
    }

    public static void send(int action, String id) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no player, nothing is sent and the input is dropped.
        if (player != null) {
            TojiNetwork.CHANNEL.sendToServer(new TechniqueInputPacket(
                    action,
                    id,
                    player.m_146908_(),
                    player.m_146909_()
            ));
        }
    }

    public static String castKey() {
        return usesG()
                ? ClientKeys.GIRL_SHOUT.m_90863_().getString()
                : !usesV()
                        ? ClientKeys.CURSED_CAST.m_90863_().getString()
                        : ClientKeys.PROPULSION.m_90863_().getString();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The key is polled even while a screen is open, so holding it with the wheel screen up
        // keeps it open.
        boolean cycle = physicalWheelKey(mc);
        // The wheel may only open or stay open while a player exists, techniques are available and
        // the wheel itself, or no screen, is shown.
        boolean wheelAllowed = mc.f_91074_ != null
                && mc.m_91302_()
                && supported()
                && (mc.f_91080_ == null || mc.f_91080_ instanceof TechniqueWheelScreen)
                && !mc.m_91104_();
        switch (wheelGesture.update(cycle, wheelAllowed, System.nanoTime())) {
            case OPEN -> {
                // Action 4 goes out before the screen opens, with an empty id.
                send(4, "");
                mc.m_91152_(new TechniqueWheelScreen());
            }
            case CLOSE -> {
                // Only the wheel screen is closed, so a CLOSE never dismisses another screen.
                if (mc.f_91080_ instanceof TechniqueWheelScreen) {
                    mc.m_91152_(null);
                }
            }
            case TAP -> {
                // A tap goes to Meidenlife's own input instead of cycling when meidenOwn() holds.
                if (meidenOwn()) ClientEvents.meiden(1);
                else cycleNext();
            }
            case NONE -> {
            }
        }

        // Casting needs no open screen at all, so the wheel blocks casting while shown.
        boolean usable = mc.f_91074_ != null && mc.f_91080_ == null && !mc.m_91104_() && supported() && !meidenOwn();
        KeyMapping key = usesG()
                ? ClientKeys.GIRL_SHOUT
                : !usesV() ? ClientKeys.CURSED_CAST : ClientKeys.PROPULSION;
        boolean down = usable && key.m_90857_();

        // Cancel the cast when input becomes unusable or the selection changed mid-hold
        if (held && (!usable || !started.equals(selected()))) {
            // The cancel carries the id the hold began with, not the new selection.
            send(3, started);
            held = false;
            heartbeat = 0;
            // Returning here leaves held false, so a key still down next tick starts a new press
            // with action 0.
            return;
        }

        if (down && !held) {
            started = selected();
            send(0, started);
            heartbeat = 0;
        } else if (!down && held) {
            send(1, started);
            heartbeat = 0;
        } else if (down && ++heartbeat >= 5) {
            send(2, started);
            heartbeat = 0;
        }

        held = down;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = new CompoundTag();
        held = false;
        heartbeat = 0;
        started = "";
        // Resets the gesture so a half-finished hold or open wheel does not carry into the next
        // session.
        wheelGesture.reset();
    }

    // Polls the wheel key directly from GLFW so it is still seen while a screen is open
    private static boolean physicalWheelKey(Minecraft mc) {
        KeyMapping keyMapping = ClientKeys.GOJO_CYCLE;
        InputConstants.Key key = keyMapping.getKey();
        long window = mc.m_91268_().m_85439_();
        int value = key.m_84873_();
        // A negative code means the key has no usable binding, so it reads as not pressed.
        if (value < 0) {
            return false;
        }
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, value) == GLFW.GLFW_PRESS;
        }
        if (key.m_84868_() == InputConstants.Type.SCANCODE) {
            // Find the key code that produces this scancode
            for (int code = 32; code <= GLFW.GLFW_KEY_MENU; code++) {
                if (GLFW.glfwGetKeyScancode(code) == value) {
                    return InputConstants.m_84830_(window, code);
                }
            }
            return false;
        }
        return InputConstants.m_84830_(window, value);
    }
}
