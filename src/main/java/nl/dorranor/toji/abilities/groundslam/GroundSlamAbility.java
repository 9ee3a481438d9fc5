/*
 * Applies a ground pound or stomp around a server player. impact gathers living entities that
 * PowerOptions lets the player hit in that mode and keeps those within 1.001 of the player's
 * height, inside the horizontal circle and with no block in between. It damages them through
 * GroundSlamDamage and launches upward only those whose m_21223_ value fell. Particles and a sound
 * finish the effect, and a stomp also scatters debris through stompDebris.
 */
package nl.dorranor.toji.abilities.groundslam;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.effects.TechniqueEffects;
import nl.dorranor.toji.origins.PowerOptions;

/** Ground pound and stomp: damages and launches entities around the player. */
public final class GroundSlamAbility {
    /**
     * Scatters up to 32 block-particle grains in a ring 0.08 to 0.73 wide around a point 0.16 back
     * along the yaw. Each grain takes the block under its own point and falls back to the block
     * under m_20183_. If both blocks pass m_60795_, the grain is skipped.
     */
    public static void stompDebris(ServerPlayer p) {
        double yaw = Math.toRadians(p.m_146908_());
        Vec3 foot = p.m_20182_().m_82520_(-Math.cos(yaw) * 0.16, 0, -Math.sin(yaw) * 0.16);
        for (int i = 0; i < 32; i++) {
            double a = p.m_217043_().m_188500_() * Math.PI * 2;
            double r = 0.08 + p.m_217043_().m_188500_() * 0.65;
            Vec3 point = foot.m_82520_(Math.cos(a) * r, 0.06, Math.sin(a) * r);
            BlockPos pos = BlockPos.m_274561_(point.f_82479_, p.m_20186_() - 0.1, point.f_82481_);
            BlockState state = p.m_9236_().m_8055_(pos);
            if (state.m_60795_()) state = p.m_9236_().m_8055_(p.m_20183_().m_7495_());
            if (state.m_60795_()) continue;
            // The trailing values scale with cos a and sin a, so each grain heads away from the
            // foot point, with an upward part between 0.12 and 0.21.
            p.m_284548_().m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    point.f_82479_, point.f_82480_, point.f_82481_, 0, Math.cos(a) * 0.025,
                    0.12 + p.m_217043_().m_188500_() * 0.09, Math.sin(a) * 0.025, 1.0);
        }
    }

    public static void impact(ServerPlayer p) {
        impact(p, TojiConfig.SLAM_RADIUS.get(), false);
    }

    public static void impact(ServerPlayer p, double radius, boolean stomp) {
        GroundSlamVisuals.show(p, radius, stomp);
        if (!stomp) TechniqueEffects.shake(p, 1.1f, 14);
        Vec3 center = p.m_20182_();
        // The box, from 1.001 below to 2.001 above, only gathers candidates. The exact height and
        // circle tests follow.
        AABB volume = new AABB(center.f_82479_ - radius, center.f_82480_ - 1.001, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + 2.001, center.f_82481_ + radius);
        for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class, volume,
                candidate -> PowerOptions.canHit(p, candidate,
                        stomp ? PowerOptions.Option.STOMP : PowerOptions.Option.POUND))) {
            // For example, a player at y 64 and an entity at y 65.5 differ by 1.5, so the entity
            // is skipped.
            if (Math.abs(e.m_20186_() - center.f_82480_) > 1.001) continue;
            AABB box = e.m_20191_();
            // The distance test uses the point of the entity's box nearest the center, which makes
            // the area a circle. With radius 3, a nearest point at (2.5, 2.5) gives 12.5, which is
            // more than 9, so the entity is skipped even though it lies inside the box.
            double x = Mth.m_14008_(center.f_82479_, box.f_82288_, box.f_82291_);
            double z = Mth.m_14008_(center.f_82481_, box.f_82290_, box.f_82293_);
            if ((x - center.f_82479_) * (x - center.f_82479_) + (z - center.f_82481_) * (z - center.f_82481_)
                    > radius * radius) continue;
            Vec3 closest = new Vec3(x, e.m_20186_() + Math.min(1, e.m_20206_() * .5), z);
            // The ray runs from one block above the center to the entity at half its height,
            // capped at one block. Any collider on the way shields the entity.
            BlockHitResult wall = p.m_9236_().m_45547_(new ClipContext(center.m_82520_(0, 1, 0), closest,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (wall.m_6662_() != HitResult.Type.MISS) continue;
            float before = e.m_21223_();
            // Knockback applies only when the hit reports success and m_21223_ actually drops, so
            // a refused or zero-damage hit moves nothing.
            if (GroundSlamDamage.hit(p, e, stomp) && e.m_21223_() < before) {
                e.m_20334_(0, stomp ? TojiConfig.STOMP_KNOCKBACK.get() : TojiConfig.SLAM_KNOCKBACK.get(), 0);
                e.f_19812_ = true; e.f_19864_ = true;
            }
        }
        if (stomp) {
            stompDebris(p);
            p.m_284548_().m_8767_(TojiContent.GROUND_SHOCKWAVE.get(),
                    center.f_82479_, center.f_82480_ + 0.16, center.f_82481_, 0, radius, 0, 0, 1.0);
        } else {
            p.m_284548_().m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + .15, center.f_82481_,
                    1, 0, 0, 0, 0);
            // Radius goes in the first value after the count, so the shockwave particle receives
            // the slam size.
            p.m_284548_().m_8767_(TojiContent.GROUND_SHOCKWAVE.get(),
                    center.f_82479_, center.f_82480_ + .38, center.f_82481_, 0, radius, 0, 0, 1.0);
        }
        AbilitySounds.play(p, stomp ? AbilitySounds.GROUND_STOMP : AbilitySounds.GROUND_POUND,
                stomp ? 1.1f : .85f, .95f + p.m_217043_().m_188501_() * .1f);
    }
}
