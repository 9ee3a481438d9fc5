/*
 * Decides whether blocks hide a mob from a player by casting collider rays that ignore fluids,
 * from the player's m_146892_ position to five points on the mob's box.
 */
package nl.dorranor.toji.abilities.perception;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PerceptionVisibility {
    public static boolean mostlyHidden(Player player, Mob mob) {
        AABB b = mob.m_20191_();
        double x = (b.f_82288_ + b.f_82291_) / 2.0;
        double z = (b.f_82290_ + b.f_82293_) / 2.0;
        // Side points sit 30% of the mob's width either side of the center, along x only, at mid
        // height.
        double w = mob.m_20205_() * 0.3;
        Vec3[] sample = {
                new Vec3(x, b.f_82289_ + mob.m_20206_() * 0.25, z),
                new Vec3(x, b.f_82289_ + mob.m_20206_() * 0.55, z),
                new Vec3(x, b.f_82289_ + mob.m_20206_() * 0.85, z),
                new Vec3(x - w, b.f_82289_ + mob.m_20206_() * 0.55, z),
                new Vec3(x + w, b.f_82289_ + mob.m_20206_() * 0.55, z)
        };
        // The mob counts as visible once three sample points have a clear line of sight.
        int visible = 0;
        for (Vec3 point : sample) {
            BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                    player.m_146892_(), point, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player
            ));
            // A MISS means no block is in the way; returning at the third clear ray skips the
            // remaining casts.
            if (hit.m_6662_() == HitResult.Type.MISS && ++visible >= 3) return false;
        }
        // Reached with at most two clear rays, so two of five points in sight still counts as
        // hidden.
        return true;
    }
}
