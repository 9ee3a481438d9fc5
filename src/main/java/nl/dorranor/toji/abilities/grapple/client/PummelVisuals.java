/*
 * Forwards hit packets and clear requests to AnimeBarrage, and reports that arms are never hidden,
 * whatever player id is passed.
 */
package nl.dorranor.toji.abilities.grapple.client;

import nl.dorranor.toji.animation.client.AnimeBarrage;
import nl.dorranor.toji.network.GrappleHitVisualPacket;

public final class PummelVisuals {
    public static void hit(GrappleHitVisualPacket packet) {
        AnimeBarrage.contact(packet);
    }

    public static boolean hidesArms(int ignoredPlayerId) {
        return false;
    }

    public static void clear() {
        AnimeBarrage.clear();
    }
}
