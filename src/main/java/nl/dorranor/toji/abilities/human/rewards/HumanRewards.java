/*
 * For human-upgraded players only, reconciles the kit inventory on every call and sets the
 * rewards-given flag the first time. Other players are skipped.
 */
package nl.dorranor.toji.abilities.human.rewards;

import net.minecraft.server.level.ServerPlayer;

import nl.dorranor.toji.kit.KitInventory;
import nl.dorranor.toji.origins.OriginState;

public final class HumanRewards {

    public static void giveOnce(ServerPlayer p) {
        if (!OriginState.humanUpgraded(p)) {
            return;
        }
        // Runs on every call, even after the flag is set, so repeated calls must leave the
        // inventory in the same state.
        KitInventory.reconcile(p);
        if (!OriginState.humanRewardsGiven(p)) {
            OriginState.markHumanRewardsGiven(p);
        }
    }
}
