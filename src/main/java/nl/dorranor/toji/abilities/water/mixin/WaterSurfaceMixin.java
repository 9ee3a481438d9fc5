/*
 * Gives a water block a collision box of height SURFACE_HEIGHT for an active water runner, so they
 * stand on it instead of sinking. The box is returned only when the block holds water passing
 * m_76170_ and the block above holds no water. context.m_6513_ with that same box at pos must also
 * hold. Other entities and other queries keep the vanilla shape.
 */
package nl.dorranor.toji.abilities.water.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.dorranor.toji.abilities.water.WaterRunningAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlock.class)
public abstract class WaterSurfaceMixin {
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void toji$waterSurface(BlockState state, BlockGetter level, BlockPos pos,
                                   CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        // Checking the block above limits the box to the top block of a water column; the water
        // blocks beneath keep their vanilla shape.
        if (context instanceof EntityCollisionContext ec && ec.m_193113_() instanceof Player p
                && WaterRunningAbility.active(p) && state.m_60819_().m_205070_(FluidTags.f_13131_)
                && state.m_60819_().m_76170_()
                && !level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)
                && context.m_6513_(Shapes.m_83048_(0, 0, 0, 1, WaterRunningAbility.SURFACE_HEIGHT, 1), pos, false)) {
            // The returned box is the same one passed to m_6513_, so the test and the collision
            // shape agree.
            cir.setReturnValue(Shapes.m_83048_(0, 0, 0, 1, WaterRunningAbility.SURFACE_HEIGHT, 1));
        }
    }
}
