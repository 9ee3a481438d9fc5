/*
 * Flame block for Fuga that lasts only while a sturdy face lies below and removes itself on a
 * timer. Placement schedules one tick, and that tick deletes the block. A neighbour change removes
 * it earlier if its support is gone, and entities inside are set burning.
 */
package nl.dorranor.toji.abilities.cursed;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Fuga's flame: needs a solid block below, burns out after 16 seconds and sets entities that are
 *  not fire-immune alight for 4 seconds. */
public final class CursedFlameBlock extends BaseFireBlock {
    public CursedFlameBlock() {
        // Copies the properties of an existing block and adjusts them, and passes 2 as the base
        // class's fire damage.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50084_).m_222994_(), 2F);
    }

    @Override
    protected boolean m_7599_(BlockState state) {
        return false;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Survives only while the block below has a sturdy upward face.
        return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Any neighbour change re-checks support. Losing it removes the flame at once instead of
        // waiting for the timer.
        return m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState previous,
            boolean moving) {
        // Each placement schedules a tick 320 ticks later, which is 16 seconds at 20 ticks per
        // second.
        level.m_186460_(pos, this, 16 * 20);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The scheduled tick removes the block whatever its state.
        level.m_7471_(pos, false);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Runs only on the server. Entities that are not fire-immune are set burning for 4
        // seconds, and this repeats on every call while they stay inside.
        if (!level.f_46443_ && !entity.m_5825_()) entity.m_20254_(4);
    }
}
