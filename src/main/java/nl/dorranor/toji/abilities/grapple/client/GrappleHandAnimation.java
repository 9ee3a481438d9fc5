/*
 * Records the game tick of the latest grapple hit for each entity id and hand, and turns the time
 * since then into a 0–1 swing progress over four ticks. hit writes the table, swing reads it, and
 * the two clear methods drop one player or every entry.
 */
package nl.dorranor.toji.abilities.grapple.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.grapple.GrappleLoadout;
import nl.dorranor.toji.client.GrappleVisualState;

/** Tracks the last grapple hit time per hand so each hit plays its own swing. */
public final class GrappleHandAnimation {
    private static final Map<Integer, long[]> HITS = new HashMap<>();

    public static void hit(int playerId, InteractionHand hand) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        long[] times = HITS.computeIfAbsent(
                playerId,
                ignored -> new long[] {-4611686018427387904L, -4611686018427387904L}
        );
        times[hand.ordinal()] = level.m_46467_();
    }

    public static float swing(Player player, InteractionHand hand, float partialTick, float normal) {
        // Outside an active, paired grapple, the caller's own swing value passes through
        // unchanged.
        if (!GrappleVisualState.active(player.m_19879_()) || !GrappleLoadout.paired(player)) {
            return normal;
        }
        long[] times = HITS.get(player.m_19879_());
        if (times == null) {
            return 0.0F;
        }
        float age = player.m_9236_().m_46467_() - times[hand.ordinal()] + partialTick;
        // A hit at tick 100, seen at tick 102 with partial 0.5, gives age 2.5 and progress 0.625.
        // From age 4 on, and for any future-dated hit, it returns 0.
        return age >= 0.0F && age < 4.0F ? age / 4.0F : 0.0F;
    }

    public static void clear(int id) {
        HITS.remove(id);
    }

    public static void clear() {
        HITS.clear();
    }
}
