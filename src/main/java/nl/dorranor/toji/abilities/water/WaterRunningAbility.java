/*
 * Combines every condition for water running into one predicate that the footsteps handler and the
 * water mixins consult. The player needs an upgraded heavenly origin, must pass several
 * player-state checks, and needs sprint momentum at or above the configured WATER_THRESHOLD.
 */
package nl.dorranor.toji.abilities.water;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.sprint.SprintAbility;
import nl.dorranor.toji.origins.OriginState;

/** Whether a player currently has enough sprint momentum to run across water. */
public final class WaterRunningAbility {
    /**
     * Top of the collision box the surface mixin gives water, and the height the drag mixin's
     * surface check measures against.
     */
    public static final double SURFACE_HEIGHT = 0.88;

    public static boolean active(Player player) {
        // The 1.0E-6 tolerance lets momentum that equals the threshold up to rounding still pass.
        return OriginState.isHeavenly(player) && OriginState.heavenlyUpgraded(player)
                && player.m_6084_() && player.m_20142_() && !player.m_6144_()
                && !player.m_6069_() && !player.m_204029_(FluidTags.f_13131_)
                && !player.m_20159_() && !player.m_150110_().f_35935_
                && SprintAbility.momentum(player) + 1.0E-6 >= TojiConfig.WATER_THRESHOLD.get();
    }
}
