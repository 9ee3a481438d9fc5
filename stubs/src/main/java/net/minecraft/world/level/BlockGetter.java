// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something blocks can be read from. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    default BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    default FluidState getFluidState(BlockPos pos) {
        return m_6425_(pos);
    }

    default int m_7146_(BlockPos pos) {
        return m_8055_(pos).m_60791_();
    }

    /**
     * Walks the ray block by block from its start and stops at the first block whose shape (or
     * fluid, as the context asks) is not empty; a block with any shape counts as a whole cube.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 a = context.m_45702_();
        Vec3 b = context.m_45693_();
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        int x = (int) Math.floor(a.f_82479_), y = (int) Math.floor(a.f_82480_), z = (int) Math.floor(a.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - a.f_82479_ : a.f_82479_ - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - a.f_82480_ : a.f_82480_ - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - a.f_82481_ : a.f_82481_ - z);
        Direction back = facing(-dx, -dy, -dz);
        Direction face = back;
        double t = 0.0;
        // A zero-length ray still tests the block at its start here, while the game returns a miss
        // at once without testing any block.
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            if (clipHits(context, pos)) {
                Vec3 at = new Vec3(a.f_82479_ + dx * t, a.f_82480_ + dy * t, a.f_82481_ + dz * t);
                return new BlockHitResult(at, face, pos, false);
            }
            if (tx <= ty && tx <= tz) {
                t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.m_82426_(b, back, BlockPos.m_274446_(b));
    }

    default BlockHitResult clip(ClipContext context) {
        return m_45547_(context);
    }

    private boolean clipHits(ClipContext context, BlockPos pos) {
        if (m_151570_(pos)) return false;
        BlockState state = m_8055_(pos);
        // VISUAL reads the outline shape here and FALLDAMAGE_RESETTING reads any block's collision
        // shape. In the game, VISUAL reads the visual shape, and FALLDAMAGE_RESETTING hits as a
        // full cube only on blocks tagged as resetting fall damage.
        VoxelShape shape = context.block() == ClipContext.Block.COLLIDER || context.block() == ClipContext.Block.FALLDAMAGE_RESETTING
                ? state.m_60812_(this, pos) : state.m_60808_(this, pos);
        if (!shape.m_83281_()) return true;
        return context.fluid().m_45730_(m_6425_(pos));
    }

    private static Direction facing(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
