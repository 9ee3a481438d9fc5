// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState;
    public boolean f_31943_ = true;
    private boolean cancelDrop;
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        // The stand-in EntityType carries no FALLING_BLOCK constant yet.
        this(null, level);
        this.blockState = state;
        m_6034_(x, y, z);
    }

    /** Turns the block at pos into a falling entity: the block leaves the level, the entity joins it. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, state);
        level.m_7471_(pos, false);
        level.m_7967_(entity);
        return entity;
    }

    public void m_272001_() {
        this.cancelDrop = true;
    }

    @Override
    public void tick() {
        super.tick();
        time++;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        m_146884_(m_20182_().m_82549_(m_20184_()));
        BlockPos pos = m_20183_();
        if (m_20184_().f_82480_ <= 0.0D && !m_9236_().m_8055_(pos.m_7495_()).m_60795_()) land(pos);
        else if (time > 600) m_146870_();
    }

    /** On the ground the block takes its place again, unless its drop was cancelled or the spot is taken. */
    private void land(BlockPos pos) {
        if (!m_9236_().f_46443_ && !cancelDrop && blockState != null && m_9236_().m_8055_(pos).m_60795_()) {
            m_9236_().m_46597_(pos, blockState);
        }
        m_146870_();
    }
}
