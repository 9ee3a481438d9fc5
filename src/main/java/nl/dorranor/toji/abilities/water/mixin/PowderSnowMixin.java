/*
 * Lets an active water runner walk on top of powder snow. When the player's m_20186_ is at least
 * 0.90 above the block's base, getCollisionShape returns Shapes.m_83144_ and entityInside is
 * cancelled before its body runs. Both hooks test the same condition on their own, so both stop
 * applying once the player drops below that height or loses the ability.
 */
package nl.dorranor.toji.abilities.water.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.dorranor.toji.abilities.water.WaterRunningAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PowderSnowBlock.class)
public abstract class PowderSnowMixin {
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void toji$snowSurface(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context, CallbackInfoReturnable<VoxelShape> ci) {
        // Only an entity-carrying context can name a player; other collision queries keep the
        // vanilla shape.
        if (context instanceof EntityCollisionContext ec && ec.m_193113_() instanceof Player p
                && WaterRunningAbility.active(p) && p.m_20186_() >= pos.m_123342_() + 0.90) {
            ci.setReturnValue(Shapes.m_83144_());
        }
    }

    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void toji$noSnowDrag(BlockState state, Level level, BlockPos pos, Entity entity, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla entityInside body for this player.
        if (entity instanceof Player p && WaterRunningAbility.active(p)
                && p.m_20186_() >= pos.m_123342_() + 0.90) ci.cancel();
    }
}
