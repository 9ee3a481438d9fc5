// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Walks the mob toward a wanted position (or strafes), by setting its facing, speed and forward input. */
public class MoveControl {
    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }

    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected float f_24979_;
    protected float f_24980_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    public void m_24988_(float forward, float strafe) {
        f_24981_ = Operation.STRAFE;
        f_24979_ = forward;
        f_24980_ = strafe;
        f_24978_ = 0.25;
    }

    public void m_8126_() {
        float attributeSpeed = (float) f_24974_.m_21133_(Attributes.f_22279_);
        if (f_24981_ == Operation.STRAFE) {
            // Minecraft first checks that the strafe target is walkable and falls back to moving
            // straight forward if not. This stub skips that check.
            f_24974_.m_7910_((float) (f_24978_ * attributeSpeed));
            f_24974_.f_20902_ = f_24979_;
            f_24974_.f_20900_ = f_24980_;
            f_24981_ = Operation.WAIT;
        } else if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_();
            double dz = f_24977_ - f_24974_.m_20189_();
            double dy = f_24976_ - f_24974_.m_20186_();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                f_24974_.f_20902_ = 0.0F;
                return;
            }
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            f_24974_.m_146922_(LookControl.rotateTowards(f_24974_.m_146908_(), yaw, 90.0F));
            f_24974_.f_20883_ = f_24974_.m_146908_();
            f_24974_.m_7910_((float) (f_24978_ * attributeSpeed));
            f_24974_.f_20902_ = 1.0F;
            f_24974_.f_20900_ = 0.0F;
            // Minecraft jumps when the mob stands below the top of a solid block shape at its feet
            // and then enters JUMPING. Here only horizontal collision while on ground triggers a
            // jump, and JUMPING is treated like WAIT.
            if (dy > f_24974_.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, f_24974_.m_20205_())
                    || f_24974_.f_19862_ && f_24974_.m_20096_()) {
                f_24974_.m_21569_().m_24901_();
            }
        } else {
            f_24974_.f_20902_ = 0.0F;
            f_24974_.f_20900_ = 0.0F;
        }
    }
}
