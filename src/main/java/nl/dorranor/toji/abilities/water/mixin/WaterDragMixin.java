/*
 * Stops Entity from treating an active water runner as being in water while they stand on a water
 * surface. Three hooks consult toji$surface on each call. isInWater reports false. The fluid
 * update clears the shadowed water flag and the water heights kept by both the vanilla tag map and
 * the Forge fluid-type map. The splash effect is skipped. The height test uses the same
 * SURFACE_HEIGHT as the collision box in WaterSurfaceMixin.
 */
package nl.dorranor.toji.abilities.water.mixin;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import nl.dorranor.toji.abilities.water.WaterRunningAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class WaterDragMixin {
    @Shadow protected boolean f_19798_;
    @Shadow protected Object2DoubleMap<TagKey<Fluid>> f_19799_;
    @Shadow(remap = false) protected Object2DoubleMap<FluidType> forgeFluidTypeHeight;

    /**
     * Requires m_20186_ no more than 0.03 below SURFACE_HEIGHT above the block 0.08 under the
     * feet, which gives 62.85 or more for a base at 62. That block must hold water passing
     * m_76170_, the block above must hold no water, and the ability must be active.
     */
    private static boolean toji$surface(Player p) {
        BlockPos pos = BlockPos.m_274446_(p.m_20182_().m_82520_(0, -0.08, 0));
        FluidState f = p.m_9236_().m_6425_(pos);
        return p.m_20186_() >= pos.m_123342_() + WaterRunningAbility.SURFACE_HEIGHT - 0.03
                && f.m_205070_(FluidTags.f_13131_) && f.m_76170_()
                && !p.m_9236_().m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)
                && WaterRunningAbility.active(p);
    }

    @Inject(method = "isInWater", at = @At("RETURN"), cancellable = true)
    private void toji$water(CallbackInfoReturnable<Boolean> c) {
        if ((Object) this instanceof Player p && toji$surface(p)) c.setReturnValue(false);
    }

    @Inject(method = "updateInWaterStateAndDoFluidPushing", at = @At("RETURN"), cancellable = true)
    private void toji$fluid(CallbackInfoReturnable<Boolean> c) {
        if ((Object) this instanceof Player p && toji$surface(p)) {
            // Clearing the flag and both height entries after the vanilla update makes later reads
            // in this tick see no water.
            f_19798_ = false;
            f_19799_.removeDouble(FluidTags.f_13131_);
            forgeFluidTypeHeight.removeDouble(ForgeMod.WATER_TYPE.get());
            // The returned value is isInFluidType, read after the water entries were removed.
            c.setReturnValue(p.isInFluidType());
        }
    }

    @Inject(method = "doWaterSplashEffect", at = @At("HEAD"), cancellable = true)
    private void toji$splash(CallbackInfo c) {
        // Cancelling at HEAD skips the whole splash effect.
        if ((Object) this instanceof Player p && toji$surface(p)) c.cancel();
    }
}
