/*
 * Adds third-person punch motion on top of the vanilla arm pose once setupAnim finishes. For a
 * player the checks run in a fixed order. An active PlayerPoses entry leaves the arms untouched.
 * If PummelVisuals hides the arms, f_104207_ is cleared on both arm parts. Only with active
 * grapple visuals and a paired loadout does each arm get offset by its own hand's value from
 * GrappleHandAnimation.swing.
 */
package nl.dorranor.toji.abilities.grapple.client.mixin;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.grapple.GrappleLoadout;
import nl.dorranor.toji.abilities.grapple.client.GrappleHandAnimation;
import nl.dorranor.toji.abilities.grapple.client.PummelVisuals;
import nl.dorranor.toji.animation.client.PlayerPoses;
import nl.dorranor.toji.client.GrappleVisualState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Third person: while the grapple visuals are active with a paired loadout,
 * each arm follows its own hand's swing meter.
 */
@Mixin(HumanoidModel.class)
public abstract class GrappleArmsMixin {

    @Shadow public ModelPart f_102811_;
    @Shadow public ModelPart f_102812_;

    /**
     * At TAIL the vanilla values are already set, so animate adds offsets to them instead of
     * replacing them.
     */
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void toji$twoPunches(LivingEntity entity, float walk, float amount, float age,
                                 float headYaw, float headPitch, CallbackInfo ci) {
        // An active player pose wins over everything else.
        if (entity instanceof Player p && PlayerPoses.active(p.m_19879_())) return;
        if (entity instanceof Player p && PummelVisuals.hidesArms(p.m_19879_())) {
            f_102811_.f_104207_ = false;
            f_102812_.f_104207_ = false;
            return;
        }
        if (!(entity instanceof Player p) || !GrappleVisualState.active(p.m_19879_())
                || !GrappleLoadout.paired(p)) return;

        // Age minus the f_19797_ count leaves the value passed to the swing lookup. The 0f sits in
        // the slot where the first-person path passes the vanilla swing value.
        float partial = age - entity.f_19797_;
        // The main hand drives the arm on the m_5737_ side and the off-hand drives the other arm,
        // so a player whose m_5737_ is LEFT has the left arm following MAIN_HAND.
        animate(p.m_5737_() == HumanoidArm.RIGHT ? f_102811_ : f_102812_,
                GrappleHandAnimation.swing(p, InteractionHand.MAIN_HAND, partial, 0f),
                p.m_5737_() == HumanoidArm.RIGHT);
        animate(p.m_5737_() == HumanoidArm.RIGHT ? f_102812_ : f_102811_,
                GrappleHandAnimation.swing(p, InteractionHand.OFF_HAND, partial, 0f),
                p.m_5737_() != HumanoidArm.RIGHT);
    }

    /** One sine figure over the swing: the arm punches forward and returns to rest. */
    private static void animate(ModelPart arm, float swing, boolean right) {
        // A swing of 0.5 gives a force of 1 and lowers f_104203_ by 1.8. A swing of 0 or 1 gives a
        // force of 0, so the arm ends exactly at its vanilla pose.
        float force = (float) Math.sin(swing * Math.PI);
        arm.f_104203_ -= 1.8F * force;
        arm.f_104204_ += (right ? -0.3F : 0.3F) * force;
        arm.f_104205_ += (right ? -0.25F : 0.25F) * force;
    }
}
