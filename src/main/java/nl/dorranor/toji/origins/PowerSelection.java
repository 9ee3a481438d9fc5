/*
 * Switches a server player's active power and clears state belonging to the previous one. select
 * initializes skill progression, then refuses the request when m_6084_ is false, m_5833_ is true,
 * the power is not unlocked, or OriginState.switchPower rejects it. Only after a successful switch
 * does it call refresh, which cancels ongoing abilities, reconciles the kit, updates abilities and
 * rewards, and finally syncs progress and origin to the client.
 */
package nl.dorranor.toji.origins;

import net.minecraft.server.level.ServerPlayer;

import nl.dorranor.toji.abilities.dashattack.DashCombatAbility;
import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.abilities.girl.GirlTeleport;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.abilities.groundstomp.GroundStompAbility;
import nl.dorranor.toji.abilities.human.HumanUpgradeAbility;
import nl.dorranor.toji.abilities.human.rewards.HumanRewards;
import nl.dorranor.toji.abilities.meidenlife.MeidenlifeAbility;
import nl.dorranor.toji.abilities.melee.MeleeAbility;
import nl.dorranor.toji.abilities.propulsion.PropulsionAbility;
import nl.dorranor.toji.abilities.sprint.SprintAbility;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.kit.ChargeOrb;
import nl.dorranor.toji.kit.KitInventory;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.progression.PowerAchievements;
import nl.dorranor.toji.progression.SkillProgression;

public final class PowerSelection {
    public static boolean select(ServerPlayer player, byte power) {
        // Initialization runs before any check, so it happens even when the selection is then
        // refused.
        SkillProgression.initialize(player);
        if (!player.m_6084_() || player.m_5833_() || !SkillProgression.unlocked(player, power)
            || !OriginState.switchPower(player, power)) return false;
        refresh(player);
        return true;
    }

    /**
     * Cancels, resets and deactivations come before the update and reward calls, and the three
     * sync calls come last, so what reaches the client reflects every server-side change made
     * above.
     */
    public static void refresh(ServerPlayer player) {
        GroundStompAbility.cancel(player);
        AbilityAnimations.play(player, AbilityPose.NONE);
        KitInventory.reconcile(player);
        ChargeOrb.remove(player, true);
        player.m_5810_();
        GirlTeleport.clear(player);
        GirlAbility.update(player);
        BossGrappleAbility.release(player, false);
        DashCombatAbility.cancel(player);
        SprintAbility.reset(player);
        HumanUpgradeAbility.reset(player);
        GojoAbility.deactivate(player);
        MeidenlifeAbility.deactivate(player);
        MeleeAbility.update(player);
        HumanUpgradeAbility.update(player);
        HumanRewards.giveOnce(player);
        PropulsionAbility.sync(player);
        PowerAchievements.sync(player);
        TojiNetwork.syncOrigin(player);
    }
}
