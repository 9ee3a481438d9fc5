// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class HorizontalDirectionalBlock extends Block {
    public HorizontalDirectionalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final DirectionProperty f_54117_ = DirectionProperty.m_156018_("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
}
