// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the mob's head (and pitch) toward a wanted point, at most the given degrees per tick. */
public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_186068_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24964_(Vec3 pos) {
        m_24946_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_148051_(Entity entity) {
        m_24946_(entity.m_20185_(), eyeY(entity), entity.m_20189_());
    }

    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_24950_(entity.m_20185_(), eyeY(entity), entity.m_20189_(), yMax, xMax);
    }

    public void m_24946_(double x, double y, double z) {
        // The yaw step is fixed at 10 here. Minecraft takes it from the mob's head rotation speed.
        m_24950_(x, y, z, 10.0F, f_24937_.m_8132_());
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x;
        f_24942_ = y;
        f_24943_ = z;
        f_24938_ = yMax;
        f_24939_ = xMax;
        f_186068_ = 2;
    }

    private static double eyeY(Entity entity) {
        return entity instanceof LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0;
    }

    /**
     * Unlike Minecraft, this stub does not reset pitch to zero at the start of each tick. It also
     * does not clamp head yaw to the body while the mob navigates.
     */
    public void m_8128_() {
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = f_24941_ - f_24937_.m_20185_();
            double dy = f_24942_ - f_24937_.m_20188_();
            double dz = f_24943_ - f_24937_.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, yaw, f_24938_);
            }
            if (Math.abs(dy) > 1.0E-5 || horizontal > 1.0E-5) {
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
                f_24937_.m_146926_(rotateTowards(f_24937_.m_146909_(), pitch, f_24939_));
            }
        } else {
            f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, f_24937_.f_20883_, 10.0F);
        }
    }

    protected static float rotateTowards(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        float result = from + Math.max(-maxDelta, Math.min(maxDelta, delta));
        // The result is wrapped into [-180, 180) here. Minecraft returns the start plus the
        // clamped step without wrapping it.
        return ((result % 360.0F) + 540.0F) % 360.0F - 180.0F;
    }
}
