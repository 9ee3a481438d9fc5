package nl.dorranor.toji.abilities.grapple.client.mixin;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import nl.dorranor.toji.abilities.grapple.client.PummelVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The player model draws the sleeves as their own overlay parts — hide
 * the overlays together with the arms while the pummel visuals hide the arms.
 */
@Mixin(PlayerModel.class)
public abstract class PummelSleevesMixin {

    /**
     * These are the sleeve overlay parts, which are drawn apart from the arm parts.
     */
    @Shadow public ModelPart f_103375_;
    @Shadow public ModelPart f_103374_;

    /**
     * TAIL puts the hiding after vanilla setupAnim for this pass. Nothing here makes the parts
     * visible again.
     */
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void toji$hideSleeves(LivingEntity entity,
                                  float a, float b, float c, float d, float e, CallbackInfo ci) {
        // There is no Player check, so any entity drawn with this model is affected while
        // hidesArms holds.
        if (PummelVisuals.hidesArms(entity.m_19879_())) {
            f_103375_.f_104207_ = false;
            f_103374_.f_104207_ = false;
        }
    }
}
