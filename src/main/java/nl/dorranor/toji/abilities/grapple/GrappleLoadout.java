/*
 * Derives grapple punching from the items in hand: which hand swings, the ticks between punches
 * and a damage multiplier, recomputed from the current items on every call. A heavy loadout,
 * meaning a tool slower than the 0.9 attack-speed cutoff in either hand, overrides everything
 * else.
 */
package nl.dorranor.toji.abilities.grapple;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.dashattack.WeaponAttributes;

public final class GrappleLoadout {
    public static boolean heavy(Player player) {
        return (WeaponAttributes.tool(player.m_21205_())
                && WeaponAttributes.attackSpeed(player, InteractionHand.MAIN_HAND) < 0.899_999D)
                || (WeaponAttributes.tool(player.m_21206_())
                && WeaponAttributes.attackSpeed(player, InteractionHand.OFF_HAND) < 0.899_999D);
    }

    /** True when neither hand is heavy and both are empty or both hold tools - not for one weapon plus air. */
    public static boolean paired(Player player) {
        return !heavy(player) && ((player.m_21205_().m_41619_() && player.m_21206_().m_41619_())
                || (WeaponAttributes.tool(player.m_21205_()) && WeaponAttributes.tool(player.m_21206_())));
    }

    public static InteractionHand hand(Player player, int ownHits) {
        if (heavy(player)) return InteractionHand.MAIN_HAND;
        if (paired(player)) {
            // Even hit counts use the main hand and odd ones the off hand, so hits 0, 1, 2 go
            // main, off, main.
            return ownHits % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        // A lone item in the off hand swings the off hand; every other case swings the main hand.
        return player.m_21205_().m_41619_() && !player.m_21206_().m_41619_()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public static int interval(Player player, InteractionHand hand) {
        int base = TojiConfig.GRAPPLE_INTERVAL.get();
        // Always at least one tick slower than base, even if the heavy setting is lower.
        if (heavy(player)) return Math.max(base + 1, TojiConfig.GRAPPLE_HEAVY_INTERVAL.get());
        if (!WeaponAttributes.tool(player.m_21120_(hand))) return base;
        // A fast tool quickens the rhythm, a slower one slackens it.
        double speed = WeaponAttributes.attackSpeed(player, hand);
        // Example with base 4: speed above 2 gives 3, from 1.5 to 2 gives 4, below 1.5 gives 6;
        // the result never drops below 1.
        if (speed > 2.000001) return Math.max(1, base - 1);
        if (speed >= 1.499999) return base;
        return base + 2;
    }

    public static double damageMultiplier(Player player) {
        return heavy(player) ? 1.5D : 1.0D;
    }
}
