/*
 * Tracks which entity ids have an active grapple on the client and reports the local player's hold
 * state to the server. update() fills the id set from incoming state and clears that id's hand
 * animation when it goes inactive. anchor() acts only while the local player's id is in the set,
 * and tick() counts the key as held only then. clear() resets the set, the last sent hold flag and
 * all hand animations together.
 */
package nl.dorranor.toji.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.abilities.grapple.client.GrappleHandAnimation;
import nl.dorranor.toji.network.GrappleAnchorPacket;
import nl.dorranor.toji.network.GrappleHoldPacket;
import nl.dorranor.toji.network.TojiNetwork;

public final class GrappleVisualState {

    private static final Set<Integer> PLAYERS = new HashSet<>();
    /**
     * Last hold value sent to the server; it starts false, so no packet goes out until a tick
     * first computes true.
     */
    private static boolean sentHolding;

    public static void update(int id, boolean active) {
        if (active) {
            PLAYERS.add(id);
        } else {
            PLAYERS.remove(id);
            GrappleHandAnimation.clear(id);
        }
    }

    public static boolean active(int id) {
        return PLAYERS.contains(id);
    }

    public static boolean localActive() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && active(player.m_19879_());
    }

    public static void anchor(GrappleAnchorPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Non-finite coordinates are dropped before they reach the player.
        if (player == null || !localActive() || !Double.isFinite(packet.x())
                || !Double.isFinite(packet.y()) || !Double.isFinite(packet.z())) {
            return;
        }
        player.m_6034_(packet.x(), packet.y(), packet.z());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Holding needs an active grapple, a null f_91080_, m_91104_() false and the key mapping
        // reporting true; if any of these fails while true was last sent, a release packet
        // follows.
        boolean holding = localActive() && mc.f_91080_ == null && !mc.m_91104_()
                && mc.f_91066_.f_92095_.m_90857_();
        // Only notify the server when the held state changes
        if (mc.f_91074_ == null || holding == sentHolding) {
            return;
        }
        sentHolding = holding;
        TojiNetwork.CHANNEL.sendToServer(new GrappleHoldPacket(holding));
    }

    public static void clear() {
        PLAYERS.clear();
        sentHolding = false;
        GrappleHandAnimation.clear();
    }
}
