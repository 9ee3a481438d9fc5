/*
 * Shortens a cooldown to two thirds, rounded up, for an upgraded Gojo player; base 100 gives 67.
 * Anyone else, or null, keeps the base.
 */
package nl.dorranor.toji.combat;

import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.origins.OriginState;

public final class TechniqueCooldowns {
    private TechniqueCooldowns() {}

    public static int ticks(Player player, int base) {
        return player != null && OriginState.origin(player) == OriginState.GOJO
                && OriginState.upgraded(player, OriginState.GOJO)
                ? (int) Math.ceil(base * 2.0D / 3.0D) : base;
    }
}
