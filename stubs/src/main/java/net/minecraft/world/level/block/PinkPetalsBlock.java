// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class PinkPetalsBlock extends BushBlock {
    public static final DirectionProperty f_271347_ = HorizontalDirectionalBlock.f_54117_;
    public static final IntegerProperty f_271373_ = IntegerProperty.m_61631_("flower_amount", 1, 4);

    public PinkPetalsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_271347_, f_271373_);
    }
}
