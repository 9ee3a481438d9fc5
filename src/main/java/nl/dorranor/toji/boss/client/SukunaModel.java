/*
 * Poses the boss model each frame on top of the parent humanoid pose, choosing a keyframe routine
 * from the entity's state and action values and timing it on a continuous clock. Each routine
 * blends part rotations with chained lerp calls whose weights come from ramp and pulse, so later
 * blends in a call override earlier ones once their weight reaches 1. The eight floats in extra
 * are rebuilt during each pose pass and then copied out by poseVesselArms for the vessel arms
 * layer. twist runs last, so any yaw a routine puts on f_102810_ is carried over to f_102811_ and
 * f_102812_.
 */
package nl.dorranor.toji.boss.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import nl.dorranor.toji.boss.SukunaBoss;
import nl.dorranor.toji.boss.VesselTransformation;

/**
 * Sukuna's keyframe animation, layered onto the humanoid pose. Besides the
 * regular parts it fills eight extra channels that are handed to the vessel
 * arms layer.
 */
public final class SukunaModel extends HumanoidModel<SukunaBoss> implements VesselArmsLayer.Poser<SukunaBoss> {
    /**
     * Child part looked up by name under f_102808_; it is kept hidden along with f_102809_.
     */
    private final ModelPart bow;
    /** Extra arm channels, four for the right side followed by four for the left side. */
    private final float[] extra = new float[8];

    /**
     * Both parts are hidden here and again after the parent's pose step on every pass.
     */
    public SukunaModel(ModelPart root) {
        super(root);
        bow = f_102808_.m_171324_("bow");
        f_102809_.f_104207_ = false;
        bow.f_104207_ = false;
    }

    /** Smoothed 0 to 1 progress of t between a and b. */
    private static float ramp(double t, double a, double b) {
        // The argument is the linear fraction of the way from a to b; for example ramp(191, 184,
        // 198) passes (191 - 184) / 14 = 0.5 to smooth.
        return (float) VesselTransformation.smooth((t - a) / (b - a));
    }

    /** 0 -> 1 over (a,b), 1 -> 0 over (b,c). */
    private static float pulse(double t, double a, double b, double c) {
        // The rising half is used until t reaches b, and the falling half from b onward, so the
        // peak falls exactly at b.
        return t < b ? ramp(t, a, b) : 1.0F - ramp(t, b, c);
    }

    /**
     * g = 0 keeps base and g = 1 gives to; for example lerp(0.2, -0.65, 0.5) = 0.2 + (-0.85 * 0.5)
     * = -0.225.
     */
    private static float lerp(float base, float to, double g) {
        return (float) (base + (to - base) * g);
    }

    /** Sets all extra arm channels: right side first, then left side. */
    private void setExtra(float rx, float ry, float rz, float rb, float lx, float ly, float lz, float lb) {
        // Indices 0 to 3 and 4 to 7 hold the same four channels, mirrored for each side; the
        // mirrored routines flip the sign of the third channel.
        extra[0] = rx;
        extra[1] = ry;
        extra[2] = rz;
        extra[3] = rb;
        extra[4] = lx;
        extra[5] = ly;
        extra[6] = lz;
        extra[7] = lb;
    }

    @Override
    public void poseVesselArms(VesselArms arms, SukunaBoss sukuna, float partialTick) {
        // Passes on whatever the latest pose pass left in extra, so it must run after that pass
        // for the same entity.
        arms.set(extra[0], extra[1], extra[2], extra[3], extra[4], extra[5], extra[6], extra[7]);
    }

    /** Leans the upper body forward and lowers it by the given amount. */
    private void hunch(float k) {
        // A weight of zero or less leaves the pose untouched, so callers can pass ramp products
        // without checking them first.
        if (k <= 0.0F) {
            return;
        }
        // Every offset scales linearly with k; at k = 0.5, for example, f_102808_.f_104201_ drops
        // by 2.1 and f_102810_.f_104201_ by 1.6.
        f_102810_.f_104203_ += 0.5F * k;
        f_102810_.f_104201_ += 3.2F * k;
        f_102808_.f_104201_ += 4.2F * k;
        f_102811_.f_104201_ += 3.2F * k;
        f_102812_.f_104201_ += 3.2F * k;
        f_102813_.f_104202_ += 3.9F * k;
        f_102814_.f_104202_ += 3.9F * k;
        f_102813_.f_104201_ += 0.2F * k;
        f_102814_.f_104201_ += 0.2F * k;
    }

    /** Carries the arms around with the body's yaw. */
    private void twist() {
        // With no yaw, the positions set by the parent are left alone.
        if (f_102810_.f_104204_ == 0.0F) {
            return;
        }
        // Places f_102811_ and f_102812_ at distance 5 on opposite sides of the yaw, replacing
        // their x and z positions, then adds the same yaw to their own rotation.
        f_102811_.f_104202_ = Mth.m_14031_(f_102810_.f_104204_) * 5.0F;
        f_102811_.f_104200_ = -Mth.m_14089_(f_102810_.f_104204_) * 5.0F;
        f_102812_.f_104202_ = -Mth.m_14031_(f_102810_.f_104204_) * 5.0F;
        f_102812_.f_104200_ = Mth.m_14089_(f_102810_.f_104204_) * 5.0F;
        f_102811_.f_104204_ += f_102810_.f_104204_;
        f_102812_.f_104204_ += f_102810_.f_104204_;
    }

    @Override
    public void m_6973_(SukunaBoss sukuna, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // The parent sets the base pose first; every routine below either adds to it or blends
        // away from it.
        super.m_6973_(sukuna, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_102809_.f_104207_ = false;
        bow.f_104207_ = false;
        f_102810_.f_104205_ = 0.0F;
        f_102808_.f_104205_ = 0.0F;

        // pt is ageInTicks minus f_19797_, added to m_46467_() so that state timings advance
        // smoothly between ticks rather than in whole steps.
        float pt = ageInTicks - sukuna.f_19797_;
        double now = sukuna.m_9236_().m_46467_() + pt;
        double s = now - sukuna.stateStart();
        // The same walk term is subtracted on the right and added on the left, so the extra
        // channels swing in opposite phase.
        float walk = Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;

        // Default extras for routines that only add to them; the idle, intro, shrine, rest, stance
        // and dying routines replace them fully.
        setExtra(0.12F - walk * 0.5F, 0, 0.28F, -0.25F,
                0.12F + walk * 0.5F, 0, -0.28F, -0.25F);

        // A death countdown overrides every state, and the early return also skips the action
        // overlay and twist.
        if (sukuna.f_20919_ > 0) {
            dying(sukuna.f_20919_ + pt);
            return;
        }
        // State 2 and any unlisted value fall through to stance; state 1 shows the plain idle only
        // when no action is running.
        switch (sukuna.state()) {
            case 0 -> intro(s);
            case 1 -> {
                if (sukuna.action() == 0) {
                    idle(ageInTicks, false);
                } else {
                    stance(sukuna, walk);
                }
            }
            case 3 -> shrine(s, ageInTicks);
            case 4 -> rest(s, ageInTicks);
            case 5 -> idle(ageInTicks, true);
            default -> stance(sukuna, walk);
        }
        byte act = sukuna.state();
        // Actions are layered on top of the state pose only in states 1, 2 and 3, with time
        // measured from actionStart.
        if (act == 2 || act == 3 || act == 1) {
            if (sukuna.action() != 0) {
                action(sukuna, now - sukuna.actionStart());
            }
        }
        // Runs last so that yaw added by cleave is taken into account.
        twist();
    }

    private void intro(double t) {
        double swallow = VesselTransformation.swallow(t);
        double pain = VesselTransformation.pain(t);
        double raised = VesselTransformation.rise(t);

        // Each phase weight from VesselTransformation gates its own block, so the phases blend
        // over one another in order.
        if (swallow > 0) {
            f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -2.15F, swallow);
            f_102811_.f_104205_ = lerp(f_102811_.f_104205_, 0.25F, swallow);
            f_102811_.f_104204_ = lerp(f_102811_.f_104204_, -0.45F, swallow);
            f_102808_.f_104203_ = lerp(f_102808_.f_104203_, -0.25F, swallow);
        }
        if (pain > 0) {
            float jitter = (float) (pain * (Math.sin(t * 2.3) * 0.06 + Math.sin(t * 5.1) * 0.035));
            // short spasms that straighten the hunch, with trembling in between
            float flash = (float) (pain * Math.pow(Math.max(0.0, Math.sin(t * 0.23)), 8.0));
            // flash only matters near the peaks of the sine: a sine of 0.9 gives 0.9^8 ≈ 0.43,
            // while 0.5 gives about 0.004. At a full flash, the hunch is cancelled and f_102810_
            // straightens.
            hunch((float) (pain * 0.85) * (1.0F - flash));
            f_102810_.f_104203_ -= 0.55F * flash;
            f_102808_.f_104203_ += (float) (0.45 * pain) - flash * 0.9F;
            f_102810_.f_104205_ += jitter;
            f_102808_.f_104205_ += jitter * 2.0F;
            f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -2.7F, pain);
            f_102811_.f_104205_ = lerp(f_102811_.f_104205_, 0.45F, pain);
            f_102811_.f_104204_ = lerp(f_102811_.f_104204_, -0.55F, pain);
            f_102812_.f_104203_ = lerp(f_102812_.f_104203_, -2.6F, pain);
            f_102812_.f_104205_ = lerp(f_102812_.f_104205_, -0.45F, pain);
            f_102812_.f_104204_ = lerp(f_102812_.f_104204_, 0.55F, pain);
            f_102813_.f_104203_ += (float) (Math.sin(t * 0.35) * 0.35 * pain);
            f_102814_.f_104203_ -= (float) (Math.sin(t * 0.35 + 1.0) * 0.3 * pain);
        }
        // The surge builds between ticks 112 and 132 and fades as the rise weight grows, so it
        // drops out once rise reaches 1.
        double surge = ramp(t, 112, 132) * (1.0 - raised);
        if (surge > 0) {
            f_102810_.f_104203_ -= (float) (0.25 * surge);
            f_102808_.f_104203_ = lerp(f_102808_.f_104203_, -0.75F, surge);
            f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -0.35F, surge);
            f_102811_.f_104205_ = lerp(f_102811_.f_104205_, 1.15F, surge);
            f_102811_.f_104204_ = lerp(f_102811_.f_104204_, 0, surge);
            f_102812_.f_104203_ = lerp(f_102812_.f_104203_, -0.35F, surge);
            f_102812_.f_104205_ = lerp(f_102812_.f_104205_, -1.15F, surge);
            f_102812_.f_104204_ = lerp(f_102812_.f_104204_, 0, surge);
        }
        // A brief jerk that peaks at tick 184 and has relaxed again by tick 198.
        float snap = pulse(t, 174, 184, 198);
        f_102811_.f_104203_ -= 0.55F * snap;
        f_102812_.f_104203_ -= 0.55F * snap;
        f_102808_.f_104203_ -= 0.15F * snap;
        setExtra(lerp(0.2F, -0.65F, surge) - 0.5F * snap, 0,
                lerp(0.3F, 0.95F, surge), lerp(-0.3F, -0.85F, surge),
                lerp(0.2F, -0.65F, surge) - 0.5F * snap, 0,
                lerp(-0.3F, -0.95F, surge), lerp(-0.3F, -0.85F, surge));
    }

    /**
     * breath swings by ±0.03, and both arms share it so they rise together.
     */
    private void idle(float ageInTicks, boolean meditating) {
        float breath = Mth.m_14031_(ageInTicks * 0.06F) * 0.03F;
        f_102811_.f_104203_ = -1.12F + breath;
        f_102811_.f_104204_ = -0.72F;
        f_102811_.f_104205_ = 0.05F;
        f_102812_.f_104203_ = -0.95F + breath;
        f_102812_.f_104204_ = 0.72F;
        f_102812_.f_104205_ = -0.05F;
        if (meditating) {
            setExtra(0.7F, 0, -0.38F, -0.95F, 0.7F, 0, 0.38F, -0.95F);
        } else {
            setExtra(0.1F + breath, 0, 0.3F, -0.2F, 0.1F + breath, 0, -0.3F, -0.2F);
        }
    }

    /**
     * Offsets are added to the parent pose rather than set outright, so head tracking and walking
     * still show through.
     */
    private void stance(SukunaBoss sukuna, float walk) {
        f_102811_.f_104203_ -= 0.25F;
        f_102812_.f_104203_ -= 0.25F;
        f_102811_.f_104205_ += 0.12F;
        f_102812_.f_104205_ -= 0.12F;
        if (sukuna.phase() == 2) {
            f_102808_.f_104203_ += 0.12F;
        }
        setExtra(-0.55F - walk * 0.5F, 0, 0.32F, -0.75F,
                -0.55F + walk * 0.5F, 0, -0.32F, -0.75F);
    }

    private void shrine(double t, float ageInTicks) {
        // rec reaches full weight after 10 ticks, so the pose settles in instead of snapping to
        // the shrine hold.
        float rec = ramp(t, 0, 10);
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -1.35F, rec);
        f_102811_.f_104205_ = lerp(f_102811_.f_104205_, 0, rec);
        f_102811_.f_104204_ = lerp(f_102811_.f_104204_, -0.52F, rec);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, -1.35F, rec);
        f_102812_.f_104205_ = lerp(f_102812_.f_104205_, 0, rec);
        f_102812_.f_104204_ = lerp(f_102812_.f_104204_, 0.52F, rec);
        f_102808_.f_104203_ += 0.12F * rec;
        // Body bob driven by ageInTicks, so it continues for as long as the state lasts.
        f_102810_.f_104201_ += Mth.m_14031_(ageInTicks * 0.15F) * 0.15F;
        setExtra(-0.15F, 0, 0.85F, -0.95F,
                -0.15F, 0, -0.85F, -0.95F);
    }

    private void rest(double t, float ageInTicks) {
        // At t = 4 the slump is partway in; from tick 8 to 188 only the first factor's value
        // applies, and by tick 200 the pose has recovered.
        float weak = ramp(t, 0, 8) * (1.0F - ramp(t, 188, 200)); // slump in, stand back tall
        hunch(0.55F * weak);
        f_102808_.f_104203_ += 0.5F * weak;
        f_102810_.f_104203_ += Mth.m_14031_(ageInTicks * 0.35F) * 0.05F * weak;
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, 0.08F, weak);
        f_102811_.f_104205_ = lerp(f_102811_.f_104205_, 0.06F, weak);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, 0.08F, weak);
        f_102812_.f_104205_ = lerp(f_102812_.f_104205_, -0.06F, weak);
        // The first and fourth channels scale with weak, so they move toward 0 as the slump fades
        // rather than back to the defaults.
        setExtra(-0.55F * weak, 0, 0.18F, -0.35F * weak,
                -0.55F * weak, 0, -0.18F, -0.35F * weak);
    }

    private void action(SukunaBoss sukuna, double t) {
        // An unknown action id adds nothing, leaving the state pose as it is.
        switch (sukuna.action()) {
            case 1 -> melee(sukuna, t);
            case 2 -> dismantle(sukuna, t);
            case 3 -> cleave(t);
            case 4 -> fuga(t);
            case 5 -> leap(t);
            default -> {
            }
        }
    }

    /** Three-hit combo: one arm chops, the other side's extra channels strike, then both arms slam. */
    private void melee(SukunaBoss sukuna, double t) {
        // Bit 0 of the variant picks the striking side, and sign mirrors the yaw of the swing.
        boolean off = (sukuna.variant() & 1) == 1;
        ModelPart hand = off ? f_102812_ : f_102811_;
        float sign = off ? -1.0F : 1.0F;

        // first hit
        float in0 = ramp(t, 0, 5) * (1.0F - ramp(t, 6, 9));
        float out0 = pulse(t, 5, 7, 12);
        hand.f_104203_ = lerp(hand.f_104203_, -2.5F, in0);
        // The out lerp runs after the in lerp, so the downswing overrides the raise once out0
        // climbs.
        hand.f_104203_ = lerp(hand.f_104203_, -0.5F, out0);
        hand.f_104204_ = lerp(hand.f_104204_, -sign * 0.6F, out0);

        // second hit on the extra channels of the other side
        int base = off ? 0 : 4;
        float in2 = ramp(t, 8, 13) * (1.0F - ramp(t, 14, 17));
        float out2 = pulse(t, 13, 15, 20);
        extra[base] = lerp(extra[base], 0.6F, in2);
        extra[base] = lerp(extra[base], -2.0F, out2);
        extra[base + 3] = lerp(extra[base + 3], -0.1F, out2);

        // third hit: both arms up, then slammed down
        float up1 = ramp(t, 16, 23) * (1.0F - ramp(t, 24, 27));
        // The windows overlap, with the slam starting at tick 23 while the raise is still
        // releasing after tick 24.
        float in1 = pulse(t, 23, 25, 30);
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -2.9F, up1);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, -2.9F, up1);
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -0.3F, in1);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, -0.3F, in1);
        f_102810_.f_104203_ += 0.35F * in1;
    }

    /** Raises one arm before the dismantle fires and flicks it down as it does. */
    private void dismantle(SukunaBoss sukuna, double t) {
        // Every timing is relative to the windup the entity reports, so the pose lines up with the
        // attack whatever its length.
        double w = sukuna.dismantleWindup();
        float rise = ramp(t, w - 8, w - 2) * (1.0F - ramp(t, w, w + 4));
        float let = pulse(t, w - 1, w + 1, w + 5);
        // Outside both windows, the stance and default extras are left unchanged.
        if (rise <= 0.0F && let <= 0.0F) {
            return;
        }
        boolean off = (sukuna.variant() & 1) == 1;
        ModelPart hand = off ? f_102812_ : f_102811_;
        float side = off ? -1.0F : 1.0F;
        hand.f_104203_ = lerp(hand.f_104203_, -2.8F, rise);
        hand.f_104205_ = lerp(hand.f_104205_, side * 0.15F, rise);
        hand.f_104203_ = lerp(hand.f_104203_, -0.6F, let);
        // The loop covers both sides; spread mirrors the second channel, fanning the two sides out
        // during the rise and back across on release.
        for (int b : new int[]{0, 4}) {
            float spread = b == 0 ? 1.0F : -1.0F;
            extra[b] = lerp(extra[b], -1.3F, Math.max(rise, let));
            extra[b + 1] = lerp(extra[b + 1], spread * 0.9F, rise);
            extra[b + 1] = lerp(extra[b + 1], -spread * 0.7F, let);
            extra[b + 3] = lerp(extra[b + 3], -0.2F, rise);
        }
    }

    /** Coils the body, then sweeps the right arm across. */
    private void cleave(double t) {
        float coil = ramp(t, 0, 12) * (1.0F - ramp(t, 14, 16));
        float strike = ramp(t, 14, 17) * (1.0F - ramp(t, 26, 32));
        // The coil turns f_102810_ one way and the strike turns it back past centre; twist later
        // carries this yaw to the arms.
        f_102810_.f_104204_ += 0.55F * coil - 0.6F * strike;
        hunch(0.25F * coil);
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -0.9F, coil);
        f_102811_.f_104205_ = lerp(f_102811_.f_104205_, 1.0F, coil);
        f_102811_.f_104204_ = lerp(f_102811_.f_104204_, 0.6F, coil);
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -1.45F, strike);
        f_102811_.f_104205_ = lerp(f_102811_.f_104205_, 0.1F, strike);
        f_102811_.f_104204_ = lerp(f_102811_.f_104204_, -1.15F, strike);
        // Only the right-side channels move, matching the single sweeping arm.
        extra[0] = lerp(extra[0], -0.6F, coil);
        extra[2] = lerp(extra[2], 1.1F, coil);
        extra[0] = lerp(extra[0], -1.3F, strike);
        extra[1] = lerp(extra[1], -1.0F, strike);
        extra[2] = lerp(extra[2], 0.2F, strike);
    }

    /** Draws both arms along the head's aim, then releases around tick 39. */
    private void fuga(double t) {
        float draw = ramp(t, 0, 10) * (1.0F - ramp(t, 44, 52));
        float hurl = pulse(t, 39, 41, 48);
        // Reads the rotations of f_102808_ as they stand after the parent and state steps, so the
        // drawn arms aim wherever it faces.
        float nx = f_102808_.f_104203_;
        float ny = f_102808_.f_104204_;
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, nx - 1.5708F, draw);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, nx - 1.5708F, draw);
        f_102811_.f_104204_ = lerp(f_102811_.f_104204_, -0.1F + ny, draw);
        f_102812_.f_104204_ = lerp(f_102812_.f_104204_, 0.5F + ny, draw);
        f_102811_.f_104204_ -= 0.5F * hurl;
        f_102810_.f_104203_ -= 0.08F * hurl;
        extra[0] = lerp(extra[0], -0.35F, draw);
        extra[2] = lerp(extra[2], 0.95F, draw);
        extra[3] = lerp(extra[3], -0.5F, draw);
        extra[4] = lerp(extra[4], -0.35F, draw);
        extra[6] = lerp(extra[6], -0.95F, draw);
        extra[7] = lerp(extra[7], -0.5F, draw);
    }

    /** A short crouch, then the arms swing up for the jump. */
    private void leap(double t) {
        // The crouch fades between ticks 8 and 10 while spring takes over from tick 8.
        float windup = ramp(t, 0, 6) * (1.0F - ramp(t, 8, 10));
        // spring never decays, so the arms stay raised until the action changes.
        float spring = ramp(t, 8, 11);
        hunch(0.7F * windup);
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, 0.7F, windup);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, 0.7F, windup);
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -2.6F, spring);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, -2.6F, spring);
        extra[0] = lerp(extra[0], -1.6F, spring);
        extra[4] = lerp(extra[4], -1.6F, spring);
    }

    /** Collapses forward, head and arms sagging. */
    private void dying(float t) {
        // t counts death ticks plus pt; the collapse completes after 20 ticks and then holds.
        float k = ramp(t, 0, 20);
        hunch(k);
        f_102808_.f_104203_ += 0.6F * k;
        f_102811_.f_104203_ = lerp(f_102811_.f_104203_, -0.1F, k);
        f_102812_.f_104203_ = lerp(f_102812_.f_104203_, -0.1F, k);
        setExtra(0.3F, 0, 0.15F, -0.1F, 0.3F, 0, -0.15F, -0.1F);
    }
}
