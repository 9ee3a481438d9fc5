// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BambooStalkBlock extends Block {
    public static final EnumProperty<BambooLeaves> f_260716_ = BlockStateProperties.f_61400_;
    public static final IntegerProperty f_260603_ = BlockStateProperties.f_61405_;
    public static final IntegerProperty f_260694_ = IntegerProperty.m_61631_("stage", 0, 1);

    public BambooStalkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_260603_, f_260716_, f_260694_);
    }
}
