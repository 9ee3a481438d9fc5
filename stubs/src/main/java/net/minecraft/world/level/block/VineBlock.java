// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Vines hang on side faces and the face above; they share the per-face flags. */
public class VineBlock extends Block {
    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BooleanProperty m_57883_(Direction face) {
        return MultifaceBlock.m_153933_(face);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : Direction.values()) if (d != Direction.DOWN) builder.m_61104_(m_57883_(d));
    }
}
