// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty f_51227_ = BooleanProperty.m_61465_("lit");
    public static final BooleanProperty f_51228_ = BooleanProperty.m_61465_("signal_fire");
    public static final DirectionProperty f_51230_ = HorizontalDirectionalBlock.f_54117_;

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_51227_, f_51228_, f_51230_);
    }
}
