// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** What the entity would hit moving along its motion this tick: the first entity before the block. */
    public static HitResult m_278158_(Entity entity, Predicate<Entity> canHit) {
        Level level = entity.m_9236_();
        Vec3 from = entity.m_20182_();
        Vec3 to = from.m_82549_(entity.m_20184_());
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult entityHit = m_37304_(level, entity, from, to,
                entity.m_20191_().m_82369_(entity.m_20184_()).m_82400_(1.0D), canHit);
        return entityHit != null ? entityHit : hit;
    }

    /** The nearest entity (other than the mover) whose box, grown by 0.3, the segment from-to crosses. */
    public static EntityHitResult m_37304_(Level level, Entity mover, Vec3 from, Vec3 to, AABB area, Predicate<Entity> canHit) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity e : level.m_6249_(mover, area, canHit)) {
            var clip = e.m_20191_().m_82400_(0.3D).m_82371_(from, to);
            if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) {
                    best = d;
                    found = e;
                    foundAt = clip.get();
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    /** Turns the entity a fraction of the way toward the direction it moves. */
    public static void m_37284_(Entity entity, float rate) {
        Vec3 m = entity.m_20184_();
        if (m.m_82556_() == 0.0D) return;
        float yaw = (float) (Math.atan2(m.f_82479_, m.f_82481_) * 180.0D / Math.PI);
        float pitch = (float) (Math.atan2(m.f_82480_, m.m_165924_()) * 180.0D / Math.PI);
        entity.m_146922_(lerp(rate, entity.m_146908_(), yaw));
        entity.m_146926_(lerp(rate, entity.m_146909_(), pitch));
    }

    private static float lerp(float t, float from, float to) {
        float diff = to - from;
        while (diff < -180.0F) diff += 360.0F;
        while (diff >= 180.0F) diff -= 360.0F;
        return from + t * diff;
    }
}
