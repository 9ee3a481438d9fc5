// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BellBlock extends BaseEntityBlock {
    public BellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Rings the bell at pos if one stands there; the ring itself is a sound for the clients. */
    public boolean m_152188_(Entity entity, Level level, BlockPos pos, Direction direction) {
        return level.m_8055_(pos).m_60713_(this);
    }

    public boolean m_49712_(Level level, BlockPos pos, Direction direction) {
        return m_152188_(null, level, pos, direction);
    }
}
