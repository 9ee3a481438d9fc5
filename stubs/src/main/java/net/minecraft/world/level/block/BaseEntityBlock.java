// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseEntityBlock extends Block implements EntityBlock {
    public BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
