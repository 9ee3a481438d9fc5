/*
 * A block type that copies the properties of Blocks.f_50752_ and then adjusts them. It uses
 * PushReaction.BLOCK, and canEntityDestroy returns false for every entity, state and position.
 */
package nl.dorranor.toji.domain;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * The unbreakable material placed at the boundary of a Domain.
 */
public final class DomainBlock extends Block {
    public DomainBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50752_)
                .m_60913_(-1.0f, 3_600_000.0f)
                .m_222994_()
                .m_278166_(PushReaction.BLOCK));
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter world, BlockPos pos, Entity entity) {
        return false;
    }
}
